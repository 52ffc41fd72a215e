/*
 * Drives the video list screen under Robolectric against the content set up by ContentApps.open
 * and the data folder from AppData. open waits until the screen has finished loading, run reads
 * which drawable a row's action button was built from, and tap clicks a row. Together they let
 * each test check a row's state, click it, and inspect the intent or dialog that follows. One test
 * rewrites appdata.xml before opening the screen, so the screen reads the changed purchase
 * settings.
 */
package com.galvalor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	/**
	 * Builds and sets up the activity, then waits until the list has an adapter and the title bar
	 * background is a BitmapDrawable, so no assertion runs against a list or skin that is still
	 * loading.
	 */
	VideoActivity open() {
		VideoActivity a = Robolectric.buildActivity(VideoActivity.class).setup().get();
		Wait.until(() -> ((ListView) a.findViewById(R.id.listview)).getAdapter() != null
				&& a.findViewById(R.id.titlebar).getBackground() instanceof BitmapDrawable);
		return a;
	}

	int run(VideoActivity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Asks the adapter for a fresh row view (null convertView), so the button reflects the
		// adapter's current state.
		View v = list.getAdapter().getView(row, null, list);
		// getCreatedFromResId gives the drawable resource id behind the button background, which
		// the tests compare with the play, download and locked drawables.
		return shadowOf(v.findViewById(R.id.run).getBackground()).getCreatedFromResId();
	}

	void tap(VideoActivity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		// The click passes a freshly built row view and id 0; only the position tells the listener
		// which row was hit.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
	}

	@Test
	public void skinnedListPlaysDeletesAndDownloads() {
		ContentApps.open(ContentApps.VIDEO);
		VideoActivity a = open();
		assertTrue(a.findViewById(R.id.titlebar).getBackground() instanceof BitmapDrawable);
		assertEquals("", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(R.drawable.video_btn_play_selector, run(a, 0));
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals("N", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_comment_count)).getText().toString());
		tap(a, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
		// The play intent carries the clip's full file path in "path"; row 0 maps to v1.dat in the
		// data folder.
		File clip = new File(play.getStringExtra("path"));
		assertEquals(new AppData().dir() + "v1.dat", clip.getPath());

		// A long press on row 0, answered with the positive button, deletes the clip file, after
		// which the row shows the download button instead of play.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ContentApps.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(clip.exists());
		assertEquals(R.drawable.video_btn_download_selector, run(a, 0));

		// Tapping a row whose file is missing asks to download, and the positive answer starts the
		// download.
		tap(a, 0);
		ContentApps.answer(DialogInterface.BUTTON_POSITIVE);
		// the download ends in the question whether to play now
		Wait.until(() -> a.getString(R.string.video_startnow_msg).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(clip.length() > 0);
		ContentApps.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(clip.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("path"));
	}

	@Test
	public void theCountsAreAskedOffTheMainThread() throws Exception {
		// countsOffTheMainThread opens the video screen and treats it as ready once the adapter is
		// set; the row's comment count must still be filled in when the counts are fetched that
		// way.
		VideoActivity a = ContentApps.countsOffTheMainThread(ContentApps.VIDEO, VideoActivity.class, null,
				x -> ((ListView) x.findViewById(R.id.listview)).getAdapter() != null);
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals("N", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_comment_count)).getText().toString());
	}

	@Test
	public void playAllRunsTheListAndComesBackToTheClipItStoppedAt() {
		ContentApps.open(ContentApps.VIDEO);
		VideoActivity a = open();
		// The autoplay control starts the player with autoflag set, the data folder as rootpath
		// and the clip names in list order, so index 1 is v2.dat.
		a.findViewById(R.id.ll_autoplay).performClick();
		Intent all = shadowOf(a).getNextStartedActivity();
		assertTrue(all.getBooleanExtra("autoflag", false));
		assertEquals(new AppData().dir(), all.getStringExtra("rootpath"));
		assertEquals("v2.dat", all.getStringArrayExtra("path")[1]);

		// A RESULT_OK reply with idx 1 makes the list start the player again for the clip at index
		// 1 alone, with its full path.
		shadowOf(a).receiveResult(all, Activity.RESULT_OK, new Intent().putExtra("idx", 1));
		assertEquals(new AppData().dir() + "v2.dat", shadowOf(a).getNextStartedActivity().getStringExtra("path"));
	}

	@Test
	public void paidClipsStayLockedWhileBillingAnswersUnpaid() throws Exception {
		ContentApps.open(ContentApps.VIDEO);
		File xml = new File(new AppData().dir() + "appdata.xml");
		String s = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// Changing the iap flag from 0 to 1 and free_count from 2 to 1 leaves row 0 playable and
		// shows row 1 with the locked btn_rock_nor drawable.
		Files.write(xml.toPath(), s.replace("<iap><flag>0</flag><free_count>2</free_count>", "<iap><flag>1</flag><free_count>1</free_count>")
				.getBytes(StandardCharsets.UTF_8));
		VideoActivity a = open();
		assertEquals(R.drawable.video_btn_play_selector, run(a, 0));
		assertEquals(R.drawable.btn_rock_nor, run(a, 1));

		tap(a, 1);
		AlertDialog buy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Purchase", shadowOf(buy).getTitle().toString());
		// Confirming the purchase while billing answers unpaid must neither start the player nor
		// unlock the row; ContentApps.idle(200) lets pending work run before checking.
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContentApps.idle(200);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(R.drawable.btn_rock_nor, run(a, 1));
	}
}
