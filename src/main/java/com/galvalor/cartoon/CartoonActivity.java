/*
 * Shows the pages of one cartoon folder as a page-curl book, with a title bar, a seek bar, a
 * bookmark overlay and a double-tap zoom view stacked in one layout. onCreate reads the folder
 * from the intent, wires every listener and gives CurlView a bitmap provider that draws each page
 * file into a white bitmap. The zero-based page_index is shared state: tap zones, the seek bar,
 * bookmark taps and finished curls all update it. setProgress feeds it back through the seek bar
 * listener to the page label. Bookmarks are kept as "name:index" strings in AppData and saved to
 * the "bookmarks" file after each addition.
 */
package com.galvalor.cartoon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.google.ads.AdView;

import fi.harism.curl.CurlView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class CartoonActivity extends Activity {

	static final String TAG = "BINDAPP_CartoonActivity";
	/**
	 * Posts the zoom-in and zoom-out tasks, while mHandler below posts the delayed hiding of the
	 * tap-zone views. Both are created with the activity, so their runnables run on its thread.
	 */
	Handler mHander = new Handler();
	RelativeLayout mContainer;
	RelativeLayout mTitleBar;
	TextView mTitle;
	Button mCancel;
	TextView mBookmark;
	RelativeLayout mBottomBar;
	TextView mNowPage;
	TextView mEndPage;
	SeekBar mSeekBar;
	Animation fadein;
	Animation fadeout;
	TextView mLeftArea;
	TextView mCenterArea;
	TextView mRightArea;
	RelativeLayout mBookmarkView;
	ListView mBMList;
	TextView mBMAdd;
	Button mBMCancel;
	ImageViewTouch mImageZoom;
	
	View.OnTouchListener gestureListener;    
	GestureDetector gestureDetector;
	
    CurlView mCurlView;
    Context mContext;
    AppData appData;
	
	int folder_position = 0;
	int file_position = 0;
	/**
	 * Zero-based index of the shown page; the labels add 1, so index 0 reads as page 1.
	 */
	int page_index=0;
	int page_count=1;
	/**
	 * True when the ad is shown, so the bookmark overlay knows whether to hide and restore it.
	 */
	boolean fadview=false;
	
	private Handler mHandler = new Handler();
	AdView mAdView;
	
	Animation animUpShow;
	Animation animUpClose;
	Animation  animDownShow;
	Animation  animDownClose;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.cartoon_curl);
    	
    	GlobalOptions.mContext=this;
     	mContext = this;
    	appData = new AppData();
    	
    	folder_position=getIntent().getIntExtra("folder_position",0);
    	file_position=getIntent().getIntExtra("file_position",0);
    	// The page count is the number of files in the chosen folder; folder_position must be a
    	// valid index into cartoons or get throws.
    	page_count = appData.cartoons.get(folder_position).files.size();
  
    	Toast.makeText(mContext, "Loading ...", Toast.LENGTH_LONG).show();
    	
    	mContainer = (RelativeLayout)findViewById(R.id.Container);
    	mAdView = (AdView)findViewById(R.id.adview);
    	// Ads are hidden only when the setting holds exactly "false"; any other value keeps them.
    	if(appData.setting_adflag.equals("false")){
    		mAdView.setVisibility(View.GONE);
    		fadview=false;
    	}else{
    		fadview=true;
    	}
    	
    	mTitleBar = (RelativeLayout)findViewById(R.id.titlebar);
       	mTitle = (TextView) findViewById(R.id.title);
       	mTitle.setText(appData.cartoons.get(folder_position).name);
    	mCancel = (Button) findViewById(R.id.cancel);
    	mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
    	});
 
    	mBookmark = (Button) findViewById(R.id.bookmark);
    	mBookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBookmarkView.setVisibility(View.VISIBLE);
				mTitleBar.setVisibility(View.GONE);
				mBottomBar.setVisibility(View.GONE);
				if(fadview==true) mAdView.setVisibility(View.GONE);
			}
    	});

    	mTitleBar.setVisibility(View.GONE);

    	mBottomBar = (RelativeLayout)findViewById(R.id.bottombar);
    	
       	mNowPage = (TextView) findViewById(R.id.nowpage);
       	mNowPage.setText((page_index+1)+"");
    	mEndPage = (TextView) findViewById(R.id.endpage);
    	mEndPage.setText(page_count+"");
    	    	
    	mSeekBar = (SeekBar) findViewById(R.id.seekbar);
    	mSeekBar.setOnSeekBarChangeListener(seekbarcontrolListener);
    	// With the maximum at page_count-1, seek bar progress equals page_index; a 10-page folder
    	// gives progress 0 to 9.
    	mSeekBar.setMax(page_count-1);
    
    	mBottomBar.setVisibility(View.GONE);

       	fadein =  AnimationUtils.loadAnimation(this,R.anim.fadein);
       	fadeout =  AnimationUtils.loadAnimation(this,R.anim.fadeout);

       	mLeftArea = (TextView) findViewById(R.id.leftarea);
       	mCenterArea = (TextView) findViewById(R.id.centerarea);
       	mRightArea = (TextView) findViewById(R.id.rightarea);

       	mBookmarkView= (RelativeLayout) findViewById(R.id.bookmarkview);
    	mBMList = (ListView ) findViewById(R.id.bmlist);
    	
    	// The adapter reads the bookmarks file in its constructor, so the list is loaded before it
    	// is attached.
    	mBookmarkListViewAdapter = new BookmarkListView(mContext ,appData);
    	mBMList.setAdapter(mBookmarkListViewAdapter);
    	
        mBMList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				Log.d(TAG, "mBMList onClick : "+position);
            	String strs[]=appData.bookmarks.get(position).split(":");
            	String filename=strs[0];
            	// Calling setProgress also runs onProgressChanged, which stores the same index and
            	// updates the page label.
            	page_index = Integer.parseInt(strs[1]);
        		mCurlView.setCurrentIndex(page_index); mSeekBar.setProgress(page_index);
             	Toast.makeText(mContext, "Page "+(page_index+1), Toast.LENGTH_SHORT).show();
				mBookmarkView.setVisibility(View.GONE);
				if(fadview==true) mAdView.setVisibility(View.VISIBLE);
			}
    	});

    	mBMAdd = (Button)findViewById(R.id.bmadd);
    	mBMAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				page_index=mCurlView.getCurrentIndex();
				// A page is bookmarked at most once: the index is compared with every stored
				// entry, and a match shows a toast and stops.
				for(int i=0; i<appData.bookmarks.size(); i++){
	            	String strs[]=appData.bookmarks.get(i).split(":");
	            	String filename = strs[0];
	            	int bm_index = Integer.parseInt(strs[1]);
	  				if(page_index == bm_index){
						Toast.makeText(mContext,""+page_index+"는 이미 추가된 북마크입니다.", Toast.LENGTH_SHORT).show();
	  					return;
	  				}
				}
				// New entries have an empty name, for example ":7", which still splits into two
				// parts for the parsers here and in the adapter.
				appData.bookmarks.add(""+":"+page_index);
				mBookmarkListViewAdapter.notifyDataSetChanged();
				appData.writeBookmarInfoToFile("bookmarks");
			}
    	});

    	mBMCancel = (Button)findViewById(R.id.bmcancel);
    	mBMCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBookmarkView.setVisibility(View.GONE);
			}
    	});
    	mBookmarkView.setVisibility(View.GONE);

    	mImageZoom = (ImageViewTouch)findViewById(R.id.imagezoom);
        mImageZoom.setMaxZoom(2f);
        mImageZoom.setVisibility(View.GONE);
        mImageZoom.setTabListener(new ImageViewTouch.TabListener() {
			@Override
			public void onSingleTaped(float x, float y, float targetScale) {

				Log.d(TAG,"onSingleTaped x="+x+" y="+y+" targetScale="+targetScale);
			}

			@Override
			public void onDoubleTaped(float x, float y, float targetScale) {
				Log.d(TAG,"onDoubleTaped x="+x+" y="+y+" targetScale="+targetScale);

				// A double tap on the zoomed image zooms back to scale 1 over 300 ms, and the
				// delayed task swaps back to the curl view once that time has passed.
				mImageZoom.zoomTo(1f,300);
				mHander.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCurlView.setVisibility(View.VISIBLE);
						mImageZoom.setVisibility(View.GONE);
						mImageZoom.dispose();
						
					}
				}, 300);
				
			}
		});

    	
    	
    	mCurlView = (CurlView)findViewById(R.id.curl);
        mCurlView.setBitmapProvider(new BitmapProvider());
	    mCurlView.setSizeChangedObserver(new SizeChangedObserver());
	    mCurlView.setCurrentIndex(page_index);
        mCurlView.setCurlListener(new CurlView.CurlListener(){

			@Override
			public void onSingleClicked(float x, float y) {

				Log.d(TAG,"onSingleClicked x="+x+" y="+y);
				// The view is split into thirds. With a 900 by 1500 view, x below 300 is the left
				// zone and x above 600 the right zone, and only taps with y between 500 and 1000
				// count. The divisions are done in int before widening to float.
				float minx = mCurlView.getWidth()/3;
				float maxx = minx+minx;
				float miny = mCurlView.getHeight()/3;
				float maxy = miny+miny;
				Log.d(TAG, "y "+ miny+"<center<"+maxy);
				Log.d(TAG, "x "+ minx+"<center<"+maxx);
				if( miny<y && y<maxy){
					if( x < minx){
						Log.d(TAG,"left");
			          	if(page_index>0){
				            page_index--;
				            mCurlView.setCurrentIndex(page_index); mSeekBar.setProgress(page_index);
			          	}
					}else if(x > maxx){
						Log.d(TAG,"right");
			          	// Paging stops at both ends: going left needs page_index above 0, and
			          	// going right needs it below page_count-1.
			          	if(page_index<page_count-1){
				            page_index++;
				            mCurlView.setCurrentIndex(page_index); mSeekBar.setProgress(page_index);
			          	}
					}else{
						Log.d(TAG,"center");
						// While the bookmark overlay is open, a centre tap does nothing, so the
						// bars stay hidden behind it.
						if(mBookmarkView.getVisibility() == View.VISIBLE) return;
						if( mTitleBar.getVisibility() == View.GONE ){
							mTitleBar.setVisibility(View.VISIBLE);
							mBottomBar.setVisibility(View.VISIBLE);
							mLeftArea.setVisibility(View.VISIBLE);
							mCenterArea.setVisibility(View.VISIBLE);
							mRightArea.setVisibility(View.VISIBLE);
						}else{
							mTitleBar.setVisibility(View.GONE);
							mBottomBar.setVisibility(View.GONE);
							mLeftArea.setVisibility(View.GONE);
							mCenterArea.setVisibility(View.GONE);
							mRightArea.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void onDoubleClicked(final float x, final float y) {
				Log.d(TAG,"onDoubleClicked x="+x+" y="+y);
				final float cx = mCurlView.getWidth()/2;
				final float cy = mCurlView.getHeight()/2;
				// The scroll offset is four times the tap's distance from the centre, with the
				// sign reversed. In an 800-wide view, a tap at x 600 gives cx 400 and mx -800,
				// which is passed to scrollBy after the 2x zoom.
				final float mx = (cx-x)*4;
				final float my = (cy-y)*4;
		
				mHander.post(new Runnable() {
					@Override
					public void run() {
					    // The image is loaded for the curl view's current index rather than
					    // page_index.
					    Bitmap bitmap = GlobalFunctions.getBitmapFromFile(appData.dir()+appData.cartoons.get(folder_position).files.get(mCurlView.getCurrentIndex()).src,1);
						mImageZoom.setImageBitmapReset(bitmap,true);
						mImageZoom.setVisibility(View.VISIBLE);
						
				        mImageZoom.zoomTo(2f,300);
				        mImageZoom.scrollBy(mx,my,300);
				        // The curl view is hidden only after the zoom view has its image and is
				        // visible.
				        mCurlView.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onCurlFinished(int page) {
			
				Log.d(TAG,"current page="+page);
				// A finished curl updates the index and the seek bar, which in turn updates the
				// page label.
				page_index = page;
				mSeekBar.setProgress(page_index);
			}});

        
        // On the first page, the tap-zone views are hidden after 4000 ms; the centre-tap toggle
        // can show them again.
        if(page_index<=0){
        	mHandler.postDelayed(new Runnable() {
          		@Override
          		public void run() {
          		
          			mLeftArea.setVisibility(View.GONE);
          			mCenterArea.setVisibility(View.GONE);
          			mRightArea.setVisibility(View.GONE);
          			
          		}
          	}, 4000);	
        }
        // After a rotation, reading goes on at the page onRetainNonConfigurationInstance handed over.
        if(getLastNonConfigurationInstance()!=null){
        	page_index = (Integer) getLastNonConfigurationInstance();
        	mCurlView.setCurrentIndex(page_index); mSeekBar.setProgress(page_index);
        }
    }

 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// Returning false leaves touches unhandled at the activity level; the curl and zoom views
		// get their own touch events.
		return false;
	}


	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	    mCurlView.destroyDrawingCache();
	}


	@Override
    public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause() ");
        // The pause is forwarded so CurlView can stop its rendering along with the activity.
        mCurlView.onPause();
    }

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop() invoked");
	}


	private void savePrefBookCurrentPage(Integer pageidx)
	{
		// Stores the page index as a string under the key held in appData.setting_ais; commit
		// writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(mContext)
	                        .edit()
	                        .putString(appData.setting_ais,pageidx.toString())
	                        .commit();
	}

	@Override
    public void onResume() {
    	super.onResume();
    	Log.v(TAG, "onResume() ");
        mCurlView.onResume();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	Log.v(TAG, "index = "+mCurlView.getCurrentIndex());
        // The boxed index returned here is what onCreate casts back to Integer after a
        // configuration change.
        return mCurlView.getCurrentIndex();
    }
    
    /**
     * Bitmap provider.
     */
    private class BitmapProvider implements CurlView.BitmapProvider {

		@Override
		public Bitmap getBitmap(int width, int height, int index)
		{
		    // Each page is drawn into a new bitmap of the requested size, cleared to opaque white
		    // so the area outside the fitted image stays white.
		    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    Bitmap page_bitmap = GlobalFunctions.getBitmapFromFile(appData.dir()+appData.cartoons.get(folder_position).files.get(index).src,1);
		    b.eraseColor(0xFFFFFFFF);
		    Canvas c = new Canvas(b);

		    Drawable d = new BitmapDrawable(page_bitmap);
		    
		    int margin = 0;
		    int border = 0;
		    Rect r = new Rect(margin, margin, width - margin, height - margin);

		    // Fit the page image into the bitmap, keeping its aspect ratio
		    int imageWidth = r.width();
		    // Worked case: a 600 by 800 target and a 1000 by 2000 image give height 1200, which is
		    // too tall. Height then becomes 800 and width 800*1000/2000 = 400. The box is shifted
		    // 100 to the right, spanning 100 to 500 across and 0 to 800 down.
		    int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		    if (imageHeight > r.height()) {
		        imageHeight = r.height();
		        imageWidth = imageHeight * d.getIntrinsicWidth() /
		                d.getIntrinsicHeight();
		    }
		    // With margin and border both 0, these steps only centre the box in the rect.
		    r.left += ((r.width() - imageWidth) / 2) - border;
		    r.right = r.left + imageWidth + border + border;
		    r.top += ((r.height() - imageHeight) / 2) - border;
		    r.bottom = r.top + imageHeight + border + border;

		    Paint p = new Paint();
		    p.setColor(0xFFFFFFFF);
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
		public int getBitmapCount() {
		    // Reports the folder's file count, the same bound that the tap zones and the seek bar
		    // use.
		    return page_count;
		}
    }

    /**
     * CurlView size changed observer.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
		    Log.v(TAG, "SizeChangedObserver ");
		    // Two pages in landscape, one page in portrait
		    if (w > h) {
		        mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
		    } else {
		        mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
		    }
		}
    }

   
    
	
	 /** Seekbar */
    private SeekBar.OnSeekBarChangeListener seekbarcontrolListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
	    	Log.v(TAG, "onStopTrackingTouch = " +seekBar.getProgress() );
	    	// The curl view moves only when the drag ends, using the page_index that
	    	// onProgressChanged kept current, so it is not moved on each step of the drag.
	    	mCurlView.setCurrentIndex(page_index);
	 	
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
	    	Log.v(TAG, "onStartTrackingTouch " +seekBar);		
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			Log.v(TAG, "progress="+progress+"   fromUser="+fromUser);
			// Runs for user drags and for setProgress calls alike, keeping page_index and the
			// label in step with the bar.
			page_index = progress;
			mNowPage.setText((page_index+1)+"");
		}
	};
	
	/**
	 * Created in onCreate and used by the add-bookmark listener to refresh the list after an
	 * addition.
	 */
	BookmarkListView mBookmarkListViewAdapter = null;
}
