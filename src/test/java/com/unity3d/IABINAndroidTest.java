package com.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IABINAndroidTest {

	@Test
	public void unityCallsReachThePluginAndEndAtItsLicenceRefusal() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		IABINAndroid.Init("ais00000002604");
		assertEquals("No valid license for IABINLICENSE KEY", ShadowToast.getTextOfLatestToast());

		IABINAndroid.Purchase("Purchase", "item01?", "OK", "Cancel", "item01");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		IABINAndroid.Purchase("item01");
		IABINAndroid.Query(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
