/*
 * Plays a full-screen slideshow of the image and video paths passed in the starting intent. A
 * Handler repeatedly posts imageChange, which moves page_offset forward and starts the fadeout
 * animation. When fadeout ends, the next bitmap is loaded into the single ImageViewTouch and
 * fadein starts. When fadein starts on a playable .mp4 path, the show pauses and an external video
 * viewer is opened. A single tap on the image toggles an overlay that holds pause, timing, exit,
 * share and comment controls. onStop stops the post chain and releases the wake lock, and onStart
 * starts both again unless paused is set.
 */
package com.galvalor.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.album.ais00000002604.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.util.List;

/**
*
* Java Listener of SlideShow UI
* For user to check all images by automatic playing with fade animation 
* Image are able to be scrolled and zoomed by multi-touch
* using third party class ImageViewTouch
* 
*/
public class SlideShow extends Activity 
{	
	static final String TAG="SlideShow";
	Context mContext=null;
	RelativeLayout mImagesView;
	/**
	 * Only the slot at actviewindex is ever created or used, and actviewindex stays 0, so a single
	 * view shows every page.
	 */
	ImageViewTouch touchimages[]={null,null};
	RelativeLayout mControl;
	Button mExit;
	Button mPause;
	Button mMusic;
	Button mbtnTwitter,mbtnFacebook,mbtnEMail;
	TextView mPage;
	TextView mTime;
	TextView mAppDesc;
	/**
	 * Milliseconds between slide changes, always 1000 times the seconds shown in mTime.
	 */
	int duration=3000;
	LinearLayout mll_comments;
	Animation fadein;
	Animation fadeout;
	Bitmap page_bitmap=null;
	int actviewindex=0;	
	Handler handler=new Handler();
	AppData appData;
	TextView mtv_comment;
	PowerManager.WakeLock wakeLock=null;
	/**
	 * Zero-based index into imagefiles for the page now on screen; the page label shows it plus
	 * one.
	 */
	int page_offset=0; //start offset
	/**
	 * Gates imageChange: while true, the runnable neither advances nor reposts itself. It is set
	 * by the pause button and when a video is launched.
	 */
	boolean paused=false;
	
	String imagefiles[]=null;	//image or video filenames to play
	
