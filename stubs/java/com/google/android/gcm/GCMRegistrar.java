package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's GCMRegistrar (the push service cannot be had here).
 * Registration is local: register() makes an id on this device and delivers it the way the push
 * host would, as a REGISTRATION broadcast to the app's GCMBroadcastReceiver, which hands it to
 * <package>.GCMIntentService. The id and the "registered on server" flag live in the
 * preferences file "com.google.android.gcm".
 */
public final class GCMRegistrar {
	static final String TAG = "BINDAPP_GCMRegistrar";
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String PROPERTY_ON_SERVER = "onServer";
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/** Every device this runs on can take local pushes. */
	public static void checkDevice(Context context) {
		Log.d(TAG, "checkDevice");
	}

	/** The manifest is read by the host; nothing to check here. */
	public static void checkManifest(Context context) {
		Log.d(TAG, "checkManifest");
	}

	/** The stored id, or "" when the app has none. */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Makes a local registration id and delivers it to the app as the push host would.
	 */
	public static void register(Context context, String... senderIds) {
		String regId = "LOCAL-" + UUID.randomUUID().toString().replace("-", "");
		Log.d(TAG, "register senders=" + senderIds.length + " regId=" + regId);
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
