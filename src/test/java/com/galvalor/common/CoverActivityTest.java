/*
 * Drives CoverActivity under Robolectric for three content apps and checks what it shows and which
 * activity each tap, timer or stored push starts. Each test builds the cover from the intent
 * ContentApps.open returns and reads its views by id. Started intents are taken off the activity's
 * shadow one at a time, so each getNextStartedActivity call consumes one intent in the order the
 * starts happened.
 */
package com.galvalor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.galvalor.Wait;
import com.galvalor.album.AlbumActivity;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

	@Test
	public void coverShowsTheAppAndATapOpensItsTemplate() {
		Intent intent = ContentApps.open(ContentApps.ALBUM);
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
		// The background picture and the comment button's drawable arrive after setup() returns,
		// so the test polls until both are in place before asserting anything about them.
		Wait.until(() -> cover.findViewById(R.id.iv_background).getBackground() != null
				&& shadowOf(cover.findViewById(R.id.btn_comment).getBackground()).getCreatedFromResId() == R.drawable.btn_notice1_on);
		assertEquals("Sample Album", ((TextView) cover.findViewById(R.id.title)).getText().toString());
		assertEquals("Spring and summer", ((TextView) cover.findViewById(R.id.subtitle)).getText().toString());
		assertEquals("tester", ((TextView) cover.findViewById(R.id.author)).getText().toString());
		// the app's cover picture (240x360), not the fallback
		assertEquals(240, ((BitmapDrawable) cover.findViewById(R.id.iv_background).getBackground()).getBitmap().getWidth());
		// The comment button is held in a variable because its background is read twice: before
		// the tap it is btn_notice1_on.
		View comments = cover.findViewById(R.id.btn_comment);
		assertEquals(R.drawable.btn_notice1_on, shadowOf(comments.getBackground()).getCreatedFromResId());

		cover.findViewById(R.id.info).performClick();
		assertEquals(AppInfoActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
		// Opening the notice list also swaps this button's background from btn_notice1_on to
		// btn_notice1_nor, which the assertion after the next one checks.
		comments.performClick();
		assertEquals(ActAppCommentNoticeList.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.drawable.btn_notice1_nor, shadowOf(comments.getBackground()).getCreatedFromResId());

		// A tap anywhere on the main container starts the album template, and the cover finishes
		// itself in the same step.
		cover.findViewById(R.id.ll_mainViewContainer).performClick();
		assertEquals(AlbumActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cover.isFinishing());
	}

	@Test
	public void timeoutClosesTheCoverAndNoticeflagOpensTheNotices() {
		Intent intent = ContentApps.open(ContentApps.PHOTO);
		// The timeout of 1500 ms schedules the cover's own close, and noticeflag makes it start
		// the notice list before that.
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, intent.putExtra("timeout", 1500).putExtra("noticeflag", true))
				.setup().get();
		// With these extras the info button is gone.
		assertEquals(View.GONE, cover.findViewById(R.id.info).getVisibility());
		// At 1100 ms the notice list has been started with template photo, but the cover is still
		// open.
		ContentApps.idle(1100);
		Intent notices = shadowOf(cover).getNextStartedActivity();
		assertEquals(ActAppCommentNoticeList.class.getName(), notices.getComponent().getClassName());
		assertEquals("photo", notices.getStringExtra("template"));
		assertFalse(cover.isFinishing());
		// Another 500 ms brings the total to 1600 ms, past the 1500 ms timeout, so the cover is
		// now finishing. The null check shows that the timeout started nothing more.
		ContentApps.idle(500);
		assertTrue(cover.isFinishing());
		assertEquals(null, shadowOf(cover).getNextStartedActivity());
	}

	@Test
	public void aStoredPushShowsOnceAsAnAlertWithItsLink() {
		Intent intent = ContentApps.open(ContentApps.ALBUM);
		// The push is stored before the cover is built because the cover reads it during setup().
		// The aps.alert text becomes the dialog message, and bind.url becomes the link the
		// positive button opens.
		Common.setPushServiceMsg(RuntimeEnvironment.getApplication(), "{\"aps\":{\"alert\":\"New photos!\"},\"bind\":{\"url\":\"www.example.com\"}}");
		Common.setPushServiceFlag(RuntimeEnvironment.getApplication(), true);
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
		assertEquals("New photos!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ContentApps.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://www.example.com", shadowOf(cover).getNextStartedActivity().getDataString());
		assertFalse(Common.getPushServiceFlag(cover));
	}
}
