/*
 * Builds an introduction screen from the values in AppData: an image, the author and app
 * descriptions, and a row of link buttons. Each link button is hidden when its active flag is "0"
 * or its value is at most one character long. Tapping a button opens an external browser, the
 * in-app Webview, a mail composer or CompanyInfoActivity. The comment button is wired in onStart
 * and opens the comment list with extras taken from AppData. A banner ad is added only when the
 * global ad option and the per-app ad flag both allow it.
 */
package com.galvalor.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.album.ais00000002604.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.List;

public class AppInfoNewActivity extends BaseClearActivity {

	private final String TAG="BINDAPP_AppInfoNewActivity";
	TextView mTitle;
	Button mbtnPrev;
	Button mInfo;
	Button mbtnTwitter;
	Button mbtnFacebook;
	Button mbtnEMail;
	Button mbtnBrowser;
	Button mbtnGoogleMarket;
	Button mbtnAppleMarket;
	Button mbtnCompanyInfo;
	Button mbtn_comments;
	ImageView mProfile;
	
	TextView mAuthorDesc;
	TextView mAppDesc;
	
	Context mContext = null;
	Handler mHandler = new Handler();
	AppData appData;
	LinearLayout mContainer;
	TextView mtv_comment;
	@Override
	protected int getContentViewId() {
		// BaseClearActivity.onDestroy passes this container id to ViewUnbindHelper, so it must
		// name the root view that holds this screen's widgets.
		return R.id.ll_mainViewContainer;
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appinfonew);
        
        // Stores this screen in a shared static field, so any code that reads
        // GlobalOptions.mContext afterwards sees the screen created most recently.
        GlobalOptions.mContext = AppInfoNewActivity.this;
        mContext = AppInfoNewActivity.this;
        // Every text, image path and link used below is read from this one AppData instance, and
        // the click listeners read it again later.
        appData = new AppData();
        mTitle = (TextView)findViewById(R.id.title);
        mTitle.setText("Introduction");
        
