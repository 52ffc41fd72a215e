/*
 * Checks push under Robolectric: the registration reaching the server and turning push on, the
 * registration post running off the main thread, and how a pushed message is shown. The framework
 * delivers broadcasts but does not start services by itself. deliver() therefore idles the looper,
 * takes the next started service, checks that it is GCMIntentService and runs it with a rising
 * start id. push() sets the running task list so that the top activity belongs either to another
 * package or to this app, and that choice decides between a notification and DialogActivity.
 */
package com.galvalor.album.ais00000002604;

import static com.galvalor.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.galvalor.GlobalOptions;
import com.galvalor.Hold;
import com.galvalor.TestServer;
import com.galvalor.common.DialogActivity;
import com.galvalor.previewer.Common;
import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Push: the registration reaches the server, and a pushed message is shown as the app's state asks. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	/**
	 * aps.alert is the text the dialog shows, and bind.url is the address its positive button
	 * opens.
	 */
	static final String PUSH = "{\"aps\":{\"alert\":\"New photos\"},\"bind\":{\"url\":\"market://details?id=com.example.photos\"}}";

	Application app;
	/**
	 * Start id for each service run, one higher per delivery.
	 */
	int started;

	@Before
	public void setUp() {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the service for the next intent the push host sent, as the device would. */
	private void deliver() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent it = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), it.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, it).create().startCommand(0, ++started);
	}

	private void push(String top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only the package differs between the two pushes below; the class name is built from it.
		task.topActivity = new ComponentName(top, top + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", PUSH));
		deliver();
	}

	@Test
	public void theRegistrationIsSentAndItsOkTurnsPushOn() throws Exception {
		// The registration intent it sends is run through deliver(), which asserts that it targets
		// GCMIntentService.
		Common.getGCM_Regid(app);
		deliver();
		// the toast is posted after push is turned on
		until(() -> ShadowToast.showedToast("DeviceID regist OK!"));
		assertTrue(Common.getPushService(app));
		String token = GCMRegistrar.getRegistrationId(app);
		assertTrue(token.length() > 0);
		// The same token is kept in default preferences under Common.PREFS_ITEM_GCM_REGID.
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString(Common.PREFS_ITEM_GCM_REGID, null));
	}

	@Test
	public void theRegistrationIsPostedOffTheMainThread() throws Exception {
		Hold hold = new Hold();
		// Requests to this URL show up in hold.pending() and finish only after hold.release(),
		// which the two waits below rely on.
		GlobalOptions.regist = hold.url(GlobalOptions.regist);
		try {
			Common.getGCM_Regid(app);
			deliver();
			// the looper runs for the user agent, which is read on the main thread; the post must not hold it
			until(() -> hold.pending() > 0);
			hold.release();
			until(() -> Common.getPushService(app));
		} finally {
			hold.stop();
		}
	}

	@Test
	public void aMessageIsNotifiedWhenNoTaskOfTheAppRuns() throws Exception {
		// No task list is set, so no task of the app is found and the message becomes a single
		// notification.
		Common.setPushService(app, true);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", PUSH));
		deliver();
		until(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
	}

	@Test
	public void aMessagePlaysItsSoundAndNotifiesOrShowsTheDialogWhenTheAppIsInFront() throws Exception {
		final boolean[] sound = new boolean[1];
		// Robolectric calls the provider when a player sets its data source, so the flag shows
		// that a sound was loaded.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sound[0] = true;
			return new ShadowMediaPlayer.MediaInfo();
		});
		Common.setPushService(app, true);
		push("com.example.home");
		until(() -> ShadowToast.showedToast(app.getString(R.string.msg_pushmessage_noti)));
		assertTrue(sound[0]);
		// In the background case the message gives both the toast and exactly one notification.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		push(app.getPackageName());
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		// The dialog activity is only queued, so it is set up by hand to show its AlertDialog.
		Robolectric.buildActivity(DialogActivity.class, dialog).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New photos", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button posts before the started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.example.photos", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
