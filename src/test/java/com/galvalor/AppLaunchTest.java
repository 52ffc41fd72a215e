package com.galvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A store preview opens only with the app's certificate, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
	Activity activity;

	@Before
	public void setUp() {
		TestServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void storePreviewNeedsTheCertificate() throws Exception {
		String ais = "00000002605";
		GlobalFunctions.loadPreviewApplication(activity, ais, "1.0", android.R.string.ok, true);
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
