/*
 * Steps an app run by hand for up to "seconds" of looper time. Each 100 ms step sleeps 20 ms of
 * real time so worker threads move, advances the looper 100 ms, notes a new toast, and then
 * empties both start queues. Every queued activity start replaces the current controller, and
 * every queued service start builds and runs a new service. The chain list collects the names in
 * start order, and the final report reads the last controller's activity.
 */
package com.galvalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under its host (README): starts the stand-in server in-process, grants the
 * manifest's permissions, launches the entry activity named by the system property "activity"
 * (Launcher, ActIntro, AppViewActivity, AppClubActivity or AppManageActivity) with its
 * MAIN/LAUNCHER intent, then runs the main looper for a bounded time, starting each activity and
 * service the app asks for as the device would, and prints the screens it went through.
 * Not a test: it asserts nothing and is left out of the normal test run.
 *
 *     mvn -q test -Dtest=Start -Dactivity=ActIntro
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		TestServer.start();
		String name = System.getProperty("activity", "Launcher");
		// Default 12 seconds gives 12000 / 100 = 120 steps, so at least 2.4 s of real sleep.
		long seconds = Long.getLong("seconds", 12);
		// With -Dlog=true the Android log goes to standard out.
		if (Boolean.getBoolean("log"))
			org.robolectric.shadows.ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		// Grants exactly the permissions the manifest requests, so the app's permission checks
		// pass.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		String className = null;
		for (android.content.pm.ResolveInfo ri : app.getPackageManager().queryIntentActivities(launch, 0)) {
			// Matching on "." + name keeps "Launcher" from matching a class such as XLauncher; if
			// several match, the last one listed wins.
			if (ri.activityInfo.name.endsWith("." + name))
				className = ri.activityInfo.name;
		}
		if (className == null)
			throw new IllegalArgumentException("no MAIN/LAUNCHER activity " + name);
		launch.setClassName(pkg, className);

		List<String> chain = new ArrayList<String>();
		ActivityController<? extends Activity> current = launch(Class.forName(className).asSubclass(Activity.class), launch, chain);
		int services = 0;
		List<String> toasts = new ArrayList<String>();
		Toast toast = null;
		for (long t = 0; t < seconds * 1000; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The toast is compared by reference, so a repeat of the same text still counts; a
			// toast replaced by another within one step is missed.
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				toasts.add(ShadowToast.getTextOfLatestToast());
			}
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				// Starts with no component or aimed at another package are only recorded; nothing
				// is built for them.
				if (next.getComponent() == null || !next.getComponent().getPackageName().equals(pkg)) {
					chain.add("(outside the app: " + next + ")");
					continue;
				}
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// The old activity is paused and stopped as when another comes to front, and
				// destroyed only if it is finishing, so one left in the back stack keeps its
				// state.
				current.pause().stop();
				if (current.get().isFinishing())
					current.destroy();
				current = launch(cls, next, chain);
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
				chain.add("service " + cls.getSimpleName() + " " + next.getAction());
				// Each start gets a new service instance and a start id counting up from 1.
				Robolectric.buildService(cls, next).create().startCommand(0, ++services);
			}
		}

		// The last activity launched, which may itself be finishing.
		Activity a = current.get();
		System.out.println("== started: " + String.join(" -> ", chain));
		System.out.println("== screen: " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
		List<String> texts = new ArrayList<String>();
		texts(a.getWindow().getDecorView(), texts);
		System.out.println("== texts: " + texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			List<String> dtexts = new ArrayList<String>();
			texts(dialog.getWindow().getDecorView(), dtexts);
			System.out.println("== dialog: " + dtexts);
		}
		System.out.println("== toasts: " + toasts);
	}

	private ActivityController<? extends Activity> launch(Class<? extends Activity> cls, Intent intent, List<String> chain) {
		chain.add(cls.getSimpleName());
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * Walks the tree depth first, skips any subtree that is not shown, and collects non-empty
	 * TextView texts in child order; buttons and edit fields count as well, since they extend
	 * TextView.
	 */
	private static void texts(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
