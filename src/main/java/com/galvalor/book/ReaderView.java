/*
 * The constructor sets default settings, merges book.ini over them, loads the EPUB, restores the
 * saved offset and bookmarks, and paginates. All the text lives in one string. Paragraphs, chapter
 * starts, link targets, page lines, selections and bookmarks are all character offsets into it, so
 * the place stays the same when a font change repaginates. Taps turn pages or open the menu. A
 * long press selects a word, dragging grows the selection, and lifting the finger hands it to
 * SelectionToolbarDlg.
 */
package com.galvalor.book;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

/**
 * The reader's page view and the anchor of its popups. The rendering engine the reader stood on is
 * not here: this view reads the EPUB itself (META-INF/container.xml -> the package file's spine ->
 * the chapters' text; the NCX or the nav document for the table of contents) and lays the text out
 * in plain pages, each chapter starting a page. Settings are kept in dir()+"book.ini", the place
 * and the bookmarks in dir()+"book.info".
 */
public class ReaderView extends View {
	static final String TAG = "BINDAPP_ReaderView";
	/**
	 * Namespace of the nav element's type attribute. It is found only because namespace processing
	 * is on in parser().
	 */
	static final String OPS = "http://www.idpf.org/2007/ops";
	// elements that end a paragraph
	static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li br tr dt dd blockquote pre section ";

	/**
	 * Not set anywhere in this class; BookActivity reads it to avoid opening a second menu.
	 */
	public boolean BookMenuDlgFlag = false;

	BookActivity mActivity;
	AppData mAppData;
	Properties mSettings = new Properties();
	BookInfo mBookInfo = new BookInfo();
	TOCItem mTOC = new TOCItem();
	/**
	 * Every TOC entry in document order, flat, with depth in mLevel. mTOC is a root with no name
	 * or target, holding the top level.
	 */
	ArrayList<TOCItem> mTOCItems = new ArrayList<TOCItem>();

	// the book's text, paragraphs ended by '\n'; paragraph {start, end}; chapter starts
	String mText = "";
	/**
	 * Each entry is [start, end) of one paragraph. The '\n' appended after it lies outside the
	 * range.
	 */
	ArrayList<int[]> mParas = new ArrayList<int[]>();
	/**
	 * Offset where each spine file's text begins, ascending, with one entry per spine item even
	 * when a file adds no text.
	 */
	ArrayList<Integer> mChapters = new ArrayList<Integer>();
	/**
	 * Keys are "file" for a chapter start and "file#id" for an element with an id; values are text
	 * offsets.
	 */
	HashMap<String, Integer> mTargets = new HashMap<String, Integer>();

	// pages of lines {start, end}; the page shown and the text offset the reader keeps
	ArrayList<ArrayList<int[]>> mPages = new ArrayList<ArrayList<int[]>>();
	/**
	 * mPos is the offset kept across repagination and saved as "pos". mPage is always recomputed
	 * from it by pageOf.
	 */
	int mPage, mPos;
	int mLineHeight, mMargin, mFontSize;
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint mSelPaint = new Paint();

	// selected or found text [mSelStart, mSelEnd); the word a long press selected
	int mSelStart = -1, mSelEnd = -1;
	/**
	 * Non-null only between a long press and the lifting finger. Its offsets are the anchor the
	 * drag selection grows from.
	 */
	int[] mSelWord;
	String mFindText;
	/**
	 * Offset of the last match of mFindText, the starting point for "find again".
	 */
	int mFound;
	GestureDetector mGesture;

