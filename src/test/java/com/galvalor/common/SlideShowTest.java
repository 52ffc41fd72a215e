/*
 * Checks SlideShow's timed paging, its pause menu, speed and share buttons, exit, and how it holds
 * the screen on while the user leaves and comes back. Each test builds the activity from an intent
 * listing three album pictures, then advances the main looper by set amounts and reads the page
 * counter to count how many slides have passed. One slide per 3100 ms shows the interval starts at
 * 3 s. The show and idle helpers are shared by the tests that need no share links.
 */
package com.galvalor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {

	@Test
	public void playsByItselfPausesAndChangesSpeed() {
		ContentApps.open(ContentApps.ALBUM);
		String dir = new AppData().dir();
		// A page_offset of 2 starts on the last of the three pictures, shown as 3/3. One interval
		// later the show wraps round to 1/3.
		Intent in = new Intent().putExtra("image_files", new String[] { dir + "a1.jpg", dir + "a2.jpg", dir + "a3.jpg" })
				.putExtra("page_offset", 2).putExtra("twitter", "http://twitter.com/example");
		SlideShow s = Robolectric.buildActivity(SlideShow.class, in).setup().get();
		TextView page = (TextView) s.findViewById(R.id.page);
		assertEquals("3/3", page.getText().toString());
		ContentApps.idle(3100);
		assertEquals("1/3", page.getText().toString());
		Wait.holds(() -> "1".equals(((TextView) s.findViewById(R.id.tv_comment)).getText().toString()), 0);
		assertEquals("1", ((TextView) s.findViewById(R.id.tv_comment)).getText().toString());

		s.findViewById(R.id.pause).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.menu).getVisibility());
		ContentApps.idle(3100);
		assertEquals("1/3", page.getText().toString());
		// Tapping the time button while paused raises the interval to 4 s. That is why 4100 ms,
		// not 3100, is needed after play resumes to move from 1/3 to 2/3.
		s.findViewById(R.id.time).performClick();
		assertEquals("4", ((TextView) s.findViewById(R.id.time)).getText().toString());
		s.findViewById(R.id.pause).performClick();
		ContentApps.idle(4100);
		assertEquals("2/3", page.getText().toString());

		// Only a twitter link was passed in the intent, so the facebook button stays hidden.
		assertEquals(View.GONE, s.findViewById(R.id.facebook).getVisibility());
		s.findViewById(R.id.twitter).performClick();
		assertEquals("http://twitter.com/example", shadowOf(s).getNextStartedActivity().getDataString());
		s.findViewById(R.id.exit).performClick();
		assertTrue(s.isFinishing());
	}

	/**
	 * Builds a fully set-up SlideShow over three pictures, with no offset and no share links. It
	 * returns the controller so that tests can drive lifecycle steps.
	 */
	static ActivityController<SlideShow> show() {
		ContentApps.open(ContentApps.ALBUM);
		String dir = new AppData().dir();
		Intent in = new Intent().putExtra("image_files", new String[] { dir + "a1.jpg", dir + "a2.jpg", dir + "a3.jpg" });
		return Robolectric.buildActivity(SlideShow.class, in).setup();
	}

	static void idle(long ms) {
		// Runs every main-looper task due within ms of fake time. Scheduled slide changes happen
		// only when time is advanced this way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void pauseAndPlayWithinAnIntervalKeepsOneSlideEachInterval() {
		SlideShow s = show().get();
		// Pause and play 1 s into an interval: over the next 3100 ms (4100 ms in total) the page
		// must move exactly once, from 1/3 to 2/3.
		idle(1000);
		s.findViewById(R.id.pause).performClick();
		s.findViewById(R.id.pause).performClick();
		idle(3100);
		assertEquals("2/3", ((TextView) s.findViewById(R.id.page)).getText().toString());
	}

	@Test
	public void leavingLetsTheScreenOffAndComingBackGoesOn() {
		ActivityController<SlideShow> c = show();
		TextView page = (TextView) c.get().findViewById(R.id.page);
		// While stopped, the wake lock is released and no slide timer runs, so 3100 ms later the
		// page is still 1/3.
		c.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		idle(3100);
		assertEquals("1/3", page.getText().toString());
		// Restart and resume take the wake lock again and restart the timer, which moves the page
		// to 2/3.
		c.restart().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		idle(3100);
		assertEquals("2/3", page.getText().toString());
		// and the pause button pauses
		c.get().findViewById(R.id.pause).performClick();
		idle(3100);
		assertEquals("2/3", page.getText().toString());
	}
}
