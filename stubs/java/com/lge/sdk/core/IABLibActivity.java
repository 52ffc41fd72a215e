/*
 * Stand-in for the LG in-app billing SDK's (com.lge.sdk) purchase screen. Billing stand-in: it answers
 * unpaid, finishing at once with RESULT_CANCELED (success would be 501001) and the
 * IAB_ACTIVITY_FINISH_PART/CODE/NAME extras.
 */
package com.lge.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class IABLibActivity extends Activity {

	static final String TAG = "IABLibActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "purchase: not paid");
		Intent data = new Intent();
		data.putExtra("IAB_ACTIVITY_FINISH_PART", "PURCHASE");
		data.putExtra("IAB_ACTIVITY_FINISH_CODE", String.valueOf(RESULT_CANCELED));
		data.putExtra("IAB_ACTIVITY_FINISH_NAME", "USER_CANCELED");
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
