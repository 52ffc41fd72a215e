/*
 * Helpers shared by the activity tests: open a sample app as the viewer does, build a screen while
 * its comment-count request is held, press alert dialog buttons, and run the main looper while
 * worker threads finish. open must come before any screen is built, since it starts TestServer,
 * unpacks the app under StorageDir2() and leaves the cover's start intent waiting. Shared state
 * lives in GlobalOptions.reply_info, the default preferences and the application's
 * started-activity queue.
 */
package com.galvalor.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galvalor.AppCheckout;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.Hold;
import com.galvalor.TestServer;
import com.galvalor.Wait;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * Test support for the content app: the sample apps of the stand-in server (TestServer), opened
 * as the viewer opens them (GlobalFunctions.StartApplication unpacks the app's content package
 * into StorageDir2()/.<ais>/ and starts the cover).
 */
public class ContentApps {
	/**
	 * The ais of each sample app, passed to open.
	 */
	public static final String ALBUM = "00000002604", PHOTO = "00000002605", VIDEO = "00000002606", MAGAZINE = "00000002607",
			CARTOON = "00000002608", BOOK = "00000002609", LIBRARY = "00000002610";

	/**
	 * Unpacks sample app ais and returns the intent that starts its cover. The half-daily ad check
	 * counts as done, so no ad screen comes between.
	 */
	public static Intent open(String ais) {
		// The server must run before StartApplication fetches and unpacks the package.
		TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The time is in seconds, 43200 ahead of now; commit writes it at once, before
		// StartApplication reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("adview_unix_time", System.currentTimeMillis() / 1000 + 43200).commit();
		GlobalFunctions.StartApplication(app, new AppCheckout(ais, "1"));
		// peek leaves the start queued; getNextStartedActivity below takes it, so a test's later
		// reads see only starts that come after it.
		if (!Wait.holds(() -> shadowOf(app).peekNextStartedActivity() != null, 50))
			throw new AssertionError("the cover of " + ais + " did not start");
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Opens sample app ais and starts screen c while the stand-in server holds the comment counts:
	 * the request must leave the main thread. Once it is answered, waits until shown holds.
	 */
	public static <T extends Activity> T countsOffTheMainThread(String ais, Class<T> c, Intent in, Predicate<T> shown) throws Exception {
		open(ais);
		Hold hold = new Hold();
		// The Hold wraps reply_info so the count request waits until release; arrived() being true
		// right after setup() shows the request was sent without blocking the main thread.
		GlobalOptions.reply_info = hold.url(GlobalOptions.reply_info);
		try {
			T a = Robolectric.buildActivity(c, in).setup().get();
			assertTrue(hold.arrived());
			hold.release();
			Wait.until(() -> shown.test(a));
			return a;
		} finally {
			// Stopping the hold in finally ends it even when an assertion fails.
			hold.stop();
		}
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the alert dialog on show. */
	public static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The click posts work to the main looper; idle runs it so the dialog's effect is done
		// when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper for ms milliseconds of its clock, in 10 ms steps each also waited in
	 * real time, while worker threads (requests, downloads) finish.
	 */
	public static void idle(long ms) {
		// Steps of 10 ms until ms is reached, rounding up: ms 25 runs t = 0, 10, 20, three steps
		// and 30 ms of looper time.
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				// The real sleep gives worker threads time to post results; an interrupt is
				// ignored and the loop goes on.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// A last idle runs the tasks due now without moving the clock further.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
