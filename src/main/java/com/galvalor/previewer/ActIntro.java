/*
 * Shows a splash screen while it records global device settings and loads the featured app list,
 * then opens the main screen. onCreate first saves the package name, language and display size. If
 * auto-login is on, the reqLogin thread logs in first and then starts the list fetch; if not, the
 * fetch starts at once. Three things can open the main screen: a 5-second timer, a tap on the logo
 * once the list is stored, or the end of the fetch after an earlier tap. The static flags
 * applistflag and appStartFlag coordinate these paths, and all UI work goes through mHandler on
 * the main thread.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class ActIntro extends Activity {
	private final String TAG = "BINDAPP_ActIntro";
	/**
	 * Becomes true on the main thread once the fetched list is saved to preferences. Because it is
	 * static, it keeps its value if the activity is created again in the same process.
	 */
	private static boolean applistflag = false;
	/**
	 * Set by a logo tap that comes before the list is ready. The fetch thread checks it after its
	 * posts and opens the main screen itself.
	 */
	private static boolean appStartFlag = false;
	private SharedPreferences mPrefs;

	/**
	 * The 5-second auto-advance task. It is removed on a logo tap, in onStop, and when the fetch
	 * opens the main screen after a tap, so it cannot start the main activity a second time.
	 */
	private Runnable myRunable;

	private Handler mHandler = new Handler();

	private Context mContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actintro);

		{
			Common.PakageName = mContext.getApplicationContext()
					.getPackageName();

			// Only the exact name "com.galvalor" is changed, to "com.galvalor.viewer". This is the
			// value later sent as package_name at login.
			if (Common.PakageName.equals("com.galvalor"))
				Common.PakageName += ".viewer";

			// Lower-cased so later comparisons need not care about case, for example "en".
			Common.Lang = getResources().getConfiguration().locale.getLanguage()
					.toLowerCase();
			Log.d(TAG, "lang=" + Common.Lang);
		}

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();

		// Stored globally so other screens can read the size without querying the display.
		GlobalOptions.DisplayWidth = width;
		GlobalOptions.DisplayHeight = height;

		Log.d(TAG, "GlobalOptions.DisplayWidth=" + GlobalOptions.DisplayWidth
				+ " GlobalOptions.DisplayHeight=" + GlobalOptions.DisplayHeight);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		// When auto-login is off, no login request is made and only the featured list is fetched.
		if (mPrefs.getBoolean("BINDAPP_pref_autologin", false)) {

			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			String imei = mTelephonyMgr.getDeviceId();
			Log.d(TAG, "imei=" + imei);

			// Missing stored credentials are sent as empty strings, not omitted.
			String xmlData = GlobalFunctions.buildXML("login", new String[] {
					"user_id", "user_pw", "device_uid", "package_name" },
					new String[] {
							mPrefs.getString("BINDAPP_pref_userid", ""),
							mPrefs.getString("BINDAPP_pref_userpwd", ""),
							imei,
							Common.PakageName,
					});

			/* check member login and start activity. */
			showDialog(Common.DIALOG_SANDGLASS_ID);

			// The WebView is created here on the main thread only to read its user agent string.
			// That string is handed to the worker thread and reused for both the login request and
			// the list request.
			String userAgent = new android.webkit.WebView(mContext)
					.getSettings().getUserAgentString();
			reqLogin(userAgent, xmlData).start();
		} else {
			httpReqFeaturedAppList(new android.webkit.WebView(mContext)
					.getSettings().getUserAgentString()).start();
		}

		FrameLayout ll_logo = (FrameLayout) findViewById(R.id.ll_logo);
		ll_logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(TAG,
						"ll_logo.setOnClickListener() applistflag="
								+ applistflag);

				mHandler.removeCallbacks(myRunable);

				// If the list is already stored, the tap opens the main screen at once. Otherwise
				// it only records the request, because the timer has already been removed.
				if (applistflag) {
					startMainActivity(Common.getMainView(mContext));
				} else {
					appStartFlag = true;
				}

			}
		});

		myRunable = new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "5sec delay Start Activity");
				startMainActivity(Common.getMainView(mContext));
			}
		};

		// 5 * 1000 = 5000 ms, after which the main screen opens even if the fetch is still
		// running.
		mHandler.postDelayed(myRunable, 5 * 1000);
		
		Toast.makeText(mContext, R.string.msg_skip_intro, Toast.LENGTH_SHORT)
		.show();

	}

	/**
	 * Runs the login request off the main thread. An empty response is treated as a failed
	 * connection and opens the app board. Otherwise the result code inside "errors" decides what
	 * happens. On "00" the featured list is fetched. On any other code the saved login is cleared,
	 * a message may be shown, and the list is still fetched.
	 */
	private Thread reqLogin(final String agent, final String xmldata) {
		return new Thread() {
			public void run() {
				String xml = GlobalFunctions.postData(Uri.parse(GlobalOptions.login), xmldata,
						agent, mContext);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Any exception from dismissing the dialog is swallowed, so the worker
							// thread goes on regardless.
							dismissDialog(Common.DIALOG_SANDGLASS_ID);
						} catch (Exception e) {
						}
					}
				});

				if (xml.equals("")) { // query failed
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "connect timeout!",
									Toast.LENGTH_SHORT).show();
							startMainActivity(getString(R.string.wd_main_menu_appboard));
						}
					});

				} else {
					Node root = GlobalFunctions.parse(xml, "errors");

					List<String> xmlResult = new ArrayList<String>();

					if (GlobalFunctions.find(root, "code", xmlResult) == 0) {
						return;
					} else {

						final String errmsg;
						// Takes the characters at index 5 and 6, so the found value must be at
						// least 7 characters long. For example, "abcde96" gives "96".
						String code = xmlResult.get(0).substring(5, 7);
						Log.d(TAG, "xmlResult.get(0)=" + xmlResult.get(0)
								+ " code=" + code);
						if (!code.equals("00")) {
							// Clearing auto-login, password and session key means the next launch
							// does not retry the same failing login.
							mPrefs.edit()
									.putBoolean(
											"BINDAPP_pref_autologin",
											false).commit();

							mPrefs.edit()
									.putString("BINDAPP_pref_userpwd",
											"").commit();
							mPrefs.edit()
									.putString(
											"BINDAPP_pref_session_key",
											"").commit();

							// Code "96" shows the fixed password-error message. Other codes show
							// the server's message, but only if a "message" element exists.
							if (code.equals("96")) {
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(mContext,
												R.string.msg_login_pwd_err,
												Toast.LENGTH_SHORT).show();
									}
								});

							} else if (GlobalFunctions.find(root, "message", xmlResult) != 0) {
								errmsg = xmlResult.get(0);

								mHandler.post(new Runnable() {
									public void run() {

										try {
											// The message must be JSON of the form
											// {"error":{"text":...}}. If parsing fails, no toast
											// is shown.
											JSONObject json = new JSONObject(
													errmsg);
											Toast.makeText(
													mContext,
													json.getJSONObject(
															"error")
															.getString(
																	"text"),
													Toast.LENGTH_SHORT)
													.show();

										} catch (JSONException e) {
										}

									}
								});

							}
							// logged out now: the list is fetched as at a start without
							// auto-login, so a logo tap still leads to the main view
							httpReqFeaturedAppList(agent).start();

						} else {
							httpReqFeaturedAppList(agent).start();

						}

					}
				}

			}
		};
	}

	/**
	 * Maps a localized menu label to its activity; any label that matches none of them opens
	 * ActAppClub. finish() removes the intro from the back stack, so pressing back on the main
	 * screen does not return here.
	 */
	private void startMainActivity(String mainview) {
		Log.d(TAG, "MainView = " + mainview);

		Intent it;
		if (mainview.equals(getString(R.string.wd_main_menu_set))) {
			it = new Intent(mContext, ActAppSetting.class);

		} else if (mainview.equals(getString(R.string.wd_main_menu_purchase))) {
			it = new Intent(mContext, ActAppPurchase.class);

		} else if (mainview.equals(getString(R.string.wd_main_menu_myapp))) {
			it = new Intent(mContext, ActMyApp.class);

		} else if (mainview.equals(getString(R.string.wd_main_menu_appboard))) {
			it = new Intent(mContext, ActAppBoard.class);
		} else {
			it = new Intent(mContext, ActAppClub.class);
		}
		startActivity(it);
		finish();
	}

	/**
	 * The inner Runnable's run() is called directly, so the whole body, including the network
	 * call, runs on this worker thread. Only dialog, toast, preference and navigation steps are
	 * posted to the main thread.
	 */
	private Thread httpReqFeaturedAppList(final String agent) {

		return new Thread() {
			public void run() {

				new Runnable() {
					@Override
					public void run() {
						try {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									showDialog(Common.DIALOG_SANDGLASS_ID);
								}
							});

							final String xml = GlobalFunctions.getData(
									GlobalOptions.featuredapplisturl, agent,
									mContext);

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										dismissDialog(Common.DIALOG_SANDGLASS_ID);
									} catch (Exception e) {
									}
								}
							});

							// An empty string from getData is the failure signal. On failure the
							// app board opens directly, whatever appStartFlag holds.
							if ("".equals(xml)) { // query failed
								Log.e(TAG, "query failed");
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(mContext,
												"connect timeout!",
												Toast.LENGTH_SHORT).show();
										startMainActivity(getString(R.string.wd_main_menu_appboard));
									}
								});

							} else {
								// the list and its flag change on the main thread, where the
								// logo tap reads them
								mHandler.post(new Runnable() {
									public void run() {
										SharedPreferences pref = PreferenceManager
												.getDefaultSharedPreferences(mContext);
										// The raw response text is stored under the key
										// "featuredapplisturl" for later screens to read.
										pref.edit().putString("featuredapplisturl", xml)
												.commit();

										applistflag = true;
									}
								});

							}

							// Posted after the flag update, so on the shared main-thread queue it
							// runs after applistflag is set. It opens the main screen only if the
							// logo was tapped while the fetch was running.
							mHandler.post(new Runnable() {
								public void run() {
									if (appStartFlag) {
										mHandler.removeCallbacks(myRunable);
										startMainActivity(Common.getMainView(mContext));
									}
								}
							});
						} catch (Exception e) {
							// Any failure is only logged. Opening the main screen is then left to
							// the timer or a later tap.
							Log.e(TAG, "error :" + e.toString());
						}
					}
				}.run();
			}
		};

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only the sandglass id builds a dialog; any other id returns null.
		switch (id) {

		case Common.DIALOG_SANDGLASS_ID:
			dialog = new Dialog(mContext, R.style.CustomHourGlass);
			dialog.addContentView(new ProgressBar(this),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// Cancelable, so the user can dismiss the spinner with back while a request is
			// running.
			dialog.setCancelable(true);
			break;
		}
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart() invoked");

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		String imsi = mTelephonyMgr.getSubscriberId();
		String imei = mTelephonyMgr.getDeviceId();
		Log.d(TAG, "imsi=" + imsi);
		Log.d(TAG, "imei=" + imei);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() invoked");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause() invoked");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop() invoked");

		// Stopping the timer here keeps a screen that is no longer visible from launching the main
		// activity on its own. A fetch that is already in progress can still do so after an
		// earlier tap.
		mHandler.removeCallbacks(myRunable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() invoked");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState(Bundle) invoked");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState(Bundle) invoked");
	}

}
