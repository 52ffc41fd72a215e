package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the GCM client library's GCMBroadcastReceiver: hands every registration and
 * message broadcast the manifest routes here to the service <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	static final String TAG = "BINDAPP_GCMBroadcastReceiver";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String className = context.getPackageName() + ".GCMIntentService";
		Log.d(TAG, "onReceive " + intent.getAction() + " -> " + className);
		intent.setClassName(context, className);
		context.startService(intent);
	}
}
