/*
 * Shows a cover screen for the app: labels from AppData, a background image decoded on a worker
 * thread, an info button, an optional banner ad and a comment notice button. Tapping the
 * background starts the activity that matches appData.setting_template and then finishes the
 * cover, and a positive "timeout" extra finishes it on its own. Worker and delayed work reach the
 * UI through the single mHandler, which is created on the main thread. Each onStart requests the
 * comment list again, and each onResume shows any pending push message and clears its
 * notification.
 */
package com.galvalor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.AlbumActivity;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.book.BookActivity;
import com.galvalor.cartoon.CartoonActivity;
import com.galvalor.library.LibraryMain;
import com.galvalor.magazine.MagazineActivity;
import com.galvalor.photo.PhotoActivity;
import com.galvalor.previewer.Common;
import com.galvalor.previewer.classlist.PushMsg;
import com.galvalor.video.VideoActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class CoverActivity extends BaseClearActivity 
{
	private final String TAG ="BINDAPP__CoverActivity";
	
	AppData appData = null;
	Context mContext = null;
	
	RelativeLayout mBackground;
	
	TextView mTitle;
	TextView mSubTitle;
	TextView mAuthor;
	
	Button mInfo;

	Button mBtn_Comment;
	
	Handler mHandler = new Handler();
	
	/**
	 * Overwritten in onCreate by the "timeout" intent extra, whose default is 0, so this initial
	 * value does not decide the auto-finish.
	 */
	int timeout = 2000;
	

	
	
	/**
	 * Gives the base class the id of the root RelativeLayout, which is also the view that takes
	 * the template-launching click.
	 */
	@Override
	protected int getContentViewId() 
	{
		return R.id.ll_mainViewContainer;
	}

	
	/**
	 * Builds, but does not start, a thread that decodes the cover image away from the main thread.
	 * Both UI steps go through mHandler, which was created on the main thread. The progress dialog
	 * with id 100 is posted before the decode, and the background swap and dismissal are posted
	 * after it. Posts on one Handler run in order, so the dismissal cannot run before the show.
	 */
	private Thread loadCoverResourceThread() 
	{
		
		return new Thread() 
		{
            public void run() 
            {
            	mHandler.post(new Runnable() {
            		public void run() {
                		try
                		{
                			CoverActivity.this.showDialog(100);
                		}
                		catch ( Exception e )
                		{
                		}            		
                	}
            	});

            	// The path is appData.dir() followed by appData.cover_image; a null result
            	// switches to the bundled launcher_background resource below.
            	Bitmap bitmap = GlobalFunctions.getBitmapFromFile(appData.dir()+appData.cover_image,1);
            	
                if(bitmap == null) 
                {
                	// Error bitmap 으로 처리
            		bitmap = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.launcher_background);

            	}

                final Drawable image = new BitmapDrawable(bitmap);
            	
            	mHandler.post(new Runnable() {
            		public void run() {
            			
            			// Any exception from the view lookup, the background change or the
            			// dismissal is swallowed, so a failure here leaves the screen unchanged
            			// instead of ending the activity.
            			try
            			{	
            				ImageView iv = (ImageView)findViewById(R.id.iv_background);
            				iv.setBackgroundDrawable(image);
            				
            				CoverActivity.this.dismissDialog(100);
            				 
            			}
                		catch ( Exception e )
                		{
                		}
            			
            		}
            	});
            	
            }
		};
	}

	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.cover);

        Log.d( TAG, "onCreate invoked" );
        
        mContext = this;
        GlobalOptions.mContext = this;
                
        appData = new AppData();
    	
        // For example, an extra of 3000 finishes the cover 3 s after creation even if the user has
        // not tapped it.
        timeout = getIntent().getIntExtra("timeout", 0);
        
        //timeout 변수가 없으면 Activity 종료를 하지 않음.
        if ( timeout > 0 )
        {
        	mHandler.postDelayed(new Runnable() {
        		public void run() {
        	        
        			finish();
        			
        		}
        	}, timeout);
        }
        
        
        mBackground= (RelativeLayout)findViewById(R.id.ll_mainViewContainer);   //android:id="@+id/ll_mainViewContainer"
        // The image thread starts before the labels and listeners below are set up; its result
        // arrives later through mHandler.
        loadCoverResourceThread().start();
        
        // Templates are matched case-insensitively against seven names. For an unknown template
        // nothing is started, but the cover still finishes. Because finish() runs in every case,
        // pressing back in the next screen does not return to the cover.
        mBackground.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) 
        	{   				
        		if ( appData.setting_template.equalsIgnoreCase("book") )
        		{
        			Intent intent = new Intent( mContext, BookActivity.class );
        			((Activity)mContext).startActivity(intent);
        			
        		}
        		else if ( appData.setting_template.equalsIgnoreCase("album") )
        		{
        			Intent intent = new Intent( mContext, AlbumActivity.class );
        			((Activity)mContext).startActivity(intent);
        		}
        		else if ( appData.setting_template.equalsIgnoreCase("cartoon") )
        		{
        			Intent intent = new Intent( mContext, CartoonActivity.class );
        			((Activity)mContext).startActivity(intent);
        		}
        		else if ( appData.setting_template.equalsIgnoreCase("video") )
        		{
        			Intent intent = new Intent( mContext, VideoActivity.class );
        			((Activity)mContext).startActivity(intent);
        		}
        		else if ( appData.setting_template.equalsIgnoreCase("magazine") )
        		{
        			Intent intent = new Intent( mContext, MagazineActivity.class );
        			// mContext is this activity, so this plain call behaves the same as the cast
        			// calls in the other branches.
        			startActivity(intent);
        		}
        		else if ( appData.setting_template.equalsIgnoreCase("photo") )
        		{
        			Intent intent = new Intent( mContext, PhotoActivity.class );
        			((Activity)mContext).startActivity(intent);
        		}
        		else if ( appData.setting_template.equalsIgnoreCase("library") )
        		{
        			Intent intent = new Intent( mContext, LibraryMain.class );
        			((Activity)mContext).startActivity(intent);
        		}
        		
        		finish();
        	}
        });

        
        mTitle = (TextView)findViewById(R.id.title);
        mTitle.setText(appData.cover_title);
        
        mSubTitle = (TextView)findViewById(R.id.subtitle);
        mSubTitle.setText(appData.cover_subtitle);
        
        mAuthor = (TextView)findViewById(R.id.author);
        mAuthor.setText(appData.cover_author);
        
        mInfo = (Button)findViewById(R.id.info);
        mInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Intent intent = new Intent(mContext, AppInfoActivity.class);
				startActivity(intent);
			}
        });
        

        
    	// Only the photo template hides the info button; every other template keeps it.
    	if ( appData.setting_template.equalsIgnoreCase("photo") )
    	{
    		mInfo.setVisibility(View.GONE);
    	}

    	
			// The ad is added only when admob_option equals the upper-case "ADMOB_SELECTABLE" and
			// setting_adflag is exactly "true", compared case-sensitively.
			if (GlobalOptions.admob_option.equals("admob_selectable".toUpperCase()) && appData.setting_adflag.equals("true")) 
			{
				AdView ad = new AdView(this, AdSize.BANNER, getString(R.string.admob_key) );
				((LinearLayout)findViewById(R.id.ll_adad)).addView(ad);
				ad.loadAd(new AdRequest());
				
				Log.d("GlobalOptions", "[true:admob ok]GlobalOptions.admob_option="+GlobalOptions.admob_option);
			}


		mBtn_Comment = (Button)findViewById(R.id.btn_comment);
		mBtn_Comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{					
				loadAppCommentNoticeList();					
			}
		});  	
    	

		// This block is skipped only when the template is video and the package is
		// com.galvalor.viewer together. Either condition alone still runs the check.
		if ( !appData.setting_template.equalsIgnoreCase("video") 
				|| !mContext.getPackageName().equals("com.galvalor.viewer") )
		{
			//공통 Preferences 삽입..
			SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	        
	        // The stored value is the earliest next-check time in seconds, and the default 0 makes
	        // the first launch always check. For example, with now_time 1,000,000 the check runs
	        // and 1,043,200 is stored, so launches before that second skip it.
	        long saved_time = lPrefs.getLong("adview_unix_time", 0);
	        long now_time = System.currentTimeMillis()/1000;
	 
	        Log.d(TAG, String.format("saved(%d) now(%d)", saved_time, now_time ));
	        
	        if ( saved_time < now_time )
	        {
	        	// next ad check no earlier than half a day (seconds)
	        	now_time += 43200;
	        	
	        	lPrefs.edit()
	        	.putLong("adview_unix_time", now_time)
	        	.commit();
	        	
	        	
	        	GlobalFunctions.httpADCheckThread(mContext, R.style.CustomHourGlass, "google").start();
	        	

	        }
	        
		}
        
        
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		Log.d( TAG, "onStart invoked" );
		

		// Runs on every start, so each return to the cover requests the comment list again for
		// setting_ais with reply type "9", the same type sent when the notice list is opened.
		GlobalFunctions.httpReqAppCommentList( mContext, appData.setting_ais, "9", mBtn_Comment, R.style.CustomHourGlass, R.drawable.btn_notice1_on ).start();
		


		// With the "noticeflag" extra, the notice list opens automatically 1 s after the first
		// start only. mNotiflag is cleared here and in onStop, so a restart after the cover was
		// stopped does not open it again.
		if ( getIntent().getBooleanExtra("noticeflag", false) )
		{
			if ( mNotiflag )
			{
				mNotiflag = false;
				
				mHandler.postDelayed(new Runnable() {
					public void run() {
						loadAppCommentNoticeList();
						
					}
				}, 1000);
				
			}
		}
		

		
	}
	

	/**
	 * Opens the comment notice list for this app, then sets the comment button to its
	 * btn_notice1_nor background. An empty cover_title is filled from the "appname" app
	 * preference, or from the app_name string when that preference reads "0". The result is
	 * written back into appData, so a non-empty title is reused by later calls. If the title is
	 * still empty, appinfo_authordesc is sent as the title.
	 */
	private void loadAppCommentNoticeList()
	{
		Intent it = new Intent( mContext, com.galvalor.common.ActAppCommentNoticeList.class );

		if ( appData.cover_title.equals("") )
		{
			appData.cover_title = GlobalFunctions.getAppPrefs( mContext, "appname");
			if ( appData.cover_title.equals("0") )
			{
				appData.cover_title = getString(R.string.app_name);
			}
		}
		
		String title = appData.cover_title;
		if ( title.equals("") )
			title = appData.appinfo_authordesc;
		
		it.putExtra("title",title );
		it.putExtra("desc", appData.appinfo_appdesc );
		
		
			it.putExtra("template", appData.setting_template );
			it.putExtra("ais", appData.setting_ais );
			it.putExtra("reply_type", "9" );
			// The reply string is the ais value followed by "@"; for example, "abc" gives "abc@".
			it.putExtra("reply_string", String.format("%s%s", appData.setting_ais, "@" ));


		startActivity( it );

		mBtn_Comment.setBackgroundResource( R.drawable.btn_notice1_nor );

	}
	
	
	/**
	 * Runs on every resume, including the first, so the push flag is checked each time the cover
	 * comes to the front.
	 */
	protected void onResume()
	{
		super.onResume();

		checkPushMsg();
		
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean retvalue = false;
		
		// Back finishes the cover only on a key-up that was tracked and not canceled. Other keys
		// and untracked back presses go to the default handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK 
			&& event.isTracking() && !event.isCanceled() ) 
		{
			Log.d( TAG, "onKeyUp() finished !");
			
        	finish();
			
			retvalue = true;
		}
		else
        {
        	retvalue = super.onKeyUp(keyCode, event);
        }
        
        return retvalue;
	}	
	
	
	
	
	/**
	 * Shows a pending push message at most once, because the flag in Common is cleared before the
	 * dialog is built. The PushMsg is parsed in "app" mode. A non-empty bind_url adds a button
	 * that opens it; otherwise only a close button appears. The status-bar notification is
	 * cancelled whether or not a message was pending.
	 */
	private void checkPushMsg()
	{
		Log.d( TAG, "checkPushMsg() " +
				"Common.getPushServiceFlag(mContext)="+Common.getPushServiceFlag(mContext) +
		" Common.getPushServiceMsg(mContext)="+Common.getPushServiceMsg(mContext) );
		
		if (Common.getPushServiceFlag(mContext))
		{
			Common.setPushServiceFlag( mContext, false );  
			
			final PushMsg push = new PushMsg(Common.getPushServiceMsg(mContext), "app");

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.wd_alert_title);					
			builder.setIcon(R.drawable.icon);
			builder.setMessage(push.alert_message);
			builder.setCancelable(true);	
			
			
			if ( !push.bind_url.equals("") )
			{
				builder.setPositiveButton(R.string.wd_goto, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						
						Uri uri;
						if ( push.bind_url.indexOf("market:") > -1 )
						{
							uri = Uri.parse(push.bind_url);
						}
						else if ( push.bind_url.indexOf("http") < 0 )
						{
							uri = Uri.parse("http://"+push.bind_url);
						}
						else
						{
							uri = Uri.parse(push.bind_url);
						}
						
						Intent it = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(it);
						
					}
				});
				
				builder.setNegativeButton("close", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				}).show();
			}
			else
			{
				builder.setPositiveButton("close", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				}).show();
			}
			
			
		}
		
		//Status Barriar 지워주는 부분..
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	

		// The notification id is the runtime id of the msg_pushmessage_noti string resource, and
		// the tag is Common.PakageName. NotificationManager cancels only a notification posted
		// with that same tag and id.
		int resid =  mContext.getResources().getIdentifier("msg_pushmessage_noti", "string", mContext.getApplicationContext().getPackageName());		
		nm.cancel( Common.PakageName, resid );	


		
	}
	
	/**
	 * Starts true for each instance, so the automatic notice list can open at most once per cover.
	 */
	boolean mNotiflag=true;
	@Override
	protected void onStop()
	{
		super.onStop();
		

		Log.d( TAG, "onStop() invoked" );

		mNotiflag=false;
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	    Log.d( TAG, "onDestroy() invoked" );
		
	}
	
	
	

	/**
	 * Ids 100 (the cover image loading) and 222 build the same progress dialog. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch(id)
		{
			case 100:
			case 222:
			{
			       dialog = new Dialog(mContext, R.style.CustomHourGlass);
			       
			       ProgressBar pb = new ProgressBar( this ); 
			       dialog.addContentView(pb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT ));
			       
			       // Cancelable, so back closes the progress dialog while the cover image is still
			       // loading.
			       dialog.setCancelable(true);
			       
			}
			
		}
		
		return dialog;
		
	}	
	
}
