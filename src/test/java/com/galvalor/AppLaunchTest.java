package com.galvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A store preview opens only with the app's certificate, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
	static final String COVER = "com.galvalor.common.CoverActivity";

	Activity activity;

	@Before
	public void setUp() {
		TestServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper (and its clock) until the next activity starts or 10 s pass. */
	private Intent nextStarted() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent it = shadowOf(activity).getNextStartedActivity();
			if (it != null)
				return it;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void storePreviewNeedsTheCertificate() throws Exception {
		String ais = "00000002605";
		GlobalFunctions.loadPreviewApplication(activity, ais, "1.0", android.R.string.ok, true);
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		new File(GlobalOptions.StorageDir2(), ".apkdrm").mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(GlobalOptions.StorageDir2(), ".apkdrm/ais" + ais));
		fos.write("cert".getBytes());
		fos.close();
		GlobalFunctions.loadPreviewApplication(activity, ais, "1.0", android.R.string.ok, true);
		Intent it = nextStarted();
		assertEquals(COVER, it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("noticeflag", false));
		assertEquals(ais, GlobalOptions.selected_ais);
		assertEquals("photo", new AppData().setting_template);
	}
}
