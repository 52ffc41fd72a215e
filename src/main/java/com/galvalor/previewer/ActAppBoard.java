/*
 * Lists the app folders found under GlobalOptions.StorageDir2() and lets the user preview or
 * delete each one, with a footer menu that leads to other screens. onStart runs loadAppBoardLocal.
 * Its background task scans the storage folder and reads each candidate's appcheckout.xml through
 * AppCheckoutNew. It then hands the results to the main thread, where they replace the contents of
 * mAppBoardItems. The adapter was built on that same list, so notifyDataSetChanged redraws rows
 * from it, and the delete button removes entries from it directly.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppCheckoutNew;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;

import java.io.File;
import java.util.ArrayList;

public class ActAppBoard extends Activity {
	private final String TAG = "BINDAPP_ActAppBoard";
	private SharedPreferences mPrefs; 
	/**
	 * Created while the activity is constructed, so it posts to the main thread; both the list
	 * update and the delayed task start go through it.
	 */
	private Handler mHandler = new Handler();
	private Context mContext = this;
	/**
	 * Holds the most recent menu animation; the menu button sets it and onResume passes it to
	 * closeMainMenu.
	 */
	private Animation ani = null;
	/**
	 * A fresh task is built on each loadAppBoardLocal call, since an AsyncTask instance can be
	 * executed only once.
	 */
	private AsyncTask<Void, Integer, Void> mTask;
	
	/**
	 * mll_noapps is the empty-list placeholder; mll_menu is the pop-up main menu inside the
	 * footer.
	 */
	private LinearLayout mll_noapps, mll_menu;
	private View mAddMenu;

	private int mPageCount = 1;
	
    private ListView mlv_appboardlist;
    private AppBoardListAdapter mAppBoardListAdapter = null;
    /**
     * Shared by the loader and the adapter, whose constructor passes this same list to
     * ArrayAdapter, so any change here must be followed by notifyDataSetChanged on the main
     * thread.
     */
    ArrayList<MyApp> mAppBoardItems = new ArrayList<MyApp>();
    
    private String agent;

	/**
	 * Returns the icon bitmap for an app folder, with icon.dec as an on-disk cache: the first call
	 * for a folder writes icon.dec from the folder's icon file through aesDecode, and later calls
	 * decode the existing icon.dec directly.
	 */
	private Bitmap loadDecIconfile(String AppDir) {
		String dec = String.format("%s/icon.dec", AppDir);				        
		File file = new File(dec);
		
		if(!file.exists())
			// aesDecode (AesKey, SrcFullPath, DstFullPath)
			GlobalFunctions.aesDecode(GlobalOptions.aeskey, String.format("%s/icon", AppDir), dec);
		
		// decodeFile returns null when the file is missing or not a decodable image.
		return BitmapFactory.decodeFile(dec);
	}
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actappboard);
        // Publishes this activity through the static GlobalOptions.mContext for the shared
        // helpers.
        GlobalOptions.mContext = this;
        Log.d(TAG, "onCreate invoked");
        
  		// Get SharedPreferences Object.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
   
        // The WebView is built only to read its default user agent string.
        WebView wv = new WebView(mContext);
        agent = wv.getSettings().getUserAgentString();

        // init must follow setContentView, which supplies the views it looks up, and precede
        // addhook, which uses the footer that init inflates.
        init();
        addhook();
    }
    
    private void init() {
    	// footer menu 처리
		mAddMenu = (FrameLayout)((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.act_footermenu, null);
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_footer);
		ll.addView(mAddMenu);

		//앱 화면이 나타날때 메인메뉴 숨기기
		mll_menu = (LinearLayout)mAddMenu.findViewById(R.id.ll_menu);
		mll_menu.setVisibility(View.GONE);
		
		//noApps 
		mll_noapps = (LinearLayout)findViewById(R.id.ll_noapps);
		// The placeholder stays visible until a load finds at least one app.
		mll_noapps.setVisibility(View.VISIBLE);
		
		TextView tv = (TextView)mAddMenu.findViewById(R.id.tv_mu_title);
		tv.setText(R.string.wd_main_menu_appboard);
		
 		tv = (TextView)mAddMenu.findViewById(R.id.tv_mu_title1);
		tv.setText(R.string.wd_main_menu_myapp);
		
 		tv = (TextView)mAddMenu.findViewById(R.id.tv_mu_title2);
		tv.setText(R.string.wd_main_menu_club);
		
 		tv = (TextView)mAddMenu.findViewById(R.id.tv_mu_title3);
		tv.setText(R.string.wd_main_menu_set);
		
 		tv = (TextView)mAddMenu.findViewById(R.id.tv_mu_title4);
		tv.setText(R.string.wd_main_menu_purchase);

		mlv_appboardlist = (ListView)findViewById(R.id.lv_appboardlist);
		mAppBoardListAdapter = new AppBoardListAdapter(((Activity)mContext));
		mlv_appboardlist.setAdapter(mAppBoardListAdapter);
    }
    
    /**
     * Deletes a directory tree depth-first: children go first because File.delete does not remove
     * a directory that still has entries. A path that no longer exists is left alone.
     */
    private void deleteDir(File file) {
    	if(file.exists()) {
        File[] funFileList = file.listFiles();
        for(int i=0; i<funFileList.length; i++) {
            if(funFileList[i].isDirectory()) {
                deleteDir(funFileList[i]);
            } else {
            	funFileList[i].delete();
            }
        }
        file.delete();
    	}

    }
    
	// 앱이름 가져오기
	private AppCheckoutNew getAppNameFromXML(String apppath) {
		Log.d(TAG, "[getAppNameFromXML]" + apppath);
		
		// appcheckout.xml 정보 가져오기 
		File file = new File(apppath);
		// The caller treats an empty ais or icon_name from this object as an unusable app.
		return new AppCheckoutNew(file);
	}

    
	private void addhook() {
		// menu button
		Button btn = (Button)(mAddMenu.findViewById(R.id.btn_menu));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v ) {
		    	// When showing, the menu becomes visible before the slide-up starts; when hiding,
		    	// it stays visible while sliding down and is set GONE only in onAnimationEnd, so
		    	// the animation can be seen.
		    	if (mll_menu.getVisibility() == View.GONE) {
		    		ani = AnimationUtils.loadAnimation(mContext, R.anim.viewer_fromdowntoup);
		    		mll_menu.setVisibility(View.VISIBLE);
		    	} else {
		    		ani = AnimationUtils.loadAnimation(mContext, R.anim.viewer_fromuptodown);
		    		ani.setAnimationListener(new Animation.AnimationListener() {
		    			public void onAnimationStart(Animation animation) {}
		    			public void onAnimationRepeat(Animation animation) {}
		    			public void onAnimationEnd(Animation animation) {
				    		mll_menu.setVisibility(View.GONE);
		    			}
		    		});
		    	}
	    		mll_menu.startAnimation(ani);
			}
		});

		FrameLayout fl = (FrameLayout)(mAddMenu.findViewById(R.id.fl_menu1));
		// Each footer entry starts its screen and finishes this one, so the board is not kept on
		// the back stack.
		fl.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				Intent it = new Intent(mContext, ActMyApp.class);
				startActivity(it);
				finish();
			}
		});
		fl = (FrameLayout)(mAddMenu.findViewById(R.id.fl_menu2));
		fl.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				Intent it = new Intent(mContext, ActAppClub.class);
				startActivity(it);
				finish();
			}
		});
		fl = (FrameLayout)(mAddMenu.findViewById(R.id.fl_menu3));
		fl.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				Intent it = new Intent(mContext, ActAppSetting.class);
				startActivity(it);
				finish();
			}
		});	
		fl = (FrameLayout)(mAddMenu.findViewById(R.id.fl_menu4));
		fl.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		    	// An empty session key opens the login screen on top without finishing this one,
		    	// so the user comes back here; with a key, the purchase screen replaces this one.
		    	if (pref.getString("BINDAPP_pref_session_key", "").equals("")) {
					Toast.makeText(mContext, R.string.needloginservice, Toast.LENGTH_SHORT).show();
		    		Intent it = new Intent(mContext, ActAppLogin.class);
		    		startActivity(it);
		    	} else {
		    		Intent it = new Intent(mContext, ActAppPurchase.class);
		    		startActivity(it);
		    		finish();
		    	}
		    	
			}
		});
		// header button
		btn = (Button)(mAddMenu.findViewById(R.id.btn_list));
		// The shared footer's list button is hidden on this screen.
		btn.setVisibility(View.GONE);

	}
	
	   @Override
	    protected Dialog onCreateDialog(int id) {
	    	Dialog dialog;
	    	
	    	// Only the sandglass id builds a dialog, a cancelable progress bar in the
	    	// CustomHourGlass style; any other id yields null.
	    	switch(id) {
	    		case Common.DIALOG_SANDGLASS_ID:
	    			dialog = new Dialog(mContext, R.style.CustomHourGlass);
	    			dialog.addContentView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	    			dialog.setCancelable(true);
	    			break;
	    		default:
	    			dialog = null;
	    			break;	    			
	    	}
	    	
	    	return dialog;
	    }	
	    
	// 로컬 앱 목록 표시
	private void loadAppBoardLocal() {

	    // onPreExecute shows the sandglass dialog on the main thread and onPostExecute dismisses
	    // it once the scan ends.
	    mTask = new AsyncTask<Void, Integer, Void>() {
			protected void onPreExecute() {
				showDialog(Common.DIALOG_SANDGLASS_ID);
				Log.d(TAG, "onPreExecute()");
			}    	            

			protected Void doInBackground(Void... params) {
				File fp = new File(GlobalOptions.StorageDir2());
				File[] arr =  fp.listFiles();
				// listFiles returns null when the storage path is not a readable directory; the
				// shown list is then left as it was.
				if (arr == null) {
					Log.d(TAG, "arr is null");
				} else {
					Log.d(TAG, "arr.length=" + arr.length);
					// The apps are gathered into a list of this load; the adapter's own list is
					// cleared and refilled from it on the main thread, right before
					// notifyDataSetChanged, so no layout meets it half filled.
					final ArrayList<MyApp> items = new ArrayList<MyApp>();
					for (int i=0; i<arr.length; i++) {
						// Keeps directories whose names contain a dot but none of ".ais", ".apk"
						// or a lowercase "p": "a1.b2" is kept, while "app.x" is skipped for its
						// "p" and "x.apk" for its extension.
						if (arr[i].isDirectory() && arr[i].getName().indexOf(".ais") < 0 
								&& arr[i].getName().indexOf(".apk") < 0
								&& arr[i].getName().indexOf("p") < 0
								&& arr[i].getName().indexOf(".") > -1) {
							MyApp m = new MyApp();
							// appcheckout.xml에서 icon_name 가져오기 
							AppCheckoutNew c = getAppNameFromXML(String.format("%s/%s/appcheckout.xml", GlobalOptions.StorageDir2(), arr[i].getName()));
							// Folders whose XML yields an empty ais or icon_name are left out.
							if (!c.ais.equals("") && !c.icon_name.equals("")) { //invalid case validate
								m.setAis(c.ais);
								m.setName(c.icon_name);
								m.setAppVersion(c.appversion);
								m.setAppPath(String.format("%s/%s", GlobalOptions.StorageDir2(), arr[i].getName()));
								items.add(m);
							}
							Log.d(TAG, "[loadMyAppList] m.getAppPath()=" + m.getAppPath() + " name=" + m.getName() );
						}
					}
					// UI update
					mHandler.post(new Runnable() {
						public void run() {
							mAppBoardItems.clear();
							mAppBoardItems.addAll(items);
							// A load with no apps leaves the placeholder as it is.
							if (mAppBoardItems.size() > 0)
								mll_noapps.setVisibility(View.GONE);
							mAppBoardListAdapter.notifyDataSetChanged();

						}
					});
				}
				return null;
			}	            

			protected void onProgressUpdate(Integer... progress)  { }

			protected void onPostExecute(Void result) {
				dismissDialog(Common.DIALOG_SANDGLASS_ID);
				Log.d(TAG, "onPostExecute()"); 
			}
			protected void onCancelled() {}
	    };
	    
		// The task starts 500 ms after this call, through mHandler.
		mHandler.postDelayed(new Runnable() {
	    	public void run() {
	    		mTask.execute();	// ==> onPreExecute() ==> doInBackground() ==> onPostExecute()
	    		Log.d(TAG, "mTask.execute()");
	    	}
	    }, 500);
	    
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart() invoked");
	
        // load local app list & notifyDataSetChanged()
		loadAppBoardLocal();
	}

	@Override
    protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() invoked");
        // close Main Menu if opened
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
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		boolean flag = true;

		Log.d(TAG, "onKeyDown : KEYCODE=" + KeyCode); 

		switch (KeyCode) {
			//뒤로가기 버튼을 두번 누를때 처리 부분 
			case KeyEvent.KEYCODE_BACK:
				// The first Back press shows a toast, sets Common.mFlag and sends
				// Common.mbackHandler an empty message 2000 ms later; a Back press while mFlag is
				// still set finishes the activity.
				if ( !Common.mFlag ) {
					Toast.makeText(mContext, "뒤로 버튼을 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
					Common.mFlag = true;
					Common.mbackHandler.sendEmptyMessageDelayed(0, 2000); 
				} else {
					finish();
				}
				break;
			default:
				// Other keys go to super.onKeyUp and its result is returned.
				flag = super.onKeyUp(KeyCode, event);
		}

		return flag;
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

	//custom list view row
	private class AppBoardListAdapter extends ArrayAdapter<MyApp> {
	    Activity context; 
	    Bitmap mBitmap;
	    
	    AppBoardListAdapter(Activity context) {
	        super(context, R.layout.act_rowappboard, mAppBoardItems);
	        this.context = context;
	        mBitmap = null;
	    }
	        
	    /**
	     * Rows are recycled: a new row gets a ViewWrapper stored as its tag, and a reused row
	     * takes its wrapper back from the tag.
	     */
	    public View getView (final int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        ViewWrapper w = null;
	        
	        if (row == null) {
	            row = context.getLayoutInflater().inflate(R.layout.act_rowappboard, null);
	            w = new ViewWrapper(row);
	            row.setTag(w);
	        } else
	                w = (ViewWrapper) row.getTag(); 
			
			// Backgrounds alternate by position, so rows 0, 2 and 4 share the even color.
			if (position % 2 == 0) {
				w.getmll_row().setBackgroundResource(R.drawable.viewer_rowpreview_color_even);
			} else {
				w.getmll_row().setBackgroundResource(R.drawable.viewer_rowpreview_color_odd);
			}
			
			Log.d(TAG, "bmp=" + String.format("%s/icon.png", mAppBoardItems.get(position).getAppPath()));
			// The icon is decoded again each time the row is bound; only the icon.dec file is
			// cached.
			mBitmap = loadDecIconfile(mAppBoardItems.get(position).getAppPath());
			Log.d(TAG, "name=" + mAppBoardItems.get(position).getName());
			w.getmIv_icon().setImageBitmap(mBitmap);
			w.getmTv_main().setText(mAppBoardItems.get(position).getName());

	        //button view
			w.getmbtn_view().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                	Log.d(TAG, "preview show() position=" + position);
                	// The app name is saved under "appname" before the preview is launched with
                	// its ais and version, with msg_invalid_drm_app passed as the message id.
                	GlobalFunctions.setAppPrefs(mContext, "appname", mAppBoardItems.get(position).getName());
            		GlobalFunctions.loadPreviewApplication(mContext, mAppBoardItems.get(position).getAis(), mAppBoardItems.get(position).getAppVersion(), R.string.msg_invalid_drm_app);

				}
			});
	        
	   		// button delete
			w.getmbtn_delete().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(mContext).setMessage(R.string.msg_appboad_delete_alertnoti).setCancelable(true).
					setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Yes deletes the app folder on disk, then drops the entry from
							// mAppBoardItems and refreshes the list; No only closes the dialog.
							deleteDir (new File (mAppBoardItems.get(position).AppPath));	// 폴더 삭제하기 
							dialog.dismiss();
							mAppBoardItems.remove(position);
							mAppBoardListAdapter.notifyDataSetChanged();
						}}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) { 
								dialog.dismiss(); 
							}}).show();
				}
			});
	        return row;
	    }
	}    
}
