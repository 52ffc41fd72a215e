/*
 * Abstract base activity whose onDestroy unbinds the views under the subclass's container id,
 * requests garbage collection, and only then runs the normal teardown.
 */
package com.galvalor.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class BaseClearActivity extends Activity {
 
	private String TAG = "BINDAPP_BaseClearActivity";
	
	protected abstract int getContentViewId();
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		ViewUnbindHelper.unbindReferences(this, getContentViewId());
		System.gc();

		Log.d(TAG,"[onDestroy] unbindReferences() & System.gc()");
		
		super.onDestroy();
	}	
}
