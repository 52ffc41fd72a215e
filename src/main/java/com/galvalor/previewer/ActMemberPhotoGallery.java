/*
 * Shows a full-screen, swipeable gallery of photo URLs passed in the starting intent, opened at a
 * given index. The adapter loads each image through ImageLoader. Its getItemId also updates the
 * "n/total" counter, the previous/next button visibility and mPos, which the buttons read when
 * moving one step. The ImageLoader cache can be cleared once, on the first view requested, when
 * the intent asks for it. Back returns the starting intent as an OK result, while tapping a photo
 * closes without setting one.
 */
package com.galvalor.previewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.BaseClearActivity;
import com.galvalor.previewer.classlist.ImageLoader;

public class ActMemberPhotoGallery extends BaseClearActivity {
	private String TAG = "BINDAPP_ActMemberPhotoGallery";

	private Gallery mGallery;
	private TextView mTv_PhotoCount;
	private Button mBtn_PicPre, mBtn_PicNext;

	/**
	 * The current index, written by getItemId and read by the previous/next buttons.
	 */
	private int mPos = 0;
	private String[] Photos;

	/**
	 * Set from the "cacheClear" extra and reset after the first clear, so the cache is cleared at
	 * most once per activity.
	 */
	private boolean mCacheFlag = false;

	@Override
	protected int getContentViewId() {
		return R.id.ll_mainViewContainer;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberphotogallery);

		//clear Cache flag.
		mCacheFlag = getIntent().getBooleanExtra("cacheClear", 
				false);

		// Photos.length is read without a null check, so the intent must supply "photolisturl".
		Photos = getIntent().getStringArrayExtra("photolisturl");

		mBtn_PicPre = (Button) findViewById(R.id.btn_picpre);
		mBtn_PicPre.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// /---설명버튼 이전 사진 불러오기---//

				if (mPos > 0) {
					mGallery.setSelection(mPos - 1);
				}
			}
		});

		mBtn_PicNext = (Button) findViewById(R.id.btn_picnext);
		mBtn_PicNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// /---설명버튼 다음사진 불러오기---//

				if (mPos < (Photos.length - 1)) {
					mGallery.setSelection(mPos + 1);
				}
			}
		});

		mTv_PhotoCount = (TextView) findViewById(R.id.tv_photocount);

		mGallery = (Gallery) findViewById(R.id.gal_photo);
		mGallery.setAdapter(new ImageAdapterGallery(this, Photos));

		mPos = getIntent().getIntExtra("photoidx", 0);

		Log.d(TAG, "Photos.length=" + Photos.length + " mPos=" + mPos);

		// For example, with 5 photos and photoidx 4, next is hidden and previous is shown. With a
		// single photo, both are hidden.
		if (Photos.length == 1) {
			mBtn_PicNext.setVisibility(View.GONE);
			mBtn_PicPre.setVisibility(View.GONE);
		} else if (mPos == (Photos.length - 1)) {
			mBtn_PicNext.setVisibility(View.GONE);
			mBtn_PicPre.setVisibility(View.VISIBLE);
		} else if (mPos == 0) {
			mBtn_PicNext.setVisibility(View.VISIBLE);
			mBtn_PicPre.setVisibility(View.GONE);
		} else {
			mBtn_PicNext.setVisibility(View.VISIBLE);
			mBtn_PicPre.setVisibility(View.VISIBLE);
		}

		mGallery.setSelection(mPos);

		Log.d(TAG, "mGallery.setSelection=" + mPos);

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Closes without calling setResult, so the caller receives the default cancelled
				// result, unlike the back-key path.
				finish();
			}

		});

		Animation ani = AnimationUtils.loadAnimation(this, R.anim.set_photoshow);
		mGallery.startAnimation(ani);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("SoriMenu", "SoriPhotoShow onKeyUp");
			
			// The same intent is returned, so the caller gets back the extras it sent.
			setResult(RESULT_OK, getIntent());
			
			finish();
			
			// Returning true consumes the key so the default back handling does not also run.
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}

	}

	public class ImageAdapterGallery extends BaseAdapter {
		private Context mContext;

		int mGalleryItemBackground;
		private String[] mPhotos;
		private ImageLoader mImageLoader;

		public ImageAdapterGallery(Context context, String[] photos) {
			mContext = context;
			mPhotos = photos;

			mImageLoader = new ImageLoader(mContext,
					R.drawable.clear);
		}

		public int getCount() {
			return mPhotos.length;
		}

		public Object getItem(int position) {
			return position;
		}

		/**
		 * Besides returning the position, this updates the counter text, the button visibility and
		 * mPos. For pos 2 of 5 the counter shows "3/5" and both buttons are visible.
		 */
		public long getItemId(int pos) {
			mTv_PhotoCount.setText(String.format("%d/%d", pos + 1,
					mPhotos.length));

			if (mPhotos.length == 1) {
				mBtn_PicNext.setVisibility(View.GONE);
				mBtn_PicPre.setVisibility(View.GONE);
			} else if (pos == (mPhotos.length - 1)) {
				mBtn_PicNext.setVisibility(View.GONE);
				mBtn_PicPre.setVisibility(View.VISIBLE);
			} else if (pos == 0) {
				mBtn_PicNext.setVisibility(View.VISIBLE);
				mBtn_PicPre.setVisibility(View.GONE);
			} else {
				mBtn_PicNext.setVisibility(View.VISIBLE);
				mBtn_PicPre.setVisibility(View.VISIBLE);
			}

			mPos = pos;
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = new ImageView(mContext);

				convertView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

				((ImageView) convertView).setAdjustViewBounds(true);
				// The tag is set only when a view is first created, so a reused view keeps the URL
				// of the position it was created for.
				convertView.setTag(mPhotos[position]);

			}
			
			//clear cache
			if (mCacheFlag){
				Log.d(TAG,
						"[clearCache] mCacheFlag="
								+ mCacheFlag);
				// Reset before clearing, so only the first getView call after creation clears the
				// cache.
				mCacheFlag = false;
				
				mImageLoader.clearCache();
			}

			Log.d(TAG, "[holder Photo url]" + mPhotos[position]);
			// Called for both new and reused views, so a reused view is loaded with the URL of its
			// new position.
			mImageLoader.DisplayImage(mPhotos[position],
					(Activity) mContext, (ImageView) convertView);

			return convertView;

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() invoked");
	}

}
