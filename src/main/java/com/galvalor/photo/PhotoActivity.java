/*
 * Shows the album's photos as pages, either in sliding mode (one zoomable slide per page in a
 * SwipeView) or in page-curl mode (a CurlView that draws each page through BitmapProvider), chosen
 * by a stored "PageEffect" preference. page_index is the shared state: the prev and next buttons,
 * the seek bar, and the swipe and curl callbacks all move it, onPause saves it, and onCreate
 * restores it. Each onResume starts a thread that fetches comment counts; back on the main thread
 * these are merged into appData.photos, and on the first resume LoadImages is called to fill the
 * comment badge and the images around the current page. Pages with a link get a play button that
 * opens a local .mp4 or offers to download it.
 */
package com.galvalor.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ActAppCommentList;
import com.galvalor.common.BaseClearActivity;
import com.galvalor.common.CoverActivity;
import com.galvalor.common.ReplyInfo;
import com.galvalor.common.SlideShow;
import com.google.ads.AdView;

import fi.harism.curl.CurlView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

import uk.co.valvavio.android.tools.ui.SwipeView;

public class PhotoActivity extends BaseClearActivity 
{
	/**
	 * Log tag; LoadImages appends "_GlobalFunctions" to it for its own lines.
	 */
	static final String	TAG				=	"BINDAPP_PhotoActivity";
	
	AppData			appData;
	
	Button				mSlideShow;
	TextView			mPage;
	Button				mInfo;
	Button				mPrev;
	Button				mNext;
	Button				mPlay;
	
	SeekBar				mSeekBar;

	SwipeView			mSwipeView;
	
	CurlView			mCurlView;
	
	LinearLayout		mControl;
	LinearLayout		mll_comments;
	TextView			mtv_comment;
	
	private Context		mContext;
	
	LinearLayout		mContainer;
	AdView				mAdView;
	
	Handler				mHandler				= new Handler();		
	
	/**
	 * Holds the last bitmap decoded by LoadImages, and onDestroy recycles whatever is left in it.
	 */
	Bitmap				page_bitmap				= null;
	/**
	 * Zero-based index of the current page, written by every navigation path and read by the
	 * comment, download and play logic.
	 */
	int					page_index				= 0;	
	/**
	 * Replaced in onCreate by the number of entries in photos_image, which also sizes imagesLoaded
	 * and the seek bar range.
	 */
	int					total_page_size			= 1;
	
	/**
	 * One slot per page; a non-null slot is a slide whose image LoadImages has set, and the
	 * cleanup loop in LoadImages disposes and clears slots outside the current window.
	 */
	RelativeLayout		imagesLoaded[]			= null;
	/**
	 * Scratch reference reused while building slides and inside LoadImages; both set it back to
	 * null after use.
	 */
	ImageViewTouch		mIvTouch				= null;
	
	/**
	 * Overwritten in onCreate by the stored preference; a case-insensitive match with "sliding"
	 * picks sliding mode, and any other value picks curl mode.
	 */
	String				pageEffect				= "Sliding";	//default
	
	/**
	 * True until the first comment-count response, or the first failed request, has called
	 * LoadImages; each request gets the value it had when onResume ran.
	 */
	boolean				mFirstflag				= true;
	/**
	 * Set only in sliding mode; LoadImages touches slides only when it is true.
	 */
	boolean				mPhotoViewFlag			= false; 
	