        mbtnPrev = (Button)findViewById(R.id.btn_back);
        mbtnPrev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});

        mProfile = (ImageView)findViewById(R.id.image);
        // The file path is appData.dir() joined directly to appinfo_image, and the second argument
        // is passed through unchanged.
        mProfile.setImageBitmap(GlobalFunctions.getBitmapFromFile(appData.dir() + appData.appinfo_image, 2));

        mAuthorDesc = (TextView)findViewById(R.id.authordesc);
        mAuthorDesc.setText(appData.appinfo_authordesc);
        mAppDesc = (TextView)findViewById(R.id.appdesc);
        mAppDesc.setText(appData.appinfo_appdesc);
        
        mbtnTwitter = (Button)findViewById(R.id.twitter);
        mbtnTwitter.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(appData.sns_twitter));
                startActivity(intent);
				
			}});
        
        // Same hide rule as for every link button: a flag of "0", or a value of length 0 or 1,
        // hides the button. A one-character placeholder such as "-" therefore counts as no link.
        if(appData.sns_twitter_active.equals("0") || appData.sns_twitter.length() <= 1)
        {
        	mbtnTwitter.setVisibility(View.GONE);
        }
        
        mbtnFacebook = (Button)findViewById(R.id.facebook);

        mbtnFacebook.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Unlike the other link buttons, this one opens the address inside the app's own
				// Webview, passed as the "address" extra, and not in an external app.
				Intent intent = new Intent(mContext, Webview.class);
				intent.putExtra("address", appData.sns_facebook);
				startActivity(intent);
			}});

        if(appData.sns_facebook_active.equals("0") || appData.sns_facebook.length() <= 1)
        {
        	mbtnFacebook.setVisibility(View.GONE);
        }

        mbtnEMail = (Button)findViewById(R.id.mail);
        mbtnEMail.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				 emailIntent.setType("text/plain");
				 
				 // prefer the Gmail app when it is installed
				 PackageManager pm = getPackageManager();
				 // Lists every installed activity that accepts a plain-text ACTION_SEND, so that a
				 // preferred mail app can be chosen from them.
				 List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
				 ResolveInfo best = null;
				 // The loop never breaks, so if several entries match, the last one in the list
				 // wins. If none matches, the intent stays implicit and the system resolves it.
				 for(final ResolveInfo info : matches)
				 	if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
				  if (best != null)
				   emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				  // EXTRA_EMAIL expects an array of addresses, so the single configured address is
				  // wrapped in a one-element array.
				  String[] title = { appData.sns_email };
				  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, title);
				  startActivity(emailIntent);
			}});
        
        if(appData.sns_email_active.equals("0") || appData.sns_email.length() <= 1)
        {
        	mbtnEMail.setVisibility(View.GONE);
        }
        
        mbtnBrowser = (Button)findViewById(R.id.browser);

        mbtnBrowser.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                
                if(appData.sns_browser.indexOf("http:") < 0 && appData.sns_browser.indexOf("https:") < 0) {
                	intent.setData(Uri.parse("http://" + appData.sns_browser));
                } else {
                	intent.setData(Uri.parse(appData.sns_browser));
                }
                startActivity(intent);
			}});

        if(appData.sns_browser_active.equals("0") || appData.sns_browser.length() <= 1)
        {
        	mbtnBrowser.setVisibility(View.GONE);
        }
        
        mbtnGoogleMarket = (Button)findViewById(R.id.googlemarket);
        mbtnGoogleMarket.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(appData.sns_googlemarket));
                startActivity(intent);
				
			}});
        if(appData.sns_googlemarket_active.equals("0") || appData.sns_googlemarket.length() <= 1)
        {
        	mbtnGoogleMarket.setVisibility(View.GONE);
        }
        
        mbtnAppleMarket = (Button)findViewById(R.id.applemarket);
        mbtnAppleMarket.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(appData.sns_applemarket));
                startActivity(intent);
				
			}});
        if(appData.sns_applemarket_active.equals("0") || appData.sns_applemarket.length() <= 1)
        {
        	mbtnAppleMarket.setVisibility(View.GONE);
        }
        
        // This button has no hide check, so it always stays visible.
        mbtnCompanyInfo = (Button)findViewById(R.id.companyinfo);
        mbtnCompanyInfo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CompanyInfoActivity.class);
				startActivity(intent);
			}});

		//adview
		if (GlobalOptions.admob_option.equals("admob_selectable".toUpperCase()) && appData.setting_adflag.equals("true"))// admob 
		{
				AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admob_key));
				LinearLayout layout = (LinearLayout)findViewById(R.id.ll_ad2);
				layout.addView(adView);
				adView.loadAd(new AdRequest());
				Log.d("GlobalOptions","[true:admob ok]GlobalOptions.admob_option="+GlobalOptions.admob_option);    			

		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
        //mbtn_comments
   	 
       mbtn_comments = (Button)findViewById(R.id.btn_comments);    	
   	 	// Because this is set in onStart, the listener is attached again every time the screen
   	 	// comes back into view, and each time it replaces the previous one on the same button.
   	 	mbtn_comments.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				String title = appData.cover_title;
				// An empty cover title falls back to the author description, so the comment list
				// always gets some title text.
				if(title.equals(""))
				{
					title = appData.appinfo_authordesc;
				}
				
				Intent it = new Intent(mContext, ActAppCommentNoticeList.class);  
				it.putExtra("title", title);
				it.putExtra("desc", appData.appinfo_appdesc);
				it.putExtra("template", appData.setting_template);
				it.putExtra("ais", appData.setting_ais);
				it.putExtra("reply_type", "9");
				// Builds setting_ais followed by "@"; for example, an ais of "123" gives "123@".
				it.putExtra("reply_string", String.format("%s%s", appData.setting_ais, "@"));
				
				startActivity(it); 
				
				// Swaps the button background to the information_btn_comment_n drawable once the
				// comment list has been launched.
				mbtn_comments.setBackgroundResource(R.drawable.information_btn_comment_n);
				
			}});
	} 
     
	@Override
	protected void onResume() {
		super.onResume();
	} 
     
	@Override
	protected void onStop()
	{
		super.onStop();
	} 
}
