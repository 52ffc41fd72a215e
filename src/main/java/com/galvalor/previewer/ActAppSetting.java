/*
 * Runs the settings screen: auto-login and push checkboxes, a login or profile entry, News and
 * Guide web pages, a main-view picker, and a footer menu that slides open to jump to other
 * screens. onCreate loads the default preferences, then init builds the views and addhook attaches
 * the listeners that read them, so that order is required. The auto-login checkbox is kept in step
 * with the BINDAPP_pref_autologin preference on each resume, and unchecking it clears the saved
 * password and session values that decide whether the login row opens login or profile.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.viewer.TabWebViewActivity;

public class ActAppSetting extends Activity {

	private final String TAG = "BINDAPP_ActAppSetting";

	private Handler mHandler = new Handler();

	/**
	 * Field initializer works because the activity instance exists by then; it is passed wherever
	 * a Context is needed.
	 */
	private Context mContext = this;
	private SharedPreferences mPrefs;
	private LinearLayout mll_menu;
	/**
	 * Holds the footer menu's latest slide animation; onResume passes it to
	 * GlobalFunctions.closeMainMenu.
	 */
	private Animation ani = null;
	private View mAddMenu ;
	private CheckBox mcb_autologin, mcb_push;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actappsetting);

		Log.d(TAG, "onCreate invoked");

		// Must be set before addhook, since every listener and onResume read or write these
		// preferences.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		init();
		addhook();
	}
	private void init() {
		// The footer menu is inflated on its own and appended into ll_footer, so its views must be
		// looked up through mAddMenu, not findViewById.
		mAddMenu = (FrameLayout) ((LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.act_footermenu, null);
		LinearLayout ll = null;
		ll = (LinearLayout) findViewById(R.id.ll_footer);
		ll.addView(mAddMenu);
		mll_menu = (LinearLayout) mAddMenu.findViewById(R.id.ll_menu);
		// The menu panel starts hidden; the btn_menu handler toggles it.
		mll_menu.setVisibility(View.GONE);
		
		((TextView)mAddMenu.findViewById(R.id.tv_mu_title)).setText(R.string.wd_main_menu_set);
		((TextView)mAddMenu.findViewById(R.id.tv_mu_title1)).setText(R.string.wd_main_menu_myapp);
		((TextView)mAddMenu.findViewById(R.id.tv_mu_title2)).setText(R.string.wd_main_menu_club);
		((TextView)mAddMenu.findViewById(R.id.tv_mu_title3)).setText(R.string.wd_main_menu_purchase);
		((TextView)mAddMenu.findViewById(R.id.tv_mu_title4)).setText(R.string.wd_main_menu_appboard);
		
		mcb_autologin = (CheckBox) findViewById(R.id.cb_autologin);
		mcb_push = (CheckBox) findViewById(R.id.cb_push);
		
		TextView tv = (TextView) findViewById(R.id.tv_mainview);
		// Shows the stored main-view choice; the picker dialog later matches this same string
		// against R.array.mainview.
		tv.setText(Common.getMainView(mContext));
		
		try {
			// If the package lookup fails, the exception is ignored and tv_version keeps its
			// layout text.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			tv = (TextView) findViewById(R.id.tv_version);
			tv.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	@Override 
	protected void onActivityResult(int  requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG,String.format("[onActivityResult] requestcode(%d) resultCode(%d)",requestCode,resultCode));

		// Checks only that the login screen returned RESULT_OK; checking the box then runs its
		// listener, which updates the text and calls Common.setAutoLogin.
		if (requestCode == R.layout.actapplogin && resultCode == RESULT_OK  ) {
			mcb_autologin.setChecked(true);
		}
	}

	private void addhook() {
		mcb_autologin.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				TextView tv = (TextView) findViewById(R.id.tv_autologin_desc);
				if (isChecked) {
					tv.setText(R.string.wd_main_menu_set_account_autologin_use);
				} else {
					tv.setText(R.string.wd_main_menu_set_account_autologin_notuse);
					// Unchecking wipes the saved password and both session values to empty
					// strings; the login row treats an empty password as logged out.
					mPrefs.edit().putString("BINDAPP_pref_userpwd", "").commit();
					mPrefs.edit().putString("BINDAPP_pref_session_key", "").commit();
					mPrefs.edit().putString("BINDAPP_pref_session_data", "").commit();
				}
				// Runs on both paths. CompoundButton fires this only when the checked state
				// actually changes, so onResume's setChecked is silent when the box already
				// matches.
				Common.setAutoLogin(mContext, isChecked);
			}
		});
		mcb_push.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				TextView tv = (TextView) findViewById(R.id.tv_push_desc);
				if (isChecked) {
					tv.setText(R.string.wd_main_menu_set_push_allow);
				}
				else {
					tv.setText(R.string.wd_main_menu_set_push_notallow);
				}

				Common.setPushService(mContext,isChecked);
			}
		});
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_login);
		ll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A non-empty saved password opens the profile screen; otherwise login is started
				// with R.layout.actapplogin as request code, which onActivityResult checks for.
				if (!mPrefs.getString("BINDAPP_pref_userpwd","").equals("")) {
					Intent it = new Intent(mContext, ActAppProfile.class);
					startActivity(it);
				}
				else {
					Intent it = new Intent(mContext, ActAppLogin.class);
					startActivityForResult(it,R.layout.actapplogin);    
				}
			}
		});
		LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_autologin);
		// These rows are not clickable; their checkboxes carry the interaction.
		ll1.setClickable(false);
		LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_push);
		ll2.setClickable(false);
		
		LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll_news);
		ll3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TabWebViewActivity.class);
				intent.putExtra("title", "News");
				
				String url = null;
				// Only "ko" is passed through as the hl value; any other language falls back to
				// "en", e.g. "ja" gives URLNotice + "&hl=en".
				if (Common.Lang.equals("ko")) {
					url = String.format("%s&hl=%s",GlobalOptions.URLNotice,Common.Lang); 
				}
				else {
					url = String.format("%s&hl=%s",GlobalOptions.URLNotice,"en"); 
				}
				
				intent.putExtra("address", url);
				startActivity(intent);
			}
		});
		LinearLayout ll4 = (LinearLayout) findViewById(R.id.ll_guide);
		ll4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TabWebViewActivity.class);
				intent.putExtra("title", "Guide");
				
				String url;
				if (Common.Lang.equals("ko")) {
					url = String.format("%s&hl=%s",GlobalOptions.URLHelp,Common.Lang); 
				}
				else {
					url = String.format("%s&hl=%s",GlobalOptions.URLHelp,"en"); 
				}
				
				intent.putExtra("address", url);
				startActivity(intent);
			}
		});
		LinearLayout ll5 = (LinearLayout) findViewById(R.id.ll_mainview);
		ll5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);
				alt_bld.setIcon(R.drawable.icon);
				alt_bld.setTitle(R.string.wd_main_select);


				String[] arr = getResources().getStringArray(R.array.mainview);
				String val = Common.getMainView(mContext);
				// Stays -1 when the stored value is not in the array, so the dialog opens with no
				// item preselected.
				int item = -1;
				for ( int i = 0 ; i < arr.length ;i++ )
					if (val.equals(arr[i])) {
						item = i;
						break;
					}

				alt_bld.setSingleChoiceItems(R.array.mainview,
						item, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						String[] items = getResources().getStringArray(R.array.mainview);
						TextView tv = (TextView) findViewById(R.id.tv_mainview);
						// Updates the label, stores the new choice, then dismisses, so one tap
						// both selects and closes.
						tv.setText(items[item]);

						Common.setMainView(mContext,items[item]);

						dialog.dismiss();
					}
				});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		});
		
		Button btn;
		btn = (Button)mAddMenu.findViewById(R.id.btn_menu);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opening makes the panel visible first so the slide-up is seen; closing runs the
				// slide-down and hides the panel only in onAnimationEnd, keeping it visible while
				// it animates.
				if (mll_menu.getVisibility() == View.GONE) {
					ani = AnimationUtils.loadAnimation(mContext,R.anim.viewer_fromdowntoup);
					mll_menu.setVisibility(View.VISIBLE);  
				}
				else {
					ani = AnimationUtils.loadAnimation(mContext,R.anim.viewer_fromuptodown);
					ani.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							mll_menu.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
				}
				mll_menu.startAnimation(ani);  					
			}
		});
		
		FrameLayout fl;
		fl = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu1);
		fl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActMyApp.class);
				startActivity(it);
				// Each footer destination finishes this screen after starting the next one.
				finish();
			}
		});

		fl = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu2);
		fl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppClub.class);
				startActivity(it);
				finish();
			}
		});
		fl = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu3);
		fl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppPurchase.class);
				startActivity(it);
				finish();
			}
		});
		fl = (FrameLayout)mAddMenu.findViewById(R.id.fl_menu4);
		fl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActAppBoard.class);
				startActivity(it);
				finish();
			}
		});
		btn = (Button)mAddMenu.findViewById(R.id.btn_list);
		// The list button from the shared footer layout is hidden on this screen.
		btn.setVisibility(View.GONE);  
	}      

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart() invoked");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume() invoked");
		// Re-syncs the checkbox with the stored flag on each resume; if the box was checked and
		// the flag is false, the change fires the listener and clears the saved credentials.
		if (mPrefs.getBoolean("BINDAPP_pref_autologin", false)) 
			mcb_autologin.setChecked(true);
		else 
			mcb_autologin.setChecked(false);
		
		
		GlobalFunctions.closeMainMenu(mll_menu, mContext, ani, R.anim.viewer_fromuptodown);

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
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d(TAG, "onKeyDown : KEYCODE=" + String.valueOf(keyCode));
		
		boolean result =  true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// First Back press shows a toast, sets the shared Common.mFlag and posts message 0 to
			// Common.mbackHandler after 2000 ms; a press while the flag is still set finishes the
			// activity.
			if (!Common.mFlag) {
				Toast.makeText(mContext, "뒤로 버튼을 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
				Common.mFlag = true;
				Common.mbackHandler.sendEmptyMessageDelayed(0, 2000);
			}
			else {
				this.finish();
			}	
		} 
		else {
			// Keys other than Back are passed to the superclass's onKeyUp, and its result is
			// returned.
			result =  super.onKeyUp(keyCode, event);
		}

		return  result;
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
