/*
 * Shows the album photos as a page-curl book, with a control bar holding a page counter, a seek
 * bar, prev/next buttons and two buttons that start `SlideShow`. `page_index` is shared by the
 * buttons, the seek bar listener and `BitmapProvider`. `curlByScroll` is cleared around each
 * programmatic `setCurrentIndex` so that page requests made during that call do not overwrite
 * `page_index`. When a finger curl makes the provider ask for a neighbouring page, the provider
 * copies the curl view's index into `page_index` and the seek bar. The seek bar's progress
 * callback then updates the counter. The size observer picks one or two pages by orientation.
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
import android.view.View;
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

public class CurlActivity extends BaseClearActivity {
	final static String TAG = "BINDAPP_CurlActivity";
	AppData appData;
	private Context mContext;
    Handler mHandler = new Handler();
	RelativeLayout mContainer;
	RelativeLayout mControl;
	Button mSlideShow;
	TextView mPage;
	Button mInfo;
	Button mPrev;
	SeekBar mSeekBar;
	TextView mCenterArea;
	Button mNext;
	CurlView mCurlView;	
	/**
	 * Zero-based current page; the counter shows it plus one, e.g. index 0 of 10 reads "1/10".
	 */
	int page_index=0;
	/**
	 * Set in `onCreate` from the photo count; it sizes the seek bar range, the page bounds checks
	 * and the slide-show path array.
	 */
	int total_page_size=1;
	AdView mAdView;	
	//翻到下一頁的時候, 令到不會引發 seekbar 就一直trigger changepage而出錯..
	boolean curlByScroll=true;
	@Override
	protected int getContentViewId() {
		return R.id.ll_mainViewContainer;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_curl);
        // Stores this activity in the static `GlobalOptions.mContext`.
        com.galvalor.GlobalOptions.mContext=this;
	    this.mContext=this;
		appData=new AppData();
		
		total_page_size = appData.photos_image.size();
		Log.v(TAG, "total_page_size = "+total_page_size);
		mContainer = (RelativeLayout)findViewById(R.id.ll_mainViewContainer);
		mAdView = (AdView)findViewById(R.id.adview);
		// Only the exact string "false" hides the ad view; any other value leaves it visible.
		if( this.appData.setting_adflag.equals("false")  ){
			mAdView.setVisibility(View.GONE);
		}
		//頁面控制鈕
		mControl = (RelativeLayout)findViewById(R.id.control);
		mSlideShow = (Button)findViewById(R.id.slideshow);
		mSlideShow.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
            	Intent localIntent1 = new Intent();
            	Intent localIntent2 = new Intent(mContext, SlideShow.class);
            	// Builds full paths as `appData.dir()` plus each photo name, and passes the curl
            	// view's current index so the slide show starts at the page being shown.
            	String[] imagefiles = new String[total_page_size];
            	for(int i=0;i<total_page_size;i++) {
            		imagefiles[i] = appData.dir()+appData.photos_image.get(i);
            	}
            	localIntent2.putExtra("image_files", imagefiles );
            	localIntent2.putExtra("page_offset", mCurlView.getCurrentIndex());
            	 
            	startActivity(localIntent2);
            	
            }
		});
		mPage = (TextView)findViewById(R.id.page);
		mPage.setText((page_index+1)+"/"+total_page_size);
		mInfo = (Button)findViewById(R.id.info);
		mInfo.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
            	Intent localIntent1 = new Intent();
            	Intent localIntent2 = new Intent(mContext, SlideShow.class);
            	// The info slide show uses the `slideinfos` images from the first one, plus the
            	// app description and the sharing texts.
            	String[] imagefiles = new String[appData.slideinfos.size()];
            	for(int i=0;i<appData.slideinfos.size();i++) {
            		imagefiles[i] = appData.dir()+appData.slideinfos.get(i);
            	}
            	localIntent2.putExtra("image_files", imagefiles );
            	localIntent2.putExtra("page_offset", 0);
            	
            	localIntent2.putExtra("appdesc", appData.slideinfo_appdesc);
            	localIntent2.putExtra("facebook", appData.sns_facebook);
            	localIntent2.putExtra("twitter", appData.sns_twitter);
            	localIntent2.putExtra("email", appData.sns_email);

            	startActivity(localIntent2);            	
            }
		});
		mPrev = (Button)findViewById(R.id.prev);
		mPrev.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
            	// Already on the first page: nothing to do.
            	if( page_index <= 0 ) return;

            	page_index --;
            	Log.v(TAG, "mPrev page_index = "+page_index);
            	// The flag is cleared while the curl view and seek bar are moved, so the provider
            	// does not reset `page_index`. `setProgress` then runs `onProgressChanged`, which
            	// writes the same value into `page_index` and updates the counter.
            	curlByScroll=false;
            	mCurlView.setCurrentIndex(page_index);
            	mSeekBar.setProgress(page_index);
        		curlByScroll=true;
            }
		});
		mNext = (Button)findViewById(R.id.next);
		mNext.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
            	// With 10 photos the last index is 9, so from page 9 the button does nothing.
            	if( page_index >= total_page_size-1 ) return;
            	page_index ++;
            	
            	Log.v(TAG, "mNext page_index = "+page_index);
            	curlByScroll=false;
            	mCurlView.setCurrentIndex(page_index);
            	mSeekBar.setProgress(page_index);
        		curlByScroll=true;
            }
		});
		//進度條設為可拉動 
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		// A range of 0 to total-1 makes the progress equal a zero-based page index, e.g. 0..9 for
		// 10 photos.
		mSeekBar.setMax(total_page_size-1);
		mSeekBar.setProgress(page_index);
		mSeekBar.setOnSeekBarChangeListener(seekbarChange);
		
		// Create CurlView control.
		mCurlView = (CurlView)findViewById(R.id.curl);
		// The provider hands the curl view a drawn page for each index, and the observer switches
		// the page mode when the view's size changes.
		mCurlView.setBitmapProvider(new BitmapProvider());
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setCurrentIndex(page_index);
		
        mCenterArea = (TextView)findViewById(R.id.centerarea);
        mCenterArea.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
            	// Tapping the centre area toggles the control bar.
            	if( mControl.getVisibility()==View.VISIBLE ){
            		mControl.setVisibility(View.GONE);
            	}
            	else{
            		mControl.setVisibility(View.VISIBLE);
            	}            	
            }        	
        });
        
    }
	
    @Override protected void onStart(){
        super.onStart();
        // Every time the activity starts, the control bar is hidden 3000 ms later.
        mHandler.postDelayed(
        	new Runnable(){
        		public void run(){
                	mControl.setVisibility(View.GONE);        			
        		}
        	}            	
        , 3000
        );
    }
	@Override protected void onDestroy() {
		super.onDestroy();
		mCurlView.destroyDrawingCache();
	}
    
	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause() ");
		// Pause curl view rendering.
		mCurlView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume() ");
		// Resume curl view rendering.
		mCurlView.onResume();
	}

	/**
	 * Bitmap provider.
	 */
	private class BitmapProvider implements CurlView.BitmapProvider {
		@Override
		public int getBitmapCount() {
			Log.v(TAG, "getBitmapCount="+total_page_size );
			return total_page_size;
		}
		@Override
		public Bitmap getBitmap(int width, int height, int index) {			
			
			// The page is a white ARGB bitmap of the size the curl view asks for; the photo is
			// drawn centred on it.
			Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			result.eraseColor(0xFFFFFFFF);
			Canvas canvas = new Canvas(result);

			String aFile = appData.dir()+appData.photos_image.get(index);
			Bitmap imagebitmap = GlobalFunctions.getBitmapFromFile( aFile, 1 );
			Drawable drawable = new BitmapDrawable (imagebitmap);
			Log.v(TAG, "BitmapProvider["+index+"]="+aFile+" w="+width+" h="+height );

			int margin = 1;
			int border = 2;
			// Worked example: a 500x800 page gives r = (1,1,499,799), 498x798. A 1000x500 photo
			// gets width 494 and height 247, which fits under 794. r becomes left 1, right 499,
			// top 274, bottom 525, and the inner image area ends up 494x247.
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			int imageWidth = r.width() - border * 2;
			int imageHeight = imageWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
			// If the width-fitted height is too tall, the photo is fitted by height instead and
			// its width is recomputed, keeping the aspect ratio.
			if (imageHeight > r.height() - border * 2) {
				imageHeight = r.height() - border * 2;
				imageWidth = imageHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
			}

			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border;

			// A light grey frame is drawn first; the photo then covers all of it except the
			// 2-pixel border.
			Paint paint = new Paint();
			paint.setColor(0xFFEEEEEE);
			canvas.drawRect(r, paint);

			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			drawable.setBounds(r);
			drawable.draw(canvas);
			// 除錯用
			Log.d(TAG, "curlByScroll="+curlByScroll+" index="+index+" getCurrentIndex="+mCurlView.getCurrentIndex() );
			int prevIndex = mCurlView.getCurrentIndex();
			// While curlByScroll is set, a request for a page other than the current one (the curl
			// view asks for the neighbours of the page it shows) makes the current index page_index
			// and moves the seek bar. This is how a finger curl updates the controls.
			if( curlByScroll ){
				if( index != prevIndex ){
					page_index = prevIndex;
					mSeekBar.setProgress(page_index);
				}
			}
			return result;
		} 
	}
	
	/**
	 * CurlView size changed observer.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			Log.v(TAG, "SizeChangedObserver ");
			// Landscape (w > h) shows two pages side by side; portrait and square sizes show one.
			if (w > h) {
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
			
			}
			else {
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
			}
		}
	}
	
	private SeekBar.OnSeekBarChangeListener seekbarChange = new SeekBar.OnSeekBarChangeListener(){
		// Holds the last progress reported, which is the page the curl view jumps to when the drag
		// ends.
		int seekbarvalue = 0;

		public void onStopTrackingTouch(SeekBar seekBar){
			Log.v(TAG, "onStopTrackingTouch "+seekBar);
			// The curl view only moves when the finger is released; the flag is cleared so page
			// requests during the jump do not overwrite `page_index`.
			page_index=seekbarvalue;
        	curlByScroll=false;
        	mCurlView.setCurrentIndex(page_index);
    		curlByScroll=true;
		}

		public void onStartTrackingTouch(SeekBar seekBar){
			Log.v(TAG, "onStartTrackingTouch "+seekBar);
		}
	  	public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
	  		Log.v(TAG, "progress="+progress);
	  		seekbarvalue = progress;
	  		// `fromUser` is ignored, so progress set by the buttons and by the provider also
	  		// updates `page_index` and the counter text.
	  		page_index=seekbarvalue;
			mPage.setText((page_index+1)+"/"+total_page_size);
	  	}
	  };
}
