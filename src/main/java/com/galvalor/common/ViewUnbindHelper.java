/*
 * Cuts references inside a view tree when an activity closes. unbindReferences finds the root by
 * ID and hands it to a recursive walk that clears each view's listeners and drawable callbacks,
 * then empties each group. Any failure is logged and swallowed.
 */
package com.galvalor.common;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Activity 종료시 view tree 의 drawable callback 과 listener 를 끊어 메모리를 돌려준다.
 */
public class ViewUnbindHelper {
	static final String TAG = "BINDAPP_ViewUnbindHelper";

	public static void unbindReferences(Activity activity, int viewID) {
		try {
			View view = activity.findViewById(viewID);
			if (view != null)
				unbindViewReferences(view);
		} catch (Throwable e) {
			// 종료 중이므로 무시
			Log.d(TAG, "unbindReferences " + e.toString());
		}
	}

	private static void unbindViewReferences(View view) {
		// AdapterView throws on setOnClickListener, so this try keeps that throw from skipping the
		// drawable and child steps below.
		try {
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
			view.setOnTouchListener(null);
		} catch (Throwable e) {
		}
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			if (imageView.getDrawable() != null)
				imageView.getDrawable().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			// Children are unbound before removeAllViews, because once detached they can no longer
			// be reached through getChildAt.
			for (int i = 0; i < viewGroup.getChildCount(); i++)
				unbindViewReferences(viewGroup.getChildAt(i));
			// AdapterView 는 removeAllViews 를 지원하지 않는다
			if (!(viewGroup instanceof AdapterView))
				viewGroup.removeAllViews();
		}
	}
}
