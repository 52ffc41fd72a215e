package com.android.iabin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lge.sdk.core.IABLibActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/* Each store activity started as plugin.Purchase/Query start it once a licence is valid */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	final ArrayList<String> answers = new ArrayList<String>();

	@Before
	public void setUp() {
		plugin.Init(RuntimeEnvironment.getApplication(), "ais00000002604", new plugin.pluginHandler() {
			public void onError(String error) { answers.add("onError:" + error); }
			public void onPurchase(String PID) { answers.add("onPurchase:" + PID); }
			public void onQuery(String PID) { answers.add("onQuery:" + PID); }
		});
	}

	<T extends Activity> T start(Class<T> store, String action, String PID, Integer TIMEOUT) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), store));
		intent.setAction(action);
		intent.putExtra("mAID", "ais00000002604");
		intent.putExtra("mPID", PID);
		if (TIMEOUT != null) intent.putExtra("mTIMEOUT", TIMEOUT);
		T activity = Robolectric.buildActivity(store, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void testStoreSellsThroughItsDialogAndItsQueryReportsWhatWasBought() {
		test.mBUNDLEResult = null;
		start(test.class, "query", "item01", 20000);
		assertEquals("[onError:null:NOITEMS]", answers.toString());

		test store = start(test.class, "purchase", "item01", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Item: Sample Item\nPrice: 1000 won", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.isFinishing());

		start(test.class, "query", "item01", 20000);
		assertEquals("[onError:null:NOITEMS, onPurchase:item01, onQuery:item01]", answers.toString());
	}

	@Test
	public void googleAnswersUnpaidAndItsQueryReportsARecordedPurchase() {
		google buy = start(google.class, "purchase", "item01", null);
		assertEquals("[onError:item01:RESULT_USER_CANCELED]", answers.toString());
		wait(R.set.delayOnError);
		assertTrue(buy.isFinishing());

		BillingService.sPurchased.add("item01");
		try {
			google query = start(google.class, "query", "item01", null);
			wait(R.set.delayOnFinish);
			assertEquals("[onError:item01:RESULT_USER_CANCELED, onQuery:item01]", answers.toString());
			assertTrue(query.isFinishing());
		} finally {
			BillingService.sPurchased.clear();
		}
	}

	@Test
	public void samsungAnswersUnpaidForTheProductAsked() {
		samsung buy = start(samsung.class, "purchase", "item01", null);
		assertEquals("Canceled to purchase the item", ShadowToast.getTextOfLatestToast());
		String asked = ShadowLog.getLogsForTag("Plasma").get(0).msg;
		assertTrue(asked, asked.contains("item=item01"));
		wait(R.set.delayOnError);
		assertTrue(buy.isFinishing());

		start(samsung.class, "query", "item01", 20000);
		assertEquals("[onError:item01:USER_CANCELED, onQuery:]", answers.toString());
	}

	@Test
	public void lgeAnswersUnpaidThroughItsPurchaseScreen() {
		lge buy = start(lge.class, "purchase", "item01", null);
		Intent sdk = shadowOf(buy).getNextStartedActivityForResult().intent;
		IABLibActivity screen = Robolectric.buildActivity(IABLibActivity.class, sdk).setup().get();
		shadowOf(buy).receiveResult(sdk, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("[onError:0:USER_CANCELED]", answers.toString());
		wait(R.set.delayOnError);
		assertTrue(buy.isFinishing());

		start(lge.class, "query", "item01", 20000);
		assertEquals("[onError:0:USER_CANCELED, onQuery:]", answers.toString());
	}
}
