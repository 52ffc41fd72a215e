/*
 * Lists the videos held in AppData, downloads each one on demand to a ".dat" file in
 * appData.dir(), and opens it in VideoViewActivity, either alone or as a sequential play-all that
 * starts from the first video. onCreate wires the buttons and list clicks and reads a paid marker
 * from a hidden file on external storage. It also schedules purchase and ad checks through unix
 * timestamps kept in the default shared preferences, then starts a background skin loader.
 * onResume starts a thread that fetches comment counts into appData.videos and only afterwards
 * creates the VideoListView adapter, so mvideoListAdapter stays null until that first post runs.
 * Positions after mFreeIdx are gated by mIAPflag and mPaidFlag, which the plugin handler callbacks
 * update through writeSuccessPID, while progress dialogs 100 and 222 are shown and dismissed from
 * worker threads via mHandler.
 */
package com.galvalor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.galvalor.common.ActAppCommentList;
import com.galvalor.common.AppInfoActivity;
import com.galvalor.common.BaseClearActivity;
import com.galvalor.common.CoverActivity;
import com.galvalor.common.ReplyInfo;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hands its container id to BaseClearActivity through getContentViewId; the remaining fields are
 * state shared between onCreate, the list callbacks, the worker threads and the purchase handler.
 */
public class VideoActivity extends BaseClearActivity {
	static final String TAG = "BINDAPP_" + VideoActivity.class.getSimpleName();
	
	TextView mtxtTitle;
	RelativeLayout mContainer;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * every Runnable that the worker threads post here runs on the UI thread, in the order it was
	 * posted.
	 */
	Handler	mHandler = new Handler(); 
	Button mPrev, mInfo;
	ListView mListView;
	/**
	 * Stays null until the post at the end of httpReqAppContentsCommentList runs, and is replaced
	 * by a new adapter on every onResume.
	 */
	VideoListView mvideoListAdapter;
	
	AppData appData;
	AdView mAdView;
	
	Context mContext;
	int mAutoPlayIndex = 0;
	LinearLayout mll_autoplay;
	
	/**
	 * Set to true by paidCheckPID when the hidden marker file holds exactly "succ", or by
	 * writeSuccessPID("succ"); nothing in this class sets it back to false during a session.
	 */
	boolean mPaidFlag = false;
	
	/**
	 * Highest zero-based list position that plays without a purchase; the default 3 leaves
	 * positions 0 to 3 free, and onCreate replaces it with iap_free_count minus one, so "5" gives
	 * 4 and leaves positions 0 to 4 free.
	 */
	int mFreeIdx = 3;
	/**
	 * Only passed to GlobalFunctions.httpADCheckThread as the store argument.
	 */
	String mStore = "google";
	/**
	 * True only when appData.iap_flag is "1"; while it is false, every position takes the free
	 * branch of loadListViewItemSelected and no row shows the lock.
	 */
	boolean mIAPflag = false;
	
	/**
	 * Seconds added to the current unix time to set the next purchase check: 604800 = 7 * 24 *
	 * 3600, which matches the "after 7 days" log in onPurchase.
	 */
	final long TIME_VALUE = 604800;
	
    @Override
    protected int getContentViewId() {
        return R.id.ll_mainViewContainer;
    }
    
    /**
     * Builds the thread but does not start it; onCreate starts it last, after mtxtTitle exists.
     * Decoding runs off the UI thread, and applying the results is posted back through mHandler.
     * If an image name is empty or decoding returns null, that drawable stays null and the
     * matching background keeps its layout default.
     */
    private Thread loadResourceThread() {
    	return new Thread() {
    		public void run() {
    			Drawable top = null;
    			Drawable body = null;
    			
    			// showDialog must run on the UI thread, so it is posted; any exception it throws
    			// is swallowed and the loading continues without the spinner.
    			mHandler.post(new Runnable() {
					public void run() {
						try {
							showDialog(100);
						}
						catch (Exception e) {;}
					}
				});

    			// An empty file name means the skin has no top image; the file is read from
    			// appData.dir() with the name appended.
    			if (!appData.skinvideo.top_bg_img.equals("")) {
    				Bitmap bitmap = GlobalFunctions.getBitmapFromFile(appData.dir() + appData.skinvideo.top_bg_img,1);
    				if (bitmap != null) {
    					top = new BitmapDrawable(bitmap);
    				}
        		}
    			
    			
    			if (!appData.skinvideo.body_bg_img.equals("")) {
    				Bitmap bitmap = GlobalFunctions.getBitmapFromFile(appData.dir() + appData.skinvideo.body_bg_img,1);
    				if (bitmap != null) {
    					body = new BitmapDrawable(bitmap);
    				}
        		}

    			// The anonymous Runnable below can only capture final locals, and top and body are
    			// reassigned above, so final copies are taken.
    			final Drawable ftop = top;
    			final Drawable fbody = body;
    			mHandler.post(new Runnable() {
					public void run() {
						try {
		        			if (ftop != null) {
		        				RelativeLayout rl = (RelativeLayout) findViewById(R.id.titlebar);
		        				rl.setBackgroundDrawable(ftop);
		        				
		        				// 위의 이미지로 배경색을 채우는 경우 타이틀을 표시하지 않는다.
		        				mtxtTitle.setText("");
		        			}

		        			if (fbody != null) {
		        				RelativeLayout rl = (RelativeLayout) findViewById(R.id.Container);
		        				rl.setBackgroundDrawable(fbody);
		        			}
	        				// Dismissed in the same post as the background changes, so the spinner
	        				// stays up until both drawables have been applied.
	        				dismissDialog(100);
						}
						catch (Exception e) {;}
					}
				});
    		}
    	};
    }
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which return null without the inflated
        // layout.
        setContentView(R.layout.videolist);
        
