/*
 * Shows a company info screen with two tappable text views. Each one opens CompanyInfoWebView and
 * hands it a fixed web address through the "address" extra, so the page loads inside the app and
 * not in an external browser.
 */
package com.galvalor.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;

public class CompanyInfoActivity extends Activity {

	TextView bindapp;
	TextView strastar;
	
	Context mContext = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.companyinfo);
        
        // Sets the shared static context to this screen, as the other activities also do.
        GlobalOptions.mContext = this;
        mContext = this;
        
        bindapp = (TextView)findViewById(R.id.bindapp);
        bindapp.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CompanyInfoWebView.class);
				intent.putExtra("address", "http://www.appmaker.example");
				startActivity(intent);
			}});
        
        strastar = (TextView)findViewById(R.id.strastar);
        strastar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CompanyInfoWebView.class);
				intent.putExtra("address", "http://www.studio.example");
				startActivity(intent);
			}});
	}
	
}
