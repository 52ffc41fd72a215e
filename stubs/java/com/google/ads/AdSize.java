package com.google.ads;

/**
 * Stand-in for the AdMob SDK's com.google.ads.AdSize (no ad service here): only the BANNER size;
 * the placeholder AdView takes its height, 50 dip, and the width its layout gives.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(50);

	final int mHeight;

	AdSize(int height) {
		mHeight = height;
	}
}
