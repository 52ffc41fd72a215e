package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdMob SDK's com.google.ads.AdView (no ad service is rebuilt): a plain
 * placeholder banner, a grey band of the banner's height reading "Ad", so the screens that add
 * or hide it lay out as with a real banner. loadAd only logs the request: no ad is fetched.
 */
public class AdView extends TextView {
	static final String TAG = "BINDAPP_AdView";

	String mUnitId = "";

	public AdView(Activity activity, AdSize size, String unitId) {
		super(activity);
		mUnitId = unitId;
		init(size);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(AdSize.BANNER);
	}

	private void init(AdSize size) {
		float density = getResources().getDisplayMetrics().density;
		setMinHeight((int) (size.mHeight * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFF9E9E9E);
		setTextColor(Color.WHITE);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
		Log.d(TAG, "loadAd unit=" + mUnitId);
	}
}
