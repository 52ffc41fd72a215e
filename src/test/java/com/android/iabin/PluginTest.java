package com.android.iabin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	@Test
	public void initLoadsTheConfigurationAndPurchaseAndQueryStopAtTheLicenceRefusal() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		R.string.launcherActivity = "other";
		R.set.delayOnError = 2;
		assertTrue(plugin.Init(activity, "ais00000002604", null));
		assertEquals("No valid license for IABINLICENSE KEY", ShadowToast.getTextOfLatestToast());
		// Init loads the raw configuration into R
		assertEquals("com.android.launcher", R.string.launcherActivity);
		assertEquals(5000, R.set.delayOnError);

		assertFalse(plugin.Purchase("item01"));
		assertFalse(plugin.Query("item01"));
		assertFalse(plugin.Query("item01", 20000));
		plugin.Purchase("Purchase", "item01?", "OK", "Cancel", "item01");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aKeyWrittenIntoTheManifestIsRefusedToo() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (ActivityInfo info : shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).activities) {
			if (info.name.equals("com.android.iabin.plugin")) info.metaData.putString("IABINLICENSE", "KEY=0123456789ABCDEF;STORE=test");
		}
		assertEquals("0123456789ABCDEF", util.getBundleFromMetaData(activity, activity.getPackageName(), "com.android.iabin.plugin", "IABINLICENSE").getString("KEY"));

		plugin.Init(activity, "ais00000002604", null);
		assertEquals("No valid license for IABINLICENSE KEY", ShadowToast.getTextOfLatestToast());
		assertFalse(plugin.Purchase("item01"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
