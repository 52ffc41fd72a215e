/*
 * Shows an app introduction screen built from AppData: a profile image, author and app
 * descriptions, and a row of link buttons for Twitter, Facebook, email, a website and two app
 * stores, plus company info. A link button is hidden when its active flag is "0" or its target
 * string is at most one character long. onCreate builds the view and listeners, and onStart wires
 * the comments row. That row opens the comment list with the app's title, template and ais. An
 * AdMob banner is added only when the global ad option and the app's ad flag both allow it.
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

public class AppInfoActivity extends BaseClearActivity {
	Button mbtnPrev;
	AppData appData;		
	TextView mTitle;
	ImageView mProfile;
	TextView mAuthorDesc;
	TextView mAppDesc;
	LinearLayout mContainer;
	Button mbtnFacebook;
	Button mbtnTwitter;
	Button mbtnEMail;
	Button mbtnBrowser;
	Button mbtnGoogleMarket;
	Button mbtnAppleMarket;
	Button mInfo;
	Button mbtnCompanyInfo;
	LinearLayout mll_comments;
	TextView mtv_comment;	
	Context mContext = null;	
	Handler mHandler = new Handler();
	
	@Override
	protected int getContentViewId() {
        // Gives the BaseClearActivity base class the id of the main view container.
        return R.id.ll_mainViewContainer;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.appinfo);
        
        // Points the shared GlobalOptions.mContext at this activity, as ActAppCommentWrite also
        // does when it is created.
        GlobalOptions.mContext = this;       
        mContext = this;
        // This AppData instance is read by onCreate and by every listener, including the comments
        // row set up in onStart.
        appData  = new AppData();
        
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText("Introduction");		
		
		mbtnPrev = (Button)findViewById(R.id.prev);
		mbtnPrev.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){
						AppInfoActivity.this.finish();
					}
				}
			);
		
        mProfile = (ImageView) findViewById(R.id.image);
        // The image path is the AppData directory joined with the appinfo_image file name.
        mProfile.setImageBitmap(GlobalFunctions.getBitmapFromFile(appData.dir() + appData.appinfo_image, 2));        
              
        mAuthorDesc = (TextView) findViewById(R.id.authordesc);
        mAuthorDesc.setText(appData.appinfo_authordesc);				

		mAppDesc = (TextView) findViewById(R.id.appdesc);
		mAppDesc.setText(appData.appinfo_appdesc);
		
		mbtnTwitter = (Button)findViewById(R.id.twitter);
		mbtnTwitter.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){						
						Intent intent = new Intent();
		                intent.setAction("android.intent.action.VIEW");
		                intent.addCategory("android.intent.category.BROWSABLE");
		                // VIEW plus BROWSABLE lets any browser or app that handles this URI open
		                // it.
		                intent.setData(Uri.parse(appData.sns_twitter));
		                startActivity(intent);	
					}
				}
			);
		
		// Visibility rule shared by every link button: hidden when the flag is "0" or the value
		// has at most one character, so an empty or one-character address hides it; the listener
		// stays attached but cannot be tapped.
		if(appData.sns_twitter_active.equals("0") || appData.sns_twitter.length() <= 1){
			mbtnTwitter.setVisibility(View.GONE);
		}				
		
		mbtnFacebook = (Button)findViewById(R.id.facebook);
		mbtnFacebook.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){						
					      // Facebook opens inside the app's own Webview activity, passing the
					      // address as an extra, rather than through an external VIEW intent.
					      Intent intentt = new Intent(mContext, Webview.class);           
					      intentt.putExtra("address", appData.sns_facebook);         
					      startActivity(intentt);
					}
				}
			);
		
		if(appData.sns_facebook_active.equals("0") || appData.sns_facebook.length() <= 1){
			mbtnFacebook.setVisibility(View.GONE);
		}				
		
		mbtnEMail = (Button)findViewById(R.id.mail);
		mbtnEMail.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){						
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						 
						// Prefer the Gmail app when it is installed
						PackageManager pm = getPackageManager();
						List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
						ResolveInfo best = null;
						// The loop keeps the last match, so if several mail apps qualify, the one
						// listed last is used.
						for(ResolveInfo info : matches)
						    if (info.activityInfo.packageName.endsWith(".gm") ||
						        info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
						// With no match the intent stays implicit, and the system picks a handler
						// for ACTION_SEND.
						if (best != null)
						    intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
						 
						// EXTRA_EMAIL expects a String array, so the single address is wrapped in
						// one.
						String[] title = { appData.sns_email };
						intent.putExtra(Intent.EXTRA_EMAIL, title);
						startActivity(intent);
						
					}
				}
			);
		
		if(appData.sns_email_active.equals("0") || appData.sns_email.length() <= 1){
			mbtnEMail.setVisibility(View.GONE);
		}				
		
		mbtnBrowser = (Button)findViewById(R.id.browser);
		mbtnBrowser.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){						
						Intent intent = new Intent();
		                intent.setAction("android.intent.action.VIEW");
		                if(appData.sns_browser.indexOf("http:") < 0 && appData.sns_browser.indexOf("https:") < 0)
		                	intent.setData(Uri.parse("http://" + appData.sns_browser));
		                else
		                	intent.setData(Uri.parse(appData.sns_browser));
		                startActivity(intent);		                						
					}
				}
			);
		if(appData.sns_browser_active.equals("0") || appData.sns_browser.length() <= 1){
			mbtnBrowser.setVisibility(View.GONE);
		}
		
		mbtnGoogleMarket = (Button)findViewById(R.id.googlemarket);
		mbtnGoogleMarket.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){						
						Intent intent = new Intent();
		                intent.setAction("android.intent.action.VIEW");
		                intent.addCategory("android.intent.category.BROWSABLE");
		                intent.setData(Uri.parse(appData.sns_googlemarket));
		                startActivity(intent);	
					}
				}
			);
		if(appData.sns_googlemarket_active.equals("0") || appData.sns_googlemarket.length() <= 1){
			mbtnGoogleMarket.setVisibility(View.GONE);
		}
		
		mbtnAppleMarket = (Button)findViewById(R.id.applemarket);
		mbtnAppleMarket.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){						
						Intent intent = new Intent();
		                intent.setAction("android.intent.action.VIEW");
		                intent.addCategory("android.intent.category.BROWSABLE");
		                intent.setData(Uri.parse(appData.sns_applemarket));
		                startActivity(intent);	
					}
				}
			);
		
		if(appData.sns_applemarket_active.equals("0") || appData.sns_applemarket.length() <= 1){
			mbtnAppleMarket.setVisibility(View.GONE);
		}
		
		mbtnCompanyInfo = (Button)findViewById(R.id.companyinfo);
		mbtnCompanyInfo.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){						
						Intent intent = new Intent(mContext, CompanyInfoActivity.class);
		                startActivity(intent);
					}
				}
			);
		
		// Both conditions are needed: admob_option must equal "ADMOB_SELECTABLE" and
		// setting_adflag must be the string "true". The banner is then added to ll_ad2 and loaded.
		if(GlobalOptions.admob_option.equals("admob_selectable".toUpperCase()) && appData.setting_adflag.equals("true")){
			AdView ad = new AdView(this, AdSize.BANNER,  getString(R.string.admob_key));
			LinearLayout layout = (LinearLayout) findViewById(R.id.ll_ad2);
			layout.addView(ad);
			
			ad.loadAd(new AdRequest());		
			Log.d("GlobalOptions", "[true:admob ok]GlobalOptions.admob_option=" + GlobalOptions.admob_option);
		}
    }
	
	@Override
    protected void onStart(){
    	super.onStart();
    	
    	// Wired in onStart, so the listener is set again each time the screen becomes visible,
    	// replacing the earlier one.
    	mll_comments = (LinearLayout)findViewById(R.id.ll_comments);
    	
    	mll_comments.setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {			
						String title = appData.cover_title;
						// Falls back to the author description when the cover title is empty.
						if(title.equals("")) title = appData.appinfo_authordesc;
						
						Intent it = new Intent(mContext, ActAppCommentNoticeList.class);
						it.putExtra("title", title);
						it.putExtra("desc", appData.appinfo_appdesc);
						it.putExtra("template", appData.setting_template);		            		
						it.putExtra("ais", appData.setting_ais);
						// These extras use the same names ActAppCommentWrite reads. reply_string
						// is ais plus "@", so ais "123" gives "123@", and reply_type "9" is one
						// that ActAppCommentWrite sends as "0".
						it.putExtra("reply_type", "9");
						it.putExtra("reply_string", String.format("%s%s", appData.setting_ais, "@"));
						startActivity(it);
						// The background change runs after the list activity is started, not as a
						// pressed state.
						mll_comments.setBackgroundResource(R.drawable.btn_notice1_nor);								
					}
				});
    }
	
    /**
     * onResume and onStop only call super.
     */
    @Override
    protected void onResume(){
    	super.onResume();
    }
    @Override
    protected void onStop(){
    	super.onStop();
    }
}
