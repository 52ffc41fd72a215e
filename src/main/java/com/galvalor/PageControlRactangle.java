/*
 * Draws a horizontal row of ImageView indicators, one per page, and colours the current page's
 * indicator differently from the rest. initPageControl creates the indicator list, and it runs
 * from the code constructor or, for XML layouts, from onFinishInflate. After that, setPageCount
 * adds the views and setCurrentPage moves the highlight between them. The drawable and size
 * setters restyle views that already exist, so they only work after setPageCount has given at
 * least one page.
 */
package com.galvalor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PageControlRactangle extends LinearLayout {
	final String TAG="BINDAPP__PageControl";
	
	private Context mContext;
	private ArrayList<ImageView> indicators;
	private int mIndicatorSize = 7;
	private int mSelectedColor = 0xFF3397FE;
	private int mBackgroundColor = 0xFF2D2D2D;
	private int mPageCount = 0;
	private int mCurrentPage = 0;
	private Drawable activeDrawable;
	private Drawable inactiveDrawable;
	private OnPageControlClickListener mOnPageControlClickListener = null;
	/**
	 * Replaced by the real display width in initPageControl; it is used only to compute a logged
	 * start position.
	 */
	private int displayWidth=480;

	public PageControlRactangle(Context context) {
		super(context);
		mContext = context;
		initPageControl();
	}
	
	/**
	 * The indicator list is left null here until onFinishInflate runs, so calling a setter earlier
	 * throws a NullPointerException.
	 */
	public PageControlRactangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	// used when inflated from XML
	@Override
	protected void onFinishInflate() {
		initPageControl();
	}
	
	@SuppressWarnings("deprecation")
	private void initPageControl(){
		Display display= ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth=display.getWidth();  // deprecated
		Log.d(TAG,"Initialising PageControl="+displayWidth);
		indicators = new ArrayList<ImageView>();
	}

	public void setActiveDrawable(Drawable d){
		Log.d(TAG,"setActiveDrawable mCurrentPage="+mCurrentPage);
		activeDrawable=d;
		// This needs indicators to hold an entry at mCurrentPage, so setPageCount must already
		// have been called with at least one page.
		indicators.get(mCurrentPage).setBackgroundDrawable(activeDrawable);;
	}
	
	public Drawable getActiveDrawable(){
		return activeDrawable;
	}
	
	public void setInactiveDrawable(Drawable d){
		inactiveDrawable=d;
		for(int i = 0; i < mPageCount; i++){
			indicators.get(i).setBackgroundDrawable(inactiveDrawable);;
		}
		// All indicators get the inactive drawable first, then the current one is set back to
		// activeDrawable, which is null if it has never been set.
		indicators.get(mCurrentPage).setBackgroundDrawable(activeDrawable);
	}

	public Drawable getInactiveDrawable(){
		return inactiveDrawable;
	}

	public void setPageCount(int pageCount){
		// Example: with a width of 480, a size of 7 and 5 pages, this gives 240 - 35 = 205; the
		// value is only written to the log.
		int initPos = displayWidth / 2 - mIndicatorSize * pageCount;
		Log.d(TAG,String.format("initPos=%d displayWidth=%d mIndicatorSize=%d pageCount=%d",initPos, displayWidth,mIndicatorSize,pageCount));
		mPageCount = pageCount;
		for(int i = 0; i < pageCount; i++){
			/*
			 * For every indicator (image view) set up the following
			 * 	ImageView (background)
			 */
			ImageView iv = new ImageView(mContext);
			// Each view gets weight 1.0, so the indicators split the row's width evenly.
			LayoutParams myParams=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1.0f); 
			iv.setLayoutParams(myParams);
			indicators.add(iv);
			
			indicators.get(i).setLayoutParams(myParams);
			indicators.get(i).setBackgroundColor(mBackgroundColor);
			// Views are appended each time, so indices 0 to pageCount-1 refer to the first views
			// added.
			addView(indicators.get(i));
		}
	}

	public int getPageCount(){
		return mPageCount;
	}

	/*
	 * This is where the indicators are highlighted, i.e. as the pager changes
	 * 
	 * currentPage - parameter passed when called
	 * mCurrentPage - the current page as stored in the model; unchanged if currentPage is out of range
	 */
	public void setCurrentPage(int currentPage){
		// Only the upper bound is checked; a negative value reaches indicators.get.
		if(currentPage < mPageCount){
			// The old indicator is reset before the new one is coloured, so when both are the same
			// page it ends up selected.
			indicators.get(mCurrentPage).setBackgroundColor(mBackgroundColor);
			indicators.get(currentPage).setBackgroundColor(mSelectedColor);
			mCurrentPage = currentPage;
		}
		Log.d(TAG,String.format("[setCurrentPage] currentPage=%d mCurrentPage=%d",currentPage,mCurrentPage));
	}
	
	public int getCurrentPage(){
		return mCurrentPage;
	}
	
	public void setIndicatorSize(int indicatorSize){
		Log.d(TAG,"setIndicatorSize");
		mIndicatorSize = indicatorSize;
		for(int i = 0; i < mPageCount; i++){
			// Fixed square layout params replace the weighted fill params set in setPageCount.
			indicators.get(i).setLayoutParams(new LayoutParams(mIndicatorSize, mIndicatorSize));
		}
	}

	public int getIndicatorSize(){
		return mIndicatorSize;
	}
	
	/**
	 * Only stored and returned; nothing in this class calls goBackwards or goForwards.
	 */
	public interface OnPageControlClickListener{
		public void goBackwards();
		public void goForwards();
	}
	
	public void setOnPageControlClickListener(OnPageControlClickListener onPageControlClickListener){
		mOnPageControlClickListener = onPageControlClickListener;
	}

	public OnPageControlClickListener getOnPageControlClickListener(){
		return mOnPageControlClickListener;
	}
}
