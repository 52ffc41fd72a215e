/*
 * Drives Launcher under Robolectric against the local server started in setUp, and checks where
 * each launch ends: the next started activity's class, the checkout deadline kept in default
 * SharedPreferences under TIMEOUT, the latest toast, and the files unpacked from an expansion
 * file. launch() builds and sets up a new Launcher, then steps the main looper through Wait.holds
 * until the activity is finishing. started() removes the start it reads from the queue, so each
 * assertion uses up the start it checks. State carries over inside a test: the deadline stored by
 * the first launch decides whether the second one asks the server at all.
 */
package com.galvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Launcher checks its embedded app out and hands it to the cover. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	static final String AIS = "00000002604";
	/**
	 * Preference key for the checkout deadline in epoch seconds; the test compares it with
	 * System.currentTimeMillis() / 1000.
	 */
	static final String TIMEOUT = "AppCheckoutTimeout_ais_" + AIS;

	@Before
	public void setUp() {
		TestServer.start();
	}

	/** Starts the Launcher and runs the main looper until it finishes or Wait.LIMIT passes. */
	private Activity launch() throws InterruptedException {
		Activity l = Robolectric.buildActivity(Launcher.class).setup().get();
		// Each 10 ms of real time advances the looper clock 50 ms, so delays the Launcher posts
		// pass quickly; the assert after it fails the test if the Launcher is not finishing within
		// Wait.LIMIT.
		Wait.holds(() -> l.isFinishing(), 50);
		assertTrue(l.isFinishing());
		return l;
	}

	private static String started() {
		// getNextStartedActivity takes the intent off the queue, so a second call returns the
		// following start or null.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return it == null ? null : it.getComponent().getClassName();
	}

	@Test
	public void aPassedCheckoutIsTrustedUntilItsTimeoutThenARefusalEndsInTheLaunchersMessage() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		launch();
		assertEquals("com.galvalor.common.CoverActivity", started());
		assertTrue(prefs.getLong(TIMEOUT, 0) > System.currentTimeMillis() / 1000);

		// while that time lasts the server is not asked: a dead one still lets the app start
		ServerSocket s = new ServerSocket(0);
		// Port 0 gets a free port, and closing the socket leaves nothing listening there, so any
		// request to this address fails.
		GlobalOptions.setServer("http://127.0.0.1:" + s.getLocalPort());
		s.close();
		launch();
		assertEquals("com.galvalor.common.CoverActivity", started());

		// A deadline one second in the past makes the next launch ask the server again.
		prefs.edit().putLong(TIMEOUT, System.currentTimeMillis() / 1000 - 1).commit();
		// a server that answers this checkout with a code other than 00
		GlobalOptions.checkouturl = TestServer.start() + "/api/checkout/refused";
		launch();
		assertEquals("Bindapp Can't Load App !", ShadowToast.getTextOfLatestToast());
		// The refusal starts no activity, so the queue is empty.
		assertEquals(null, started());
	}

	/** A build whose content comes from its expansion file: none yet, then one that holds a folder. */
	@Test
	public void theExpansionFileIsUnpackedWithItsFoldersAndAMissingOneStillEndsTheWait() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
		info.versionName = "1.0_GG";
		launch();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());

		// Expansion file path in the platform layout:
		// Android/obb/<package>/main.<versionCode>.<package>.obb on external storage.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + info.versionCode + "." + pkg + ".obb");
		obb.getParentFile().mkdirs();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(obb));
		// The entry name ends in '/', so the unpacking meets a folder entry before the file inside
		// it.
		z.putNextEntry(new ZipEntry("pics/"));
		z.putNextEntry(new ZipEntry("pics/a1.dat"));
		z.write(new byte[] {1, 2, 3});
		z.close();
		File dir = new File(GlobalOptions.StorageDir2(), "." + AIS);
		// Removes any contents.zip already in the content folder before the second launch.
		new File(dir, "contents.zip").delete();
		launch();
		// 3 is the number of bytes written above, so the file came out of the obb whole and under
		// its folder.
		assertEquals(3, new File(dir, "pics/a1.dat").length());
	}
}