    	// Publishes this instance through the static GlobalOptions.mContext field, where it stays
    	// until some other code overwrites it.
    	GlobalOptions.mContext = this;
    	mContext = this;
        
        appData = new AppData();
        // Title fallback chain: an empty cover_title takes the "appname" app preference, and if
        // that preference comes back as "0" the app_name string resource is used instead.
        if (appData.cover_title.equals("")) {
        	appData.cover_title = GlobalFunctions.getAppPrefs(mContext,"appname");
        	if (appData.cover_title.equals("0")) {
        		appData.cover_title = getString(R.string.app_name);
        	}
        }
        
        // 인앱결제여부 체크
        if (appData.iap_flag.equals("1")) {
        	mIAPflag = true;
        	// NumberFormatException from a non-numeric iap_free_count is not caught here and would
        	// abort onCreate.
        	mFreeIdx = Integer.parseInt(appData.iap_free_count) - 1;
        }
       
        mtxtTitle = (TextView) findViewById(R.id.title);
        mtxtTitle.setText(appData.cover_title);
        // "#" or "" keeps the layout's default title color. Any other value has its first
        // character replaced by "#ff", making it fully opaque: "#336699" becomes "#ff336699". A
        // malformed value makes Color.parseColor throw IllegalArgumentException.
        if (appData.skinvideo.top_text_color.equals("#") || appData.skinvideo.top_text_color.equals("")) {
        	Log.d(TAG,"top_text_color="+appData.skinvideo.top_text_color);
        }
        else {
	        String maincolor = "#ff" + appData.skinvideo.top_text_color.substring(1);
	        mtxtTitle.setTextColor(Color.parseColor(maincolor));
        }
      
        mContainer = (RelativeLayout) findViewById(R.id.Container);
        
