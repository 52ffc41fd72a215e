/*
 * Shows the app's photo list one page at a time, in one of two modes picked from a stored
 * preference. In the first mode, a swipe view holds one zoomable image per photo, and only the
 * images around the current page are decoded. In the second, a page-curl view asks a bitmap
 * provider to draw each page. page_index is the shared current page: the prev and next buttons,
 * the seek bar and each mode's page callback all update it and move the seek bar, whose listener
 * keeps the "n/total" label in step. Taps toggle the control overlay, which also hides itself
 * three seconds after each start. Picking an effect in the menu saves it and starts a fresh copy
 * of this activity, finishing the old one a second later.
 */
package com.galvalor.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.BaseClearActivity;
import com.galvalor.common.SlideShow;
import com.google.ads.AdView;

import fi.harism.curl.CurlView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import uk.co.valvavio.android.tools.ui.SwipeView;

public class SlideActivity extends BaseClearActivity {
	static final String TAG = "BINDAPP_SlideActivity";

	private Context mContext;
    
    RelativeLayout mContainer;
    AdView mAdView;
    AppData appData; 
    RelativeLayout mControl;
    Button mSlideShow;
    TextView mPage;
    Button mPrev;
    Button mNext;
    SeekBar mSeekBar;
    Button mInfo;
    Handler mHandler = new Handler();
    
 // slideview
    SwipeView mSwipeView;
    // curlview
    CurlView mCurlView;
    
    /**
     * Zero-based index into appData.photos_image; the button bounds and the seek bar range keep it
     * between 0 and total_page_size-1.
     */
    int page_index = 0;
    /**
     * Replaced in onCreate by the photo count, so the initial 1 only holds before that.
     */
    int total_page_size = 1;
    /**
     * One flag per photo, true while the swipe child at the same index holds a decoded bitmap;
     * only sliding mode reads or writes it.
     */
    boolean[] imagesLoaded = null;
    
    /**
     * Overwritten in onCreate by the stored preference; any value other than "sliding", compared
     * ignoring case, selects the curl view.
     */
    String pageEffect = "Sliding";
    
