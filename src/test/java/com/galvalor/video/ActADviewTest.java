/*
 * Checks the cover screen's ad gate and the ad screen itself: with no saved "adview_unix_time" the
 * first CoverActivity starts ActADview, a second cover right after starts nothing, and the ad,
 * once shown, sends a tap to the store and closes.
 */
package com.galvalor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;
import com.galvalor.common.CoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActADviewTest {

	@Test
	public void coverAdCheckShowsTheAdHalfDailyAndItsTapOpensTheStore() {
		Intent intent = ContentApps.open(ContentApps.ALBUM);
		// Removing the saved time makes the next cover act as though no ad had been shown yet.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("adview_unix_time").commit();
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
		Wait.until(() -> shadowOf(cover).peekNextStartedActivity() != null);
		Intent ad = shadowOf(cover).getNextStartedActivity();
		assertEquals(ActADview.class.getName(), ad.getComponent().getClassName());
		assertEquals("google", ad.getStringExtra("return_store"));
		CoverActivity again = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
		// ContentApps.idle gives the second cover 300 ms to act before checking that nothing was
		// started.
		ContentApps.idle(300);
		assertNull(shadowOf(again).getNextStartedActivity());

		ActADview a = Robolectric.buildActivity(ActADview.class, ad).setup().get();
		// The ad frame starts hidden and is shown, with its image set, after a second of idling.
		assertEquals(View.GONE, a.findViewById(R.id.fl_adview).getVisibility());
		ContentApps.idle(1000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fl_adview).getVisibility());
		assertNotNull(((ImageView) a.findViewById(R.id.iv_ad)).getDrawable());
		a.findViewById(R.id.iv_ad).performClick();
		assertEquals("market://details?id=com.example.sample", shadowOf(a).getNextStartedActivity().getDataString());
		// The tap also finishes the ad screen after starting the market link.
		assertTrue(a.isFinishing());
	}
}
