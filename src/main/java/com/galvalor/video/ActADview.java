/*
 * Shows an ad image whose address comes from the launching Intent, and opens an app-store detail
 * page when the image is tapped. onCreate hides the ad frame, fills the "adurl" pattern with the
 * screen density, sizes the image for three densities and loads its bitmap. onStart then shows the
 * frame one second later through mHandler. Tapping the image calls gotoAdPage with the
 * "return_store" and "appid" extras and then finishes; the close button only finishes.
 */
package com.galvalor.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galvalor.GlobalFunctions;
import com.galvalor.album.ais00000002604.R;

public class ActADview extends Activity {
	private final String TAG="BINDAPP_ActADview";
    private Context mContext=this;
    private Handler mHandler=new Handler();
    private Animation ani=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actadview);                
        Log.d(TAG,"onCreate invoked");
        
        FrameLayout fl=(FrameLayout)this.findViewById(R.id.fl_adview);
        // Stays hidden until the runnable posted in onStart makes it visible.
        fl.setVisibility(View.GONE);
        
        Button btn_close=(Button)this.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        // 화면사이즈 얻기
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        
        // 이미지 로드
        final String adurl=String.format(getIntent().getStringExtra("adurl"),mDisplayMetrics.densityDpi);
        final String return_store=getIntent().getStringExtra("return_store");
        final String appid=getIntent().getStringExtra("appid");
        Log.d(TAG,String.format("%s:%s:%s", appid,return_store,adurl));
        ImageView iv_ad=(ImageView)this.findViewById(R.id.iv_ad);
        iv_ad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoAdPage(return_store, appid);
				// gotoAdPage runs first, so the store Intent is started from this activity before
				// it closes.
				finish();
			}
		});
                
        //이미지에 사이즈 적용
        if(mDisplayMetrics.densityDpi == 160) {
        	iv_ad.setLayoutParams(new FrameLayout.LayoutParams(285,410,Gravity.CENTER));
        } else if(mDisplayMetrics.densityDpi == 240) {
        	iv_ad.setLayoutParams(new FrameLayout.LayoutParams(440,630,Gravity.CENTER));
        } else if(mDisplayMetrics.densityDpi == 320) {
        	iv_ad.setLayoutParams(new FrameLayout.LayoutParams(660,960,Gravity.CENTER));
        }
        Log.d(TAG,"mDisplayMetrics.densityDpi="+mDisplayMetrics.densityDpi+" adurl="+adurl);        
        iv_ad.setImageBitmap(GlobalFunctions.GetImageFromURL(adurl));
    }    
    
    @Override
    public void onStart() {
        super.onStart();
        mHandler.postDelayed(new Runnable() {					
			@Override
			public void run() {
				FrameLayout fl=(FrameLayout)findViewById(R.id.fl_adview);
		        fl.setVisibility(View.VISIBLE);
			}
		}, 1000);
    }
    
    /**
 	 * 4대 이스토어 각각의 어플리케이션 상세정보 페이지로 이동.
 	 */
 	private void gotoAdPage(String return_store, String appid) {
 		try {
 			if(return_store.equals("google")) {			
 				Intent it2=new Intent(Intent.ACTION_VIEW);
 				it2.setData(Uri.parse(String.format("market://details?id=%s", appid)));
 				startActivity(it2);		
 			} else if(return_store.equals("skt")) {
 				// Every "OA" in the id becomes "00" before the id is placed in the web address.
 				appid=appid.replace("OA", "00");
 				Intent it2=new Intent(Intent.ACTION_VIEW);
 				// http 주소
 				it2.setData(Uri.parse(String.format("http://tsto.re/%s", appid)));
 				startActivity(it2);	
 			} else if(return_store.equals("kt")) {
 				Intent it=new Intent(Intent.ACTION_VIEW);
 		        // This branch targets the receiver by MIME type instead of a URI and passes the id
 		        // as P_ID.
 		        it.setType("vnd.kt.olleh.storefront/detail.kt.olleh.storefront");
 		        it.putExtra("CONTENT_TYPE","APPLICATION");
 		        it.putExtra("P_TYPE","c");
 		        it.putExtra("P_ID",appid);
 		        it.putExtra("N_ID","");
 		        it.putExtra("IS_ADULT","");
 		        it.putExtra("CAT_TYPE","");
 		        startActivity(it);
 			} else if(return_store.equals("lgu")) {
 					Intent it2=new Intent("ozstore.external.linked");
 					it2.setData(Uri.parse("ozstore://STORE/PID="+appid));
 					startActivity(it2);
 			}
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 	}
}
