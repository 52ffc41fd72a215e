package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Stand-in for the zoomable image view it.sephiroth.android.library.imagezoom.ImageViewTouch, in
 * the project's modified form with TabListener and ActListener. An ImageView that fits its bitmap
 * into the view and zooms (pinch, double tap, zoomTo) and pans (drag, scrollBy) by matrix, between
 * scale 1 and the maximum zoom. Single and double taps go to the TabListener, drags and flings to
 * the ActListener. Zoom and scroll apply at once; the durations are not animated.
 */
public class ImageViewTouch extends ImageView {
	public interface TabListener {
		public void onSingleTaped(float x, float y, float targetScale);

		public void onDoubleTaped(float x, float y, float targetScale);
	}

	public interface ActListener {
		public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}

	// mBaseMatrix fits the bitmap into the view; mSuppMatrix holds the user's zoom and pan
	Matrix mBaseMatrix = new Matrix();
	Matrix mSuppMatrix = new Matrix();
	Matrix mDisplayMatrix = new Matrix();
	Bitmap mBitmap;
	float mMaxZoom = 3f;
	TabListener mTabListener;
	ActListener mActListener;
	GestureDetector mGestureDetector;
	ScaleGestureDetector mScaleDetector;
	// zoom and scroll asked for before the view has a size, run at the next layout
	ArrayList<Runnable> mPending = new ArrayList<Runnable>();

	public ImageViewTouch(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mTabListener != null) mTabListener.onSingleTaped(e.getX(), e.getY(), getScale());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = getScale() > 1f ? 1f : mMaxZoom;
				zoomTo(target, e.getX(), e.getY());
				if (mTabListener != null) mTabListener.onDoubleTaped(e.getX(), e.getY(), target);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1f) panBy(-distanceX, -distanceY);
				if (mActListener != null) mActListener.onScroll(e1, e2, distanceX, distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (mActListener != null) mActListener.onFling(e1, e2, velocityX, velocityY);
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setTabListener(TabListener listener) {
		mTabListener = listener;
	}

	public void setActListener(ActListener listener) {
		mActListener = listener;
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	/** Shows the bitmap fitted into the view; reset also drops the zoom and pan. */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (reset) mSuppMatrix.reset();
		fitBase();
	}

	/** Drops the picture and frees its bitmap. */
	public void dispose() {
		Bitmap bitmap = mBitmap;
		mBitmap = null;
		setImageDrawable(null);
		if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
	}

	public float getScale() {
		float[] v = new float[9];
		mSuppMatrix.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	public void zoomTo(final float scale, float durationMs) {
		if (getWidth() <= 0) {
			mPending.add(new Runnable() {
				public void run() {
					zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
				}
			});
			return;
		}
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void scrollBy(final float dx, final float dy, double durationMs) {
		if (getWidth() <= 0) {
			mPending.add(new Runnable() {
				public void run() {
					panBy(dx, dy);
				}
			});
			return;
		}
		panBy(dx, dy);
	}

	void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(scale, mMaxZoom));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		keepInView();
	}

	void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		keepInView();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitBase();
		if (getWidth() > 0 && !mPending.isEmpty()) {
			ArrayList<Runnable> pending = new ArrayList<Runnable>(mPending);
			mPending.clear();
			for (Runnable r : pending) r.run();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a zoomed picture keeps its drags from a parent pager; at scale 1 they page
		if (event.getAction() == MotionEvent.ACTION_DOWN && getScale() > 1f && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(event);
		return true;
	}

	private void fitBase() {
		mBaseMatrix.reset();
		int w = getWidth(), h = getHeight();
		if (mBitmap != null && w > 0 && h > 0) {
			float bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
			float scale = Math.min(w / bw, h / bh);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((w - bw * scale) / 2f, (h - bh * scale) / 2f);
		}
		keepInView();
	}

	/** Keeps a picture larger than the view over the whole view, and a smaller one centred. */
	private void keepInView() {
		if (mBitmap != null && getWidth() > 0) {
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);
			RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mDisplayMatrix.mapRect(r);
			mSuppMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		}
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) return (size - (end - start)) / 2f - start;
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}
}
