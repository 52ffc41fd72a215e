/*
 * Bridges Unity scripts to an in-app billing plugin. Init stores the current Unity activity and
 * the app id, and registers a handler with the plugin. Purchase and Query forward a trimmed
 * product id to the plugin, and the handler sends results back to Unity. Init must run before
 * either Purchase overload, because both cast the stored context to an Activity to reach the UI
 * thread.
 */
package com.unity3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.android.iabin.plugin;
import com.unity3d.player.UnityPlayer;

public class IABINAndroid {
	
	static final String TAG = "IABINAndroid";
	
	static Handler _Handler = null;
	
	static Context mContext = null;
	
	static String _AID = null;
	static String _PID = null;
	
	IABINAndroid()
	{
		_AID = null;
		_PID = null;
	}
	
	public static void Init(String AID) 
	{

		mContext = UnityPlayer.currentActivity;
		// AID must not be null, because it is trimmed here.
		_AID = AID.trim();
		
		plugin.Init(mContext, _AID, _pluginHandler);
		
	}

	public static void Purchase(final String title, final String message, final String okButton, final String cancelButton, String PID)
    {
		_PID = PID.trim();
		
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
            	Dialog dialog = new AlertDialog.Builder(mContext)
            	.setTitle(title)
            	.setMessage(message)
            	.setNegativeButton(cancelButton, null)
            	.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton){
            			// The static _PID is read when OK is tapped, so a later Purchase or Query
            			// call made before the tap changes which id is bought.
            			plugin.Purchase(_PID);
            		}
            	})
            	.create();
            	dialog.show();
                }
            });
       
    }

	public static void Purchase(String PID)
    {
		// Unlike the dialog overload, this overload buys at once, still on the UI thread.
		_PID = PID.trim();
		
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
            	plugin.Purchase(_PID);
                }
            });
       
    }
	
	public static void Query(String PID)
    {
		// Only Query accepts a null id, which it passes on to the plugin unchanged.
		if (PID == null)
		{
			_PID = null;
		}
		else
		{
			_PID = PID.trim();
		}
		plugin.Query(_PID);
    }
	
	/**
	 * Each callback forwards its string unchanged to the Unity object IABINManager, under a method
	 * of the same name.
	 */
	static plugin.pluginHandler _pluginHandler = new plugin.pluginHandler()
	{
		public void onError(String result)
		{
			UnityPlayer.UnitySendMessage("IABINManager", "onError", result);
		}
		
		public void onPurchase(String PID)
		{
			UnityPlayer.UnitySendMessage("IABINManager", "onPurchase", PID);
		}
		
		public void onQuery(String PID)
		{
			UnityPlayer.UnitySendMessage("IABINManager", "onQuery", PID);
		}
	};
}
