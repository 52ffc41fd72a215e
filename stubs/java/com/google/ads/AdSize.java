package com.google.ads;

/**
 * Stand-in for the AdMob SDK's com.google.ads.AdSize (no ad service here): only the BANNER size,
 * 320x50 dip, which the placeholder AdView takes.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int mWidth;
	final int mHeight;

	AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
