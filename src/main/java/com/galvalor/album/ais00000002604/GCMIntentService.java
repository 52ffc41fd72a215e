/*
 * Handles GCM callbacks for push messages and device registration. onMessage takes the "message"
 * extra, plays the raw pushsms sound and passes the text to setNotification, but only while
 * Common's push option is on. setNotification stores the text in Common, then either opens
 * DialogActivity when this app's package is the top task, or posts a status-bar notification that
 * opens ActIntro or Launcher and shows a toast. onRegistered stores the registration id and posts
 * an app_regist XML request to the registration server on a background thread, and the reply
 * decides whether the push option is switched on. mContext and mHandler are shared across these
 * callbacks, and setNotification reads mContext, so onMessage or onRegistered must have set it
 * first.
 */
package com.galvalor.album.ais00000002604;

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
import java.util.Set;

import org.w3c.dom.Node;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "BINDAPP_GCMIntentService";
	

	/**
	 * Context from the latest onMessage or onRegistered call; setNotification and the posted
	 * runnables read it.
	 */
	public Context mContext;
	public static boolean ismsg = false;
	public static String msgUserName = "", msgUserphoto ="";
	/**
	 * Android constructs services on the main thread, so runnables posted here (toasts, the
	 * WebView) run there, while the callbacks themselves run on the intent service's worker
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Holds the latest "message" value, which is then handed to setNotification.
	 */
	String c2dm_msg = "";

	/**
	 * project_id is handed to GCMBaseIntentService as the sender id.
	 */
	public GCMIntentService( String project_id ){
		super(project_id);
		Log.d(TAG, "GCMIntentService() project_id="+project_id);
	}
	
	/**
	 * No-argument constructor the system uses to create the service; it forwards a fixed sender id
	 * string.
	 */
	public GCMIntentService() {		
		this( "YOUR_GCM_SENDER_ID" );
		Log.d(TAG, "GCMIntentService() called");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		int objid;
		mContext = context;
		Bundle extras = intent.getExtras();
		// Every extra is visited and logged; only a key that equals "message" once lower-cased
		// triggers the sound and the notification.
		Set<String> keys = extras.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// A null value for any key makes toString throw before the remaining keys are read.
			final String value = extras.get(key).toString();
			Log.d(TAG, "onMessage. " + key + " : " + value);			
			
			if (key.toLowerCase().equals("message") ) {
				c2dm_msg = value;
				
				// When Common's push option is off, the message is stored and logged but neither
				// sound nor notification follows.
				if( Common.getPushService(mContext) ){
					// A sound failure is caught here, so the notification below still goes out.
					try {	
						MediaPlayer mPlayer=null;
						// getIdentifier looks the raw resource up by name at run time and yields 0
						// when it is absent; the create or start failure that follows lands in the
						// catch.
						objid = context.getResources().getIdentifier("pushsms", "raw" , mContext.getApplicationContext().getPackageName());
						mPlayer = MediaPlayer.create(mContext, objid);
						mPlayer.start();
						Log.d(TAG, "com.google.android.c2dm.intent.RECEIVE="+c2dm_msg);
					}catch(Exception e){
						Log.e("c2",e.toString());
						e.printStackTrace();
					}
					setNotification(context, c2dm_msg);
				}
				
			}	
		
		}
	}

	/**
	 * Compares the package of the top task with pkgname. "com.galvalor" is mapped to
	 * "com.galvalor.viewer" here too, so it matches the name setNotification uses.
	 */
	public boolean isRunning(String pkgname){
	    ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
	    // Only the single most recent task is requested.
	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	    // No task of the app is running (since Android 5 the list holds only the caller's own tasks).
	    if (taskInfo.isEmpty()) return false;
	    
	    ComponentName topActivity = taskInfo.get(0).topActivity; 
	    String str = topActivity.getPackageName();
	    Log.d(TAG, "topActivity.getPackageName()="+str);
	    // the base package is treated as the viewer app
	    if( str.equals("com.galvalor") ){
	    	str = str + ".viewer";
	    }
	    
	    // The comparison ignores case.
	    if( pkgname.equalsIgnoreCase(str) ){
	    	
	    		    
		    return true;
	    }else{
		    return false;	    	
	    }
	}
	
	public void setNotification(Context context, String msg){
		    int objid, objTitleid;
			String aMsg = null;
			Intent myIntent = null;
		    
			Log.d(TAG, "[setNotification] = " + msg + "\npakageName=" + Common.PakageName );
			// The base package gets the same ".viewer" mapping that isRunning applies, so both
			// sides compare the same name.
			String pkgname = context.getApplicationContext().getPackageName() ;
			if( pkgname.equals("com.galvalor") ){
				pkgname = pkgname + ".viewer";
			}
			
			// Flag and text are stored before either path, so they are kept even when the method
			// returns early after opening the dialog.
			Common.setPushServiceFlag(mContext, true);			
			Common.setPushServiceMsg(mContext, msg);

			// The viewer package gets a "viewer" dialog, or a notification into ActIntro with
			// formatted text; any other package gets an "app" dialog, or a fixed text that opens
			// Launcher.
			if( pkgname.equals("com.galvalor.viewer")) {
				if( isRunning( pkgname ) ){
					Intent intent = new Intent( context, DialogActivity.class );
					intent.putExtra("type", "viewer");
								
					// FLAG_ONE_SHOT makes this pending intent usable once; it is sent right away
					// to raise the dialog over the running app.
					PendingIntent sender = PendingIntent.getActivity( context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
					 try {
						 sender.send();
					} catch (Exception e) {
						Log.e(TAG, "[Err2]"+e.toString());
						
					}
					// Returning here skips the notification and toast, so an app in front sees
					// only the dialog.
					return;
				}				
				
			    PushMsg pm = new PushMsg(msg,"viewer");
				myIntent = new Intent(context, ActIntro.class);
			    objTitleid = context.getResources().getIdentifier("msg_pushmessage_viewer_noti" , "string", context.getApplicationContext().getPackageName() );
			    // The string resource is a format taking alert_loc_args[1] first and [0] second,
			    // so PushMsg must yield at least two arguments or this throws.
			    aMsg =  String.format(getString( objTitleid ), pm.alert_loc_args[1], pm.alert_loc_args[0]) ;
			}else{
				if( isRunning( pkgname ) ){
					Intent intent = new Intent( context, DialogActivity.class );
					intent.putExtra("type", "app");
								
					PendingIntent sender = PendingIntent.getActivity( context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
					 try {
						sender.send();
						
					} catch (Exception e) {
						Log.e(TAG, "[Err3]"+e.toString());
					}
					return;
				}
				
			    PushMsg pm = new PushMsg(msg, "app");
			    objTitleid = context.getResources().getIdentifier( "msg_pushmessage_noti" , "string", context.getApplicationContext().getPackageName() );
			    myIntent = new Intent(context, Launcher.class);
			    aMsg =  getString( objTitleid ) ;
			}
		    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);		    
		    // The stat_notify_error id is both the ticker icon given to the constructor and the
		    // notification id passed to notify; the icon itself is replaced by the "icon" drawable
		    // below.
		    objid = context.getResources().getIdentifier("stat_notify_error" , "drawable" , context.getApplicationContext().getPackageName());
		    Notification no1 = new Notification(objid, aMsg, System.currentTimeMillis());		    

		    // SINGLE_TOP reuses the target activity when it is already on top, instead of stacking
		    // another copy.
		    myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // With request code 0 and no flags, a later call for the same target reuses the
		    // existing PendingIntent.
		    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
		    
	    
		    // Tapping the notification removes it.
		    no1.flags |= Notification.FLAG_AUTO_CANCEL;
		    no1.icon = context.getResources().getIdentifier( "icon", "drawable", context.getApplicationContext().getPackageName());
		    objTitleid = context.getResources().getIdentifier( "app_name" , "string", context.getApplicationContext().getPackageName() );
		    
		    no1.setLatestEventInfo(context, context.getString( objTitleid ), aMsg, pendingIntent);
		    
		    
		    // While the tag and id stay the same, each new push replaces the notification already
		    // shown instead of adding another.
		    manager.notify(Common.PakageName, objid, no1);
	 
		    final String const_msg = aMsg;
			// The toast is posted to the main-thread handler because this method runs on the
			// worker thread; const_msg is the final copy the runnable captures.
			mHandler.post(new Runnable() {
				public void run() {	
					Toast.makeText(context, const_msg, Toast.LENGTH_SHORT ).show();
				}
			});

			
	}

	@Override
	protected void onError(Context context, String errorId) {
		
		// Errors are only logged, with no retry and no change of state.
		Log.d(TAG, "onError. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(final Context context, String regId) {
		mContext = context;
		Log.d( TAG, "onRegistered. regId : " + regId );
		Common.registration_id = regId;
		 // A null or empty id is ignored, and nothing is stored or sent.
		 if (Common.registration_id == null || Common.registration_id.equals("")) {
		 }else{
			 Log.d(TAG, "CommonConstants.registration_id complete !! ="+  Common.registration_id);			 
			 final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			 // commit writes synchronously, so the id is saved before the server request starts.
			 mPrefs.edit().putString( Common.PREFS_ITEM_GCM_REGID, Common.registration_id  ).commit();
			 
		     // The registered-on-server flag is set here, before the request below is even sent.
		     GCMRegistrar.setRegisteredOnServer(context, true);
		     Log.d(TAG, "[onClick] c2dm reg");
		     TelephonyManager mTelephonyMgr;
		      mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);  
		      

			     // The telephony device id is sent as device_uid.
			     final String imei = mTelephonyMgr.getDeviceId() ;
			     
				 String pkgname = mContext.getApplicationContext().getPackageName() ;
				 if( pkgname.equals("com.galvalor") ){
						pkgname = pkgname + ".viewer";
				  }
				 		     
			     // Lower-cased locale language, e.g. "en".
			     String lang = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
			     
			     // Stays 1 when the package lookup fails.
			     Integer versioncode = 1;
			     try {
				     PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				     versioncode = pinfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "NameNotFoundException="+ e.toString());
				}
				
				Log.d(TAG, "language="+lang+" versioncode="+versioncode  );
			     
			      // Names and values pair by position: device_uid gets imei, device_token the
			      // registration id, and so on, up to versioncode as text, e.g. "12".
			      final String xmldata = GlobalFunctions.buildXML("app_regist", new String[] { "device_uid", "device_token", "package_name", "platform" , "model" , "lang", "versioncode" }, new String[] { imei, Common.registration_id , pkgname, "Android", Build.MODEL , lang, versioncode.toString()  });
			     			     
					 mHandler.post(new Runnable() {
						  public void run() {
							    // WebView wants the main thread, so the user agent is read inside the
							    // handler; the post then runs on a thread of its own.
							    final String userAgent = new WebView(mContext).getSettings().getUserAgentString();
							    new Thread() { public void run() {
							    // The URL joins GlobalOptions.regist and the market code derived
							    // from the version name with a slash.
							    String host = String.format("%s/%s", GlobalOptions.regist, GlobalFunctions.getMarketCodeFromVersionName(mContext) ) ;
							    final String xml = GlobalFunctions.postData(Uri.parse(host),xmldata, userAgent , mContext ,  "1");

						        // An empty reply is treated as a timeout and is only reported by a
						        // toast.
						        if (xml.equals("")) {		            		    
						            mHandler.post(new Runnable() {
						            	public void run() {	
						        			Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT ).show();
						            	}
						            });
						            
					        } else {	             
							            List<String> xmlResult = new ArrayList<String>();		            
							            // Only the "errors" element is read, and the first "code"
							            // entry decides the outcome.
							            final Node n = GlobalFunctions.parse(xml, "errors");
							            int errcount = GlobalFunctions.find(n, "code", xmlResult);
					               		final String code;
							            // With no code entry, nothing further happens and no toast
							            // appears.
							            if( errcount != 0){
							            	// Characters 5 and 6 form the status: for "abcde00"
							            	// this yields "00"; a code shorter than seven
							            	// characters throws.
							            	code = xmlResult.get(0).substring(5, 7) ;
							            	
									       Log.d(TAG, "xmlResult.get(0)="+ xmlResult.get(0) +" code="+ code );

							            	if( code.equals("00") ){ 
							                    // Only a "00" status turns the push option on, which
							                    // onMessage checks before it notifies.
							                    Common.setPushService(mContext, true);
							                    
							            		mHandler.post(new Runnable() {
										            	public void run() {	
								        			    	
								        			    	Toast.makeText(mContext, "DeviceID regist OK!", Toast.LENGTH_SHORT ).show();
										            	}
										            });
										       
							            		
							            		
							            	}else{
								            	final String errmsg ;
							            		// Any other status turns off the stored auto-login
							            		// preference.
							            		mPrefs.edit().putBoolean("BINDAPP_pref_autologin", false ).commit();
								            	// A toast appears only when the reply also carries a
								            	// message entry.
								            	if( GlobalFunctions.find(n, "message", xmlResult) != 0 ){
								            		errmsg = xmlResult.get(0);
								            		mHandler.post(new Runnable() {
								            			
											            	public void run() {	
											            		
											        			Toast.makeText(mContext,  errmsg	, Toast.LENGTH_SHORT ).show();
											            		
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
		// The stored id is cleared first; the server flag is reset only if it was set, otherwise
		// the callback is only logged.
		Common.setGCMRegid(context,"");
	    if (GCMRegistrar.isRegisteredOnServer(context)) {
	    	GCMRegistrar.setRegisteredOnServer(context, false);
	    	Log.d(TAG, "Unregistered OK");
	    } else {
	    	Log.d(TAG, "Ignoring unregister callback");
	    }
		
	}



}
