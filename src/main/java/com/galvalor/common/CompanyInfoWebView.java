/*
 * Loads the page named by the launching intent's "address" extra into the layout's WebView.
 * Callers must supply that extra, because the extras bundle is read directly.
 */
package com.galvalor.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;

public class CompanyInfoWebView extends Activity{


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.companyinfo_webview);
        
        // Updates the shared static context to point at this screen.
        GlobalOptions.mContext = this;
        
        Intent intent = getIntent();
        String address = intent.getExtras().getString("address");
        
        WebView webview = (WebView)findViewById(R.id.webview);
        
        webview.loadUrl(address);
	}
}
