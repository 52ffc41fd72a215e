/*
 * Runs one in-app billing request through the IABLib library and reports the outcome to
 * plugin.mPluginHandler. plugin starts this activity with the action "purchase" or "query" and the
 * extras mAID, mPID and mTIMEOUT. onCreate maps those ids through an optional metadata bundle,
 * builds an IABLibSetting with iabLibListener, and then either opens IABLibActivity for a result
 * or asks for the purchased list. Results come back through onActivityResult or the listener
 * callbacks. These forward to the handler and then close the activity by posting HANDLER_FINISH to
 * mRequest after a delay. The state lives in static fields, so the listener reads the values
 * onCreate stored.
 */
package com.android.iabin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lge.sdk.core.IABLibActivity;
import com.lge.sdk.core.IABLibEvent;
import com.lge.sdk.core.IABLibNoticeActivity;
import com.lge.sdk.core.IABLibSetting;
import com.lge.sdk.core.OnIABLibListener;
import com.lge.sdk.xml.XmlItemDetail;
import com.lge.sdk.xml.XmlPurchasedItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class lge extends Activity {

	final static String TAG = "iabin-lge";		
	static Context mContext = null;
	static Handler mRequest = null;
	/**
	 * Set when a query is issued; OnReadyPurchasedList measures the elapsed milliseconds from it.
	 */
	static long lQueryStart;
	
	static String action = null;
	static String mAID = null, mPID = null;
	/**
	 * Store-side ids after mapping through mBUNDLE; each falls back to the raw id when no mapping
	 * exists.
	 */
	static String rAID = null, rPID = null;
	/**
	 * mTIMEOUT is -1 when the caller sent no timeout extra, and any value of zero or less selects
	 * the no-timeout branch of OnReadyPurchasedList.
	 */
	static Integer mTIMEOUT = 0, rTIMEOUT = 0;
	static Bundle mBUNDLE = null;
	IABLibSetting SETTING = null;
	Intent INTENT = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG,"onCreate");
		mContext = this;
		
		action = getIntent().getAction();
		mAID = getIntent().getStringExtra("mAID");
		mPID = getIntent().getStringExtra("mPID");
		mTIMEOUT = getIntent().getIntExtra("mTIMEOUT", -1);
		Log.d(TAG,"ACTION="+ action + " mAID="+ mAID + " mPID="+ mPID + " mTIMEOUT="+ mTIMEOUT);
		
		// Both strings must be at least two characters; otherwise the activity closes without
		// calling the handler at all.
		if(action == null || action.length() < 2 ||mAID == null || mAID.length() < 2) {
			Log.d(TAG,"action or AID error");
			finish();
			return;
		}

		rAID = mAID;
		rPID = mPID;
		// Keys are app-side ids and values are store ids: if the bundle maps "coins" to "X1", rPID
		// becomes "X1", and an id with no entry is kept as given.
		mBUNDLE = util.getBundleFromMetaData(mContext, "IABINITEMS");
		if(mBUNDLE != null) {
			rAID = mBUNDLE.getString(mAID);
			if(rAID==null) rAID = mAID;
			// mPID is null for a whole-list query, so the lookup is skipped and rPID stays null.
			if(mPID != null)		rPID = mBUNDLE.getString(mPID);
			if(rPID==null) rPID = mPID;
		}
		
		// Must exist before any _finish call, since every exit path after this point posts its
		// finish message here.
		mRequest = new Handler() {
			@Override public void handleMessage(Message msg) {
				switch (msg.what) {
				case plugin.HANDLER_FINISH:  finish(); break;
				}
			}
		};		        			
		
		SETTING = IABLibSetting.getInstance(mContext
                		, 10
                		, rAID
                		, rPID
                		, iabLibListener
                );
		
		if(action.equalsIgnoreCase("purchase")) {
			INTENT = new Intent(mContext, IABLibActivity.class);
			INTENT.putExtra("com.lge.sdk.core.IABLibActivity.EXTRA_IAB_SETTING", SETTING);
			// The purchase outcome arrives in onActivityResult with request code 0.
			startActivityForResult(INTENT, 0 );		
		}
		else if(action.equalsIgnoreCase("query")) {
			String szUserID = SETTING.getUserSeqNo();
			// An empty user sequence number is treated as no signed-in user: the handler gets an
			// error and no list is requested.
			if( szUserID.trim().equals("") ) {
				Toast.makeText(mContext, "User not login." + szUserID, Toast.LENGTH_SHORT).show();
				if(plugin.mPluginHandler != null)   plugin.mPluginHandler.onError("User not login.");
				_finish(R.set.delayOnError);
			}
			else {
				SETTING.getPurchasedList(rAID, szUserID);	
			}	
			// Taken after the request call, and also on the not-logged-in path.
			lQueryStart = Calendar.getInstance().getTimeInMillis();
		}
		else {
			Log.d(TAG,"No action="+ action + " to operate");
			finish();
		}

    }
    
	/**
	 * Delays finish() by the given time instead of finishing at once; mRequest must already be
	 * set, which holds only after onCreate passed validation.
	 */
	public void _finish(long time){
		Message msg = new Message();
		msg.what = plugin.HANDLER_FINISH;
		msg.obj = null;
		mRequest.sendMessageDelayed(msg,time);
	}

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        String strPart = data.getExtras().getString( "IAB_ACTIVITY_FINISH_PART" );
    	String strCode = data.getExtras().getString( "IAB_ACTIVITY_FINISH_CODE" );
    	String strMsg  = data.getExtras().getString( "IAB_ACTIVITY_FINISH_NAME" );
        Log.d(TAG,"PurchaseResult Part="+ strPart + " Code=" + strCode + " Msg=" + strMsg);
        // Only result code 501001 counts as success. The handler then receives mPID, the app-side
        // id, not the mapped store id.
        if(resultCode == 501001) {
			if(plugin.mPluginHandler != null)   plugin.mPluginHandler.onPurchase(mPID);
            Log.d(TAG,"onPurchase" + rPID);
			_finish(R.set.delayOnFinish);
        }
        else {
            Toast.makeText(mContext, "PurchaseResultError\n" +
            		"Part="+ strPart + " Code="+ strCode + " Msg=" + strMsg, Toast.LENGTH_LONG).show();    
			if(plugin.mPluginHandler != null)   plugin.mPluginHandler.onError(strCode + ":" + strMsg);
            Log.d(TAG,"onError="+ strCode + ":" + strMsg);  
			_finish(R.set.delayOnError);
        }    
        
    }
    
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {

    	super.onPause();
    }

    @Override
    protected void onResume() {
	
    	super.onResume();
    }
    
    /**
     * Callbacks read their results from fields the library fills on SETTING, such as
     * XML_PURCHASED_LIST.
     */
    OnIABLibListener  iabLibListener = new OnIABLibListener()  {

		public void  OnNotice(IABLibEvent event)  {
			Log.v(TAG, "OnIABLibListener - OnNotice processMsg=" + event.processMsg);
			String url = event.processMsg;
			Intent intentNotice = new Intent(mContext, IABLibNoticeActivity.class);			
			intentNotice.putExtra("com.lge.sdk.core.IABLibNoticeActivity.URL", url);			
			mContext.startActivity(intentNotice);			
    	}

		@Override
		public void  OnReadyInApp(IABLibEvent event) {			
			Log.v(TAG, "OnIABLibListener - OnReadyInApp ");
        }
		
		@Override
		public void OnReadyPurchasedList(IABLibEvent event)  {  	
			Log.v(TAG, "OnIABLibListener - OnReadyPurchasedList  ");
			   			
			List<XmlPurchasedItem> PurchasedList = new ArrayList<XmlPurchasedItem>();
			// The list just allocated is replaced by the library's list.
			PurchasedList = SETTING.XML_PURCHASED_LIST;
	        
	        // With a timeout of 3000 and 1200 ms elapsed, the handler gets one onQuery with the
	        // store ids joined as "a,b,c", or "" when nothing was bought. With 3500 ms elapsed it
	        // gets onError("TIMEOUT:3500") instead.
	        if(mTIMEOUT > 0) {
	        	rTIMEOUT = (int) (Calendar.getInstance().getTimeInMillis() - lQueryStart);
	        	if(rTIMEOUT <= mTIMEOUT) {
	        		if(plugin.mPluginHandler != null) {
	        			if(PurchasedList.size() > 0) {
	        				String PIDs = PurchasedList.get(0).ITEM_ID;
	        				for(int i=1; i < PurchasedList.size(); i++) {
	        					PIDs += ("," + PurchasedList.get(i).ITEM_ID);
	        				}
	                		plugin.mPluginHandler.onQuery(PIDs);
	        			}
	        			else {
		                   	plugin.mPluginHandler.onQuery("");
	        			}
	        		}	        		
	        	}
	        	else {
					if(plugin.mPluginHandler != null)		plugin.mPluginHandler.onError("TIMEOUT:"+rTIMEOUT);
	        	}
	        }
	        else {  // no timeout given
	        	// Without a timeout, each purchased item produces its own onQuery call, and an
	        	// empty list produces none.
	        	for(int i=0; i < PurchasedList.size(); i++) {
        			if(plugin.mPluginHandler != null) {
        				String realPID = PurchasedList.get(i).ITEM_ID;
        				// map the store item id back to the app's item key
    		        	if(mBUNDLE != null) {
    		    			Set<String> mKEYS = mBUNDLE.keySet();
    		    			
    		    			// Reverse lookup: the first key whose value equals the store id,
    		    			// ignoring case, replaces it. An unmatched id is passed on unchanged.
    		    			for( String key : mKEYS ) {
    		    				String PID = mBUNDLE.getString(key);
    		    				if(PID != null && PID.equalsIgnoreCase(realPID)) {
    		    					Log.d(TAG,"match found mPID="+ key + " rPID="+ PID);    		    		    				
    		    					realPID = key;
    		    					break;
    		    				}
    		    			}    		    					
    		    		}    		    	
       		     		plugin.mPluginHandler.onQuery(realPID);
        			} 	      		    		
        		}
	        }

			// Runs on both the timeout and no-timeout paths, so the activity closes after every
			// list result.
			_finish(R.set.delayOnFinish);
			Log.v(TAG, "OnIABLibListener - OnReadyPurchasedList SIZE=" + PurchasedList.size());

   }

		@Override
		public void OnReadyItemList(IABLibEvent event)  {			
 	        Log.v(TAG, "OnIABLibListener - OnReadyItemList  ");
			
	        StringBuilder sb = new StringBuilder();
			List<XmlItemDetail> itemList = SETTING.XML_ITEM_LIST;		
 	        sb.append("[   Item List 조회    ]\n");				
			for(int i=0; i < itemList.size(); i++) {
				sb.append("ITEM_ID:" + itemList.get(i).ITEM_ID + "\n");
				sb.append("ITEM_TYPE:" + itemList.get(i).ITEM_TYPE + "\n");
				sb.append("CURRENCY:" + itemList.get(i).CURRENCY + "\n");
				sb.append("ITEM_PRICE:" + itemList.get(i).ITEM_PRICE + "\n");				
			}
			
			Log.v(TAG, "OnIABLibListener - OnReadyItemList SIZE:" + itemList.size());

		}

		@Override
		public void OnReadyItemDetail(IABLibEvent event)  {
			StringBuilder sb = new StringBuilder();
 	        Log.v(TAG, "OnIABLibListener - OnReadyItemDetail ");
 	        
 	        XmlItemDetail xmlItemDetail = SETTING.XML_ITEM_DETAIL;
 	        if( xmlItemDetail != null ) {
 	            sb.append("[   Item 상세 조회    ]\n");
 	            sb.append("ITEM_ID:" + xmlItemDetail.ITEM_ID + "\n");
 	            sb.append("ITEM_TYPE:" + xmlItemDetail.ITEM_TYPE + "\n");
 	            sb.append("CURRENCY:" + xmlItemDetail.CURRENCY + "\n");
 	            sb.append("ITEM_PRICE:" + xmlItemDetail.ITEM_PRICE + "\n");	    	 
 	        }
		}

		@Override
		public void OnProcess(IABLibEvent event)  {
 	        Log.v(TAG, "OnIABLibListener - OnProcess  ");
		}

		@Override
		public void  OnError(IABLibEvent event)  {
			Log.v(TAG, "OnIABLibListener - OnError ");
            String s = "Code=" + event.ERROR_CODE + ", Msg=" + event.ERROR_MSG;
			// The error reaches the handler as "code:msg", then the activity closes after the
			// error delay.
			if(plugin.mPluginHandler != null)   plugin.mPluginHandler.onError(event.ERROR_CODE + ":" + event.ERROR_MSG);
            Log.d(TAG, "onError="+ event.ERROR_CODE + ":" + event.ERROR_MSG);
			_finish(R.set.delayOnError);
		}
  
    };
}
