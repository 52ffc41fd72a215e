/*
 * Loads an image from a URL on a new thread for each call, then hands the bitmap to the main
 * thread to place in an ImageView. The view's tag records the most recently requested URL, so a
 * result that arrives for an older request is dropped.
 */
package com.galvalor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

/**
 * URL 이미지를 작업 스레드에서 받아 ImageView 에 넣는다 (AppViewActivity 의 앱 아이콘).
 * 재사용되는 행에 다른 아이콘이 들어가지 않도록, view 의 tag 가 아직 그 URL 일 때만 넣는다.
 */
public class DrawableThreadDownloader {
	static final String TAG = "BINDAPP_DrawableThreadDownloader";

	public static DrawableThreadDownloader Instance = new DrawableThreadDownloader();

	public void loadDrawable(final String url, final ImageView v) {
		Log.d(TAG, "loadDrawable " + url);
		v.setTag(url);
		// The old image is cleared at once, so a reused row does not show its previous icon while
		// the new one loads.
		v.setImageDrawable(null);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = GlobalFunctions.GetImageFromURL(url);
				if (bitmap == null)
					return;
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(v.getTag()))
							v.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}
}
