/*
 * Stand-in for the LG in-app billing SDK's (com.lge.sdk) notice screen (billing stand-in): it logs the
 * notice URL it is given and closes.
 */
package com.lge.sdk.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class IABLibNoticeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("IABLibNoticeActivity", "notice " + getIntent().getStringExtra("com.lge.sdk.core.IABLibNoticeActivity.URL"));
		finish();
	}
}
