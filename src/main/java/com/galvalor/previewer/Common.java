/*
 * Shared static state and helpers: preference keys with getters and setters over the default
 * SharedPreferences, one progress dialog, GCM registration, and a background request for app
 * details. httpReqAppDetails's worker posts CustomProgressDismissDialog to the main-thread
 * handler, and that method dismisses whatever drlt holds, so the caller must show the dialog
 * through CustomProgressShowDialog first. Every preference accessor here uses PreferenceManager's
 * default file, so the keys must stay distinct. mFlag and mbackHandler form a small latch that
 * message 0 resets.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.previewer.classlist.ImageLoader;
import com.google.android.gcm.GCMRegistrar;

public class Common
{
	/**
	 * TAG prefixes the preference keys below, so changing it leaves values already stored under
	 * the old keys unread.
	 */
	static public final String TAG = "BINDAPP_";
	static public final boolean DEBUG = true;
	static public final String PREF_USERID		= TAG + "pref_userid";
	static public final String PREF_USERPWD		= TAG + "pref_userpwd";
	static public final String PREF_AUTOLOGIN	= TAG + "pref_autologin";
	static public final String PREF_PUSHSERVICE	= TAG + "pref_pushservice";
	static public final String PREF_PUSHSERVICE_FLAG	= TAG + "pref_pushservice_flag";
	static public final String PREF_PUSHSERVICE_MSG		= TAG + "pref_pushservice_msg";
	static public final String PREF_MAINVIEW	= TAG + "pref_mainview";
	static public final String PREF_SESSION_KEY	= TAG + "pref_session_key";
	static public final String PREF_SESSION_DATA	= TAG + "pref_session_data";
	static public final String PREF_USER_SEQ			= TAG + "pref_user_seq";
	static public final String PREF_USER_NICKNAME		= TAG + "pref_user_nickname";
	static public final String PREF_USER_PROFILEURL		= TAG + "pref_user_profileurl";		

	static public final int DIALOG_SANDGLASS_ID = 222;
	/**
	 * Holds only the most recent dialog; a second CustomProgressShowDialog call replaces the
	 * reference, and a later dismiss then reaches only the newer dialog.
	 */
	static public Dialog drlt = null;
	
	/**
	 * Bound to the main looper, whichever thread first loads this class; everything posted here
	 * runs on the main thread.
	 */
	static private Handler mHandler = new Handler(Looper.getMainLooper());

	//Push
	static public String registration_id= "";
	static public String PakageName="";
	static public String Lang="ko";
	
	static public boolean mPushflag = false;
	static public String mPushmsg = "";
	
	/**
	 * PakageName is read once, when the class initializes, to build these two keys; assigning it
	 * later does not change them.
	 */
	static public final String PREFS_ITEM_C2DM_REGID = "c2dmregid_"+PakageName;
	static public final String PREFS_ITEM_GCM_REGID = "gcmregid_"+PakageName;
	
	//GRID(ALBUM)
	static final public int MAX_COUNT_IN_ROW = 4;
	static final public int CUSTOM_ID_DIX = 32768;
	
	//IMAGED DOWNLOADER
	public static ImageLoader mImageLoader = null;
	public static boolean mFlag = false;

	/**
	 * Runs on the main thread; a message with what 0 clears mFlag, and any other what is ignored.
	 */
	public static Handler mbackHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0: // reset flag of check double back button
				mFlag = false;
				break;
			}
		}
	};
	
	//Common lib 
	static public Dialog CustomProgressShowDialog(Activity activity, int themeResId) {
		drlt = new Dialog(activity,themeResId);
		drlt.addContentView(new ProgressBar(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Cancelable, so the back key can close the dialog before the request finishes.
		drlt.setCancelable(true);
		drlt.show();
		return drlt;
	}
	static public void CustomProgressDismissDialog() {
        Log.d(TAG,"CustomProgressDismissDialog()");
        drlt.dismiss();
	}
	
	/**
	 * Returns an unstarted thread, so the caller must call start(). Its run() makes the request
	 * and hands only the dialog, toasts and the next screen to mHandler.
	 */
	static public Thread httpReqAppDetails(final Context c,final String ais,final String marketcode,final int resid, final boolean pushflag) {
	  // The WebView is created on the caller's (main) thread only to read the platform user-agent
	  // string sent with the request.
	  final String ua = (new WebView(c)).getSettings().getUserAgentString();
	  return new Thread() {
	  		@Override
	  		public void run() {
	  			// The inner Runnable is called directly with run(), not posted, so the request and
	  			// the wait for its reply stay on this worker thread.
	  			new Runnable() {
					public void run() {
						try
						{
							// Example: with clubsales S and ais "A1" the request goes to
							// "S/A1/BI"; marketcode and resid are not used in building it.
							final String url = String.format("%s/%s/%s",GlobalOptions.clubsales,ais,"BI");
				            Log.d(Common.TAG,url);
				            final String xml = GlobalFunctions.getData(url, ua, c);
				            
				            // Dismissal is posted before the reply is checked, so the dialog
				            // closes on both the empty and the parsed paths; an exception from
				            // getData skips this post.
				            mHandler.post(new Runnable() {
				      			public void run() {
				      				CustomProgressDismissDialog();
				      				//Download Complete
				      			}});
				            
				            // An empty reply is reported to the user as a connection timeout, and
				            // nothing else happens.
				            if (xml=="")
				            {
				            	Log.e(Common.TAG,"query failed");
				            	mHandler.post(new Runnable() {
					      			public void run() {
					      				Toast.makeText(c, "connect timeout!", Toast.LENGTH_SHORT).show();
					      			}
				      			});
				            }
				            else
				            {
				            	//parsing result code
				            	mHandler.post(new Runnable() {
					      			public void run() {
					      				
					      				// Parsing runs inside the posted Runnable, on the main
					      				// thread, outside the worker's try block.
					      				final String rlt = GlobalFunctions.getXmlResultCode(xml);
					      				// Only the characters at index 5 and 6 of the result code
					      				// choose the branch; for example "ABCDE00" opens
					      				// ActAppDetail. A code shorter than 7 characters throws
					      				// here, on the main thread.
					      				if (rlt.substring(5,7).equals("00"))
					      				{
					      					// The raw reply and the push flag travel to
					      					// ActAppDetail as extras.
					      					Intent it = new Intent(c,ActAppDetail.class);
					      					it.putExtra("xml", xml);
					      					it.putExtra("pushflag", pushflag);
				  		        			c.startActivity(it);
					      				}
					      				else if (rlt.substring(5,7).equals("94"))
					      				{
					      					Toast.makeText(c, "Try again Login !", Toast.LENGTH_SHORT).show();
					      				}
					      				else
					      				{
					      					// Any other code shows the server's own result
					      					// message.
					      					final String msg = GlobalFunctions.getXmlResultMessage(xml);
					      					Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
					      				}
						      		}
		      					});
				            }
				            
				          }
				          catch(Exception ex)
				          {
				  			// Failures are only logged; the user sees no toast on this path.
				  			Log.e(TAG,"error :"+ex.toString());
				          }	
					}}.run();
	  			
	  		}
	  	};
	}
	
	/**
	 * 디바이스에 해당 어플의 GCM 레지스터 아이디를 등록하는 작업이다.
	 */
	public static String getGCM_Regid(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		
		// getGCMRegid overwrites the stored id with the registrar's current one whenever they
		// differ, so pref_regid always equals regId afterwards; for example stored "a" and current
		// "" leaves "" stored.
		final String regId = GCMRegistrar.getRegistrationId(context);
		String pref_regid =getGCMRegid(context,regId) ;
		Log.d(Common.TAG, "checkfor GCM Regid=" +pref_regid);
		
		// Registration is only started here; the call returns "" and the new id is not returned by
		// this method.
		if (pref_regid.equals("")) {
			Log.d(Common.TAG, "GCMRegistrar.register=YOUR_GCM_SENDER_ID");
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		} else {
		// Device is already registered on GCM, check server.
		 if (!GCMRegistrar.isRegisteredOnServer(context)) {
			// Otherwise the registered-on-server mark is set locally; no server request appears in
			// this method.
			GCMRegistrar.setRegisteredOnServer(context, true);
			Log.d(Common.TAG, "GCMRegistrar.setRegisteredOnServer=true");
		 }
		}
		return pref_regid;
	}
	
	/**
	 * SharedPrefernces를 사용해서 C2DM 레지스터 아이디를 읽어온다.
	 * 
	 * @param context
	 * @return 레지스터 아이디
	 */
	public static String getC2dmRegid(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" when the key was never written.
		return prefs.getString(PREFS_ITEM_C2DM_REGID, "");
	}
	
	public static String getGCMRegid(Context context,String getRegid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pref_regid = prefs.getString(PREFS_ITEM_GCM_REGID, "");
		if(!pref_regid.equals(getRegid)) {
			Log.d(TAG, String.format("\npref_regid=%s\ngetRegid=%s", pref_regid, getRegid));
			pref_regid = getRegid;
			// commit() writes synchronously on the calling thread, and its result is ignored.
			prefs.edit().putString(PREFS_ITEM_GCM_REGID, pref_regid).commit();
		}
		return  pref_regid;
	}
	
	public static void setGCMRegid(Context context, String regid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREFS_ITEM_GCM_REGID, regid).commit();
	}
	
	public static String getUser_Seq(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_SEQ,"");
	}
	
	public static boolean getAutoLogin(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_AUTOLOGIN, false);
	}
	public static void setAutoLogin(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(PREF_AUTOLOGIN, value).commit();
	}
	
	public static boolean getPushService(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PUSHSERVICE, false);
	}
	public static void setPushService(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(PREF_PUSHSERVICE, value).commit();
	}
	
	public static boolean getPushServiceFlag(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PUSHSERVICE_FLAG, false);
	}
	
	public static void setPushServiceFlag(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(PREF_PUSHSERVICE_FLAG, value).commit();
	}
	
	public static String getPushServiceMsg(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PUSHSERVICE_MSG, "");
	}
	
	public static void setPushServiceMsg(Context context, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_PUSHSERVICE_MSG, value).commit();
	}
	
	public static String getMainView(Context context) {
		// Falls back to "Club" when no main view was ever saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_MAINVIEW, "Club");
	}
	public static void setMainView(Context context, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_MAINVIEW, value).commit();
	}
}
