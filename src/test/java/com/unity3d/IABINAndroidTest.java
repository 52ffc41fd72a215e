package com.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IABINAndroidTest {

	@Test
	public void unityCallsReachThePluginAndAStoresAnswerReachesTheGame() {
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

		// the test store, started as the plugin starts it once licensed, answers the game
		Intent intent = new Intent("purchase").setComponent(new ComponentName(game, "com.android.iabin.test"));
		intent.putExtra("mAID", "ais00000002604");
		intent.putExtra("mPID", "item01");
		Robolectric.buildActivity(com.android.iabin.test.class, intent).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
		assertEquals("IABINManager.onPurchase(item01)", sent.get(sent.size() - 1).msg);
	}
}
