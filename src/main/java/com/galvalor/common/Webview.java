/*
 * Opens the address passed in the launching intent in a WebView with JavaScript enabled. A
 * WebChromeClient drives a progress bar from the load progress.
 */
package com.galvalor.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galvalor.album.ais00000002604.R;

/**
 * Shows the page named by the String extra "address" (a profile or a link of the app), with a
 * progress bar while it loads. Links open in the same view.
 */
public class Webview extends Activity {
	static final String TAG = "BINDAPP_Webview";

	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		String address = getIntent().getStringExtra("address");
		Log.d(TAG, "address=" + address);

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// Setting any WebViewClient makes links load inside this WebView instead of being handed
		// to another app.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// For example, progress 40 shows the bar at 40 and progress 100 hides it. A later
				// navigation that reports under 100 shows it again.
				mProgressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
				mProgressBar.setProgress(progress);
			}
		});
		webview.loadUrl(address);
	}
}
