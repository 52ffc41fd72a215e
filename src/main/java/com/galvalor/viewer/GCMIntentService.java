/*
 * Receives GCM callbacks for registration, unregistration, errors and incoming messages. onMessage
 * looks for a message extra and, when push is enabled in Common, plays a sound and passes the text
 * to setNotification. setNotification stores it and either opens DialogActivity when the app's
 * task is on top, as checked by isRunning, or posts a status-bar notification and a Toast.
 * onRegistered saves the registration id, then sends a registration XML built from device and app
 * details to the server on a worker thread and reports the outcome with Toasts. The package name
 * com.galvalor is mapped to com.galvalor.viewer in three places so the comparisons agree.
 */
package com.galvalor.viewer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.Launcher;
import com.galvalor.common.DialogActivity;
import com.galvalor.previewer.ActIntro;
import com.galvalor.previewer.Common;
import com.galvalor.previewer.classlist.PushMsg;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "BINDAPP_GCMIntentService";
	public static boolean ismsg = false;
	public static String msgUserName = "";
	public static String msgUserphoto = "";
	public Context mContext;
	
	/**
	 * mHandler is bound to the looper of the thread that constructs the service; every Toast in
	 * this class is posted through it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * c2dm_msg keeps the last message text handled by onMessage.
	 */
	String c2dm_msg = "";

    public GCMIntentService(String project_id) {
       super(project_id);
       Log.d("BINDAPP_GCMIntentService", "GCMIntentService() project_id=" + project_id);
    }

    public GCMIntentService() {
       // The no-argument constructor passes a fixed sender id string to the GCM base class.
       this("GCM_SENDER_ID");
       Log.d("BINDAPP_GCMIntentService", "GCMIntentService() called");
    }
	
    @Override
    protected void onMessage(Context context, Intent intent) {
       // Use NotificationManager to show the message
		mContext = context;
		
		Bundle b = intent.getExtras();
		// Every extra is logged; only keys equal to "message" ignoring case are acted on, so an
		// intent with no such key shows nothing.
		Iterator<String> iterator = b.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = b.get(key).toString();
			Log.d(TAG, "onMessage. " + key + " : " + value);
			if (key.toLowerCase().equals("message")) {
				c2dm_msg = value;

				// When push is turned off in Common, the message is only logged and kept in
				// c2dm_msg, with no sound or notification.
				if (Common.getPushService(mContext) == true) {
					// A failure to find or play the pushsms sound is logged and caught, so the
					// notification is still set.
					try {
						MediaPlayer mPlayer = MediaPlayer.create(
								mContext,
								mContext.getResources().getIdentifier("pushsms", "raw",mContext.getApplicationContext().getPackageName()));
						mPlayer.start();
						Log.d(TAG, "com.google.android.c2dm.intent.RECEIVE=" + c2dm_msg);

					} catch (Exception e) {
						Log.e("c2", e.toString());
						e.printStackTrace();
					}
					setNotification(context, c2dm_msg);
				}
			}
		}
    }
    
    // Checks whether the given package owns the top running task
    public boolean isRunning(String pkgname) {
  	   ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
  	   List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
  	   // No task of the app is running (since Android 5 the list holds only the caller's own tasks).
  	   if (taskInfo.isEmpty()) return false;
  	   // Only the top task is checked. The com.galvalor to com.galvalor.viewer mapping must match
  	   // the one in setNotification, or the comparison always fails.
  	   ComponentName topActivity = taskInfo.get(0).topActivity;
  	   String str = topActivity.getPackageName();

  	   Log.d(TAG, "topActivity.getPackageName()=" + str);

  	   if(str.equals("com.galvalor")) str = str+".viewer";
  	   
  	   // For example, a top package of com.galvalor becomes com.galvalor.viewer and matches a
  	   // pkgname of com.galvalor.viewer; the comparison ignores case.
  	   if(pkgname.equalsIgnoreCase(str)) {
  		   return true;
  	   } else {
  		   return false;
  	   }
     }
	
    /**
     * Shows an incoming push either as an in-app dialog or as a notification, depending on the
     * package and whether it is on top.
     */
    public void setNotification(Context c, String c2dm_msg) {   
    	Log.d(TAG, "[setNotification] = " + c2dm_msg + "\npakageName="+Common.PakageName);
    	
       NotificationManager noti_manager;
       PushMsg push = null;
       Notification noti = null;
       Intent intent = null;
       PendingIntent pendingIntent = null;
       String msg;
       Context context = c;
       int resid = 0;
       
       String pkgname = c.getApplicationContext().getPackageName();
       if(pkgname.equals("com.galvalor")) pkgname = pkgname+".viewer";
       
		// The flag and message are saved before any branch, so they are stored whether the dialog
		// or the notification path follows.
		Common.setPushServiceFlag(mContext, true);
		Common.setPushServiceMsg(mContext, c2dm_msg);

       if (pkgname.equals("com.galvalor.viewer") ) {
 		      boolean runapp = isRunning(pkgname);
		      // With the app on top, DialogActivity is started through a one-shot PendingIntent
		      // with type viewer and the method returns with no notification or Toast.
		      if (runapp) {
		       	Intent iDialog = new Intent(c, DialogActivity.class);
		        iDialog.putExtra("type", "viewer");
		       	PendingIntent piDialog = PendingIntent.getActivity(c, 0, iDialog, PendingIntent.FLAG_ONE_SHOT);
			       	try {
			       		piDialog.send();
			       	} catch (Exception e) {
			       		Log.e(TAG, "[Err2]" + e.toString());
			       	}
		       	
		       	return;
		      } 
		      push = new PushMsg(c2dm_msg,"viewer");
		      intent = new Intent (c,ActIntro.class);
		      
		      resid = c.getResources().getIdentifier("msg_pushmessage_viewer_noti", "string",c.getApplicationContext().getPackageName());
		      // The viewer text fills the format with the second, then the first of
		      // alert_loc_args, so PushMsg must yield at least two of them.
		      msg = String.format(getString(resid), push.alert_loc_args[1],push.alert_loc_args[0]);		      

       } else {
		      boolean runapp = isRunning(pkgname);
		      if (runapp) {
		       	Intent iDialog = new Intent(c, DialogActivity.class);
		        iDialog.putExtra("type", "app");
		       	PendingIntent piDialog = PendingIntent.getActivity(c, 0, iDialog, PendingIntent.FLAG_ONE_SHOT);
			       	try {
			       		piDialog.send();
			       	} catch (Exception e) {
			       		Log.e(TAG, "[Err3]" + e.toString());
			       	}
		       	
		       	return;
		      }  	   
		      
		      // Other packages get a plain string with no format arguments and open Launcher
		      // instead of ActIntro.
		      push= new PushMsg(c2dm_msg,"app");

		      resid = c.getResources().getIdentifier("msg_pushmessage_noti", "string", c.getApplicationContext().getPackageName());
		      intent = new Intent(c, Launcher.class);
		      msg = getString(resid);
       }
       
       
       
	       noti_manager = (NotificationManager)c.getSystemService(c.NOTIFICATION_SERVICE);

	       // resid is reused: from here it holds the stat_notify_error drawable id, which also
	       // becomes the notification id below, while the icon itself is replaced with the icon
	       // drawable.
	       resid = c.getResources().getIdentifier("stat_notify_error", "drawable",c.getApplicationContext().getPackageName());
	       
	       noti = new Notification(
	    		   resid,
				   msg,
	    		   System.currentTimeMillis());
	
	       // FLAG_ACTIVITY_SINGLE_TOP lets an existing top instance of the target activity receive
	       // the intent instead of a new one being stacked.
	       intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	       pendingIntent = PendingIntent.getActivity(c, 0, intent, 0);
	
	 	   noti.flags |= Notification.FLAG_AUTO_CANCEL;

		   noti.icon = context.getResources().getIdentifier("icon","drawable",context.getApplicationContext().getPackageName());
        
		   noti.setLatestEventInfo(context,context.getString(context.getResources().getIdentifier("app_name","string",context.getApplicationContext().getPackageName())),msg,pendingIntent);
		   // The tag Common.PakageName and this id are the same for every message, so each new
		   // notification replaces the previous one.
		   noti_manager.notify(Common.PakageName,resid,noti);

		   // Final copies let the posted Runnable show the same text as a Toast.
		   final String const_msg = msg;
		   final Context extern_c = c;
       
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(extern_c, const_msg, Toast.LENGTH_SHORT).show();
				}
			});

    }

    @Override
    protected void onError(Context context, String errorId) {
       Log.d(TAG, "onError. errorId : " + errorId);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
       mContext = context;
       Log.d(TAG, "onRegistered. regId : " + regId);
       // The id is published in Common before the null and empty checks, so an empty id still
       // overwrites the previous value there.
       Common.registration_id = regId;

       if( Common.registration_id == null) return;
       if( Common.registration_id.equals("") ) return;

       if (Common.registration_id.equals("") == false) {

	       Log.d(TAG, "CommonConstants.registration_id complete !! =" + Common.registration_id);
	       SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	       // The id is saved in default preferences and marked as registered on the server before
	       // the request is sent, so a failed request leaves it marked.
	       mPrefs.edit().putString(Common.PREFS_ITEM_GCM_REGID, Common.registration_id).commit();

	       GCMRegistrar.setRegisteredOnServer(context, true);
	       
		   Log.d(TAG, "[onClick] c2dm reg");
	
	       TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 
	       String imei = mTelephonyMgr.getDeviceId();
	
	       String lang = "";
	       // versioncode stays 1 if the package lookup fails.
	       Integer versioncode = 1;
	
	       String pkgname = mContext.getApplicationContext().getPackageName();
	       if(pkgname.equals("com.galvalor")) pkgname = pkgname+".viewer";

		   lang = context.getResources().getConfiguration().locale
					   .getLanguage().toLowerCase();

		   try {
			   PackageInfo pinfo = context.getPackageManager()
									   .getPackageInfo(context.getPackageName(), 0);
			   versioncode = pinfo.versionCode;
		   } catch (PackageManager.NameNotFoundException e) {
			   Log.e(TAG, "NameNotFoundException=" + e.toString());
		   }
	       Log.d(TAG, "language=" + lang + " versioncode=" + versioncode);
	
	       final String xmldata;
	       // Field names and values are parallel arrays and must stay in the same order;
	       // device_uid carries the telephony device id.
	       xmldata = GlobalFunctions.buildXML(
	               "app_regist",
	               new String[]{"device_uid", "device_token", "package_name", "platform", "model", "lang", "versioncode"},
	               new String[]{imei, Common.registration_id, pkgname, "Android", Build.MODEL, lang, versioncode.toString()}
	               );
	       
		   mHandler.post(new Runnable() {
				public void run() {
					// The WebView is created inside the posted Runnable, on the handler's thread,
					// only to read the default user agent; the post runs on a worker thread.
					final String userAgent = new WebView(mContext).getSettings().getUserAgentString();
					new Thread() { public void run() {
					// The URL is GlobalOptions.regist, a slash, and the market code from the
					// version name.
					String url = String.format("%s/%s", GlobalOptions.regist, GlobalFunctions.getMarketCodeFromVersionName(mContext));
		    		String xml = GlobalFunctions.postData(Uri.parse(url), xmldata, userAgent, mContext, "1");
		    		// An empty response is treated as a timeout.
		    		if (xml.equals("")) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
							}
						});
		    		} else {
		    		final Node root = GlobalFunctions.parse(xml, "errors");
		        		List<String> xmlResult = new ArrayList<String>();
		        		if (GlobalFunctions.find(root, "code", xmlResult) != 0) {
		        			// The result code is the two characters at indexes 5 and 6 of the
		        			// first code element; "00" enables push in Common, any other value
		        			// turns off the autologin preference and shows the server message if
		        			// one is found.
		        			String code = xmlResult.get(0).substring(5, 7);
		        			Log.d(TAG, "xmlResult.get(0)=" + xmlResult.get(0) + " code=" + code);
		        			if (code.equals("00")) {
		        				Common.setPushService(mContext, true);
		        				mHandler.post(new Runnable() {
		    						public void run() {
		    							Toast.makeText(mContext, "DeviceID regist OK!", Toast.LENGTH_SHORT).show();
		    						}
		    					});
		        			} else {
		        				mPrefs.edit().putBoolean("BINDAPP_pref_autologin", false).commit();
		        				if (GlobalFunctions.find(root, "message", xmlResult) != 0) {
		        					final String errmsg = xmlResult.get(0);

		        					mHandler.post(new Runnable() {
		        						public void run() {
		        							Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
		        						}
		        					});
		        				}
		        			}
		        		}
		    		}
					}}.start();
				}
		   });
       }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
       Log.d(TAG, "onUnregistered. regId : " + regId);
       
	   // The stored id is cleared on every unregister, while the server flag is reset only if it
	   // was set.
	   Common.setGCMRegid(context, "");
	   
       if (GCMRegistrar.isRegisteredOnServer(context)) {
    	   GCMRegistrar.setRegisteredOnServer(context, false);
           Log.d(TAG, "Unregistered OK");
       } else {
           Log.d(TAG, "Ignoring unregister callback");
       }
    }
}
