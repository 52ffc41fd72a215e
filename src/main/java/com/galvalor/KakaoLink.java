package com.galvalor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 카카오톡으로 링크 보내기 (viewer 웹페이지의 kakaolink: 링크). kakaolink://sendurl 을 받는 앱(카카오톡)이
 * 있으면 isAvailable() 이 true 이고, getIntent() 가 그 앱에 보낼 intent 이다.
 */
public class KakaoLink {
	static final String TAG = "BINDAPP_KakaoLink";
	static final String BASEURL = "kakaolink://sendurl";

	Context mContext;
	String mLink;

	public KakaoLink(Context c, String url, String appId, String appVer, String msg, String appName, String encoding)
			throws UnsupportedEncodingException {
		mContext = c;
		// Every value is URL-encoded with the caller's charset name, and the parameters always
		// appear in this order. An unknown charset throws UnsupportedEncodingException out of the
		// constructor, and a null value throws.
		mLink = BASEURL + "?msg=" + URLEncoder.encode(msg, encoding)
				+ "&url=" + URLEncoder.encode(url, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVer, encoding)
				+ "&appname=" + URLEncoder.encode(appName, encoding);
		Log.d(TAG, "link=" + mLink);
	}

	public Intent getIntent() {
		return new Intent(Intent.ACTION_SEND, Uri.parse(mLink));
	}

	public boolean isAvailable() {
		// getIntent() builds a fresh intent on each call. MATCH_DEFAULT_ONLY counts only
		// activities that accept the default category, which are the ones startActivity could
		// launch.
		return mContext.getPackageManager().queryIntentActivities(getIntent(), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
}