	/**
	 * Shared by mPlay and every per-slide play button; the clicked view's tag holds the local .mp4
	 * path for that page.
	 */
	View.OnClickListener runPlay = new View.OnClickListener()
	{
        public void onClick(View v) 
        {
        	// A null tag means the page has no link, since mHandlerPlay clears the tag for such
        	// pages, so the tap does nothing.
        	final String alinkfile = (String)v.getTag();
        	if(alinkfile != null) 
        	{
        		Log.d(TAG, "alinkfile=" + alinkfile);
        		File mediafile = new File(alinkfile);
        		// The video opens only if the file exists and is larger than 262144 bytes (256
        		// KiB); otherwise the user is asked to download it first.
        		if(mediafile.exists() && mediafile.length() > 1024*256)
        		{
            		Intent tostart = new Intent(Intent.ACTION_VIEW);
            		tostart.setDataAndType(Uri.fromFile(mediafile), "video/*");
            		startActivity(tostart);
        		}
        		else
        		{
        			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            		alert.setTitle("Download it right now?");
            		alert.setMessage("Downloading can't be interrupted.\nRecommanded to use Wifi");

            		alert.setPositiveButton("Download", new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int whichButton) 
            			{
            				// The source is photos_link at page_index when Download is pressed,
            				// while the target path is the tagged alinkfile.
            				GlobalFunctions.DownloadFile dnrun = new GlobalFunctions.DownloadFile(
            						mContext,
            						"Download",
            						"Start to download video\nWait for a moment...",
            						appData.photos_link.get(page_index),
            						alinkfile);
            				dnrun.setOnPostExecuter(new GlobalFunctions.DownloadFile.OnPostExecuter()
    				        {
    				            @Override
								public void onSuccess(String... result) 
    				            {
    				            	// result[0] is taken as the path of the finished file and
    				            	// handed to a video viewer.
    				            	File mediafile = new File(result[0]);
    			            		Intent tostart = new Intent(Intent.ACTION_VIEW);
    			            		tostart.setDataAndType(Uri.fromFile(mediafile), "video/*");
    			            		mContext.startActivity(tostart);
								}
    				            
    							@Override
    							public void onFailure(String... result) 
    							{
    								// Deletes the file at result[0], so a later tap runs the size
    								// check against no file.
    								File mediafile = new File(result[0]);
    								mediafile.delete();
    							}
    				        });
    			            dnrun.execute();
            			}
            		});
            		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int which) 
            			{
            			
            			}
            		});
            		alert.show();
        		}
            }
        }
    };
    
    @Override	
    protected int getContentViewId() 
    {
    	// Returns the main container id to BaseClearActivity.
    	return R.id.ll_mainViewContainer;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);     
		
		setContentView(R.layout.photo_slide);
		
		mContext = this;
		// Stores this activity in the static GlobalOptions.mContext.
		GlobalOptions.mContext = this;
		
		mll_comments = (LinearLayout)findViewById(R.id.ll_comments);
		// Opens the comment list for the page at page_index, then resets the badge and records the
		// page's latest reply date as seen.
		mll_comments.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// open the comment list for the current photo
				Intent it = new Intent(mContext, ActAppCommentList.class);
				it.putExtra("comment_type", "content");
				it.putExtra("title", appData.sns_googlemarket);
				it.putExtra("desc", appData.slideinfo_appdesc);
				it.putExtra("ais", appData.setting_ais);
				it.putExtra("reply_type", "1");
				it.putExtra("depth", "0");
				String cid = appData.photos.get(page_index).reply_info_reply_content_uid;
				// An empty content uid is sent as contid "1".
				if(cid.equals(""))
					cid = "1";
				it.putExtra("contid", cid);
				// reply_string is setting_ais followed by "@".
				it.putExtra("reply_string", String.format("%s%s", appData.setting_ais, "@"));
				startActivity(it);

				// Replaces a red "N" with the plain count, because the list has now been opened.
				mtv_comment.setText(appData.photos.get(page_index).reply_info_cnt);
				Log.d(TAG, "mSwipeView.getCurrentPage()=" + mSwipeView.getCurrentPage());

				// Stored under "<ais>_contid_<uid>"; LoadImages later compares reply_info_date
				// with this value to decide whether to show "N".
				GlobalFunctions.setAppPrefs(mContext, 
						String.format("%s_contid_%s", appData.setting_ais, appData.photos.get(page_index).reply_info_reply_content_uid), 
						appData.photos.get(page_index).reply_info_date);	
			}
		});
		mtv_comment = (TextView)findViewById(R.id.tv_comment);

		
		// All page lists come from this AppData, and the page count is the size of photos_image.
		appData = new AppData();
		total_page_size = appData.photos_image.size();
		imagesLoaded = new RelativeLayout[total_page_size];
		for(int i=0; i<imagesLoaded.length; i++)
			imagesLoaded[i] = null;
		
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Restores the index saved by onPause for this setting_ais, defaulting to 0.
		page_index = mPrefs.getInt("photoactivity_idx_"+appData.setting_ais, 0);
		Log.v(TAG, "page_index = " + page_index);
		
		mContainer	=	(LinearLayout)	findViewById(R.id.ll_mainViewContainer);
		mAdView		=	(AdView)		findViewById(R.id.adview);
		// Ads are hidden only when setting_adflag is exactly "false".
		if(appData.setting_adflag.equals("false"))
			mAdView.setVisibility(View.GONE);
								
		mControl = (LinearLayout)findViewById(R.id.ll_control);
		
		Button b = (Button)findViewById(R.id.btn_home);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent = new Intent(mContext, CoverActivity.class);
				intent.putExtra("title", appData.sns_googlemarket);
				intent.putExtra("desc", appData.slideinfo_appdesc);
				mContext.startActivity(intent);
			}
		});
		
		mSlideShow 	= (Button)				findViewById(R.id.slideshow);
		mSlideShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent = new Intent(mContext, SlideShow.class);
				// Linked pages pass the video path instead of the image, e.g. "a.jpg" becomes dir
				// + "a.mp4"; replaceAll swaps any .png, .gif or .jpg match for ".mp4".
				String imagefiles[] = new String[total_page_size];
	    	    for(int i=0; i<total_page_size; i++)
	    	    {
	    	    	if(appData.photos_link.get(i) != null)
	    	    	{
	    	    		imagefiles[i] = appData.dir() + appData.photos_image.get(i).replaceAll("\\.png|\\.gif|\\.jpg", "\\.mp4");
	    	    		Log.d(TAG, "link " + imagefiles[i]);
	    	    	}
	    	    	else
	    	    	{
	    	    		imagefiles[i] = appData.dir() + appData.photos_image.get(i);
	    	    		Log.d(TAG, "image " + imagefiles[i]);
	    	    	}
	    	    }     
				intent.putExtra("image_files", imagefiles);
				// The slideshow starts at the current page.
				intent.putExtra("page_offset", page_index);
				startActivity(intent);
			}
		});
		
		mPage 		= (TextView)			findViewById(R.id.page);
		mPage.setText((page_index+1) + "/" + total_page_size);	
		
		mInfo 		= (Button)				findViewById(R.id.info);
		mInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent = new Intent(mContext, SlideShow.class);
				// The info button reuses SlideShow for the slideinfos images from offset 0, adding
				// the description and sharing fields.
				String temp[] = new String[appData.slideinfos.size()];
				for(int i=0; i<appData.slideinfos.size(); i++)
					temp[i] = appData.dir() + appData.slideinfos.get(i);
				intent.putExtra("image_files", temp);
				intent.putExtra("page_offset", 0);
				intent.putExtra("appdesc", appData.slideinfo_appdesc);
				intent.putExtra("facebook", 	appData.sns_facebook);
				intent.putExtra("twitter", 		appData.sns_twitter);
				intent.putExtra("email", 		appData.sns_email);
				startActivity(intent);
			}
		});

		mPrev 		= (Button)				findViewById(R.id.prev);
		mPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// At the first page the click returns without touching the seek bar or views.
				if(page_index>0) {
					page_index--;
				} else {
					return;
				}
				Log.v(TAG, "mPrev page_index = " + page_index);
				
				// setProgress runs onProgressChanged, which updates only the page label;
				// page_index is already set here.
				mSeekBar.setProgress(page_index);
				
				// In each mode only one of the two views is visible, so only that view is moved.
				if(mSwipeView.getVisibility() == View.VISIBLE)
				{
					mSwipeView.scrollToPage(page_index);
				}
				
				if(mCurlView.getVisibility() == View.VISIBLE)
				{
					mCurlView.setCurrentIndex(page_index);
				}
			}
		});
		mNext 		= (Button)				findViewById(R.id.next);
		mNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stops at the last index, total_page_size-1.
				if(page_index<total_page_size-1)	{		
					page_index++;
				} else {
					return;
				}
				Log.v(TAG, "mNext page_index = " + page_index);
				
				mSeekBar.setProgress(page_index);
				
				if(mSwipeView.getVisibility() == View.VISIBLE)
				{
					mSwipeView.scrollToPage(page_index);
				}
				
				if(mCurlView.getVisibility() == View.VISIBLE)
				{
					mCurlView.setCurrentIndex(page_index);
				}
			}
		});		
		mPlay = (Button)findViewById(R.id.play);
		mPlay.setOnClickListener(runPlay);
		
		mSeekBar	=	(SeekBar)			findViewById(R.id.seekbar);
		// The range 0..total-1 matches the zero-based index, e.g. 10 pages give max 9, and the
		// label shows progress+1.
		mSeekBar.setMax(total_page_size-1);
		mSeekBar.setProgress(page_index);		
		mSeekBar.setOnSeekBarChangeListener(seekbarChange);
		
		mSwipeView	=	(SwipeView)			findViewById(R.id.swipeview);
		mCurlView	=	(CurlView)			findViewById(R.id.curl);

		// A missing preference is set to "sliding" and saved, so later launches read a value.
		pageEffect = GlobalFunctions.getAppPreferences(mContext, "photo", "PageEffect");
		if(pageEffect == null) {
			pageEffect = "sliding";
			GlobalFunctions.setAppPreferences(mContext, "photo", "PageEffect", pageEffect);
		}
		
		if(pageEffect == null || pageEffect.compareToIgnoreCase("sliding") == 0) {
			mPhotoViewFlag = true;
			
			// Sliding mode hides the shared play button because each slide gets its own.
			mCurlView.setVisibility(View.GONE);
			mPlay.setVisibility(View.GONE);
			
			// Builds one RelativeLayout per page, in page order, so child i of the swipe container
			// is page i. No image is decoded here; LoadImages fills slides later.
			for(int i=0; i<total_page_size; i++) {
				RelativeLayout mSlide = new RelativeLayout(mContext);
				mSlide.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				
				Button aPlay = new Button(mContext);
				RelativeLayout.LayoutParams aplay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// -1 is the value of RelativeLayout.TRUE, so the button is centred in the slide.
				aplay.addRule(RelativeLayout.CENTER_IN_PARENT, -1); 
				aPlay.setLayoutParams(aplay);
				aPlay.setBackgroundResource(R.drawable.photo_btn_play_selector);
				final String alinkfile = appData.dir() + appData.photos_image.get(i).replaceAll("\\.png|\\.gif|\\.jpg", "\\.mp4");
				aPlay.setTag(alinkfile);
				// The fixed ids let LoadImages and the cleanup loop find the image view inside
				// each slide with findViewById.
				aPlay.setId(R.id.btnplay);
				aPlay.setOnClickListener(runPlay);
				
				mIvTouch = new ImageViewTouch(mContext);
				mIvTouch.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		        mIvTouch.setMaxZoom(2.0f);
		        mIvTouch.setId(R.id.touchimage);
		        mIvTouch.setTabListener(new it.sephiroth.android.library.imagezoom.ImageViewTouch.TabListener()
		        {
					@Override
					public void onSingleTaped(float _x, float _y, float _targetScale)
					{
						Log.d(TAG, "onSingleTaped x=" + _x + " y=" + _y);
						// A single tap toggles the control bar.
						if(mControl.getVisibility() == View.VISIBLE) {
							mControl.setVisibility(View.GONE);
						} else {
							mControl.setVisibility(View.VISIBLE);
						}
					}
		        
					@Override
					public void onDoubleTaped(float _x, float _y, float _targetScale)
					{

						Log.d(TAG, "onDoubleTaped x=" + _x + " y=" + _y);
					}
		        });
				mSlide.addView(mIvTouch);
				// Cleared so the field does not keep pointing at the last slide built.
				mIvTouch = null;
	
				// The play button is added only to slides whose link is non-null.
				if(appData.photos_link.get(i) != null)
				{
					mSlide.addView(aPlay);
				}
				
				mSwipeView.addView(mSlide);
			}
			// Shows the restored page; its image appears when the first comment response or
			// onPageChanged calls LoadImages.
			mSwipeView.scrollToPage(page_index);
			mSwipeView.setSwipeListener(new SwipeView.SwipeListener()
			{			
				@Override
				public void onSingleClicked(int _x, int _y)
				{
					
				}
				
				@Override
				public void onPageChanged(int _oldpage, int _newpage)
				{
					Log.d(TAG, "onPageChanged oldpage=" + _oldpage + " newpage=" + _newpage);
					// Loads the window around _newpage before page_index is updated, then syncs
					// the seek bar.
					LoadImages(_newpage);
					page_index = _newpage;
					mSeekBar.setProgress(page_index);
				}
	
				@Override
				public void onDoubleClicked(int _x, int _y)
				{
					
				}
			});		
		} else {
			// Curl mode hides the swipe view, locks portrait, and lets BitmapProvider draw every
			// page.
			mSwipeView.setVisibility(View.GONE);
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			mCurlView.setBitmapProvider(new BitmapProvider());
			mCurlView.setSizeChangedObserver(new SizeChangedObserver());
			// Starts the curl at the restored page.
			mCurlView.setCurrentIndex(page_index);
			mCurlView.setCurlListener(new CurlView.CurlListener()
			{
				@Override
				public void onSingleClicked(float _x, float _y)
				{
					Log.d(TAG, "onSingleClicked x=" + _x + " y=" + _y);
					if(mControl.getVisibility() == View.VISIBLE) {
						mControl.setVisibility(View.GONE);
					} else {
						mControl.setVisibility(View.VISIBLE);
					}
				}
	
				@Override
				public void onDoubleClicked(float _x, float _y)
				{
					Log.d(TAG, "onDoubleClicked x=" + _x + " y=" + _y);
				}
	
				@Override
				public void onCurlFinished(int pageindex) //onPageChanged
				{
					Log.d(TAG, "current page=" + pageindex);
					page_index = pageindex;
					mSeekBar.setProgress(page_index);
					
					// Updates the shared play button for the page now shown.
					mHandlerPlay.sendEmptyMessage(page_index);
				}
			});
			// Sets the play button for the restored page at startup.
			mHandlerPlay.sendEmptyMessage(page_index);
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// The control bar hides 3000 ms after each start, including returns from other activities.
		mHandler.postDelayed(new Runnable()		
		{
			@Override
			public void run()
			{
				mControl.setVisibility(View.GONE);
			}
		}, 3000);
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    Log.v(TAG, "onResume() ");
	    
		// Each resume runs a request; only the first one, while mFirstflag is true, loads the
		// pages.
		httpReqAppContentsCommentList(mContext, appData.setting_ais, "1", mFirstflag).start();	

	}
	
	/**
	 * Returns an unstarted thread that onResume starts. The request runs on that thread; the
	 * dialog, toasts, counts and pages are posted to mHandler.
	 */
	private Thread httpReqAppContentsCommentList(final Context c, final String ais, final String commenttype, final boolean firstflag) {
		// The user agent is read from a WebView here, on the main thread.
		WebView tmpWebView = new WebView(c);
		final String httpagent = tmpWebView.getSettings().getUserAgentString();
		return new Thread() {
			public void run(){

				// The inner Runnable's run() is called directly, so the request and the parsing
				// setup run on the new thread, and UI work goes through mHandler.
				new Runnable()
				{
	    			@Override
	    			public void run()
	    			{
	    				try
	    				{
	    					mHandler.post(new Runnable()
	    					{
	    						@Override
		    					public void run() 
		    					{
	    							// onCreateDialog builds a spinner dialog for id 222, which is
	    							// dismissed after getData returns.
	    							showDialog(222);
		    						Log.d(TAG, "CustomProgressShowDialog() called");
		    					}		    				
	    					});
	    					
	    					// Builds "<reply_info>/<ais>/<commenttype>/0/count"; onResume passes
	    					// commenttype "1".
	    					String url = String.format("%s/%s/%s/0/count", GlobalOptions.reply_info, ais, commenttype);

	    					Log.d(TAG, url);

	    					final String xml = GlobalFunctions.getData(url, httpagent, c);				

	    					mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Thrown when the activity was destroyed while the request ran.
									try {
										dismissDialog(222);
									} catch (IllegalArgumentException e) {}
								}
							});
	    					
	    					if(xml == "")
	    					{
	    						Log.e(TAG, "query failed");
	    						
	    						mHandler.post(new Runnable()
	    						{
	    							@Override
	    							public void run()
	    							{
		    							Toast.makeText(c, "connect timeout!", Toast.LENGTH_SHORT).show();
		    							// The pages still load on the first resume, without counts.
		    							if(firstflag == true) {
		    								LoadImages(page_index);
		    								mFirstflag = false;
		    							}
	    							}
	    						});
	    						
	    						return;
	    					}

	    					mHandler.post(new Runnable()
	    					{
	    						@Override
	    						public void run()
	    						{
			    					// Success is when the two characters at positions 5 and 6 of
			    					// the result code are "00"; otherwise the server message is
			    					// toasted.
			    					if(GlobalFunctions.getXmlResultCode(xml).substring(5,7).equals("00"))
				    				{
				    		            		    					
				    					ReplyInfo ri = new ReplyInfo(xml);
				    					for(int i=0; i<ri.getmItem().size(); i++) {
				    						if(!ri.getmItem().get(i).reply_content_uid.equals("")) {
				    							// reply_content_uid is a 1-based page number, e.g.
				    							// uid "3" updates photos[2]; items with an empty uid
				    							// are skipped.
				    							int idx = Integer.parseInt(ri.getmItem().get(i).reply_content_uid);
				    							appData.photos.get(idx-1).reply_info_reply_content_uid = ri.getmItem().get(i).reply_content_uid;
				    							appData.photos.get(idx-1).reply_info_cnt = ri.getmItem().get(i).cnt;
				    							appData.photos.get(idx-1).reply_info_date = ri.getmItem().get(i).reply_date;
				    						}
				    					}
				    								    					
				    				}
			    					else
			    					{
			    						String msg = GlobalFunctions.getXmlResultMessage(xml);
			    						Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
			    					}
			    					
			    					// The first response loads the pages; later responses only
			    					// raise the badge count, and leave it alone while it shows
			    					// "N".
			    					if(firstflag == true) {
			    						
			    						LoadImages(page_index);
			    						mFirstflag = false;
			    						
			    					} else if(mtv_comment.getText().toString().equals("N") == false) {
			    						
			    						// Only an increase is shown, e.g. badge "2" with new count
			    						// 5 becomes "5", while a new count of 1 keeps "2".
			    						Integer newcurrcnt = Integer.parseInt(appData.photos.get(page_index).reply_info_cnt);
			    						int oldcurrcnt = Integer.parseInt(mtv_comment.getText().toString());
			    						if(oldcurrcnt < newcurrcnt)
			    							mtv_comment.setText(newcurrcnt.toString());
			    						
			    					}
	    						}
	    					});
	    				}
	    				catch(Exception e)
	    				{
	    					Log.e(TAG, "error :" + e.toString());
	    				}
	    			}
				}.run();
			}
		};
	}
	
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        // Only the bitmap still held in page_bitmap is recycled here.
        if(page_bitmap != null)
        {
        	page_bitmap.recycle();
        	page_bitmap = null;			
        	Log.d(TAG, "onDestory() system.gc()");
        }
	}
    
    /* clear views */
	private void unbindDrawables(View view)
    {
        if(view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if(view instanceof ViewGroup)
        {
            for(int i=0; i<((ViewGroup)view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }   
    
    @Override
    public void onPause()
    {
        super.onPause();
        Log.v(TAG, "onPause() ");
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Saved per setting_ais for onCreate to restore; commit writes synchronously.
		mPrefs.edit().putInt("photoactivity_idx_"+appData.setting_ais, page_index).commit();
    }
    
    @Override
    public void onStop()
	{
		super.onStop();
	}
	
    /**
     * Sets the comment badge for nowPage, then in sliding mode loads a three-page window
     * (previous, current, next) and disposes every other loaded image. The current page is decoded
     * with argument 1 and the neighbours with 8.
     */
    void LoadImages(int nowPage)
    {   
		int prevPage	= nowPage-1;
		int nextPage	= nowPage+1;

		
		mtv_comment.setTextColor(Color.WHITE);
		mtv_comment.setText(appData.photos.get(nowPage).reply_info_cnt);
		// A non-zero count with a known uid turns red "N" when the reply date is newer than the
		// stored one, e.g. stored 100 and now 120.
		if(mtv_comment.getText().toString().equals("0") == false) {
			String cid = appData.photos.get(nowPage).reply_info_reply_content_uid;
			if(cid.equals("") == false)
			{
				int beforedate = Integer.parseInt(GlobalFunctions.getAppPrefs(mContext, String.format("%s_contid_%s", appData.setting_ais, cid)));
				Integer nowdate = Integer.parseInt(appData.photos.get(nowPage).reply_info_date);
				Log.d(TAG, String.format("cid=%s before(%d) now(%d)", cid, beforedate, nowdate));
				if(nowdate > beforedate)
				{
					mtv_comment.setText("N");
					mtv_comment.setTextColor(Color.RED);
				}				
			}
		}

		// Only sliding mode has slides to fill; curl mode draws its pages through BitmapProvider.
		if(!mPhotoViewFlag) return;

		if (page_bitmap != null) {
			// Only the field is cleared; the bitmaps stay with the image views they were set on.
			page_bitmap = null;
			Log.d(TAG, "page_bitmap=null nowPage=" + nowPage);
		}
		
		// Bounds keep the window inside the pages, e.g. nowPage 0 loads pages 0 and 1 only.
		if(prevPage >= 0) {
			// The child index equals the page index because the slides were added in page order.
			imagesLoaded[prevPage] = (RelativeLayout)mSwipeView.getChildContainer().getChildAt(prevPage);
			page_bitmap = GlobalFunctions.getBitmapFromFile(appData.dir() + appData.photos_image.get(prevPage), 8);
			mIvTouch = (ImageViewTouch)imagesLoaded[prevPage].findViewById(R.id.touchimage);
			mIvTouch.setImageBitmapReset(page_bitmap, true);
			Log.v(TAG + "_GlobalFunctions", "LoadImages prevPage = " + prevPage);
		} 			
		if(nowPage >= 0 && nowPage < total_page_size) {
			imagesLoaded[nowPage] = (RelativeLayout)mSwipeView.getChildContainer().getChildAt(nowPage);
			page_bitmap = GlobalFunctions.getBitmapFromFile(appData.dir() + appData.photos_image.get(nowPage), 1);
			mIvTouch = (ImageViewTouch)imagesLoaded[nowPage].findViewById(R.id.touchimage);
			mIvTouch.setImageBitmapReset(page_bitmap, true);
			Log.v(TAG + "_GlobalFunctions", "LoadImages nowPage = " + nowPage);
		}
		if(nextPage < total_page_size) {
			imagesLoaded[nextPage] = (RelativeLayout)mSwipeView.getChildContainer().getChildAt(nextPage);
			page_bitmap = GlobalFunctions.getBitmapFromFile(appData.dir() + appData.photos_image.get(nextPage), 8);
			mIvTouch = (ImageViewTouch)imagesLoaded[nextPage].findViewById(R.id.touchimage);
			mIvTouch.setImageBitmapReset(page_bitmap, true);
			Log.v(TAG + "_GlobalFunctions", "LoadImages nextPage = " + nextPage);
		}
		
		//memory clear
		for(int i=0; i<imagesLoaded.length; i++)
		{
			if(imagesLoaded[i] != null) {
				if(i!=prevPage && i!=nowPage && i!=nextPage) {
					mIvTouch = (ImageViewTouch)imagesLoaded[i].findViewById(R.id.touchimage);
					if(mIvTouch != null) {
						Log.d(TAG, "image[" + i + "] disposed");
						mIvTouch.dispose();
						imagesLoaded[i] = null;
					}
				}
			}
		}
		mIvTouch = null;
	}
    
	@Override
	public void onConfigurationChanged(Configuration _newConfig)
	{
		super.onConfigurationChanged(_newConfig);
		
        if( _newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
        	Log.d(TAG, "landscape");
        }
        else
        {
        	Log.d(TAG, "portrate");
        }

        // Reloads the current window after rotation; in curl mode this refreshes only the badge.
        LoadImages(page_index);
   }
	
    /**
     * A width greater than the height shows two curl pages side by side; otherwise it shows one.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver
	{
		@Override
		public void onSizeChanged(final int _w, final int _h)
		{
			Log.v(TAG, "SizeChangedObserver ");
			
			if(_w > _h)
			{
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
			}
			else
			{
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
			}
		}
	}
    
    /**
     * Draws page _index on a white bitmap of the requested size, scaled to fit inside a 1-pixel
     * margin and a 2-pixel light grey frame while keeping its aspect ratio.
     */
    private class BitmapProvider implements CurlView.BitmapProvider
	{
		@Override
		public Bitmap getBitmap(int _width, int _height, int _index)
		{ 
			Bitmap b = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFFFFFFFF);
			Canvas c = new Canvas(b);

			String aFile = appData.dir() + appData.photos_image.get(_index);
			Bitmap imagebitmap = GlobalFunctions.getBitmapFromFile(aFile, 1);
			
			Drawable d = new BitmapDrawable(imagebitmap);
			
			Log.v(TAG, "BitmapProvider[" + _index + "]=" + aFile + " w=" + _width + " h=" + _height);
			
			int margin = 1;
			int border = 2;
			Rect r = new Rect(margin, margin, _width - margin, _height - margin);

			// Fits to width first, then to height if too tall. For 400x600 and an 800x600 image:
			// width 394, height 394*600/800 = 295 by integer division, frame at left 1, top 150,
			// and the image inset to 3..397 by 152..447.
			int imageWidth = r.width() - (border * 2);
			int imageHeight = imageWidth * d.getIntrinsicHeight() 
					/ d.getIntrinsicWidth();
			if (imageHeight > r.height() - (border * 2)) {
				imageHeight = r.height() - (border * 2);
				imageWidth = imageHeight * d.getIntrinsicWidth()
						/ d.getIntrinsicHeight();
			}

			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + (border * 2);
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + (border * 2);

			Paint p = new Paint();
			p.setColor(0xFFEEEEEE);
			c.drawRect(r, p);
			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			d.setBounds(r);
			d.draw(c);

			return b;
		}

		@Override
		public int getBitmapCount()
		{
			Log.v(TAG, "getBitmapCount=" + total_page_size);
			// The curl view gets one page per photo.
			return total_page_size;
		}

	}
    
    /**
     * Dragging only updates the label and seekbarvalue; the page changes when the finger lifts.
     */
    private SeekBar.OnSeekBarChangeListener seekbarChange = new SeekBar.OnSeekBarChangeListener()
    {
    	int seekbarvalue = 0;
    	
	    public void onStopTrackingTouch(SeekBar seekBar)
	    {
	    	Log.v(TAG, "onStopTrackingTouch " + seekBar);

	    	// Uses the last progress value seen; programmatic setProgress calls also update it.
	    	page_index = seekbarvalue;
	    	
	    	if(mSwipeView.getVisibility() == View.VISIBLE)
	    	{
				mSwipeView.scrollToPage(page_index);
	    	}
	    	
	    	if(mCurlView.getVisibility() == View.VISIBLE)
	    	{
	    		mCurlView.setCurrentIndex(page_index);
	    	}
	    }

	    public void onStartTrackingTouch(SeekBar seekBar)
	    {
	    	Log.v(TAG, "onStartTrackingTouch " + seekBar);
	    	
	    }

	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	    {
	    	Log.v(TAG, "progress=" + progress);
	    	
	    	seekbarvalue = progress;
	    	mPage.setText((seekbarvalue+1) + "/" + total_page_size);
	    }
    };
	
	/**
	 * The message's what field carries a page index; indexes outside 0..total-1 are ignored.
	 */
	Handler mHandlerPlay = new Handler()
	{
		public void handleMessage(Message _msg)
		{
			int index = _msg.what;
			
			if(index >=0 && index < total_page_size) {
				
				// Linked pages show the play button tagged with the .mp4 path built as in
				// onCreate; others hide it and clear the tag.
				if(appData.photos_link.get(index) != null) {
					mPlay.setVisibility(View.VISIBLE);
					String alinkfile = appData.dir() + appData.photos_image.get(index).replaceAll("\\.png|\\.gif|\\.jpg", "\\.mp4");
		    	    mPlay.setTag(alinkfile);
				} else {
					mPlay.setVisibility(View.GONE);
					mPlay.setTag(null);
				}
			}
		}
	}; 
	
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
    	menu.add(0, 0, 0, null);
    	menu.add(0, 1, 1, null);
    	menu.getItem(0).setIcon(R.drawable.photo_effect_slide);
    	menu.getItem(0).setTitle("Sliding Effect");
    	menu.getItem(1).setIcon(R.drawable.photo_effect_page);
    	menu.getItem(1).setTitle("Paging Effect");
        return super.onCreateOptionsMenu(menu);
    }
    
	public boolean onOptionsItemSelected(MenuItem item) 
	{  
		switch(item.getItemId()) 
		{
		// Saves the effect, starts a fresh PhotoActivity that reads it in onCreate, then finishes
		// this one 1000 ms later. This also happens when the effect chosen is already active.
		case 0:
			pageEffect = "sliding";
			GlobalFunctions.setAppPreferences(mContext, "photo", "PageEffect", pageEffect);
			Intent intentA = new Intent(mContext, PhotoActivity.class);
			startActivity(intentA);
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(TAG, "[finish] PageEffect=" + pageEffect);
					finish();
				}
			}, 1000);
			break;
			
		case 1:
			pageEffect = "paging";
			GlobalFunctions.setAppPreferences(mContext, "photo", "PageEffect", pageEffect);
			Intent intentB = new Intent(mContext, PhotoActivity.class);
			startActivity(intentB);
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(TAG, "[finish] PageEffect=" + pageEffect);
					finish();
				}
			}, 1000);
			break;
		default:
				break;			
		}
		super.onOptionsItemSelected(item); 
		
		return false;

	}
	
	/**
	 * Id 222 yields a cancelable dialog holding a spinner in the CustomHourGlass style; other ids
	 * return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch(id)
		{
		case 222:				
			dialog = new Dialog(mContext, R.style.CustomHourGlass);
			ProgressBar pb = new ProgressBar(this);
			dialog.addContentView(pb,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
							));
			dialog.setCancelable(true);
			break;
		}
		return dialog;
	}
}