        mPrev = (Button) findViewById(R.id.prev);
        mPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the caller set the commentUI extra to true, finishing returns to that
				// caller; otherwise CoverActivity is started on top and this activity stays on the
				// back stack.
				if ( getIntent().getBooleanExtra("commentUI", false) ) {
					finish();
				}
				else {
					Intent intent = new Intent(mContext, CoverActivity.class);
					startActivity(intent);
				}
			}
        });
        
   	
        mInfo = (Button) findViewById(R.id.info);
        mInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AppInfoActivity.class);
				startActivity(intent);
			}
        });

        
        // SETTING's AD FLAG 
        mAdView = (AdView) findViewById(R.id.adview);
        // Only the exact string "false" hides the ad view; any other value leaves it visible.
        if (appData.setting_adflag.equals("false")) {
        	mAdView.setVisibility(View.GONE);
        }
        
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Both a plain tap and a successful play-all return through onActivityResult end
				// up in loadListViewItemSelected.
				loadListViewItemSelected(position);
			}
        });
      
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// delete 
				String s = appData.videos.get(position).url;
				s = s.substring(s.lastIndexOf("/")+1,s.length()-4);
				String afile = appData.dir() + s + ".dat";
				
				Log.d(TAG,"[onItemLongClick]afile="+afile);
				final File mediafile = new File(afile);
				
				// No dialog appears when the file is missing; the method returns false, so the
				// long press is reported as not consumed.
				if (mediafile.exists()) {
	                final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	                alert.setTitle("Confirm");
	                alert.setMessage("Delete \""+appData.videos.get(position).chapter+"\"?");
	                alert.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.d(TAG,"file deleted =" + mediafile.getAbsolutePath());
							// The result of delete is not checked; notifyDataSetChanged makes
							// getView test the file length again, so the row's button switches
							// back to the download icon.
							mediafile.delete();
							Toast.makeText(mContext, "File deleted", Toast.LENGTH_SHORT).show();
							
							mvideoListAdapter.notifyDataSetChanged();
						}
	                });
	                alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
	                alert.show();  
				
				}
				return false;
			}
        	
        });
        
        
        mll_autoplay = (LinearLayout) findViewById(R.id.ll_autoplay);
        // Play-all requires the first video's file. If that file is missing, a toast names the
        // first chapter and item 0 goes through the normal play-or-download flow; otherwise
        // totalplay(0) runs its own completeness check.
        mll_autoplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String afile = appData.dir() + appData.videos.get(0).name.replace(".mp4",".dat");;
				final File mediafile = new File(afile);
				if ( !mediafile.exists() ) {
					String message = String.format("%s 노래를 다운로드 받으세요 ^^", appData.videos.get(0).chapter);
		    		Toast.makeText(VideoActivity.this, message, Toast.LENGTH_LONG).show();
		    		
		    		loadListViewItemSelected(0);
				}
				else {
					totalplay(0);
				}
			}
        });
    
        
        /* 유료동영상 관련 */
        paidCheckPID();
        
        // Purchase re-check schedule kept in "unix_time" seconds. On first run the stored value is
        // 0, so the check runs and now + 604800 is stored. Any onCreate within the next seven days
        // then skips it, and onPurchase pushes the date forward as well.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	    long saved_time = prefs.getLong("unix_time", 0);
	    // Dividing by 1000 gives seconds, the same unit as TIME_VALUE and the stored value; the
	    // Date objects below multiply by 1000 again only for logging.
	    long now_time = System.currentTimeMillis()/ 1000;		// msec -> sec
		Log.d(TAG, String.format("saved(%d) now(%d)", saved_time, now_time));
	    
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date	savedate = new Date(saved_time*1000);
		Date	nowdate = new Date(now_time*1000);
		Log.d(TAG, String.format("[check time(%s sec)] saved(%s) now(%s)", TIME_VALUE, sdf.format(savedate), sdf.format(nowdate)));
		
		if (saved_time < now_time) {
			// The next check time is stored before the purchase query starts, so a query that
			// fails or times out is not retried until the next window.
			now_time += TIME_VALUE;
			// 다음 확인 시간을 저장
			prefs.edit().putLong("unix_time",now_time).commit();

			// 인앱결제체크
			checkForInappPurchaseGoogle();
			
			// Shown every time the weekly check runs, whatever the purchase query later reports.
			Toast.makeText(mContext, R.string.video_delete_noti, Toast.LENGTH_SHORT).show();
		}
		
		
		// 광고때문에 시간 체크를 추가로 한다.
		saved_time = prefs.getLong("adview_unix_time", 0);
	    now_time = System.currentTimeMillis()/ 1000;	// second
		Log.d(TAG, String.format("saved(%d) now(%d)", saved_time, now_time));
		if (saved_time < now_time) {
			// The ad check follows the same pattern with its own "adview_unix_time" key and a
			// 12-hour window: 60 * 60 * 12 = 43200 seconds.
			now_time += (60 * 60 * 12);
			// 다음 확인 시간을 저장
			prefs.edit().putLong("adview_unix_time",now_time).commit();
			GlobalFunctions.httpADCheckThread(mContext,R.style.CustomHourGlass,mStore).start();
		}
		
		
		// Started last, so the skin images are applied over the title text and colors set above.
		loadResourceThread().start();
    }
    
    /**
     * Runs Init and Query on a worker thread after posting dialog 222. The spinner is dismissed by
     * whichever handler callback arrives (onQuery, onPurchase or onError), or by the comment
     * thread's own dismiss of the same id.
     */
    private void checkForInappPurchaseGoogle() {
    	Log.d(TAG,"checkForInappPurchaseGoogle()");
    	new Thread(new Runnable() {		
			public void run() {
				try {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								showDialog(222);
							}
							catch (Exception e) {;}
						}
					});

					// Registers _pluginHandler, whose callbacks record the outcome in the marker
					// file through writeSuccessPID.
					plugin.Init(mContext, appData.iap_apk_key,_pluginHandler);
					Log.d(TAG, "[New12]plugin.Init()");
					
					// query purchase state
					plugin.Query(appData.iap_product_id,1000*5*2*2);
					// The second argument passed above is 1000 * 5 * 2 * 2 = 20000, as this log
					// states.
					Log.d(TAG, "plugin.Query(PID, 20000) PID=" + appData.iap_product_id);
				}
				catch (Exception e) {
					Log.e(TAG,"plugin.init() err="+e.toString());
				}
			}
		}).start();
    }
    
    
    /**
     * Reads the hidden marker file external storage + "/zqhrlib/.view/." + package name, where the
     * leading dot hides it from normal listings. It returns true and sets mPaidFlag only when the
     * whole content equals "succ"; "none", any other text, a missing file or any exception give
     * false. onCreate ignores the return value and relies only on the flag.
     */
    private boolean paidCheckPID() {
    	String mSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    	try {
    		String paid_path = mSdPath + "/zqhrlib/.view/." + mContext.getPackageName();
    		Log.d(TAG, "[paidCheckPID] " + paid_path);
    		FileInputStream fis = new FileInputStream(paid_path);

			// available() on a local file reports the remaining bytes, so the buffer is sized to
			// the whole file.
			byte[] data = new byte[fis.available()];
			while (fis.read(data) != -1) {; } 
			fis.close();
    
			// Decoded with the platform default charset; "succ" is plain ASCII, so the comparison
			// does not depend on it.
			String rlt = new String(data);
			Log.d(TAG,"rlt="+rlt);
			if (rlt.equals("succ")) {
				mPaidFlag = true;
				return true;
			}
			else {
				return false;
			}
    	}
    	catch (FileNotFoundException e) {
    		Log.e(TAG,"paidCheckPID() FileNotFoundException="+e.toString());
    		return false;
    	}
        catch (Exception e) {
        	return false;
        }
    }
    
    
    /**
     * Creates the directory if needed and overwrites the marker file with result, which is "succ"
     * or "none". Only "succ" changes mPaidFlag, and "none" leaves the current session's flag as it
     * is; the effect shows up in the next paidCheckPID. Afterwards the list is refreshed so lock
     * icons update, and any exception, including a null adapter, is only logged.
     */
    private void writeSuccessPID(String result) {
    	String mSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            
	    File dir = new File(mSdPath + "/zqhrlib/.view");
	    dir.mkdirs();
    		    
    	// 결제 결과를 숨김 파일에 쓴다.
    	File file = new File(mSdPath + "/zqhrlib/.view/." + mContext.getPackageName() );
    	try {
    		FileOutputStream fos = new FileOutputStream(file);
    		if (result.equals("succ")) {
    			mPaidFlag = true;
    		}
    		
    		fos.write(result.getBytes());
    		fos.close();
    		
    		mvideoListAdapter.notifyDataSetChanged();
    	}
    	catch (FileNotFoundException e) {
    		Log.e(TAG,"writeFilePID() FileNotFoundException="+e.toString());
    	}
    	
    	 catch (Exception e) {
         	Log.e(TAG,"writeFilePID() Exception="+e.toString());
         }
    }
    
     
    
    /**
     * Play-all gate: only the first video must be complete, meaning its file exists and is at
     * least the declared size. Every video's name with ".mp4" replaced by ".dat" is passed along
     * with the root directory, autoflag true and the starting index. Request code 1 is what
     * onActivityResult matches.
     */
    private void totalplay(int start_idx) {
		// 첫 곡이 전부 다운로드되었는지 검사.
		String afile = appData.dir() + appData.videos.get(0).name.replace(".mp4",".dat");;
		Log.d(TAG,"[totalplay] afile="+afile);
		
		final File mediafile = new File(afile);
		
		// size is a decimal byte count; a non-numeric value throws NumberFormatException.
		int mediasize = Integer.parseInt(appData.videos.get(0).size);
		Log.d(TAG, "totalplay mediafile.length()=" + mediafile.length() + " mediasize="+mediasize);
		
		// Example: with size "1048576" and a 500000-byte partial file the toast is shown and
		// nothing starts; a file of 1048576 bytes or more passes.
		if (!mediafile.exists() || mediafile.length() < mediasize) {
			Toast.makeText(mContext, R.string.msg_video_error_firstmsg, Toast.LENGTH_SHORT).show();
		}
		else {
			Intent it = new Intent(mContext, VideoViewActivity.class);
			String[] arr = new String[appData.videos.size()];
			for (int i=0; i < appData.videos.size(); i++) {
				arr[i] = appData.videos.get(i).name.replace(".mp4",".dat");;
			}
			it.putExtra("autoflag", true);
			it.putExtra("rootpath",appData.dir());
			it.putExtra("path", arr);
			it.putExtra("songidx", start_idx);
    	
			startActivityForResult(it, 1);
			Log.d(TAG, "[mll_autoplay] startActivityForResult()");
		}	
    }
    
    /**
     * A RESULT_OK answer to request 1 carries the index "idx" of the video to handle next, with 0
     * when absent. That index goes through the same play, download or purchase logic as a tap,
     * followed by a toast naming its chapter.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG,String.format("[onActivityResult] requestcode(%d) resultCode(%d)",requestCode, resultCode));
        
        if (requestCode == 1 && resultCode == RESULT_OK) {
        	int idx = data.getIntExtra("idx", 0);
        	
        	// 재생 또는 다운로드
        	loadListViewItemSelected(idx);
        	
        	// 메시지
        	String message = String.format(getString(R.string.video_download_noti), appData.videos.get(idx).chapter);
        	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three branches. A paid position past mFreeIdx without mPaidFlag starts a purchase prompt. A
     * paid position with mPaidFlag, or any free position, plays a complete file or offers to
     * download it; these two branches are identical. Example with mFreeIdx 3 and mIAPflag set:
     * position 4 prompts for purchase until mPaidFlag is true, and positions 0 to 3 never do.
     */
    private void loadListViewItemSelected(final int position) {

    		// 인앱결제 체크
    		if (mIAPflag && position > mFreeIdx ) {
    			
    			if (!mPaidFlag) {
    				// 결제유도
    		    	if (appData.iap_apk_key.equals("") ) {
    		    		plugin.Init(mContext, 
    							"YOUR_IAB_PUBLIC_KEY",
    		    				_pluginHandler);
    		    		
    		    		
    		    	} else {
    		    		plugin.Init(mContext, appData.iap_apk_key,_pluginHandler);	
    		    	}
    		    	Log.d(TAG, "[New13]plugin.Init()");
    		    	
    		    	// purchase_message is formatted with iap_unitprice, and for any locale whose
    		    	// language code is not "ko" it is rebuilt with iap_unitprice_dollar.
    		    	String msg = String.format(getString(R.string.purchase_message), appData.iap_unitprice);
    		    	
    		    	// 한글이 아닐때는 한글가격을 달러가격으로 보여준다.
    		    	String lang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
    		    	if (!lang.equals("ko")) {
    		    		msg = String.format(getString(R.string.purchase_message), appData.iap_unitprice_dollar);
    		    	}

    		    	// The handler registered in Init above receives onPurchase or onError, both of
    		    	// which write the marker file and dismiss dialog 222.
    		    	plugin.Purchase(
    		    			getString(R.string.purchase_title),
    		    			msg,
    		    			getString(R.string.purchase_yes),
    		    			getString(R.string.purchase_cancel),
    		    			appData.iap_product_id);
    			}
    			else {

    				String afile = appData.dir() + appData.videos.get(position).name.replace(".mp4",".dat");;
        		    Log.d(TAG,"afile="+afile);
        		    final File mediafile = new File(afile);
        		    int mediasize = Integer.parseInt(appData.videos.get(position).size);
        	    	
        	    	// Complete means the file exists and is at least the declared size in bytes; a
        	    	// partial file left on disk falls into the download branch again.
        	    	if (mediafile.exists() && mediafile.length() >= mediasize) {
            			Intent it = new Intent(this, VideoViewActivity.class); 	
                		it.putExtra("path", afile);
                		it.putExtra("adflag", appData.setting_adflag);
						startActivity(it);
            		}
            		else {
                		final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                		alert.setTitle("Download it right now?");
                		alert.setMessage("Recommanded to use Wifi");
                		alert.setPositiveButton("Download",new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int whichButton) {
                				// normal http file get
                				Log.d(TAG,"[DownloadFile]afile="+afile);	

                				// Session key and data come from the default preferences and
                				// default to "" when absent; they go to the download task together
                				// with a WebView user agent, and a WebView can be created here
                				// because dialog clicks run on the UI thread.
                				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                				String sesskey = pref.getString("BINDAPP_pref_session_key", "");
                				String sessdata = pref.getString("BINDAPP_pref_session_data", "");
                				
                        		GlobalFunctions.DownloadVideoFile dnrun = new GlobalFunctions.DownloadVideoFile(
                            				mContext,
                            				"Download",
                            				"Start to download video\nWait for a moment...",
                            				appData.videos.get(position).url, 
                            				afile,
                            				new WebView(mContext).getSettings().getUserAgentString(),
                            				sesskey, sessdata );
                            	
                            	dnrun.setOnPostExecuter(new GlobalFunctions.DownloadVideoFile.OnPostExecuter() {
                            		// On success the list is refreshed so the row shows the play
                            		// icon, and the user is asked whether to start now. "Yes" runs
                            		// play-all from the first video whichever item was downloaded,
                            		// and "No" plays only this file, without the adflag extra.
                            		public void onSuccess(String... args ) {
                            			String s = args[0];
                            			
                            			mvideoListAdapter.notifyDataSetChanged();
                            			
                            			new AlertDialog.Builder(VideoActivity.this.mContext)
                            			.setCancelable(true)
                            			.setMessage(R.string.video_startnow_msg)
                            			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									            public void onClick(DialogInterface dialog, int which) {
						                        	dialog.dismiss();
						                        	totalplay(0);
									            }
									        })
									        .setNegativeButton("No",new DialogInterface.OnClickListener() {
									            public void onClick(DialogInterface dialog, int which) {
									            	dialog.dismiss();
									            	
									            	Intent it = new Intent(VideoActivity.this, VideoViewActivity.class); 
							                		Log.d(TAG,"afile="+afile);
							                		it.putExtra("path", afile);
							                		startActivity(it);
									            }
									        })
									        .show();
                			        }
                            		// args[0] is treated as the path of the partial file and
                            		// deleted, so a failed download never counts as present. When
                            		// args[2] is "error", the activity closes after the user
                            		// confirms; the callback expects at least three arguments.
                            		public void onFailure(String... args ) {
                            			Log.d(TAG,"onFailure args[0]="+args[0]);
                            			Toast.makeText(mContext, "connect error!", Toast.LENGTH_SHORT).show();
                            			File mediafile = new File(args[0]);
                            			mediafile.delete();
                            			
                            			if ( args[2] != null && args[2].equals("error")) {
            								finishForNetworkError();
            							}
                			        }
                                });
                            	dnrun.execute();
                			}
                		});
                		alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                			}
                		});
                		alert.show();  
            		}
    			}
    		}
    		else {
        		// Free branch: the same play-or-download logic as the paid-and-unlocked branch
        		// above.
        		String afile = appData.dir() + appData.videos.get(position).name.replace(".mp4",".dat");;
        		Log.d(TAG,"afile="+afile);
        		final File mediafile = new File(afile);
        		int mediasize = Integer.parseInt(appData.videos.get(position).size);
        	
        		if (mediafile.exists() && mediafile.length() >= mediasize) {
        			Intent it = new Intent(this, VideoViewActivity.class); 	
            		it.putExtra("path", afile);
            		it.putExtra("adflag", appData.setting_adflag);
            		
            		startActivity(it);
        		}
        		else {
	        		final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	        		alert.setTitle("Download it right now?");
	        		alert.setMessage("Recommanded to use Wifi");
	        		alert.setPositiveButton("Download",new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				// normal http file get
	        				Log.d(TAG,"[DownloadFile]afile="+afile);	
	        				
	 
	        				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            				String sesskey = pref.getString("BINDAPP_pref_session_key", "");
            				String sessdata = pref.getString("BINDAPP_pref_session_data", "");
    
	        				
	        	    		// Each tap on "Download" builds a new task; nothing here prevents two
	        	    		// downloads to the same afile.
	        	    		GlobalFunctions.DownloadVideoFile dnrun = new GlobalFunctions.DownloadVideoFile(
	        	    				mContext,
	                    				"Download",
	                    				"Start to download video\nWait for a moment...",
	                    				appData.videos.get(position).url, 
		                    			afile,
		                    			new WebView(mContext).getSettings().getUserAgentString(),
		                    			sesskey, sessdata );
	                    	
	                    	dnrun.setOnPostExecuter(new GlobalFunctions.DownloadVideoFile.OnPostExecuter() {
	                    		public void onSuccess(String... args ) {
	                    			String s = args[0];
	                    			
	                    			mvideoListAdapter.notifyDataSetChanged();
	                    			
	                    			new AlertDialog.Builder(VideoActivity.this.mContext)
	                    			.setCancelable(true)
	                    			.setMessage(R.string.video_startnow_msg)
	                    			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int which) {
				                        	dialog.dismiss();
				                        	totalplay(0);
							            }
							        })
							        .setNegativeButton("No",new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int which) {
							            	dialog.dismiss();
							            	
							            	Intent it = new Intent(VideoActivity.this, VideoViewActivity.class); 
					                		
							            	Log.d(TAG,"afile="+afile);
					                		it.putExtra("path", afile);
					                		startActivity(it);
							            }
							        })
							        .show();
	        			        }
	                    		// Same failure handling as the paid branch: the file named in
	                    		// args[0] is deleted, and args[2] equal to "error" ends the
	                    		// activity.
	                    		public void onFailure(String... args ) {
	                    			Log.d(TAG,"onFailure args[0]="+args[0]);
	                    			Toast.makeText(mContext, "connect error!", Toast.LENGTH_SHORT).show();
	                    			File mediafile = new File(args[0]); // file name
	                    			mediafile.delete();
	                    			
	                    			if ( args[2] != null && args[2].equals("error")) {
        								finishForNetworkError();
        							}
	                			}
	                    	});
	                    	dnrun.execute();
	        			}
	        		});
	        	
	        		alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        			}
	        		});
	        		alert.show();  
        		}
    		}

    }
 
    /**
     * Non-cancelable dialog whose only button finishes this activity, so the user has to
     * acknowledge the network error before leaving.
     */
    private void finishForNetworkError() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(getString(R.string.app_invalid_finish_msg))
				.setTitle(R.string.app_name)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
    }
    
    
    /**
     * One row per entry in appData.videos. The adapter reads the outer activity's mIAPflag,
     * mFreeIdx, mPaidFlag and mContext to draw lock icons and comment markers. getItemId always
     * returns 0, so positions, not ids, identify rows.
     */
    public class VideoListView extends BaseAdapter {
    	AppData appData = null;
    	Context context;
    	LayoutInflater inflater;
    	private ImageLoader mImageLoader;
    	
    	public VideoListView(Context c, AppData appdata) {
    		mImageLoader = new ImageLoader(c,R.drawable.clear);
    		context = c;
    		appData = appdata;
    		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	public int getCount() {
    		return appData.videos.size();
    	}

    	public Object getItem(int position) {
    		return appData.videos.get(position);
    	}
    	
    	public long getItemId(int position) {
    		return 0;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		LinearLayout element;
    		// Rows are recycled through convertView, so every view in the row, including the
    		// comment click listener, is reset on each call.
    		if(convertView == null){
    			element = (LinearLayout)inflater.inflate(R.layout.videolist_row, null);
    		}else{
    			element=(LinearLayout)convertView;
    		}
    		
    		ImageView mimage = (ImageView) element.findViewById(R.id.image);
    		TextView mrun = (TextView) element.findViewById(R.id.run);
    		TextView mname = (TextView) element.findViewById(R.id.name);
    		TextView mdesc = (TextView) element.findViewById(R.id.desc);
    		TextView mtimesize = (TextView) element.findViewById(R.id.timesize);
    		
    		Log.d(TAG,"name="+appData.videos.get(position).name);
    		// Thumbnail path: every ".png", ".gif" or ".jpg" is removed from src, with the dots
    		// escaped in the regex, so "thumb1.jpg" becomes appData.dir() + "thumb1". The path is
    		// set as the view's tag before loading.
    		String afile = appData.dir() + appData.videos.get(position).src.replaceAll("\\.png|\\.gif|\\.jpg", ""); 
		    final File imgfile = new File(afile);
		    mimage.setTag(afile);
		    mImageLoader.DisplayImage(afile, (Activity) mContext, mimage);
    		
    		
    		mname.setText(appData.videos.get(position).chapter);
    		mdesc.setText(appData.videos.get(position).caption);

    		
    		// Only 7-character colors are applied: "#1a2b3c" gives an opaque "#ff1a2b3c" for the
    		// name and "#aa1a2b3c", alpha 170 of 255, for the description. Other lengths keep the
    		// layout colors.
    		if  ( appData.skinvideo.body_text_color.length() == 7) {
    			String maincolor = "#ff" + appData.skinvideo.body_text_color.substring(1);
        		mname.setTextColor(Color.parseColor(maincolor));
        		
        		String subcolor = "#aa" + appData.skinvideo.body_text_color.substring(1);
	    		mdesc.setTextColor(Color.parseColor(subcolor));	
    		}
    		
    			String s = appData.videos.get(position).url;
        		s = s.substring(s.lastIndexOf("/")+1,s.length()-4);
        		String vfile = appData.dir() + s + ".dat";
        		Log.d(TAG,"vfile="+vfile);
        		
        		File vFile = new File(vfile);
        		// Any non-empty file shows the play icon, while playback itself requires a length
        		// of at least the declared size.
        		if (vFile != null && vFile.length() > 0) {
        			mrun.setBackgroundResource(R.drawable.video_btn_play_selector);
        		}
        		else {
        			mrun.setBackgroundResource(R.drawable.video_btn_download_selector);
        		}
        		
        		// 유료 곡은 결제 전까지 잠금 표시
        		if ( mIAPflag && position > mFreeIdx && !mPaidFlag) {
        			// The lock drawable replaces either icon for paid positions until mPaidFlag is
        			// set, matching the purchase branch of loadListViewItemSelected.
        			mrun.setBackgroundResource(R.drawable.btn_rock_nor);
        		}

    		if (appData.videos.get(position).playtime.length() > 0) {
    			// playtime is in whole seconds; "3725" becomes 3725000 ms and is shown as
    			// "01:02:05".
    			int millis = Integer.parseInt(appData.videos.get(position).playtime) * 1000;
    			mtimesize.setText(formatMillis(millis));
    		}
    		else {
    			mtimesize.setText("00:00:00");
    		}
    		
    	
    		//new Comment
    		TextView tv_comment = (TextView)element.findViewById(R.id.tv_comment_count);
    		// reply_info_cnt is a string filled in by the comment thread before this adapter was
    		// created.
    		tv_comment.setText(appData.videos.get(position).reply_info_cnt);
    	
    		// A count of "0" is shown in white. Otherwise, if the content uid is known, the
    		// server's reply_info_date is compared with the last-read date stored under
    		// "<ais>_contid_<uid>" in app prefs, and a newer server date replaces the count with a
    		// red "N".
    		if(tv_comment.getText().toString().equals("0")){
    			tv_comment.setTextColor(Color.WHITE);
    		}else{
    			String cid=appData.videos.get(position).reply_info_reply_content_uid;
    			if(!cid.equals("")){
    				int beforedate=Integer.parseInt(GlobalFunctions.getAppPrefs(mContext, String.format("%s_contid_%s", appData.setting_ais, cid)));
    				
    				if(Integer.parseInt(appData.videos.get(position).reply_info_date)>beforedate){
    					tv_comment.setText("N");
    					tv_comment.setTextColor(Color.RED);
    				}	    				}
    		}	

       		LinearLayout ll_comment = (LinearLayout) element.findViewById(R.id.ll_comments);
    		// The listener is reattached on every getView, so it captures the row's current
    		// position. contid is position + 1, the one-based numbering that the comment fetch
    		// turns back into an index by subtracting one.
    		ll_comment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Log.d(TAG,"reply_info_cont_uid="+appData.videos.get(position).reply_info_reply_content_uid);
					
					Intent it=new Intent(mContext,ActAppCommentList.class);
					it.putExtra("comment_type", "content");
					it.putExtra("title", appData.cover_title);
					it.putExtra("desc", appData.videos.get(position).chapter);
					it.putExtra("ais", appData.setting_ais);
					it.putExtra("reply_type", "1");
					it.putExtra("depth", "0");
					it.putExtra("contid", Integer.valueOf(position+1).toString());
					
					// @ 사인으로 구분.
					it.putExtra("reply_string", String.format("%s%s",appData.setting_ais, "@"));
					
					startActivity(it);
					
					// Puts the count back in place of "N"; the read date saved just after this is
					// what keeps "N" from returning on the next rebuild.
					tv_comment.setText(appData.videos.get(position).reply_info_cnt);
			
	    			// 읽었다라고 check
		        	GlobalFunctions.setAppPrefs(mContext, String.format("%s_contid_%s", appData.setting_ais, appData.videos.get(position).reply_info_reply_content_uid),appData.videos.get(position).reply_info_date);
					
				}
    		});

    		
    		return element;    
    	}
    }
    
    
    
    /**
     * Adds nothing to the base onStart.
     */
    @Override
    public void onStart() {
        super.onStart();

    }
    

    @Override
    protected void onResume() {
    	// Every resume, including the return from the comment list, fetches comment counts again
    	// and rebuilds the adapter, which refreshes the "N" markers and resets the scroll position
    	// to the intent's idx.
    	super.onResume();
    	
    	//new Comment
    	httpReqAppContentsCommentList(mContext, appData.setting_ais,"1","0").start();
    }
    
    
    /**
     * Formats as H:MM:SS with hours at least two digits. The "0" prefix is dropped for two or more
     * hour digits: 5 hours gives "05", and 100 hours gives "0100", then "100". Minutes and seconds
     * keep their last two digits, and a negative input is prefixed with '-'.
     */
    private String formatMillis(long millis) {
	    StringBuilder buf = new StringBuilder(12);
	    if (millis < 0) {
	      buf.append('-');
	      millis = Math.abs(millis);
	    }
	    String tmp = "0" + millis / (60 * 60 * 1000);
	    if (tmp.length() > 2) {
	      tmp = tmp.substring(1);
	    }
	    buf.append(tmp);
	    buf.append(":");
	    String tmp1 = "0" + (millis % (60 * 60 * 1000)) / (60 * 1000);
	    buf.append(tmp1.substring(tmp1.length() - 2));
	    buf.append(":");
	    tmp1 = "0" + (millis % (60 * 1000)) / (1000);
	    buf.append(tmp1.substring(tmp1.length() - 2));
	    return buf.toString();
    }
    
	
    /**
     * The thread's run builds an anonymous Runnable and calls run() on it directly, so the network
     * call runs on this worker thread and only the posted blocks touch the UI.
     */
    private Thread httpReqAppContentsCommentList(final Context c, final String ais, final String commenttype, final String groupidx) {
	    // 요청은 스레드에서, 화면 작업은 mHandler 로. user agent 는 여기(메인 스레드)에서 WebView 로 읽는다.
	    final String agent = new WebView(c).getSettings().getUserAgentString();
	    return new Thread() {
	    	public void run() {
	    		new Runnable() {
	    			public void run() {
	    				try {
	    					mHandler.post(new Runnable() {
	    						public void run() {
	    							showDialog(222);
				        			Log.d(TAG,"CustomProgressShowDialog() called");
	    						}
	    					});
	    					
	    					// With onResume's arguments the request path is reply_info base +
	    					// "/<ais>/1/0/count".
	    					String url = String.format("%s/%s/%s/%s/count",GlobalOptions.reply_info,ais,commenttype,groupidx);
	    					Log.d(TAG,url);
		    				final String xml = GlobalFunctions.getData(url,agent,c);
		    				
		    				mHandler.post(new Runnable() {
		    					public void run() {
		    						// 요청 중에 액티비티가 끝났으면 예외가 난다.
		    						try {
		    							dismissDialog(222);
		    						}
		    						catch (IllegalArgumentException e) {;}
		    					}
		    				});
		    				
		    				// An empty response only shows a toast; the adapter post below still
		    				// runs, so the list appears without comment data.
		    				if ( xml == "") {
		    					Log.e(TAG,"query failed");
				        		mHandler.post(new Runnable() {
			    					public void run() {
			    						Toast.makeText(c, "connect timeout!", Toast.LENGTH_SHORT).show();
			    					}
			    				});
		    				}
		    				else {
		    					mHandler.post(new Runnable() {
			    					public void run() {
			    						String rlt = GlobalFunctions.getXmlResultCode(xml);
			    						// Characters 5 and 6 of the result code decide the
			    						// outcome: "00" merges the items, "01" changes nothing,
			    						// and anything else toasts the server's message. The code
			    						// must be at least seven characters long.
			    						if (rlt.substring(5,7).equals("00")) {
			    							ReplyInfo ri=new ReplyInfo(xml);
			    							for(int i=0;i<ri.getmItem().size();i++){
			    								// reply_content_uid is the one-based list position,
			    								// so uid "3" updates appData.videos.get(2).
			    								int idx=Integer.parseInt(ri.getmItem().get(i).reply_content_uid)-1;
			    								appData.videos.get(idx).reply_info_reply_content_uid=ri.getmItem().get(i).reply_content_uid;
			    								appData.videos.get(idx).reply_info_cnt=ri.getmItem().get(i).cnt;
			    								appData.videos.get(idx).reply_info_date=ri.getmItem().get(i).reply_date;
			    							}
			    						}
			    						else if (rlt.substring(5,7).equals("01")) {
			    						}
			    						else {
			    							// failure
			    							String msg = GlobalFunctions.getXmlResultMessage(xml);
			    							Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
			    						}
			    					}
			    				});
		    					
		    				}
		    				
		    				
		    				// mvideoListAdapter 가 구성되기 전에 reply_info 데이터를 미리 받아와야 한다.
		    				mHandler.post(new Runnable() {
		    					public void run() {
		    						// Posted after the result post from the same thread to the
		    						// same Handler, so it runs after the reply data has been
		    						// merged, which is why the adapter is built here rather than
		    						// in onCreate.
		    						mvideoListAdapter = new VideoListView(mContext,appData);
							    	mListView.setAdapter(mvideoListAdapter);
							    	mListView.setSelection(getIntent().getIntExtra("idx", 0));
		    					}
		    				});
		    				
	    				}
	    				catch (Exception e) {
	    					// Catches only failures on the worker thread; the posted blocks run
	    					// later on the UI thread, outside this try.
	    					Log.e(TAG,"error :"+e.toString());
	    				}
	    			}
	    		}.run();
	    	}
	    };
    }
    
    
    public static String xml;
    /**
     * Ids 100, 222 and 223 share one cancelable spinner dialog, and any other id yields null.
     * Managed dialogs are created once per id and reused by later showDialog calls, and because
     * back can cancel them, the dismissDialog calls elsewhere are wrapped in try.
     */
    @Override
   	protected Dialog onCreateDialog(int id) {
       	Dialog dialog;
   		switch (id) {
   			case 100:
   			case 222:
   			case 223:
   				dialog = new Dialog(mContext, R.style.CustomHourGlass);
   				dialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(
   	                    ViewGroup.LayoutParams.WRAP_CONTENT,
   	                    ViewGroup.LayoutParams.WRAP_CONTENT));
   				dialog.setCancelable(true);
   				break;
   			default:
   				dialog = null;
   		}
   		return dialog;
   	}

    
    /*
     * 
     * In-app purchase related routines
     * 
     */
    plugin.pluginHandler _pluginHandler = new plugin.pluginHandler() {
		// Any query callback records "succ" in the marker file; the dismissal is posted so it runs
		// on the UI thread whichever thread calls the handler.
		public void onQuery(String PID) {
			Log.d(TAG,"onQuery() pid="+PID);
			writeSuccessPID("succ");
			
			mHandler.post(new Runnable() {
				public void run() {
					try {
						dismissDialog(222);
					}catch (Exception e) {;}
				}
			});
		}
		// After recording "succ", the weekly re-check date is moved to now + TIME_VALUE, so
		// onCreate skips the query for the next seven days.
		public void onPurchase(String PID) {

			writeSuccessPID("succ");
			
        	long now_time = System.currentTimeMillis()/ 1000;		// msec -> sec
			now_time += TIME_VALUE;
        	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        	prefs.edit().putLong("unix_time",now_time).commit();
        	
        	Log.d(TAG,"onPurchase success=" + PID + " (after 7 days)update time=" + now_time);
		
		
			mHandler.post(new Runnable() {
				public void run() {
					try {
						dismissDialog(222);
					}
					catch (Exception e) {;}
				}
			});
		}
		// An error containing "timeout", in any case, leaves the marker file untouched. Any other
		// error writes "none", so paidCheckPID returns false on the next start, while mPaidFlag in
		// the running session is not cleared.
		public void onError(String result) {
			Log.d(TAG,"onError="+result);

			mHandler.post(new Runnable() {
				public void run() {
					try {
						dismissDialog(222);
					}
					catch (Exception e) {;}
				}
			});
			// timeout 아닌 경우에만 결과를 none 으로 기록함.
			if (result.toLowerCase().indexOf("timeout") >-1) {
			}
			else {
				writeSuccessPID("none");
			}
		}
	};
    
    
    
}
