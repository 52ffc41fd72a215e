/*
 * Runs a bookshelf screen that shows a title, skin backgrounds and swipeable pages of book frames,
 * and keeps a purchase marker file and two time deadlines up to date. onCreate fills appData and
 * the title first, then init and loadlibapp use it. init reads the marker file, checks the weekly
 * purchase and twelve-hour ad deadlines kept in shared preferences, and starts a thread that
 * decodes background images. Background work hands every view and dialog change to mHandler so it
 * runs on the main thread. Purchase query results come back through _pluginHandler, which rewrites
 * the marker file and closes the progress dialog.
 */
package com.galvalor.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.iabin.plugin;
import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.ImageLoader;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.AppInfoNewActivity;
import com.galvalor.book.AddViewFrame;
import com.galvalor.common.BaseClearActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.valvavio.android.tools.ui.PageControl;
import uk.co.valvavio.android.tools.ui.SwipeView;

public class LibraryMain extends BaseClearActivity {
	private final String TAG = "BINDAPP_" + LibraryMain.class.getSimpleName();
    Handler mHandler = new Handler();
    protected Context mContext;
    private TextView mtxtTitle;
    private ImageLoader mImageLoader;
    protected AppData appData;
    protected SwipeView mainSwipeView = null;
    protected PageControl mainPageControl = null;
    /**
     * Number of frames on one swipe page; with mAppTotalCount it sets how many pages loadlibapp
     * builds.
     */
    private final int MAX_BOOKS_IN_SHELF = 9;
    private int mAppTotalCount = 14;
    /**
     * Length in seconds of the purchase recheck period, 604800.
     */
    final long TIME_VALUE = 7*86400L; //7 days
    /**
     * Zero-based index of the last free book; it stays 3 unless in-app purchase is on.
     */
    int mFreeIdx = 3;
	String mStore = "google";
	boolean mIAPflag = false;
	boolean mPaidFlag = false; 
	
	@Override
	protected int getContentViewId() {
		return R.id.ll_mainViewContainer;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.librarymain);
        mContext = this;
        mContext = this;
        GlobalOptions.mContext = this;
        this.appData = new AppData();

		// An empty cover title falls back to the "appname" app preference, and a stored "0" falls
		// back to the app_name string.
		if( this.appData.cover_title.equals("") ) {
			this.appData.cover_title = GlobalFunctions.getAppPrefs(mContext, "appname");
			if( this.appData.cover_title.equals("0") ) {
				this.appData.cover_title = this.getString(R.string.app_name);
			}
		}
		if( appData.iap_flag.equals("1") ) { //in-app purchase
			mIAPflag = true;
			// For example, iap_free_count "7" gives mFreeIdx 6, so books 0 to 6 are free; a
			// non-numeric value throws here.
			mFreeIdx = Integer.parseInt(appData.iap_free_count) - 1; //ex)7권이 무료, 0,1,2,3,4,5,6=7권
		}