	String appdesc=null;
	String facebook=null;
	String twitter=null;
	String email=null;
	int VIDEORequestCode=102;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.slideshow);
		mContext=this;
		
		//Get Intent Info
		page_offset=this.getIntent().getIntExtra("page_offset", 0);
		appdesc=this.getIntent().getStringExtra("appdesc");
		facebook=this.getIntent().getStringExtra("facebook");
		twitter=this.getIntent().getStringExtra("twitter");
		email=this.getIntent().getStringExtra("email");
		imagefiles=this.getIntent().getStringArrayExtra("image_files");
		
		// Leaves before any view is wired, so all later code can index imagefiles[page_offset]
		// without an empty check.
		if ((imagefiles==null)||(imagefiles.length==0))
		{
			Toast.makeText(mContext, "No images to play", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
    	Log.v(TAG, "totalpage = "+imagefiles.length);
    	for(int i=0;i<imagefiles.length;i++)
    	{
    		Log.v(TAG, "imagefiles["+i+"]= "+imagefiles[i]);
    	}
    	
    	//1. String: page Text
    	mPage=(TextView)findViewById(R.id.page);
    	// For example, offset 0 in a list of 5 shows "1/5".
    	mPage.setText((page_offset+1)+"/"+imagefiles.length);
    	
    	//2. TextView: Description
    	mAppDesc=(TextView)findViewById(R.id.appdesc);
    	mAppDesc.setText(appdesc);
    	
    	//3.Twitter sns
    	mbtnTwitter=(Button)findViewById(R.id.twitter);
    	mbtnTwitter.setOnClickListener
    	(
	    		new View.OnClickListener()
	    		{
	    			@Override
	    			public void onClick(View v)
	    			{
	    				Intent intent = new Intent();  		                
	    				intent.setAction(Intent.ACTION_VIEW);  		                
	    				intent.addCategory(Intent.CATEGORY_BROWSABLE);  		                
	    				// The twitter string is opened as a browsable VIEW link, so any app that
	    				// handles the URI can take it.
	    				intent.setData(Uri.parse(twitter));   
	    				startActivity(intent);
	    			}
	    		}
    	 );
    	// A null, empty or one-character link hides the button. The listener above is attached
    	// first but can then never be clicked.
    	if ((twitter==null)||(twitter.length()<=1))
    	{
    		mbtnTwitter.setVisibility(View.GONE);
    	}
    	
    	//4.Facebook sns
    	mbtnFacebook=(Button)findViewById(R.id.facebook);
    	mbtnFacebook.setOnClickListener
    	(
    		new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v) 
    			{
    				// The facebook address goes to the Webview activity under the key "address".
    				Intent intentt = new Intent(mContext,Webview.class);
    				intentt.putExtra("address", facebook);
    				startActivity(intentt);
    			}
    		}
    	);
    	
    	if ((facebook==null)||(facebook.length()<=1))
    	{
    		mbtnFacebook.setVisibility(View.GONE);
    	}
    	
    	//5.Email Feedback, preferring Gmail when installed
    	mbtnEMail=(Button)findViewById(R.id.mail);
    	mbtnEMail.setOnClickListener
    	(
    			new View.OnClickListener()
    			{

					@Override
					public void onClick(View v)
					{
	    				Intent intent22 = new Intent(android.content.Intent.ACTION_SEND);
	        		    intent22.setType("text/plain");
	        		    PackageManager pm = getPackageManager();
	        		    
	        		    // Lists every activity that accepts a plain-text SEND. When several match
	        		    // the package or name test, the last one wins.
	        		    List<ResolveInfo> matches = pm.queryIntentActivities(intent22, 0);
	        		    ResolveInfo best = null;
	        		    for (final ResolveInfo info : matches)
	        		         if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
	        		             best = info;
	        		    // With no match, no class is set and the system resolves the SEND intent
	        		    // as usual.
	        		    if (best != null)
	        		        intent22.setClassName(best.activityInfo.packageName, best.activityInfo.name);
	        		    // EXTRA_EMAIL expects an array of recipients, so the single address is
	        		    // wrapped in a one-element array.
	        		    String[] title = { email };
	        		    intent22.putExtra(Intent.EXTRA_EMAIL, title);
	        		    startActivity(intent22);    				
					}
    				
    			}
    	);    	
    	if ((email==null)||(email.length()<=1))
    	{
    		mbtnEMail.setVisibility(View.GONE);
    	}
    	
    	//6. Menu Control(Relative Layout)
    	mControl=(RelativeLayout)findViewById(R.id.menu);
    	
    	//7. Pause Button
    	mPause=(Button)findViewById(R.id.pause);
    	mPause.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) {
					
					// Resuming posts a fresh imageChange, because the runnable stopped reposting
					// itself while paused; one still queued from before the pause goes first.
					if (paused)	//continue
					{
						paused=false;
						v.setBackgroundResource(R.drawable.slideshow_pause_selector);
						
						//hide control
						mControl.setVisibility(View.GONE);
						handler.removeCallbacks(imageChange);
						handler.postDelayed(imageChange,duration);
					}
					else //Pause
					{
						
						// The queued imageChange is not removed; when it fires it sees paused and
						// returns, which ends the chain.
						paused=true;
						mControl.setVisibility(View.VISIBLE);
						v.setBackgroundResource(R.drawable.slideshow_play_selector);
						
					}
			}
       	});
    	
    	//8. Time, click Text to set duration 
    	int itime=3;
    	mTime=(TextView)findViewById(R.id.time);
    	mTime.setOnClickListener(new View.OnClickListener()
    	{

			@Override
			public void onClick(View v) {
				// The label cycles through 1 to 5 seconds. Tapping "3" gives 4: fadein 800 ms,
				// fadeout 400 ms and duration 4000. Tapping "5" gives 6, which wraps to 1: 200 ms,
				// 100 ms and 1000.
				String atime=(String)mTime.getText();
				int itime=Integer.parseInt(atime)+1;
				if (itime<=0)
					itime=1;
				if (itime>5)
					itime=1;
				fadein.setDuration(200*itime);
				fadeout.setDuration(100*itime);
				
				duration=1000*itime;
				atime=""+itime;
				mTime.setText(atime);
			}
    		
    	});
    	

    	//9. Exit
    	mExit = (Button)findViewById(R.id.exit);
    	mExit.setOnClickListener(new View.OnClickListener()
    	{
				@Override
				public void onClick(View v)
				{
					SlideShow.this.finish();
				}
    	});
    	
    	//10. keep device awake
    	if (wakeLock==null)
    	{
	    	PowerManager pm=(PowerManager) getSystemService(POWER_SERVICE);
	    	// Keeps the screen on while the show is on screen. It is acquired here, released in
	    	// onStop and acquired again in onStart.
	    	wakeLock=pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wakelock");
	    	wakeLock.acquire();
    	}
    	
    	
    	fadein=AnimationUtils.loadAnimation(this, R.anim.fadein);
    	fadein.setAnimationListener(new Animation.AnimationListener()
    	{
		@Override
		public void onAnimationStart(Animation animation)
		{	
			if (imagefiles[page_offset].endsWith(".mp4"))
			{
				File mediafile = new File(imagefiles[page_offset]);
				if (mediafile.exists())
				{
					paused=true;
					Intent tostart = new Intent(Intent.ACTION_VIEW);
			        tostart.setDataAndType(Uri.fromFile(mediafile),"video/*");
			        startActivity(tostart);
				}
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {}
    	});
    	
    	fadeout=AnimationUtils.loadAnimation(this, R.anim.fadeout);
    	fadeout.setAnimationListener(new Animation.AnimationListener()
    	{
    		@Override
    		public void onAnimationStart(Animation animation)
    		{}
    		
    		@Override
    		public void onAnimationRepeat(Animation animation)
    		{}
			
    		@Override
    		public void onAnimationEnd(Animation animation)
    		{
    			// page_offset has already been advanced by imageChange, so this loads the new
    			// page.
    			if (imagefiles[page_offset].endsWith(".mp4"))
    			{
					Log.i(TAG, "mp4 with "+imagefiles[page_offset]);
    				// Every literal ".mp4" in the path is removed to find its still image:
    				// "/a/clip.mp4" becomes "/a/clip".
    				String thumbFile=imagefiles[page_offset].replaceAll("\\.mp4", "");
    				page_bitmap=GlobalFunctions.getBitmapFromFile(thumbFile, 1);
    			}
    			else
    			{
    				Log.i(TAG, "image with "+imagefiles[page_offset]);
    				page_bitmap=GlobalFunctions.getBitmapFromFile(imagefiles[page_offset],1);
    			}
    			// The image is swapped while the view is faded out, then faded back in.
    			touchimages[actviewindex].setImageBitmapReset(page_bitmap, true);
    			touchimages[actviewindex].startAnimation(fadein);
    		}
			
    	});
    	//11. Animation
    	fadein.setDuration(200*3);	//默认动画时间
    	fadeout.setDuration(100*3);
    	duration=1000*3;
    	mTime.setText(""+itime);
    	
    	//12. For scroll and multi-touch
    	mImagesView=(RelativeLayout)findViewById(R.id.imagesview);
    	// The zoomable view is built in code to fill the imagesview layout, with zoom capped at
    	// twice the size.
    	touchimages[actviewindex]=new ImageViewTouch(mContext);
    	touchimages[actviewindex].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
    	touchimages[actviewindex].layout(0, 0, 0, 0);
    	touchimages[actviewindex].setMaxZoom(2.0f);  //最大放大倍数=zoom
    	// Loads the first page with the same .mp4-to-thumbnail rule that the fadeout listener
    	// uses.
    	if (imagefiles[page_offset].endsWith(".mp4"))
		{
			Log.i(TAG, "mp4 with "+imagefiles[page_offset]);
			String thumbFile=imagefiles[page_offset].replaceAll("\\.mp4", "");
			page_bitmap=GlobalFunctions.getBitmapFromFile(thumbFile, 1);
		}
		else
		{
			Log.i(TAG, "image with "+imagefiles[page_offset]);
			page_bitmap=GlobalFunctions.getBitmapFromFile(imagefiles[page_offset],1);
		}

    	touchimages[actviewindex].setImageBitmapReset(page_bitmap,true);
    	touchimages[actviewindex].setActListener(new ImageViewTouch.ActListener()
    	{

			@Override
			public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY)
			{
				Log.d(TAG, "onScroll");
			}

			@Override
			public void onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY)
			{
				Log.d(TAG, "onFling");		
			}
    		
    	});
    	// A single tap shows the control overlay when it is hidden and hides it when it is shown.
    	touchimages[actviewindex].setTabListener(new ImageViewTouch.TabListener()
    	{
			@Override
			public void onSingleTaped(float x, float y, float targetScale)
			{
				Log.d(TAG, "onSingleTaped");
				
				//Toggle the control
				if (mControl.getVisibility()==View.VISIBLE)
				{
					Log.d(TAG, "Hide control");
					mControl.setVisibility(View.GONE);
					
				}
				else
				{	
					Log.d(TAG, "Show control");
					mControl.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDoubleTaped(float x, float y, float targetScale)
			{
				Log.d(TAG, "onDoubleTaped");
			}
    		
    	});
    	mImagesView.addView(touchimages[actviewindex]);
    	// This first fadein also triggers the video check, so a starting page that is an existing
    	// .mp4 opens the player at once.
    	touchimages[actviewindex].startAnimation(fadein);    	
    	
    	mControl.setVisibility(View.GONE);
    	Toast.makeText(mContext, "Tab to show control",Toast.LENGTH_LONG).show();
    	//13.Post Delay to Begin
		paused=false;
		// The first change comes one duration after creation. From then on, each run schedules the
		// next.
		handler.postDelayed(imageChange,duration);		
    }
  
	/**
	 * Advances with wraparound: with 5 files, offset 4 becomes 0. It only starts fadeout, and the
	 * image itself changes when fadeout ends. It reposts itself each time, forming a single chain
	 * that stops when paused.
	 */
	Runnable imageChange=new Runnable()
	{
		// Kept only for the log line.
		int oldpage;
		@Override
		public void run() 
		{
			if (!paused)	//Suspended while paused or playing video
			{
				oldpage=page_offset;
				page_offset=(page_offset+1)%(imagefiles.length);
		    	Log.d(TAG, "oldpage="+oldpage+" nowpage="+page_offset);
		    	

		    	touchimages[actviewindex].startAnimation(fadeout);
		    	mPage.setText((page_offset+1)+"/"+imagefiles.length);
		    	handler.postDelayed(imageChange,duration);
			}
		}
	};	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Called after the video viewer returns. The overlay is hidden, but paused stays true, so
		// the show resumes only when the pause button is pressed.
		mControl.setVisibility(View.GONE);
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		//Comments List
		appData=new AppData();
		mll_comments=(LinearLayout)findViewById(R.id.ll_comments);
		mll_comments.setOnClickListener
		(
				new View.OnClickListener()
				{
	    			@Override
	    			public void onClick(View v) 
	    			{
				    	Intent it = new Intent(mContext,ActAppCommentList.class);
						it.putExtra("comment_type", "content");
						it.putExtra("title", appData.sns_googlemarket);
						it.putExtra("desc", appData.slideinfo_appdesc);
						it.putExtra("ais", appData.setting_ais);
						it.putExtra("reply_type", "0");
						// The reply string is the setting_ais value followed by "@".
						it.putExtra("reply_string", String.format("%s%s",appData.setting_ais,"@"));
						startActivity(it);
						
						mll_comments.setBackgroundResource(R.drawable.btn_comment_app);	
	    				
	    			}
				}			
		);
		
		mtv_comment=(TextView)findViewById(R.id.tv_comment);
		// The returned object is started right away with mtv_comment and a style resource, on
		// every onStart.
		GlobalFunctions.httpReqAppCommentList(mContext,appData.setting_ais,"0",mtv_comment,R.style.CustomHourGlass).start();
		
		// Starts again what onStop stopped: the screen stays on, and the slides go on unless paused.
		if (!wakeLock.isHeld())
			wakeLock.acquire();
		if (!paused)
		{
			// Clearing the queue first keeps a single chain. onCreate has just posted imageChange,
			// and without this the first onStart would add a second one and double the pace.
			handler.removeCallbacks(imageChange);
			handler.postDelayed(imageChange,duration);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	

	public void onPause() 
	{
		super.onPause();
		Log.v(TAG, "onPause() ");
	}	
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Stops the slide chain and lets the screen turn off; onStart starts both again.
		handler.removeCallbacks(imageChange);
		wakeLock.release();
	}
	
	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();		
		
		// Frees the bitmap for the page last shown.
		if (page_bitmap!=null)
		{
			page_bitmap.recycle();
			page_bitmap=null;
			Log.d(TAG, "onDestory() system.gc()");
		}
		
		// Checking isHeld avoids releasing a lock that onStop has already let go.
		if (wakeLock!=null && wakeLock.isHeld())
			wakeLock.release();
		if (mImagesView!=null)
			unbindDrawables(mImagesView);
		System.gc();
	}

	/**
	 * Walks the view tree depth-first. It clears each background drawable's callback so the
	 * drawable no longer points back at its view, then empties every group.
	 */
	private void unbindDrawables(View view)
	{
		if (view.getBackground()!=null)
		{
			view.getBackground().setCallback(null);
		}
		
		if (view instanceof ViewGroup)
		{
			// Children are visited before removeAllViews, so the indices stay valid during the
			// loop.
			for (int i=0;i<((ViewGroup)view).getChildCount();i++)
			{
				unbindDrawables(((ViewGroup)view).getChildAt(i));
			}
			((ViewGroup)view).removeAllViews();
		}
	}
}
