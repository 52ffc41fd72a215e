/*
 * Reads configuration for the plugin's activities from two places: packed meta-data strings on
 * manifest activity entries, and an optional raw properties resource. A meta-data lookup resolves
 * the activity's ActivityInfo, takes one String value from it and passes that value to unpack,
 * which splits it into a Bundle. The overload that takes only a context and a name works out the
 * package and class from the calling Activity. setConfig uses reflection to copy each property
 * onto a public static field of a class nested in the given class, converting the value by the
 * field's type. The licence check keeps no state.
 */
package com.android.iabin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Helpers of the plugin and its store activities: meta-data of the manifest entries, the raw
 * configuration and the licence check.
 * A meta-data value is a packed string "k1=v1;k2=v2", read into a Bundle of Strings.
 */
public class util {

	static final String TAG = "iabin-util";

	/* meta-data of the given activity's manifest entry (e.g. IABINLICENSE of com.android.iabin.plugin) */
	public static Bundle getBundleFromMetaData(Context context, String pkg, String activity, String name) {
		try {
			// GET_META_DATA is needed here, because without that flag metaData is left null and
			// every lookup would return null.
			ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(pkg, activity), PackageManager.GET_META_DATA);
			if (info.metaData == null) return null;
			// A missing key also reaches unpack as null and comes back as null, so callers get the
			// same result when the entry has no meta-data and when the key is absent.
			return unpack(info.metaData.getString(name));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "No activity " + activity + " in " + pkg);
			return null;
		}
	}

	/* meta-data of the calling store activity's own entry (e.g. IABINITEMS) */
	public static Bundle getBundleFromMetaData(Context context, String name) {
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		ComponentName component = ((Activity) context).getComponentName();
		return getBundleFromMetaData(context, component.getPackageName(), component.getClassName(), name);
	}

	/* "k1=v1;k2=v2" -> Bundle k1:v1, k2:v2; null when the meta-data is absent */
	static Bundle unpack(String value) {
		if (value == null) return null;
		Bundle bundle = new Bundle();
		// An empty value gives an empty Bundle, not null. Only the first '=' splits a pair, pairs
		// without '=' are dropped, and a repeated key keeps its last value. Example: " x = 1
		// ;y=a=b;z" gives x:"1" and y:"a=b".
		String[] pairs = value.split(";");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq < 0) continue;
			bundle.putString(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
		}
		Log.d(TAG, "meta-data " + bundle);
		return bundle;
	}

	/* Loads the raw resource (lines "group.field=value") into the static fields of rClass's nested classes; defaults stay when it is absent */
	public static void setConfig(Context context, Class<?> rClass, String rawName) {
		// getIdentifier returns 0 when no raw resource has that name; that case alone keeps every
		// default without logging an error.
		int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
		if (id == 0) {
			Log.d(TAG, "No raw " + rawName + ", defaults kept");
			return;
		}
		Properties config = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(id);
			config.load(in);
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "setConfig " + rawName + " err=" + e.toString());
			return;
		}
		// Each property is applied on its own: a bad line is logged and skipped, and the
		// properties before and after it still take effect.
		for (String name : config.stringPropertyNames()) {
			String value = config.getProperty(name).trim();
			try {
				// The name splits at its first dot, so "store.url" sets field url of the nested
				// class rClass$store. A name with no dot makes substring throw, and the catch logs
				// it.
				int dot = name.indexOf('.');
				Field field = Class.forName(rClass.getName() + "$" + name.substring(0, dot)).getField(name.substring(dot + 1));
				// The fields are set with a null receiver, so they must be static; a malformed
				// number for an int field is logged and that property is skipped.
				if (field.getType() == int.class) {
					field.setInt(null, Integer.parseInt(value));
				} else if (field.getType() == String.class) {
					field.set(null, value);
				} else {
					// Any other field type receives an ArrayList of the comma-separated items,
					// trimmed and without empty ones: "a, ,b," becomes [a, b].
					ArrayList<String> list = new ArrayList<String>();
					String[] items = value.split(",");
					for (int i = 0; i < items.length; i++) {
						if (items[i].trim().length() > 0) list.add(items[i].trim());
					}
					field.set(null, list);
				}
				Log.d(TAG, "setConfig " + name + "=" + value);
			} catch (Exception e) {
				Log.e(TAG, "setConfig " + name + " err=" + e.toString());
			}
		}
	}

	/* No licence key is issued for this build: every key is refused */
	public static boolean checkLicense(String key) {
		Log.d(TAG, "checkLicense refused KEY=" + key);
		return false;
	}
}