	public ReaderView(BookActivity activity, AppData appData, String[] fontFaces) {
		super(activity);
		mActivity = activity;
		mAppData = appData;
		mSelPaint.setColor(0xFF90CAF9);
		mGesture = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// 왼쪽 1/3: 이전 쪽, 오른쪽 1/3: 다음 쪽, 가운데: 메뉴
				clearSelection();
				// On a 900-pixel-wide view, x below 300 goes back, x above 600 goes forward, and
				// anything between opens the menu.
				if (e.getX() < getWidth() / 3)
					turnPage(-1);
				else if (e.getX() > getWidth() * 2 / 3)
					turnPage(1);
				else
					mActivity.showBookMenu();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// -1 when the press is above, below or past the page's lines.
				int o = offsetAt(e.getX(), e.getY());
				if (o < 0)
					return;
				// The pressed character is always included, and the scan grows over letters and
				// digits on both sides. Pressing the comma in "cat, dog" selects "cat,".
				int s = o, end = o + 1;
				while (s > 0 && Character.isLetterOrDigit(mText.charAt(s - 1)))
					s--;
				while (end < mText.length() && Character.isLetterOrDigit(mText.charAt(end)))
					end++;
				mSelWord = new int[] { s, end };
				mSelStart = s;
				mSelEnd = end;
				invalidate();
			}
		});

		// Defaults go in first so that values saved in book.ini override them through putAll.
		mSettings.setProperty("font.face.default", fontFaces[0]);
		mSettings.setColor("font.color.default", 0xFF000000);
		mSettings.setColor("background.color.default", 0xFFFFFFFF);
		mSettings.putAll(load("book.ini"));
		// The offset and bookmarks are restored only when the book loaded. Otherwise the book is
		// empty and paginate leaves a single empty page.
		if (loadDocument(appData.dir() + appData.book_epub)) {
			Properties info = load("book.info");
			mPos = info.getInt("pos", 0);
			// Keys are read as bookmark.0, bookmark.1 and so on until the first missing index, so
			// a gap ends the list.
			for (int i = 0; info.getProperty("bookmark." + i) != null; i++) {
				// The limit of 3 keeps commas in the title: "1200,5,Part 1, the end" gives the
				// title "Part 1, the end". A malformed entry throws out of the constructor.
				String[] v = info.getProperty("bookmark." + i).split(",", 3);
				// The percent is recomputed from the offset, so it is not stored in the file.
				Bookmark b = bookmarkAt(Integer.parseInt(v[0]));
				b.mTime = Long.parseLong(v[1]);
				b.mPosText = v[2];
				mBookInfo.mBookmarks.add(b);
			}
		}
		// The view has no size yet, so this first layout uses the screen size. onSizeChanged
		// paginates again with the real size.
		layoutPages();
	}

	/** Reads the EPUB's text and table of contents; false when it can't be read. */
	boolean loadDocument(String path) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(path);
			// The first rootfile's full-path is taken and the loop stops there. With none, opf
			// stays null and the next parser call throws, making the load fail.
			XmlPullParser p = parser(zip, "META-INF/container.xml");
			String opf = null;
			for (int t = p.getEventType(); opf == null && t != XmlPullParser.END_DOCUMENT; t = p.next())
				if (t == XmlPullParser.START_TAG && p.getName().equals("rootfile"))
					opf = p.getAttributeValue(null, "full-path");

			// the package file: manifest id -> file, the spine's order, the NCX or the nav document
			HashMap<String, String> files = new HashMap<String, String>();
			ArrayList<String> spine = new ArrayList<String>();
			String ncx = null, nav = null;
			p = parser(zip, opf);
			for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
				if (t != XmlPullParser.START_TAG)
					continue;
				if (p.getName().equals("item")) {
					// Hrefs are relative to the package file: "OEBPS/content.opf" with
					// "text/ch1.xhtml" gives "OEBPS/text/ch1.xhtml".
					String file = resolve(opf, p.getAttributeValue(null, "href"));
					files.put(p.getAttributeValue(null, "id"), file);
					if (("application/x-dtbncx+xml").equals(p.getAttributeValue(null, "media-type")))
						ncx = file;
					// Padding with spaces matches "nav" only as a whole token of the properties
					// list. A missing attribute becomes the text "null" and doesn't match.
					if ((" " + p.getAttributeValue(null, "properties") + " ").contains(" nav "))
						nav = file;
				} else if (p.getName().equals("itemref")) {
					// Manifest items come before the spine in the package file, so each idref is
					// already in the map. An unknown idref adds null, and parsing that chapter
					// throws, failing the whole load.
					spine.add(files.get(p.getAttributeValue(null, "idref")));
				}
			}

			StringBuilder text = new StringBuilder();
			for (String file : spine) {
				// The chapter start doubles as the target for TOC links without a fragment.
				mChapters.add(text.length());
				mTargets.put(file, text.length());
				readChapter(parser(zip, file), file, text);
			}
			mText = text.toString();

			// An NCX wins when the package has both an NCX and a nav document.
			if (ncx != null)
				readToc(parser(zip, ncx), ncx, false);
			else if (nav != null)
				readToc(parser(zip, nav), nav, true);
			Log.d(TAG, "loadDocument " + path + ": " + mText.length() + " chars, " + mChapters.size() + " chapters, " + mTOCItems.size() + " TOC entries");
			// True even if the spine gave no text or the table of contents has no entries.
			return true;
		} catch (Exception e) {
			Log.e(TAG, "loadDocument " + path + ": " + e.toString());
			return false;
		} finally {
			try {
				// Closed on success and on failure alike; an error while closing is ignored.
				if (zip != null)
					zip.close();
			} catch (Exception e) {
			}
		}
	}

	static XmlPullParser parser(ZipFile zip, String name) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		// Namespace processing makes getName return local names, so prefixed tags still match
		// "rootfile" or "nav". The relaxed feature lets the parser accept markup that strict XML
		// parsing would reject.
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		p.setInput(zip.getInputStream(zip.getEntry(name)), null);
		return p;
	}

	/** The zip entry (and #fragment) an href in the file from points at. */
	static String resolve(String from, String href) {
		// Spaces become %20 so URI.create accepts them, and getPath and getFragment decode them
		// back, so the result matches the zip entry name. "OEBPS/toc.ncx" with "text/ch1.xhtml#s2"
		// gives "OEBPS/text/ch1.xhtml#s2".
		URI u = URI.create(from.replace(" ", "%20")).resolve(href.replace(" ", "%20"));
		return u.getPath() + (u.getFragment() != null ? "#" + u.getFragment() : "");
	}

	/** The text of the element the parser is on, up to its end tag. */
	static String innerText(XmlPullParser p) throws Exception {
		// At the element's END_TAG the parser reports the same depth as at its START_TAG. Stopping
		// at that depth skips the end tags of nested children.
		int depth = p.getDepth();
		StringBuilder sb = new StringBuilder();
		while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth)
			if (p.getEventType() == XmlPullParser.TEXT)
				sb.append(p.getText());
		// Whitespace runs, line breaks included, collapse to single spaces.
		return sb.toString().replaceAll("\\s+", " ").trim();
	}

	/** Adds a chapter's body text, one paragraph per block element. */
	void readChapter(XmlPullParser p, String file, StringBuilder text) throws Exception {
		StringBuilder para = new StringBuilder();
		int skip = 0;
		for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
			// Tag names are lowercased so that "P" or "BR" match the lowercase list.
			String n = t == XmlPullParser.START_TAG || t == XmlPullParser.END_TAG ? p.getName().toLowerCase() : "";
			if (n.equals("head") || n.equals("script") || n.equals("style")) {
				// A counter rather than a flag, so head, script and style nested inside one
				// another are all skipped until the outermost one closes.
				skip += t == XmlPullParser.START_TAG ? 1 : -1;
			} else if (t == XmlPullParser.TEXT && skip == 0) {
				para.append(p.getText());
			} else if (BLOCKS.contains(" " + n + " ")) {
				// BLOCKS is padded with spaces so only whole names match: "p" does not match
				// inside "pre". Both the start and end tag of a block flush the paragraph, while
				// inline tags such as b or span join their text into it.
				addParagraph(text, para);
			}
			// The BLOCKS branch runs first, so an id on a block's start tag maps to the offset
			// where that block's text will begin. An id on an inline tag maps to the start of its
			// paragraph, because text only grows on a flush.
			if (t == XmlPullParser.START_TAG && p.getAttributeValue(null, "id") != null)
				mTargets.put(file + "#" + p.getAttributeValue(null, "id"), text.length());
		}
		// Flushes text that follows the last block tag.
		addParagraph(text, para);
	}

	void addParagraph(StringBuilder text, StringBuilder para) {
		// Blank paragraphs add nothing: no range and no '\n'.
		String s = para.toString().replaceAll("\\s+", " ").trim();
		para.setLength(0);
		if (s.length() == 0)
			return;
		mParas.add(new int[] { text.length(), text.length() + s.length() });
		text.append(s).append('\n');
	}

	/** The table of contents: NCX navPoint (navLabel text, content src) or nav's toc li (a href). */
	void readToc(XmlPullParser p, String from, boolean nav) throws Exception {
		// A stack of open entries with the root at the bottom. Its size minus one, taken before
		// the push, gives the new entry's depth, so top-level entries get level 0.
		ArrayList<TOCItem> open = new ArrayList<TOCItem>();
		open.add(mTOC);
		// An NCX is read throughout. Nav entries count only inside a nav whose type is "toc", and
		// any nav end tag or other nav start tag switches that off.
		boolean in = !nav;
		for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
			if (t != XmlPullParser.START_TAG && t != XmlPullParser.END_TAG)
				continue;
			String n = p.getName();
			TOCItem top = open.get(open.size() - 1);
			// Only when nav is true; NCX files have no nav element.
			if (nav && n.equals("nav")) {
				in = t == XmlPullParser.START_TAG && "toc".equals(p.getAttributeValue(OPS, "type"));
			} else if (in && n.equals(nav ? "li" : "navPoint")) {
				// Each entry's start tag pushes it and its end tag pops it, so a nested entry
				// becomes a child of the one still open.
				if (t == XmlPullParser.END_TAG) {
					open.remove(open.size() - 1);
				} else {
					TOCItem item = new TOCItem();
					item.mLevel = open.size() - 1;
					top.mChildren.add(item);
					open.add(item);
					mTOCItems.add(item);
				}
			} else if (in && t == XmlPullParser.START_TAG && top != mTOC && n.equals(nav ? "a" : "content")) {
				// Only links inside an entry are used, never those directly under the root. A
				// later link inside the same entry overwrites an earlier one.
				String target = resolve(from, p.getAttributeValue(null, nav ? "href" : "src"));
				Integer pos = mTargets.get(target);
				// An unknown #fragment falls back to the file's start. An unknown file falls back
				// to offset 0, the start of the book.
				if (pos == null)
					pos = mTargets.get(target.replaceAll("#.*", ""));
				top.mPos = pos != null ? pos : 0;
				if (nav)
					top.mName = innerText(p);
			} else if (in && t == XmlPullParser.START_TAG && top != mTOC && top.mName == null && n.equals("text")) {
				// An NCX title comes from the first text element inside the entry; the null check
				// keeps later ones from replacing it.
				top.mName = innerText(p);
			}
		}
	}

	/** Pages for the view's size (the screen's before layout). */
	void layoutPages() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Before layout, getWidth and getHeight are 0, so the display size stands in.
		paginate(getWidth() > 0 ? getWidth() : dm.widthPixels, getHeight() > 0 ? getHeight() : dm.heightPixels);
		invalidate();
	}

	/** Breaks the paragraphs into lines at spaces and the lines into pages; a chapter starts a page. */
	void paginate(int w, int h) {
		// default: the settings dialog's middle size
		mFontSize = mSettings.getInt("crengine.font.size", getResources().getDisplayMetrics().densityDpi >= 320 ? 48 : 30);
		// Font size 30 at 120% spacing gives 36-pixel lines. The floor of 1 keeps the division
		// that counts lines per page from dividing by zero.
		mLineHeight = Math.max(1, mFontSize * mSettings.getInt("crengine.interline.space", 120) / 100);
		// Half the font size on every side, e.g. 15 pixels for size 30.
		mMargin = mFontSize / 2;
		mPaint.setTextSize(mFontSize);
		mPaint.setTypeface(typeface(mSettings.getProperty("font.face.default")));
		// The alpha byte is forced opaque, so a colour stored without alpha still draws.
		mPaint.setColor(0xFF000000 | mSettings.getColor("font.color.default", 0));

		float width = w - 2 * mMargin;
		// Height 800 with margin 15 and 36-pixel lines gives (800 - 30) / 36 = 21 lines per page.
		int lines = Math.max(1, (h - 2 * mMargin) / mLineHeight);
		mPages.clear();
		ArrayList<int[]> page = null;
		int c = 0;
		for (int[] para : mParas) {
			boolean chapter = false;
			// Consumes every chapter start at or before this paragraph. Chapters that added no
			// paragraph therefore merge into one page break instead of leaving empty pages.
			for (; c < mChapters.size() && mChapters.get(c) <= para[0]; c++)
				chapter = true;
			for (int s = para[0]; s < para[1];) {
				int e = lineEnd(s, para[1], width);
				// A new page starts for the very first line, for the first line of a chapter (the
				// flag is cleared right after), or when the page is full.
				if (page == null || chapter || page.size() >= lines) {
					page = new ArrayList<int[]>();
					mPages.add(page);
					chapter = false;
				}
				page.add(new int[] { s, e });
				s = e;
			}
		}
		// Guarantees one page, so onDraw and offsetAt can always read mPages.get(mPage), even for
		// an empty book.
		if (mPages.isEmpty())
			mPages.add(new ArrayList<int[]>());
		// The page is found again from the saved offset, so a new font size or view size keeps the
		// reader at the same text.
		mPage = pageOf(mPos);
		// TOC page numbers are 1-based, as goToPage expects.
		for (TOCItem item : mTOCItems)
			item.mPage = pageOf(item.mPos) + 1;
		Log.d(TAG, "paginate " + w + "x" + h + ": " + mPages.size() + " pages");
	}

	/** End of the line that starts at s: after the last word that fits, or letters of a longer word. */
	int lineEnd(int s, int end, float width) {
		int e = s;
		while (e < end) {
			// Only spaces are break points. next is the position just after the space, or the
			// paragraph end.
			int next = mText.indexOf(' ', e);
			next = next < 0 || next >= end ? end : next + 1;
			// The width test leaves out the trailing space, so a word that fits exactly isn't
			// pushed to the next line.
			if (mPaint.measureText(mText, s, next == end ? end : next - 1) > width)
				break;
			e = next;
		}
		// When not even one word fits, the line is filled letter by letter. It always takes at
		// least one character, so paginate's loop always advances even on a view narrower than one
		// letter.
		if (e == s)
			for (e = s + 1; e < end && mPaint.measureText(mText, s, e + 1) <= width;)
				e++;
		return e;
	}

	Typeface typeface(String face) {
		try {
			// Faces are assets named fontpath/face.ttf. Any face that can't be loaded falls back
			// to Typeface.DEFAULT instead of failing the layout.
			return Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.fontpath) + "/" + face + ".ttf");
		} catch (Exception e) {
			Log.e(TAG, "typeface " + face + ": " + e.toString());
			return Typeface.DEFAULT;
		}
	}

	int pageOf(int pos) {
		// Scans back to the last non-empty page whose first line starts at or before pos. With
		// pages starting at 0, 500 and 1000, pos 700 gives page 1. The result is never below 0.
		int i = mPages.size() - 1;
		while (i > 0 && (mPages.get(i).isEmpty() || mPages.get(i).get(0)[0] > pos))
			i--;
		return i;
	}

	int pageStart(int page) {
		return mPages.get(page).isEmpty() ? 0 : mPages.get(page).get(0)[0];
	}

	/** Percent x 100 of a text offset. */
	int percent(int pos) {
		// The long multiplication keeps large books from overflowing: 300000 × 10000 exceeds an
		// int. 1234 of 5000 characters gives 2468, i.e. 24.68%.
		return mText.length() == 0 ? 0 : (int) ((long) pos * 10000 / mText.length());
	}

	Bookmark bookmarkAt(int pos) {
		Bookmark b = new Bookmark();
		b.mPos = pos;
		b.mPercent = percent(pos);
		return b;
	}

	void setPage(int page) {
		// Out-of-range pages are clamped. mPos moves to the page's first character, so the kept
		// place always snaps to a page start.
		mPage = Math.max(0, Math.min(page, mPages.size() - 1));
		mPos = pageStart(mPage);
		invalidate();
	}

	/** One page on (dir 1) or back (-1), with the page animation of the settings. */
	void turnPage(int dir) {
		// Turning past the first or last page does nothing and plays no animation.
		if (mPage + dir < 0 || mPage + dir >= mPages.size())
			return;
		setPage(mPage + dir);
		// 1 = book: the page unfolds from its edge, 2 = slide: it slides in
		Animation a = mSettings.getInt("crengine.page.animation", 1) == 2 ? new TranslateAnimation(dir * getWidth(), 0, 0, 0)
				: new ScaleAnimation(0, 1, 1, 1, dir > 0 ? getWidth() : 0, 0);
		// Setting 2 slides the new page in from the side it comes from. Any other value scales it
		// open horizontally from the right edge going forward, or the left edge going back.
		a.setDuration(300);
		startAnimation(a);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		paginate(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Same opaque-alpha rule as the text colour. With no saved setting the default is white.
		canvas.drawColor(0xFF000000 | mSettings.getColor("background.color.default", 0xFFFFFF));
		int top = mMargin;
		for (int[] line : mPages.get(mPage)) {
			// Highlights only the part of the selection on this line, measured from the line's
			// first character. With no selection, mSelEnd is -1, so the test always fails.
			if (mSelStart < line[1] && mSelEnd > line[0])
				canvas.drawRect(mMargin + mPaint.measureText(mText, line[0], Math.max(mSelStart, line[0])), top,
						mMargin + mPaint.measureText(mText, line[0], Math.min(mSelEnd, line[1])), top + mLineHeight, mSelPaint);
			// The baseline sits at top + (line height + 0.6 × font size) / 2: with 36-pixel lines
			// and size 30, that is 27 pixels below the line's top.
			canvas.drawText(mText, line[0], line[1], mMargin, top + (mLineHeight + mFontSize * 0.6f) / 2, mPaint);
			top += mLineHeight;
		}
	}

	/** The text offset under a point of the page, or -1. */
	int offsetAt(float x, float y) {
		ArrayList<int[]> page = mPages.get(mPage);
		// Each row is one line height tall, starting below the top margin.
		int i = (int) Math.floor((y - mMargin) / mLineHeight);
		if (i < 0 || i >= page.size())
			return -1;
		int[] line = page.get(i);
		int o = line[0];
		// Advances while the next character's right edge is left of x. A point past the line's end
		// maps to its last character, never beyond.
		while (o < line[1] - 1 && mMargin + mPaint.measureText(mText, line[0], o + 1) < x)
			o++;
		return o;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The detector sees every event first, so a long press has already set mSelWord when the
		// MOVE and UP that follow reach the code below.
		mGesture.onTouchEvent(e);
		// after a long press: dragging stretches the selection, lifting hands it to the toolbar
		if (mSelWord != null && (e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_UP)) {
			// Dragging past the page's lines leaves the selection as it was instead of clearing
			// it.
			int o = offsetAt(e.getX(), e.getY());
			if (o >= 0) {
				// The selection always keeps the long-pressed word and stretches from it to the
				// finger, in either direction.
				mSelStart = Math.min(mSelWord[0], o);
				mSelEnd = Math.max(mSelWord[1], o + 1);
				invalidate();
			}
			if (e.getAction() == MotionEvent.ACTION_UP) {
				mSelWord = null;
				Selection sel = new Selection();
				sel.startPos = String.valueOf(mSelStart);
				sel.endPos = String.valueOf(mSelEnd);
				// Paragraph breaks inside the selection become spaces.
				sel.text = mText.substring(mSelStart, mSelEnd).replace('\n', ' ').trim();
				sel.percent = percent(mSelStart);
				sel.startX = (int) e.getX();
				sel.startY = (int) e.getY();
				// mSelWord was cleared just above, so the toolbar opens once per long press.
				SelectionToolbarDlg.showDialog(mActivity, this, sel, mAppData);
			}
		}
		// Every touch is consumed so that the gesture detector receives the whole sequence.
		return true;
	}

	public void findText(String text, boolean reverse, boolean caseInsensitive) {
		String book = caseInsensitive ? mText.toLowerCase() : mText;
		String pattern = caseInsensitive ? text.toLowerCase() : text;
		// the same text again goes on from the last match, else from the current page
		int from = text.equals(mFindText) ? mFound + (reverse ? -1 : 1) : mPos;
		// Searching "cat" again forward after a match at 120 starts at 121; in reverse it starts
		// at 119. New text starts from the current page's first character. lastIndexOf finds a
		// match starting at or before from.
		int i = reverse ? book.lastIndexOf(pattern, from) : book.indexOf(pattern, from);
		Log.d(TAG, "findText " + text + " from " + from + ": " + i);
		// On a miss, the previous search text and match are kept, so repeating the same search
		// continues from the old match.
		if (i < 0) {
			mActivity.showToast(getContext().getString(R.string.searchnotfound));
			return;
		}
		mFindText = text;
		mFound = i;
		// invalidate in setPage only schedules a redraw, so the highlight set after it still shows
		// on the new page.
		setPage(pageOf(i));
		mSelStart = i;
		mSelEnd = i + text.length();
	}

	public void showTocBookmarksDlg() {
		// BaseDialog uses only the activity here, so the zeros and false have no effect.
		final BaseDialog dlg = new BaseDialog(mActivity, 0, 0, false, mAppData);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.book_tocbookmarksdlg, null);
		final ListView toc = (ListView) v.findViewById(R.id.toc_list);
		final ListView marks = (ListView) v.findViewById(R.id.bookmark_list);
		toc.setAdapter(new ArrayAdapter<TOCItem>(getContext(), R.layout.book_toc_item, mTOCItems) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null)
					row = LayoutInflater.from(getContext()).inflate(R.layout.book_toc_item, parent, false);
				TOCItem item = getItem(position);
				// Indent is 16 pixels plus 24 per level: a level-2 entry starts 64 pixels in.
				row.findViewById(R.id.toc_item_body).setPadding(16 + 24 * item.mLevel, 12, 16, 12);
				((TextView) row.findViewById(R.id.toc_title)).setText(item.getName());
				((TextView) row.findViewById(R.id.toc_page)).setText(String.valueOf(item.getPage()));
				return row;
			}
		});
		marks.setAdapter(new ArrayAdapter<Bookmark>(getContext(), R.layout.book_bookmark_item, mBookInfo.mBookmarks) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null)
					row = LayoutInflater.from(getContext()).inflate(R.layout.book_bookmark_item, parent, false);
				// The percent is shown with one truncated decimal: 4567 gives 45 and (456 % 10) =
				// 6, i.e. "45.6%".
				Bookmark b = getItem(position);
				((TextView) row.findViewById(R.id.bookmark_title)).setText(b.getPosText());
				((TextView) row.findViewById(R.id.bookmark_rate)).setText(b.getPercent() / 100 + "." + (b.getPercent() / 10) % 10 + "%");
				((TextView) row.findViewById(R.id.bookmark_date)).setText(DateFormat.format("yyyy-MM-dd kk:mm", b.mTime));
				return row;
			}
		});
		AdapterView.OnItemClickListener go = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both lists share this listener, told apart by parent. TOC entries go by their
				// 1-based page, bookmarks by their text offset.
				if (parent == toc)
					goToPage(mTOCItems.get(position).getPage());
				else
					setPage(pageOf(mBookInfo.getBookmark(position).mPos));
				dlg.dismiss();
			}
		};
		toc.setOnItemClickListener(go);
		marks.setOnItemClickListener(go);
		View.OnClickListener tab = new View.OnClickListener() {
			public void onClick(View b) {
				// The two tab buttons share one listener: one list is shown and the other hidden.
				toc.setVisibility(b.getId() == R.id.btn_toc ? View.VISIBLE : View.GONE);
				marks.setVisibility(b.getId() == R.id.btn_toc ? View.GONE : View.VISIBLE);
			}
		};
		v.findViewById(R.id.btn_toc).setOnClickListener(tab);
		v.findViewById(R.id.btn_bookmark).setOnClickListener(tab);
		dlg.setView(v);
		dlg.show();
	}

	/** The current page's place; its text is the page's first line. */
	public Bookmark getCurrentPageBookmarkInternal() {
		Bookmark b = bookmarkAt(mPos);
		// Text is the page's first line, trimmed. An empty page leaves the title empty.
		if (!mPages.get(mPage).isEmpty())
			b.mPosText = mText.substring(mPages.get(mPage).get(0)[0], mPages.get(mPage).get(0)[1]).trim();
		return b;
	}

	public BookInfo getBookInfo() {
		return mBookInfo;
	}

	/** Saves the current page under a title (the chapter's), in place of one saved there before. */
	public void addCustomBookmark(int shortcut, String title) {
		// Removing first leaves at most one bookmark per position. The insert below keeps the list
		// sorted by offset, which saveBookInfo and the bookmark list rely on.
		removeBookmark();
		Bookmark b = bookmarkAt(mPos);
		b.mPosText = title;
		b.mTime = System.currentTimeMillis();
		int i = 0;
		while (i < mBookInfo.getBookmarkCount() && mBookInfo.getBookmark(i).mPos < b.mPos)
			i++;
		mBookInfo.mBookmarks.add(i, b);
		saveBookInfo();
		mActivity.showToast(getContext().getString(R.string.toast_position_bookmark_is_set));
	}

	public void removeCurrentBookmark(int shortcut) {
		removeBookmark();
		saveBookInfo();
		mActivity.showToast(getContext().getString(R.string.toast_position_bookmark_is_remove));
	}

	void removeBookmark() {
		// Matches by percent, not offset, so places within the same 0.01% count as one: in a
		// 1,000,000-character book, offsets 0 to 99 all map to 0.
		for (int i = mBookInfo.getBookmarkCount() - 1; i >= 0; i--)
			if (mBookInfo.getBookmark(i).getPercent() == percent(mPos))
				mBookInfo.mBookmarks.remove(i);
	}

	/** {current page, page count}, both 1-based. */
	public int[] getPagePosition() {
		// On page 3 of a 120-page book this returns {3, 120}.
		return new int[] { mPage + 1, mPages.size() };
	}

	public void goToPage(int page) {
		// Converts the 1-based page to 0-based; setPage clamps anything out of range.
		setPage(page - 1);
	}

	public void clearSelection() {
		mSelStart = mSelEnd = -1;
		invalidate();
	}

	public void copyToClipboard(String text) {
		((android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	/** The settings; a change is applied when it comes back through setSettings. */
	public Properties getSettings() {
		// Returns the live object, not a copy. Edits made to it are read at the next pagination
		// even without setSettings.
		return mSettings;
	}

	/** Takes, keeps and applies the settings at once (colours, font, size, spacing, animation). */
	public void setSettings(Properties newSettings, Properties oldSettings) {
		mSettings = newSettings;
		// Saved before repaginating. layoutPages then applies the new font, size and colours and
		// keeps the place through mPos.
		save(mSettings, "book.ini");
		layoutPages();
	}

	/** Keeps the place and the bookmarks (pos, bookmark.N = pos,time,title). */
	void saveBookInfo() {
		Properties info = new Properties();
		info.setInt("pos", mPos);
		for (int i = 0; i < mBookInfo.getBookmarkCount(); i++) {
			Bookmark b = mBookInfo.getBookmark(i);
			// The title goes last so that commas in it survive the three-way split when the file
			// is read back.
			info.setProperty("bookmark." + i, b.mPos + "," + b.mTime + "," + b.getPosText());
		}
		save(info, "book.info");
	}

	Properties load(String name) {
		Properties p = new Properties();
		try {
			// A missing file, as on the first run, gives an empty Properties with only a debug
			// log, so the caller's defaults stay in force.
			FileInputStream in = new FileInputStream(mAppData.dir() + name);
			p.load(in);
			in.close();
		} catch (Exception e) {
			Log.d(TAG, "load " + name + ": " + e.toString());
		}
		return p;
	}

	void save(Properties p, String name) {
		try {
			FileOutputStream out = new FileOutputStream(mAppData.dir() + name);
			p.store(out, null);
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "save " + name + ": " + e.toString());
		}
	}
}