	@Override
	protected int getContentViewId() {
		return R.id.ll_mainViewContainer;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    
        setContentView(R.layout.photo_slide);

        GlobalOptions.mContext = this;
        mContext = this;
        
        appData = new AppData();
        total_page_size = appData.photos_image.size();
        
        imagesLoaded = new boolean[total_page_size];
        for (int i=0;i<imagesLoaded.length;++i) {
        	imagesLoaded[i] = false;
        }
		Log.v(TAG, "total_page_size = " + total_page_size);
        
        // base
        mContainer = (RelativeLayout)findViewById(R.id.Container);
        mAdView = (AdView)findViewById(R.id.adview);
        // Ads are hidden only when the flag is exactly the string "false"; any other value leaves
        // the ad view visible.
        if (appData.setting_adflag.equals("false")) {
        	mAdView.setVisibility(View.GONE);
        }
        
        // top/bottom control
        mControl = (RelativeLayout)findViewById(R.id.control);
        
        mSlideShow = (Button)findViewById(R.id.slideshow);
        mSlideShow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent();
				localIntent.setClass(mContext,SlideShow.class); 
				
				// Each entry is the data directory plus a file name, in page order, so the
				// page_offset extra indexes straight into this array.
				String[] imagefiles = new String[total_page_size];
				for (int i=0;i<total_page_size;i++) {
					imagefiles[i] =  appData.dir() + appData.photos_image.get(i);
				}
				
				localIntent.putExtra("image_files", imagefiles);			
				// The slideshow opens at the current page, which both modes keep in page_index.
				localIntent.putExtra("page_offset", page_index );
								
				startActivity(localIntent);				 	
			}			
		});
        
        mPage = (TextView)findViewById(R.id.page);
        mPage.setText((page_index+1)+"/"+total_page_size);
        
        mInfo = (Button)findViewById(R.id.info);
        mInfo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent localIntent = new Intent();
				localIntent.setClass(mContext,SlideShow.class); 
							
				// The info button reuses the SlideShow screen with the slideinfos images, always
				// starting at the first one, and adds the app description and the three sharing
				// values as extras.
				String[] imagefiles = new String[appData.slideinfos.size()];
				for (int i=0;i<appData.slideinfos.size();i++) {
					imagefiles[i] =  appData.dir() + appData.slideinfos.get(i);
				}	
				localIntent.putExtra("image_files", imagefiles);
				localIntent.putExtra("page_offset", 0 );

				localIntent.putExtra("appdesc", appData.slideinfo_appdesc);
				localIntent.putExtra("facebook", appData.sns_facebook);
				localIntent.putExtra("twitter", appData.sns_twitter);
				localIntent.putExtra("email", appData.sns_email);
							
				startActivity(localIntent);	
			}
		});
        
        mPrev = (Button)findViewById(R.id.prev);
        mPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At the first page the press does nothing. Setting the seek bar progress updates
				// the label through onProgressChanged, and the visibility checks send the new
				// index only to the view of the active mode.
				if (page_index>0) {
					page_index--;
					Log.v(TAG, "mPrev page_index = " + page_index);
					mSeekBar.setProgress(page_index);
					
					if (mSwipeView.getVisibility() == View.VISIBLE) {
						mSwipeView.scrollToPage(page_index);	
					}
					
					if (mCurlView.getVisibility() == View.VISIBLE) {
						mCurlView.setCurrentIndex(page_index);	
					}
				}
			}
		});
        
        mNext = (Button)findViewById(R.id.next);
        mNext.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Mirrors prev with the upper bound, so at the last page, index total_page_size-1,
				// the press does nothing.
				if (page_index<total_page_size-1) {
					page_index++;
					Log.v(TAG, "mNext page_index = " + page_index);
					mSeekBar.setProgress(page_index);
					
					if (mSwipeView.getVisibility() == View.VISIBLE) {
						mSwipeView.scrollToPage(page_index);	
					}
					
					if (mCurlView.getVisibility() == View.VISIBLE) {
						mCurlView.setCurrentIndex(page_index);	
					}										
				}
			}
		});
        
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        // The range 0..total-1 matches the page indexes; with 12 photos the max is 11, and
        // progress 11 shows "12/12".
        mSeekBar.setMax(total_page_size-1);
        mSeekBar.setProgress(page_index);
        mSeekBar.setOnSeekBarChangeListener(seekbarChange);
        
        // slideview
        mSwipeView = (SwipeView)findViewById(R.id.swipeview);
        
        // curlview
        mCurlView = (CurlView) findViewById(R.id.curl);
        
        // preferences
        pageEffect = GlobalFunctions.getAppPreferences(mContext, "photo", "PageEffect");
        // With no stored value, "sliding" is written back so later launches read the same choice.
        if ( pageEffect == null) {
        	pageEffect = "sliding";
        	GlobalFunctions.setAppPreferences(mContext, "photo", "PageEffect", pageEffect);
        }
        
        if ( (pageEffect !=null) && (pageEffect.compareToIgnoreCase("sliding") != 0)) {            
            mSwipeView.setVisibility(View.GONE);
                                
            // The curl view gets its page images from BitmapProvider and switches between one- and
            // two-page layout through the observer when its size changes.
            mCurlView.setBitmapProvider(new BitmapProvider());
            mCurlView.setSizeChangedObserver(new SizeChangedObserver());
            mCurlView.setCurrentIndex(page_index);
            
            mCurlView.setCurlListener(new CurlView.CurlListener() {

    			@Override
    			public void onSingleClicked(float x, float y) {
    				Log.d(TAG, "onSingleClicked x=" + x + " y=" + y);
    				
    				if (mControl.getVisibility() == View.VISIBLE) {
                		mControl.setVisibility(View.GONE);
                	}
                	else {
                		mControl.setVisibility(View.VISIBLE);
                	}
    			}
    			
    			@Override
    			public void onDoubleClicked(float x, float y) {
    				Log.d(TAG, "onDoubleClicked x=" + x + " y=" + y);
    			}
    			
				@Override
				public void onCurlFinished(int page) {
					Log.d(TAG, "current page="+page);
					// The curl view reports the page reached after a turn, and this copies it into
					// the shared index and the seek bar.
					page_index = page;
					mSeekBar.setProgress(page_index);
				}
    		});
            
        } 
        else {
            mCurlView.setVisibility(View.GONE);
            
	        // One ImageViewTouch is added per photo in list order, each empty until LoadImages
	        // decodes it; that order is what lets LoadImages find a photo's view by child index.
	        for (int i=0;i<total_page_size;i++) {
	        	
	        	ImageViewTouch mTouchImage = new ImageViewTouch(mContext);
	        	mTouchImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				// Zoom stops at twice the fitted size.
				mTouchImage.setMaxZoom(2f);
				mTouchImage.setTabListener(new ImageViewTouch.TabListener() {
					
					@Override
					public void onSingleTaped(float x, float y, float targetScale) {
						Log.d(TAG, "onSingleTaped x=" + x + " y=" + y);
						
						if (mControl.getVisibility() == View.VISIBLE) {
	                		mControl.setVisibility(View.GONE);
	                	}
	                	else {
	                		mControl.setVisibility(View.VISIBLE);
	                	}
					}
					
					@Override
					public void onDoubleTaped(float x, float y, float targetScale) {
						Log.d(TAG, "onDoubleTaped x=" + x + " y=" + y);
					}
				});
				
				mSwipeView.addView(mTouchImage);
	        }
	        mSwipeView.scrollToPage(page_index);
	        mSwipeView.setSwipeListener( new SwipeView.SwipeListener() {
				
				@Override
				public void onSingleClicked(int x, int y) {
					Log.d(TAG, "onSingleClicked x=" + x + " y=" + y);
				}
				
				@Override
				public void onDoubleClicked(int x, int y) {
					Log.d(TAG, "onDoubleClicked x=" + x + " y=" + y);
					
					if (mControl.getVisibility() == View.VISIBLE) {
						mControl.setVisibility(View.GONE);
	            	}
	            	else {
	            		mControl.setVisibility(View.VISIBLE);
	            	}
				}
				
				@Override
				public void onPageChanged(int oldpage, int newpage) {
					Log.d(TAG, "onPageChanged oldpage="+oldpage + " newpage="+newpage);
					
					// LoadImages works from newpage alone, so it decodes the window around the new
					// page and frees the rest.
					LoadImages(newpage);
		        	
					page_index = newpage;
					mSeekBar.setProgress(page_index);
				}
			});
	        
	        // Fills the first window by hand. At page 0, p1 is -1 and is skipped, so pages 0 and 1
	        // are decoded.
	        LoadImages(page_index);
        }
        
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// Runs on the main thread through mHandler; the overlay hides three seconds after each
		// start, even if a tap has just shown it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mControl.setVisibility(View.GONE);
			}
		},3000);
	}

    @Override
		protected void onDestroy() {
			super.onDestroy();
	}
    
    @Override
    public void onPause() {
      super.onPause();
      Log.v(TAG, "onPause() ");
    }

    @Override
    public void onResume() {
      super.onResume();
      Log.v(TAG, "onResume() ");
      
    }
    
	@Override
	public void onStop() {
		super.onStop();
		// Asks the runtime for a collection after the activity leaves the screen; the runtime may
		// treat this as a hint only.
		System.gc();
	}
    
    private SeekBar.OnSeekBarChangeListener seekbarChange = new SeekBar.OnSeekBarChangeListener() {
        
    	// Holds the last progress seen, which is applied to page_index only when the user lifts
    	// the finger.
    	int seekbarvalue;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Log.v(TAG, "progress="+progress);
			seekbarvalue = progress;
			// Progress is zero-based and the label is one-based, so progress 0 of 5 shows "1/5".
			mPage.setText((seekbarvalue+1)+"/"+total_page_size);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.v(TAG, "onStartTrackingTouch "+ seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.v(TAG, "onStopTrackingTouch "+ seekBar);
			// SeekBar calls the tracking callbacks only for touch drags, so the setProgress calls
			// from the buttons and page callbacks never reach this line.
			page_index = seekbarvalue;
			if (mSwipeView.getVisibility() == View.VISIBLE) {
				mSwipeView.scrollToPage(page_index);	
			}
			if (mCurlView.getVisibility() == View.VISIBLE) {
				mCurlView.setCurrentIndex(page_index);
			}
		}
    };
    
    // Loads the current page and its neighbours into the swipe view on demand.
    void LoadImages(int nowPage) {
    	
    	// The window is the page before, the page itself and the page after. For page 5 of 10 it
    	// is 4, 5 and 6; moving to 6 keeps 5 and 6, decodes 7 and frees 4.
    	int p1 = nowPage -1;
    	int p2 = nowPage;
    	int p3 = nowPage + 1;
    	
    	// nowPage is a valid index, so p1 can only fall off the low end and p3 only off the high
    	// end; each check tests just that side, and p2 tests both.
    	if (p1>=0) {
    		// Only the current page and its two neighbours are decoded. The imagesLoaded flag
    		// makes each page decode once while it stays in that window; pages outside it are
    		// cleared below. Child index p1 must match photo index p1, which holds because one
    		// ImageViewTouch is added per photo in list order.
    		if (imagesLoaded[p1] == false) {
    			ImageViewTouch mTouchImage = (ImageViewTouch)mSwipeView.getChildContainer().getChildAt(p1);
				Bitmap bm = GlobalFunctions.getBitmapFromFile(appData.dir() + appData.photos_image.get(p1),1);
				mTouchImage.setImageBitmapReset(bm, true);
				imagesLoaded[p1] = true;
    		}
    	}
    	if (p2>=0 && p2<total_page_size) {
    		if (imagesLoaded[p2] == false) {
    			ImageViewTouch mTouchImage = (ImageViewTouch)mSwipeView.getChildContainer().getChildAt(p2);
				Bitmap bm = GlobalFunctions.getBitmapFromFile(appData.dir() + appData.photos_image.get(p2),1);				
				mTouchImage.setImageBitmapReset(bm, true);
				imagesLoaded[p2] = true;
    		}
    	}
    	if (p3<total_page_size) {    		
    		if (imagesLoaded[p3] == false) {
    			ImageViewTouch mTouchImage = (ImageViewTouch)mSwipeView.getChildContainer().getChildAt(p3);
				Bitmap bm = GlobalFunctions.getBitmapFromFile(appData.dir() + appData.photos_image.get(p3),1);				
				mTouchImage.setImageBitmapReset(bm, true);
				imagesLoaded[p3] = true;
    		}
    	}            		            		
    	// Pages outside the window let go of their pictures, so memory does not grow as the user
    	// swipes through; a page is decoded again when it comes back.
    	for (int i=0;i<imagesLoaded.length;i++) {
    		// A page is freed when it is flagged loaded and lies outside p1..p3; disposing the
    		// view and clearing the flag together let a later visit decode it again.
    		if (imagesLoaded[i] && i!=p1 && i!=p2 && i!=p3) {
    			((ImageViewTouch)mSwipeView.getChildContainer().getChildAt(i)).dispose();
    			imagesLoaded[i] = false;
    		}
    	}
    }
      
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Add the item to the menu
        menu.add(0, 0, 0, null);
        menu.add(0, 1, 1, null);
        menu.getItem(0).setIcon(R.drawable.photo_effect_slide);
        menu.getItem(0).setTitle("Sliding Effect");
        menu.getItem(1).setIcon(R.drawable.photo_effect_page);
        menu.getItem(1).setTitle("Paging Effect");
        
        return super.onCreateOptionsMenu(menu);
	}

    @Override  
    public boolean onOptionsItemSelected(MenuItem item)  
    {   
        // Both effects follow the same steps: store the choice, start a new instance that reads it
        // in onCreate, then finish this one after one second.
        switch (item.getItemId())   
        {   
            case 0:     
	            pageEffect = "sliding";
	            GlobalFunctions.setAppPreferences(mContext, "photo", "PageEffect", pageEffect);
	            Intent intent = new Intent(mContext, SlideActivity.class);
				startActivity(intent);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1000);
	            break;  
            case 1:
            	pageEffect = "paging";
	            GlobalFunctions.setAppPreferences(mContext, "photo", "PageEffect", pageEffect);
	            Intent intent2 = new Intent(mContext, SlideActivity.class);
	            startActivity(intent2);
	            mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1000);
	            break;
        }   
        
        super.onOptionsItemSelected(item);
        return false;     
    }
    
    /**
     * CurlView size changed observer.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
        	Log.v(TAG, "SizeChangedObserver ");
        	
            // A landscape size, wider than tall, shows two pages side by side; otherwise one page
            // fills the view.
            if (w > h) {
                mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
            } else {
                mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
            }
        }
    }

    /**
     * Bitmap provider.
     */
    private class BitmapProvider implements CurlView.BitmapProvider {

        @Override
        public int getBitmapCount() {
        	Log.v(TAG, "getBitmapCount="+total_page_size);
            // The curl view gets one page per photo.
            return total_page_size;
        }

        @Override
        public Bitmap getBitmap(int width, int height, int index) {
        	// Each page is a new white ARGB bitmap of the size the curl view asks for, with the
        	// photo drawn centred on it.
        	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xffffffff);

            Canvas canvas = new Canvas(bitmap);
            
            String aFile = appData.dir() + appData.photos_image.get(index);
			Bitmap imagebitmap = GlobalFunctions.getBitmapFromFile(aFile,1);			
			Drawable d = new BitmapDrawable(imagebitmap);
			Log.v(TAG, "BitmapProvider["+index+"]="+aFile+" w="+width + " h="+height);
            
            int margin = 1;
            int border = 2;
        	
            // The 1-pixel margin leaves a box width-2 by height-2; at 480x800 that is 1..479 by
            // 1..799, i.e. 478x798.
            Rect r = new Rect(margin, margin, width - margin, height - margin);

            int imageWidth = r.width() - (border * 2);
            // Fits the photo to the box width and falls back to the box height if that is too
            // tall. With a 1000x750 photo: width 474, height 474*750/1000 = 355, which fits under
            // 794, so both are kept.
            int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            if ( imageHeight > r.height() - (border * 2)) {
                imageHeight = r.height() - (border * 2);
                imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
            }

            // Centres a frame that is border wider on each side. In the same example: left
            // 1+(478-474)/2-2 = 1, right 479, top 1+(798-355)/2-2 = 220, bottom 579.
            r.left = r.left + ((r.width() - imageWidth) / 2) - border;
            r.right = r.left + imageWidth + border + border;
            r.top = r.top + ((r.height() - imageHeight) / 2) - border;
            r.bottom = r.top + imageHeight + border + border;

            // Fills the frame light grey first; the photo is then drawn inset by the border, so a
            // 2-pixel grey edge stays visible around it.
            Paint p = new Paint();
            p.setColor(0xffeeeeee);
            canvas.drawRect(r, p);

            r.left += border;
            r.right -= border;
            r.top += border;
            r.bottom -= border;

            // The drawable scales the photo to fill these bounds.
            d.setBounds(r);
            d.draw(canvas);

            return bitmap;
        }
    }

    private class SwipeImageLoader implements SwipeView.OnPageChangedListener {

    	@Override
    	public void onPageChanged(int oldPage, int newPage) {
    		
    		LoadImages(newPage);
    		
    		mSeekBar.setProgress(page_index);
	    }
    }   
}
