/*
 * Logs a user in by posting the id, password, device id and package name as XML to the login
 * endpoint on a background thread, and opens the sign-up screen on request. Stored preferences
 * prefill the id, and also the password when the auto-login flag is set. A "00" result stores id,
 * password and flag and ends the screen with RESULT_OK; any other code clears the flag. A sign-up
 * that returns RESULT_OK copies its email into the id field.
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class ActAppLogin extends Activity {
	private final String TAG = "BINDAPP_ActAppLogin";
	private Handler mHandler = new Handler();
	private Context mContext = this;
	/**
	 * Assigned in onCreate before init reads it and before the request thread can write to it.
	 */
	private SharedPreferences mPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actapplogin);
		
		setResult(RESULT_CANCELED);
		
		
		Log.d(TAG, "onCreate invoked");
		
		// Must come before init, which reads the stored id, password and flag.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// Initialize Display
		init();
		
		addhook();
		
		EditText etid = (EditText)findViewById(R.id.edt_id);
		etid.requestFocus();
		
	}

	private void init() {
		EditText etid = (EditText)findViewById(R.id.edt_id);
		etid.setText(mPrefs.getString("BINDAPP_pref_userid", ""));
		
		// The flag is set true on a "00" login and false on any other code, so the password is
		// restored only after a successful last login.
		if (mPrefs.getBoolean("BINDAPP_pref_autologin", false)) {
			EditText etpwd = (EditText)findViewById(R.id.edt_pwd);
			etpwd.setText(mPrefs.getString("BINDAPP_pref_userpwd", ""));
		}
	}

	private void addhook() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_login);
		ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TelephonyManager mTelephonyMgr;
				mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);    
				//parameter mobile info
				String imei = mTelephonyMgr.getDeviceId();
				Log.d(TAG, "imei=" + imei);

				// Unlike sign-up, the id is sent untrimmed here, and nothing is checked locally
				// before posting.
				String xmlData = GlobalFunctions.buildXML("login",
						new String[] { "user_id", "user_pw", "device_uid", "package_name" }, 
						new String[] { ((EditText) findViewById(R.id.edt_id)).getText().toString()
						, ((EditText) findViewById(R.id.edt_pwd)).getText().toString()
						, imei 
						, Common.PakageName });
				
				showDialog(Common.DIALOG_SANDGLASS_ID);
				String agent = new WebView(mContext).getSettings().getUserAgentString();
				reqLogin(xmlData, agent).start();
				
			}
		});
		
		
		LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_join);
		ll1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext,ActAppJoin.class);
				// The join layout's resource id doubles as the request code and is matched again
				// in onActivityResult.
				startActivityForResult(it, R.layout.actappjoin);				
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    
	    Log.d(TAG, String.format("[onActivityResult] requestcode(%d) resultCode(%d)", requestCode,resultCode));
	    
	    // Only RESULT_OK from the join screen carries the "email" extra, so a cancelled sign-up
	    // leaves the id field unchanged.
	    if(requestCode == R.layout.actappjoin) {
	    	if(resultCode == RESULT_OK) {
	    		((EditText)findViewById(R.id.edt_id)).setText(data.getStringExtra("email"));
	    	}
	    }
	}
	
	/**
	 * Returns an unstarted thread that posts the login request, dismisses the hourglass, treats an
	 * empty reply as a timeout, and reads the code the same way as the join screen.
	 */
	private Thread reqLogin(final String xmldata, final String agent) {
		return new Thread() {
			public void run() {
				String xml = GlobalFunctions.postData(Uri.parse(GlobalOptions.login), xmldata, agent, mContext);
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dismissDialog(Common.DIALOG_SANDGLASS_ID);
					}
				});
				
				if(xml.equals("")) {
					mHandler.post(new Runnable() {
					
						@Override
						public void run() {
							Toast.makeText(mContext, "connect timeout!", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				
				
				Node root = GlobalFunctions.parse(xml,"errors");
				final List<String> xmlResult = new ArrayList<String>();
				int resultNode = GlobalFunctions.find(root, "code", xmlResult);
				
				if(resultNode != 0) {
					
					// Characters 5 and 6 of the first "code" value; "ABCDE00X" gives "00", and the
					// value needs at least seven characters.
					final String code = xmlResult.get(0).substring(5,7);
					
					Log.d(TAG, "xmlResult.get(0)=" + xmlResult.get(0) + " code=" + code);
					
					if(code.equals("00")) {
						// Three separate commits store exactly what was typed, so init can restore
						// id and password on the next launch.
						mPrefs.edit().putString("BINDAPP_pref_userid", ((EditText) findViewById(R.id.edt_id)).getText().toString()).commit();
						mPrefs.edit().putString("BINDAPP_pref_userpwd", ((EditText) findViewById(R.id.edt_pwd)).getText().toString()).commit();
						mPrefs.edit().putBoolean("BINDAPP_pref_autologin", true).commit();
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(mContext, "Login Success", Toast.LENGTH_SHORT).show();
								
							}
						});
						// Called directly from the worker thread rather than through the handler;
						// the toast above is still posted and shown.
						setResult(RESULT_OK);
						finish();
					}
					else {
						// Cleared on any failing code, so the next launch prefills only the id.
						mPrefs.edit().putBoolean("BINDAPP_pref_autologin", false).commit();
						resultNode = GlobalFunctions.find(root, "message", xmlResult);
						if(resultNode != 0) {
							
							final String errmsg = xmlResult.get(0);
							// Code "96" shows a fixed string resource, but only when a "message"
							// node was found, because this check sits inside that branch.
							if(code.equals("96")) {
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(mContext, R.string.msg_login_pwd_err, Toast.LENGTH_SHORT).show();
									}
								});
									
							}
							else {
								// Other codes show the error.text field of the message JSON; if
								// the message does not parse, the stack trace is printed and no
								// toast appears.
								try {
									JSONObject json = new JSONObject(errmsg);
									final String msg = json.getJSONObject("error").getString("text");
									mHandler.post(new Runnable() {
									
										@Override
										public void run() {
											Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
						}
					}
				}
			}
		};
	}

	/**
	 * Same hourglass dialog as the join screen: a cancelable dialog holding only a ProgressBar,
	 * with null for any other id.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case Common.DIALOG_SANDGLASS_ID:
			dialog = new Dialog(mContext, R.style.CustomHourGlass);
			dialog.addContentView(new ProgressBar(this),
					        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					                                   ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(true);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * The remaining lifecycle overrides only log after calling the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart() invoked");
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
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		
		Log.d(TAG, "onSaveInstanceState(Bundle) invoked");
	}
	

}
