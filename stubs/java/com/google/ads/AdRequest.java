package com.google.ads;

/**
 * Stand-in for the AdMob SDK's com.google.ads.AdRequest (no ad service here): an empty request
 * that AdView.loadAd accepts.
 */
public class AdRequest {
	public AdRequest() {
	}
}
