/*
 * Covers the magazine template: the index pages listing each issue's files, the detail pages with
 * their picture, menu shares and clip download, and the layout of title bar, pages and page bar.
 * The tests read page views out of the SwipeView's child container and take started intents off
 * the activity's shadow one at a time. The last test swaps in a local HTTP server that cuts a
 * download short, to check that a partial clip is neither played nor kept.
 */
package com.galvalor.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.Wait;
import com.sun.net.httpserver.HttpServer;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import uk.co.valvavio.android.tools.ui.SwipeView;

@RunWith(RobolectricTestRunner.class)
public class MagazineActivityTest {

	/** With the ad hidden (the sample app's adflag is off), the page bar sits at the bottom and the pages fill the rest. */
	static void pagesFillTheRoomAboveTheBar(android.app.Activity a) {
		// The three checks require a tight vertical stack. The bar's bottom equals the container's
		// height, the swipe view starts exactly at the title bar's bottom, and it ends exactly at
		// the bar's top, so any gap or overlap fails.
		View title = a.findViewById(R.id.titlebar), swipe = a.findViewById(R.id.swipeview), bar = a.findViewById(R.id.pagecontrol);
		assertEquals(View.GONE, a.findViewById(R.id.adview).getVisibility());
		assertEquals(a.findViewById(R.id.Container).getHeight(), bar.getBottom());
		assertEquals(title.getBottom(), swipe.getTop());
		assertEquals(bar.getTop(), swipe.getBottom());
	}

	@Test
	public void indexPagesListTheIssuesFilesAndOpenTheDetail() {
		ContentApps.open(ContentApps.MAGAZINE);
		MagazineActivity a = Robolectric.buildActivity(MagazineActivity.class).setup().get();
		SwipeView swipe = (SwipeView) a.findViewById(R.id.swipeview);
		assertEquals(2, swipe.getPageCount());
		pagesFillTheRoomAboveTheBar(a);
		swipe.scrollToPage(1);
		assertEquals("(2)", ((TextView) a.findViewById(R.id.count)).getText().toString());
		// Each index page is a ListView, one per issue, so child 1 is the second issue's list.
		ListView issue2 = (ListView) swipe.getChildContainer().getChildAt(1);
		// getView with no convertView builds a fresh row for position 1, so the text can be read
		// without the list having been laid out.
		View row = issue2.getAdapter().getView(1, null, issue2);
		assertEquals("Issue 2, page 2", ((TextView) row.findViewById(R.id.desc)).getText().toString());

		// Both positions are zero-based: the second issue's second file gives folder_position 1
		// and file_position 1.
		issue2.performItemClick(row, 1, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MagazineDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("folder_position", -1));
		assertEquals(1, detail.getIntExtra("file_position", -1));
	}

	@Test
	public void tapsShowTheTitleBarButNotTheAdTheSettingHides() {
		ContentApps.open(ContentApps.MAGAZINE);
		MagazineActivity a = Robolectric.buildActivity(MagazineActivity.class).setup().get();
		View swipe = a.findViewById(R.id.swipeview);
		swipe.performClick();
		swipe.performClick();
		// After two taps on the pages, the title bar is visible while the ad view stays gone.
		assertEquals(View.VISIBLE, a.findViewById(R.id.titlebar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.adview).getVisibility());
	}

	@Test
	public void detailPagesShareByMailAndDownloadTheClipToPlay() {
		ContentApps.open(ContentApps.MAGAZINE);
		Intent in = new Intent().putExtra("folder_position", 0).putExtra("file_position", 1);
		MagazineDetailActivity d = Robolectric.buildActivity(MagazineDetailActivity.class, in).setup().get();
		SwipeView swipe = (SwipeView) d.findViewById(R.id.swipeview);
		pagesFillTheRoomAboveTheBar(d);
		View page = swipe.getChildContainer().getChildAt(1);
		assertEquals("Issue 1, page 2", ((TextView) page.findViewById(R.id.about)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) page.findViewById(R.id.image)).getDrawable()).getBitmap());

		// Menu item 0 starts a VIEW intent to the tweet host. Item 1 starts a SEND intent carrying
		// the current page's picture (g2.jpg for file_position 1) as a file Uri in EXTRA_STREAM.
		d.onOptionsItemSelected(new RoboMenuItem(0));
		Intent tweet = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("twitter.com", tweet.getData().getHost());

		d.onOptionsItemSelected(new RoboMenuItem(1));
		Intent mail = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(new AppData().dir() + "g2.jpg", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// On the third page, item 1 starts nothing. That page has a clip with a visible play
		// button, and its facebook share passes the file's url as the u query parameter.
		swipe.scrollToPage(2);
		d.onOptionsItemSelected(new RoboMenuItem(1));
		assertNull(shadowOf(d).getNextStartedActivity());
		d.findViewById(R.id.facebook).performClick();
		Uri share = shadowOf(d).getNextStartedActivity().getData();
		assertEquals("http", share.getScheme());
		assertEquals("www.facebook.com", share.getHost());
		assertEquals(d.appData.magazines.get(0).files.get(2).url, share.getQueryParameter("u"));
		View clip = swipe.getChildContainer().getChildAt(2).findViewById(R.id.play);
		assertEquals(View.VISIBLE, clip.getVisibility());
		clip.performClick();
		// The clip downloads off the main thread, so the test waits for the player intent and then
		// checks that the downloaded file is not empty.
		Wait.until(() -> shadowOf(d).peekNextStartedActivity() != null);
		Intent player = shadowOf(d).getNextStartedActivity();
		assertEquals("video/*", player.getType());
		assertTrue(new File(player.getData().getPath()).length() > 0);
	}

	@Test
	public void aClipCutOffMidwayIsNeitherPlayedNorKept() throws Exception {
		ContentApps.open(ContentApps.MAGAZINE);
		// Port 0 lets the system pick a free port, which is read back later with
		// getAddress().getPort().
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cut.createContext("/", ex -> {
			// no length given; the connection drops after 300 KB
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[300 * 1024]);
			ex.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		cut.start();
		try {
			Intent in = new Intent().putExtra("folder_position", 0).putExtra("file_position", 2);
			MagazineDetailActivity d = Robolectric.buildActivity(MagazineDetailActivity.class, in).setup().get();
			AppData.AlbumFile f = d.appData.magazines.get(0).files.get(2);
			// The file's url is repointed after setup but before the tap, so the download started
			// by the tap goes to this server.
			f.url = "http://127.0.0.1:" + cut.getAddress().getPort() + "/" + f.name;
			((SwipeView) d.findViewById(R.id.swipeview)).getChildContainer().getChildAt(2).findViewById(R.id.play).performClick();
			Wait.until(() -> !d.mProgressdialog.isShowing());
			// Once the progress dialog has closed, no player may have been started and no partial
			// file may be left.
			assertNull(shadowOf(d).getNextStartedActivity());
			assertFalse(new File(new AppData().dir() + f.name).exists());
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			cut.stop(0);
		}
	}
}
