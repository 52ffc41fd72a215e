/*
 * Exercises BookActivity and its ReaderView on the book that ContentApps.open(ContentApps.BOOK)
 * prepares, using touches, menu dialogs and direct calls. The small-screen qualifier splits each
 * chapter over several pages, which the page-turn, seek and search checks need. The helpers share
 * book and reader. open() prepares the content and calls reopen(), which builds a new activity so
 * that kept settings and bookmarks are read back. idle() advances the looper clock and runs what
 * is due, tap() and touch() send real down and up events, and menu() opens the menu with a centre
 * tap.
 */
package com.galvalor.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;
import com.galvalor.common.CoverActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The reader's jobs on the server's sample book (two chapters, an NCX), as a reader does them, on a
 * small screen so that each chapter takes more than one page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w160dp-h240dp")
public class BookActivityTest {
	/**
	 * reopen() replaces this, so after it the field holds the newest activity.
	 */
	BookActivity book;
	ReaderView reader;

	void open() {
		ContentApps.open(ContentApps.BOOK);
		reopen();
	}

	void reopen() {
		book = Robolectric.buildActivity(BookActivity.class).setup().get();
		reader = book.readerView;
		// Runs the tasks setup left queued on the main looper before the reader is read.
		idle(0);
	}

	static void idle(long ms) {
		// idleFor moves the clock and runs the delayed tasks due by then; idle() then runs any
		// still pending now.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap at a share of the page's width, in its middle height. */
	void tap(float xShare) {
		// 0.9 hits the right side, which turns forward, 0.1 the left, which turns back, and 0.5
		// the centre, which opens the menu.
		touch(xShare * reader.getWidth(), reader.getHeight() / 2, 0);
	}

	/** Down and up at a point, held for ms. */
	void touch(float x, float y, long ms) {
		long t = SystemClock.uptimeMillis();
		// Both events share downTime t, and the up is timed after the hold, so selectWord's 1000
		// ms hold counts as a long press.
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(ms);
		reader.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	Animation lastAnimation() {
		List<Animation> started = shadowOf(reader).getAnimations();
		// Robolectric records every animation started on the view; the last one shows which page
		// transition ran.
		return started.get(started.size() - 1);
	}

	/** The menu as a centre tap opens it. */
	Dialog menu() {
		tap(0.5f);
		Dialog menu = ShadowDialog.getLatestDialog();
		// BookMenuDlgFlag is the reader's own note that the menu is open, checked together with
		// the dialog.
		assertTrue(menu instanceof BookMenuDlg && menu.isShowing() && reader.BookMenuDlgFlag);
		return menu;
	}

	void click(Dialog dlg, int id) {
		dlg.findViewById(id).performClick();
		// 600 ms of looper time lets the animations and posted work a click starts finish.
		idle(600);
	}

	/** Long-presses the first word of the page's second line; the selection toolbar opens. */
	View selectWord() {
		// x is just inside the left margin; y is half a line into the second line, e.g. margin 10
		// and line height 20 give y = 10 + 30 = 40, inside that line's 30 to 50.
		touch(reader.mMargin + 2, reader.mMargin + reader.mLineHeight * 1.5f, 1000);
		PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	String word() {
		// The first element of each line array is its start offset in mText; the word runs from
		// there to the next space.
		int[] line = reader.mPages.get(reader.mPage).get(1);
		String s = reader.mText.substring(line[0]);
		return s.substring(0, s.indexOf(' '));
	}

	@Test
	public void coverOpensTheBookAndTapsTurnItsPages() {
		Intent intent = ContentApps.open(ContentApps.BOOK);
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
		cover.findViewById(R.id.ll_mainViewContainer).performClick();
		Intent started = shadowOf(cover).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
		book = Robolectric.buildActivity(BookActivity.class, started).setup().get();
		reader = book.readerView;
		idle(0);

		assertTrue(reader.mText.startsWith("Chapter 1. The Harbour\nThe boats came in early that morning."));
		// getPagePosition gives the current page counted from 1 and the page count.
		int count = reader.getPagePosition()[1];
		assertTrue(count >= 2);
		assertEquals(1, reader.getPagePosition()[0]);
		tap(0.9f);
		assertEquals(2, reader.getPagePosition()[0]);
		// The default transition is a scale; the slide setting makes it a translate, as the
		// settings test checks.
		assertTrue(lastAnimation() instanceof ScaleAnimation);
		// The first back tap returns to page 1; the second, made on page 1, leaves it there.
		tap(0.1f);
		tap(0.1f);
		assertEquals(1, reader.getPagePosition()[0]);

		Dialog menu = menu();
		assertEquals("1 / " + count, ((TextView) menu.findViewById(R.id.tv_position)).getText().toString());
		assertEquals("Chapter 1. The Harbour", ((TextView) menu.findViewById(R.id.tv_subtitle)).getText().toString());
		click(menu, R.id.ll_body);
		// A tap on the body area closes the menu and clears the flag.
		assertFalse(menu.isShowing() || reader.BookMenuDlgFlag);
		// the menu key opens it too
		book.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// A new dialog instance opens, not the dismissed one shown again.
		assertTrue(ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void seekBarGoesToAPageAndItsChapter() {
		open();
		int count = reader.getPagePosition()[1];
		Dialog menu = menu();
		SeekBar bar = (SeekBar) menu.findViewById(R.id.sb_currentpage);
		assertEquals(count, bar.getMax());
		// The bar's max is the page count, so setting it to the max goes to the last page, which
		// lies in chapter 2.
		bar.setProgress(count);
		assertEquals(count, reader.getPagePosition()[0]);
		assertEquals(count + " / " + count, ((TextView) menu.findViewById(R.id.tv_position)).getText().toString());
		assertEquals("Chapter 2. The Lighthouse", ((TextView) menu.findViewById(R.id.tv_subtitle)).getText().toString());
	}

	@Test
	public void searchFindsTextOnItsPageOrSaysNotFound() {
		open();
		Dialog menu = menu();
		click(menu, R.id.btn_textsearch);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_search).getVisibility());
		((EditText) menu.findViewById(R.id.search_text)).setText("lighthouse keeper");
		click(menu, R.id.btn_searchok);
		int at = reader.mText.indexOf("lighthouse keeper");
		// pageOf counts from 0, hence the +1; the match is on the page where chapter 2 begins, and
		// the selection starts at it.
		assertEquals(reader.pageOf(at) + 1, reader.getPagePosition()[0]);
		assertEquals(reader.mTOC.getChild(1).getPage(), reader.getPagePosition()[0]);
		assertEquals(at, reader.mSelStart);

		menu = menu();
		click(menu, R.id.btn_textsearch);
		((EditText) menu.findViewById(R.id.search_text)).setText("zebra");
		click(menu, R.id.btn_searchok);
		assertEquals("No match found.", ShadowToast.getTextOfLatestToast());
		// A failed search leaves the reader on the page the last search found.
		assertEquals(reader.pageOf(at) + 1, reader.getPagePosition()[0]);
	}

	@Test
	public void contentsListTheChaptersAndGoThere() {
		open();
		click(menu(), R.id.btn_tableofcontents);
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView toc = (ListView) dlg.findViewById(R.id.toc_list);
		assertEquals(2, toc.getAdapter().getCount());
		View row = toc.getAdapter().getView(1, null, toc);
		assertEquals("Chapter 2. The Lighthouse", ((TextView) row.findViewById(R.id.toc_title)).getText().toString());
		// The shadow's performItemClick returns true when a listener handled the click.
		assertTrue(shadowOf(toc).performItemClick(1));
		idle(0);
		assertFalse(dlg.isShowing());
		assertEquals(reader.mTOC.getChild(1).getPage(), reader.getPagePosition()[0]);
		// Chapter 2 begins after page 1, so the jump is a real move.
		assertTrue(reader.mTOC.getChild(1).getPage() > 1);
	}

	@Test
	public void bookmarkGoesOnAndOffAndIsListedAndKept() {
		open();
		// goToPage counts from 1, like getPagePosition, as the reopen check below shows.
		reader.goToPage(2);
		Dialog menu = menu();
		View button = menu.findViewById(R.id.btn_bookmark);
		click(menu, R.id.btn_bookmark);
		assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.book_btn_bookmark_on, shadowOf(button.getBackground()).getCreatedFromResId());
		click(menu, R.id.ll_body);

		// kept: a new reader has it, its list shows it, and the menu on its page shows it on
		book.finish();
		// The new activity reads the bookmark and the last page back, and it opens on page 2.
		reopen();
		assertEquals(2, reader.getPagePosition()[0]);
		click(menu(), R.id.btn_tableofcontents);
		Dialog dlg = ShadowDialog.getLatestDialog();
		click(dlg, R.id.btn_bookmark);
		ListView marks = (ListView) dlg.findViewById(R.id.bookmark_list);
		assertEquals(View.VISIBLE, marks.getVisibility());
		assertEquals(1, marks.getAdapter().getCount());
		View row = marks.getAdapter().getView(0, null, marks);
		assertEquals(reader.mTOCItems.get(0).getName(), ((TextView) row.findViewById(R.id.bookmark_title)).getText().toString());
		// percent is in hundredths of a percent: 1234 shows as "12.3%", since 1234 / 100 = 12 and
		// 1234 / 10 % 10 = 3.
		int percent = reader.percent(reader.pageStart(1));
		assertEquals(percent / 100 + "." + percent / 10 % 10 + "%", ((TextView) row.findViewById(R.id.bookmark_rate)).getText().toString());
		reader.goToPage(1);
		// Moving to page 1 first shows that the bookmark click moves the reader back to page 2.
		assertTrue(shadowOf(marks).performItemClick(0));
		assertEquals(2, reader.getPagePosition()[0]);

		menu = menu();
		button = menu.findViewById(R.id.btn_bookmark);
		assertEquals(R.drawable.book_btn_bookmark_on, shadowOf(button.getBackground()).getCreatedFromResId());
		click(menu, R.id.btn_bookmark);
		assertEquals("Bookmark removed.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.book_btn_bookmark_off, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(0, reader.getBookInfo().getBookmarkCount());
	}

	@Test
	public void bookmarkInABookWithoutContentsTakesThePagesFirstLine() {
		open();
		// With the TOC's children cleared there is no chapter to name the mark, so its text comes
		// from the page's first line, read here before the menu adds it.
		reader.mTOC.mChildren.clear();
		String line = reader.getCurrentPageBookmarkInternal().getPosText();
		Dialog menu = menu();
		click(menu, R.id.btn_bookmark);
		assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
		assertEquals(line, reader.getBookInfo().getBookmark(0).getPosText());
		click(menu, R.id.ll_body);
		// the older menu alike
		reader.goToPage(2);
		// Built and shown by hand, since no tap opens this menu; its bookmark button adds a second
		// mark.
		menu = new BookMenuDlgOld2(book, reader, book.appData, null, reader.mTOC, 2);
		menu.show();
		click(menu, R.id.btn_bookmark);
		assertEquals(2, reader.getBookInfo().getBookmarkCount());
	}

	@Test
	public void settingsApplyAtOnceAndAreKept() {
		open();
		// The first page's line count under the default settings, compared after the size and
		// width change.
		int lines = reader.mPages.get(0).size();
		click(menu(), R.id.btn_setting);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof SettingCustomDlg);
		assertTrue(((RadioButton) dlg.findViewById(R.id.rb_day)).isChecked());
		dlg.findViewById(R.id.rb_night).performClick();
		dlg.findViewById(R.id.rb_large).performClick();
		dlg.findViewById(R.id.rb_wide).performClick();
		dlg.findViewById(R.id.rb_slide).performClick();
		// larger type, wider lines, so fewer lines a page
		assertTrue(reader.mPages.get(0).size() < lines);
		dlg.findViewById(R.id.tv_font).performClick();
		AlertDialog faces = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the face list picks the face checked below.
		shadowOf(faces).clickOnItem(1);
		// night: white on black, larger type, wider lines
		assertEquals(0xFF000000, reader.mSettings.getColor("background.color.default", 1) | 0xFF000000);
		assertEquals(0xFFFFFFFF, reader.mPaint.getColor());
		assertEquals(34f, reader.mPaint.getTextSize(), 0f);
		// Line height is 140% of the 34 px size: 34 × 140 / 100 = 47 in integer maths.
		assertEquals(34 * 140 / 100, reader.mLineHeight);
		assertEquals("NanumPen", reader.mSettings.getProperty("font.face.default"));
		tap(0.9f);
		assertTrue(lastAnimation() instanceof TranslateAnimation);

		dlg.findViewById(R.id.tv_color).performClick();
		AlertDialog colors = ((SettingCustomDlg) dlg).colordlg;
		assertTrue(colors.isShowing());
		// The colour list is the dialog view's first child; item 12 gives blue, 0xFF0000FF.
		ListView list = (ListView) ((ViewGroup) shadowOf(colors).getView()).getChildAt(0);
		assertTrue(shadowOf(list).performItemClick(12));
		assertEquals(0xFF0000FF, reader.mPaint.getColor());
		dlg.dismiss();

		book.finish();
		reopen();
		// After the rebuild, the size and colour come back from the kept settings, and the radio
		// buttons reflect them.
		assertEquals(34f, reader.mPaint.getTextSize(), 0f);
		assertEquals(0xFF0000FF, reader.mPaint.getColor());
		click(menu(), R.id.btn_setting);
		dlg = ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) dlg.findViewById(R.id.rb_night)).isChecked());
		assertTrue(((RadioButton) dlg.findViewById(R.id.rb_large)).isChecked());
		assertTrue(((RadioButton) dlg.findViewById(R.id.rb_wide)).isChecked());
		assertTrue(((RadioButton) dlg.findViewById(R.id.rb_slide)).isChecked());
		// The face label is the face name followed by two spaces and ">".
		assertEquals("NanumPen  >", ((TextView) dlg.findViewById(R.id.tv_font)).getText().toString());
	}

	@Test
	public void selectionIsCopiedOrLookedUp() {
		open();
		String word = word();
		View bar = selectWord();
		assertEquals(word, reader.mText.substring(reader.mSelStart, reader.mSelEnd));
		bar.findViewById(R.id.selection_copy).performClick();
		ClipboardManager clip = (ClipboardManager) book.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(word, clip.getText().toString());
		// Copying also clears the selection, setting mSelStart back to -1.
		assertEquals(-1, reader.mSelStart);

		selectWord().findViewById(R.id.selection_dict).performClick();
		Intent view = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The dictionary button opens a search address with the selected word at its end.
		assertEquals("http://ko.m.wikipedia.org/wiki?search=" + word, view.getDataString());
	}

	/** Read-aloud's task against a local host (never the outside speech host): a reply without a body. */
	@Test
	public void speechReplyWithoutABodyIsAFetchError() throws Exception {
		open();
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", ex -> {
			// 204 with length -1 sends headers and no body.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		host.start();
		Selection sel = new Selection();
		sel.text = word();
		// queryTTSAsyncTask is an inner class, so it needs a SelectionToolbarDlg instance; it runs
		// directly rather than from the toolbar.
		SelectionToolbarDlg.queryTTSAsyncTask task = new SelectionToolbarDlg(book, reader, sel, book.appData).new queryTTSAsyncTask();
		task.execute("http://127.0.0.1:" + host.getAddress().getPort() + "/tts?tl=ko", sel.text);
		try {
			// get waits up to Wait.LIMIT for the worker; 1 is the task's result when the reply has
			// no body.
			assertEquals(1, (int) task.get(Wait.LIMIT, TimeUnit.MILLISECONDS));
		} finally {
			host.stop(0);
		}
		// Runs the task's result handling, which AsyncTask posts to the main looper, before the
		// toast is checked.
		idle(0);
		assertTrue(ShadowToast.showedToast("Could not fetch the speech."));
	}
}
