/*
 * Stand-in for Unity's player class (host program): the game's current Activity, and
 * UnitySendMessage, which here only logs the message the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	static final String TAG = "UnityPlayer";

	public static Activity currentActivity;

	/**
	 * Logs only; Unity invokes the GameObject's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String arg) {
		Log.d(TAG, gameObject + "." + method + "(" + arg + ")");
	}
}
