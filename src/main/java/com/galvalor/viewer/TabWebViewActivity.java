package com.galvalor.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvalor.album.ais00000002604.R;

/**
 * Web page screen with a title bar (String extras "title" and "address"): back, next, refresh and
 * close buttons and a progress bar. It serves the News and Guide pages and the card payment form.
 * A page reports a payment result by navigating to a URL that carries the query parameters
 * "replycode" (and "replymsg"): the screen then finishes with RESULT_OK and the String[] extra
 * "result" = {replycode, replymsg}. Closing it any other way leaves RESULT_CANCELED.
 */
public class TabWebViewActivity extends Activity {
	static final String TAG = "BINDAPP_TabWebViewActivity";

	private WebView mWebview;
	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabwebview);
		setResult(RESULT_CANCELED);

		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mWebview = (WebView) findViewById(R.id.webview);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				mProgressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
				mProgressBar.setProgress(progress);
			}
		});
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "url=" + url);
				Uri uri = Uri.parse(url);
				if (uri.isHierarchical() && uri.getQueryParameter("replycode") != null) {
					String replymsg = uri.getQueryParameter("replymsg");
					Intent intent = new Intent();
					intent.putExtra("result", new String[] { uri.getQueryParameter("replycode"), replymsg == null ? "" : replymsg });
					setResult(RESULT_OK, intent);
					finish();
					return true;
				}
				return false;
			}
		});

		((Button) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWebview.canGoBack()) {
					mWebview.goBack();
				}
			}
		});
		((Button) findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWebview.canGoForward()) {
					mWebview.goForward();
				}
			}
		});
		((Button) findViewById(R.id.refresh)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebview.reload();
			}
		});
		((Button) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mWebview.loadUrl(getIntent().getStringExtra("address"));
	}
}
