package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the page-curl widget fi.harism.curl.CurlView (an OpenGL view in the project's own
 * modified copy, which adds onSingleClicked, onDoubleClicked and onCurlFinished). No OpenGL here:
 * a plain View that draws the pages its BitmapProvider gives, one page or two side by side, turns
 * the page on a horizontal swipe and reports it through onCurlFinished, and reports single and
 * double taps.
 * In two-page mode the current index is the right-hand page and index - 1 the left one, as in
 * the original.
 */
public class CurlView extends View {
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface BitmapProvider {
		public Bitmap getBitmap(int width, int height, int index);

		public int getBitmapCount();
	}

	public interface SizeChangedObserver {
		public void onSizeChanged(int width, int height);
	}

	public interface CurlListener {
		public void onSingleClicked(float x, float y);

		public void onDoubleClicked(float x, float y);

		public void onCurlFinished(int newIndex);
	}

	BitmapProvider mBitmapProvider;
	SizeChangedObserver mSizeChangedObserver;
	CurlListener mCurlListener;
	int mCurrentIndex = 0;
	int mViewMode = SHOW_ONE_PAGE;
	GestureDetector mGestureDetector;
	float mDownX, mDownY;

	// the pages on show, asked from the provider again after each change of index, size or mode
	Bitmap mLeftPage, mRightPage;
	boolean mPagesValid = false;

	public CurlView(Context context) {
		super(context);
		init(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setClickable(true);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mCurlListener != null) mCurlListener.onSingleClicked(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mCurlListener != null) mCurlListener.onDoubleClicked(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setBitmapProvider(BitmapProvider provider) {
		mBitmapProvider = provider;
		setCurrentIndex(mCurrentIndex);
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	public void setCurlListener(CurlListener listener) {
		mCurlListener = listener;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/** Shows page index at once, kept within the provider's pages; no curl is reported. */
	public void setCurrentIndex(int index) {
		if (mBitmapProvider == null || index < 0) {
			mCurrentIndex = 0;
		} else {
			mCurrentIndex = Math.max(0, Math.min(index, mBitmapProvider.getBitmapCount() - 1));
		}
		dropPages();
	}

	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		dropPages();
	}

	/**
	 * Only drops the cached pages; the library's view is a GLSurfaceView, whose onPause stops its
	 * render thread.
	 */
	public void onPause() {
		dropPages();
	}

	public void onResume() {
		// Only redraws; in the library, GLSurfaceView.onResume restarts the render thread.
		invalidate();
	}

	private void dropPages() {
		mLeftPage = null;
		mRightPage = null;
		mPagesValid = false;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		dropPages();
		if (mSizeChangedObserver != null) mSizeChangedObserver.onSizeChanged(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			// a mainly horizontal drag of at least a sixth of the width turns one page
			if (Math.abs(dx) > getWidth() / 6 && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
				// The page changes at once on release, with no curl; in the library the page
				// follows the finger and is animated into place.
				turnPage(dx < 0 ? 1 : -1);
			}
			break;
		}
		return true;
	}

	private void turnPage(int step) {
		if (mBitmapProvider == null) return;
		int newIndex = mCurrentIndex + step;
		if (newIndex < 0 || newIndex >= mBitmapProvider.getBitmapCount()) return;
		mCurrentIndex = newIndex;
		dropPages();
		if (mCurlListener != null) mCurlListener.onCurlFinished(mCurrentIndex);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		int w = getWidth(), h = getHeight();
		if (mBitmapProvider == null || w == 0 || h == 0 || mBitmapProvider.getBitmapCount() == 0) return;
		boolean two = mViewMode == SHOW_TWO_PAGES;
		int pageWidth = two ? w / 2 : w;
		if (!mPagesValid) {
			mRightPage = mBitmapProvider.getBitmap(pageWidth, h, mCurrentIndex);
			mLeftPage = (two && mCurrentIndex > 0) ? mBitmapProvider.getBitmap(pageWidth, h, mCurrentIndex - 1) : null;
			mPagesValid = true;
		}
		if (mLeftPage != null) canvas.drawBitmap(mLeftPage, 0, 0, null);
		if (mRightPage != null) canvas.drawBitmap(mRightPage, two ? pageWidth : 0, 0, null);
	}
}
