/*
 * Tests the comment lists of the album sample app: rows of the notice list opened from the cover
 * lead either to the commented picture or to the app's info, and both lists recover through pull
 * to refresh when their first page fails. Lists load from the test server through
 * GlobalOptions.reply_info on another thread, so each check first waits with Wait.until for the
 * adapter to appear.
 */
package com.galvalor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.GlobalOptions;
import com.galvalor.Wait;
import com.galvalor.album.AlbumFileSwipeActivity;
import com.galvalor.album.ais00000002604.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActAppCommentNoticeListTest {

	@Test
	public void rowsOpenTheCommentedPictureOrTheAppInfo() {
		Intent cover = ContentApps.open(ContentApps.ALBUM);
		CoverActivity c = Robolectric.buildActivity(CoverActivity.class, cover).setup().get();
		c.findViewById(R.id.btn_comment).performClick();
		// The notice list is built from the intent the cover's comment button started, so it
		// receives the cover's extras.
		ActAppCommentNoticeList n = Robolectric.buildActivity(ActAppCommentNoticeList.class, shadowOf(c).getNextStartedActivity()).setup().get();
		ListView list = (ListView) n.findViewById(R.id.lv_comment);
		Wait.until(() -> list.getAdapter() != null);
		// Header views take the first adapter positions, so data rows begin at index header.
		int header = list.getHeaderViewsCount();
		// Two rows: a comment on a picture first, then a comment on the app.
		assertEquals(2, list.getAdapter().getCount() - header);
		View content = list.getAdapter().getView(header, null, list), app = list.getAdapter().getView(header + 1, null, list);
		assertEquals("Lovely first photo.", ((TextView) content.findViewById(R.id.tv_sub)).getText().toString());

		// A picture comment opens the swipe viewer at folder 0, file 0 with its comment view on.
		content.findViewById(R.id.ll_row).performClick();
		Intent photo = shadowOf(n).getNextStartedActivity();
		assertEquals(AlbumFileSwipeActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(0, photo.getIntExtra("folder_position", -1));
		assertEquals(0, photo.getIntExtra("file_position", -1));
		assertTrue(photo.getBooleanExtra("commentUI", false));
		app.findViewById(R.id.ll_row).performClick();
		assertEquals(AppInfoActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
	}

	/** Both comment lists: a pull to refresh after a failed first page asks for it again. */
	@Test
	public void refreshAfterAFailedFirstPageLoadsIt() {
		ContentApps.open(ContentApps.ALBUM);
		Intent it = new Intent().putExtra("ais", ContentApps.ALBUM).putExtra("reply_type", "0").putExtra("comment_type", "app");
		refreshLoads(Robolectric.buildActivity(ActAppCommentList.class, it));
		// putExtra changes the same intent and returns it, so the notice list gets the first
		// list's extras with reply_type "9".
		refreshLoads(Robolectric.buildActivity(ActAppCommentNoticeList.class, it.putExtra("reply_type", "9")));
	}

	static void refreshLoads(ActivityController<? extends Activity> c) {
		// reply_info is static; the saved value is put back before the refresh so the second
		// request succeeds and later tests see it unchanged.
		String reply = GlobalOptions.reply_info;
		// Appending "/none" makes the first request fail; the wait below holds until the screen
		// shows its "App not found" toast.
		GlobalOptions.reply_info = reply + "/none";
		ShadowToast.reset();
		ListView list = (ListView) c.setup().get().findViewById(R.id.lv_comment);
		Wait.until(() -> ShadowToast.showedToast("App not found"));
		GlobalOptions.reply_info = reply;
		TextView header = (TextView) list.findViewById(R.id.pull_to_refresh_text);
		((View) header.getParent()).performClick();
		// More than one item means data rows came in beside the header.
		Wait.until(() -> list.getAdapter() != null && list.getCount() > 1);
		// After loading, the header shows its tap label again.
		assertEquals(c.get().getString(R.string.pull_to_refresh_tap_label), header.getText().toString());
	}
}