		mtxtTitle = (TextView) findViewById(R.id.title);
		mtxtTitle.setText(appData.cover_title);
		if( !appData.skinlibrary.top_text_color.equals("#") && !appData.skinlibrary.top_text_color.equals("") ) {
			// substring(1) drops the leading '#' and "#ff" adds full alpha, so "#336699" becomes
			// "#ff336699"; a lone "#" or an empty value skips the color.
			String maincolor = "#ff" + appData.skinlibrary.top_text_color.substring(1);
			mtxtTitle.setTextColor(Color.parseColor(maincolor));  
		} else {
			Log.d(TAG, "top_text_color=" + appData.skinlibrary.top_text_color );
		}
		init();
		loadlibapp();
    }
    
    private void init() {
    	// mPaidFlag becomes true only if the marker file holds exactly "succ"; otherwise it keeps
    	// its false default.
    	paidCheckPID(); //결제가 되었는지 체크

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // "unix_time" holds the next deadline in seconds, not the last check time; the default 0
        // makes the first launch always pass the check.
        long saved_time = prefs.getLong("unix_time", 0);        
        long now_time = System.currentTimeMillis()/1000;
        Log.d(TAG, String.format("saved(%d) now(%d)", saved_time, now_time) );
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date savedate = new Date(saved_time * 1000);
        Date nowdate = new Date(now_time * 1000);
        
        Log.d(TAG, String.format("[check time(%s sec)] saved(%s) now(%s)",TIME_VALUE, 
                        sdf.format(savedate), sdf.format(nowdate) ));
        
        // Example: saved 0, now 1000 stores 605800 and starts a purchase query; a relaunch before
        // second 605800 skips this block.
        if( saved_time < now_time ) {
            now_time = now_time + TIME_VALUE; //86400 * 7
            prefs.edit().putLong("unix_time", now_time).commit();
            checkForInappPurchaseGoogle(); //기간이 지나면 다시 결제가 가능한 상태인지 확인
            Toast.makeText(mContext, R.string.video_delete_noti, Toast.LENGTH_SHORT).show();
        }
        
        saved_time = prefs.getLong("adview_unix_time", 0);        
        now_time = System.currentTimeMillis()/1000;
        Log.d(TAG, String.format("saved(%d) now(%d)", saved_time, now_time) );
    	// Same deadline scheme for the ad check, moved forward 43200 seconds on each pass.
    	if( saved_time < now_time ) { //12시간이 됬으면 광고 정보 체크
    		
            now_time = now_time + 43200; //43200: 12시간
            prefs.edit().putLong("adview_unix_time", now_time).commit();
            GlobalFunctions.httpADCheckThread(mContext, R.style.CustomHourGlass, mStore).start();
    	}
    	
        loadResourceThread().start();
    }
    
    private Thread loadResourceThread() {
        // Bitmaps are decoded on this worker thread; all view and dialog calls are posted to
        // mHandler, which the field initializer created on the thread that built the activity.
        return new Thread() {
            @Override
            public void run() {
                Drawable top = null;
                Drawable body = null;
                
                //display progressbar for user
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The show call is wrapped so an exception while opening the dialog cannot
                        // stop the loader.
                        try {
                            showDialog(ALBUM_DLG_LOADING);
                        } catch (Exception e) {}
                    }
                });
                
                if( !appData.skinlibrary.top_bg_img.equals("") ) {
                    Bitmap bitmap = GlobalFunctions.getBitmapFromFile(  appData.dir() + appData.skinlibrary.top_bg_img, 1);
                    if( bitmap != null ) {
                        top = new BitmapDrawable(bitmap);
                    }
                }
                if( !appData.skinlibrary.body_bg_img.equals("") ) {
                    Bitmap bitmap = GlobalFunctions.getBitmapFromFile(  appData.dir() + appData.skinlibrary.body_bg_img, 1);
                    if( bitmap != null ) {
                        body = new BitmapDrawable(bitmap);
                    }
                }
                final Drawable ftop = top;
                final Drawable fbody = body;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if( ftop != null ) {
                                RelativeLayout rl = (RelativeLayout) findViewById(R.id.titlebar);
                                rl.setBackgroundDrawable(ftop);
                                // The title text is cleared whenever a top image replaces the
                                // title bar background.
                                mtxtTitle.setText("");
                            }
                            if( fbody != null ) {   
                                RelativeLayout rl = (RelativeLayout) findViewById(R.id.Container);
                                rl.setBackgroundDrawable( fbody );
                            }
                            // The dismiss runs after both backgrounds are set, and it also runs
                            // when neither image exists, so the loading dialog always closes.
                            dismissDialog(ALBUM_DLG_LOADING);
                        } catch (Exception e) {}
                    }
                });
                
            }
        };
    }   
    
    private void loadlibapp() {
    	mImageLoader = new ImageLoader(mContext, R.drawable.library_sample_icon);
        mainSwipeView = (SwipeView) findViewById(R.id.mainSwipeView);
        mainPageControl = (PageControl) findViewById(R.id.mainPageControl);
        
        // Page count is rounded up: 14 / 9 = 1, remainder 5, so 2 pages.
        int addcount = mAppTotalCount / MAX_BOOKS_IN_SHELF;
        if( mAppTotalCount % MAX_BOOKS_IN_SHELF > 0 ) ++addcount;
        for( int i=0; i< addcount; ++i ) {
        	// Each page uses a layout named library_add_chapter plus its 1-based page number.
        	int id = mContext.getResources().getIdentifier(
        			"library_add_chapter" + (i + 1), "layout",
        			mContext.getPackageName());
        	mainSwipeView.addView(new AddViewFrame(mContext, id));
        	
        	for(int j=0; j<MAX_BOOKS_IN_SHELF; ++j ) {
        		// Frame numbers run across pages: page 2 covers 10 to 18, and the break stops at
        		// 14.
        		int resno = (j+1) + i*MAX_BOOKS_IN_SHELF;
        		if( mAppTotalCount < resno ) break;
        		int resid = mContext.getResources().getIdentifier(
        				"id/ll_appframe"+resno, "id",
        				mContext.getPackageName());
        		
        		Log.d(TAG, "resid=" + resid + " id/ll_appframe+resno=id/ll_appframe"+resno );
        		
        		// Lookup runs after the page was added to the swipe view, so the frames of that
        		// page are already in the view tree.
        		LinearLayout llframe = (LinearLayout) findViewById(resid);
        		llframe.setVisibility(View.VISIBLE);
        	}
        }        
        // The page control is attached only after all pages exist.
        mainSwipeView.setPageControl(mainPageControl);
        
        Button b = (Button) findViewById(R.id.btn_info);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, AppInfoNewActivity.class);
				startActivity(i);
			}
		});
    }
    
    /**
     * Called from init only after the weekly deadline passed; the progress dialog it opens is
     * closed by one of the _pluginHandler callbacks, and an exception from the plugin calls is
     * only logged.
     */
    private void checkForInappPurchaseGoogle() {
    	Log.d(TAG, "checkForInappPurchaseGoogle()" );
        new Thread(new Runnable() {
            public void run() {
                try {
	                mHandler.post( new Runnable() { 
	                    public void run() {
	                        try {
	                            showDialog(MESSAGE_DLG_READ_FROM_FILE_PROGRESS);
	                        } catch (Exception e) { }
	                    }
	                });
                    plugin.Init( mContext, appData.iap_apk_key, _pluginHandler);
                    Log.d(TAG, "[New12]plugin.Init()");
                    plugin.Query( appData.iap_product_id, 20000); 
                    Log.d(TAG, "plugin.Query(PID, 20000) PID=" + appData.iap_product_id);
                } catch( Exception e ) {
                    Log.e(TAG, "plugin.init() err=" + e.toString() );
                }
            }
        }).start();
    }
    
	/**
	 * The buffer size comes from available(), and the loop reads until it is full or the stream
	 * ends. A missing file or any read error returns false without changing mPaidFlag.
	 */
	private boolean paidCheckPID() {
		boolean paid = true;
		String mSdPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		try {
			String paid_path = mSdPath + "/zqhrlib/.view/."
					+ mContext.getPackageName();
			Log.d(TAG, "[paidCheckPID] " + paid_path);
			FileInputStream fis = new FileInputStream(paid_path);
			byte[] data = new byte[fis.available()];
			int offset = 0;
			while (offset < data.length) {
				int n = fis.read(data, offset, data.length - offset);
				if (n == -1) break;
				offset += n;
			}
			fis.close();

			String rlt = new String(data);
			Log.d(TAG, "rlt=" + rlt);
			if (rlt.equals("succ")) {
				mPaidFlag = true;
			} else {
				return false;
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "paidCheckPID() FileNotFoundException=" + e.toString());
			return false;
		} catch (Exception e) {
			return false;
		}
		return paid;
	}

	/**
	 * The directory is created first and the file is overwritten. Only "succ" sets mPaidFlag;
	 * writing "none" leaves the flag as it was but makes the next paidCheckPID return false.
	 */
	private void writeSuccessPID(String result) {
		String mSdPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File dir = new File(mSdPath + "/zqhrlib/.view");
		dir.mkdirs();
		File file = new File(mSdPath + "/zqhrlib/.view/."
				+ mContext.getPackageName());
		try {
			FileOutputStream fos = new FileOutputStream(file);
			if (result.equals("succ")) {
				mPaidFlag = true;
			}
			fos.write(result.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG,
					"writeFilePID() FileNotFoundException=" + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "writeFilePID() Exception=" + e.toString());
		}
	}

	/**
	 * Each callback posts its dialog dismissal to mHandler so the dialog is closed on the main
	 * thread.
	 */
	plugin.pluginHandler _pluginHandler = new plugin.pluginHandler() {
		public void onError(String result) {
			Log.d(TAG, "onError=" + result);
			mHandler.post(new Runnable() {
				public void run() {
					try {
						dismissDialog(MESSAGE_DLG_READ_FROM_FILE_PROGRESS);
					} catch (Exception e) {
					}
				}
			});
			// A timeout leaves the marker file unchanged; any other error writes "none".
			if (result.toLowerCase().indexOf("timeout") > -1) {

			} else {
				writeSuccessPID("none");
			}
		}

		public void onPurchase(String PID) {
			writeSuccessPID("succ");
			          // A purchase moves the recheck deadline to now plus seven days, the same
			          // span as TIME_VALUE.
			          long now_time = System.currentTimeMillis()/1000;
	            now_time = now_time + 86400L*7; //7일
	            
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	            prefs.edit().putLong("unix_time", now_time).commit();
	            Log.d(TAG, "onPurchase success=" + PID+" (after 7 days)update time="+ now_time);
			
			mHandler.post(new Runnable() {
				public void run() {
					try {
						dismissDialog(MESSAGE_DLG_READ_FROM_FILE_PROGRESS);
					} catch (Exception e) {
					}
				}
			});
		}

		public void onQuery(String PID) {
			Log.d(TAG, "onQuery() pid=" + PID);
			// A query answer is recorded as paid, the same as a purchase, but the deadline is not
			// moved.
			writeSuccessPID("succ");
			mHandler.post(new Runnable() {
				public void run() {
					try {
						dismissDialog(MESSAGE_DLG_READ_FROM_FILE_PROGRESS);
					} catch (Exception e) {
					}
				}
			});
		}
	};
    
    /**
     * Dialog ids passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    static final int ALBUM_DLG_LOADING = 100;
	static final int MESSAGE_DLG_READ_FROM_FILE_PROGRESS = 222;
	static final int MESSAGE_DLG_PLAY_MOVIE = 223;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            // All three ids get the same cancelable spinner dialog; any other id returns null.
            case ALBUM_DLG_LOADING:
            case MESSAGE_DLG_READ_FROM_FILE_PROGRESS: 
            case MESSAGE_DLG_PLAY_MOVIE:
                dialog = new Dialog(mContext, R.style.CustomHourGlass); 
                ProgressBar inset = new ProgressBar(this);
                dialog.addContentView( inset , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                dialog.setCancelable(true);
                break;
        }
        return dialog;
    }
}
