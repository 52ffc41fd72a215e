/*
 * Runs one in-app billing request through the Plasma library as a short-lived activity. onCreate
 * reads the action ("purchase" or "query"), the app ID and the optional product ID and timeout
 * from the launching intent, maps the IDs through the IABINITEMS meta-data bundle, and starts the
 * matching Plasma request. Plasma answers through the PlasmaListener callbacks, which report
 * results or errors to plugin.mPluginHandler and then call _finish, which posts HANDLER_FINISH to
 * mRequest so the activity closes after a delay. Request state lives in static fields, so a second
 * launch overwrites the values the first launch's callbacks read.
 */
package com.android.iabin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class samsung extends Activity implements PlasmaListener {

	final static String TAG="iabin-samsung";
	
	/**
	 * Holds the running activity; the callbacks use it as the context for their Toasts.
	 */
	static Context mContext=null;
	static Handler mRequest=null;
	
	/**
	 * The m-prefixed IDs are what the caller asked for; the r-prefixed ones are after IABINITEMS
	 * mapping and are what Plasma receives. mTIMEOUT is -1 when the intent has no such extra.
	 */
	static String action=null;
	static String mAID=null;
	static String mPID=null;
	static String rAID=null;
	static String rPID=null;
	static Integer mTIMEOUT=0;
	static Integer rTIMEOUT=0;
	static Bundle mBUNDLE=null;
	static long lQueryStart=0;
	
	/**
	 * Number of purchased items requested in one query call.
	 */
	private static final int __ITEM_LIST_REQUEST_COUNT = 15;
	/**
	 * Static so every request from any instance of this activity gets a new ID; the callbacks
	 * never compare it.
	 */
	private static int __transactionId = 0;
	private Plasma __plasma = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");
		mContext=this;
		action=getIntent().getAction();
		mAID=getIntent().getStringExtra("mAID");
		mPID=getIntent().getStringExtra("mPID");
		mTIMEOUT=getIntent().getIntExtra("mTIMEOUT", -1);
		Log.d(TAG,"ACTION="+action+" mAID="+mAID+" mPID="+mPID+" mTIMEOUT="+mTIMEOUT);
		
		// The action and the AID must each have at least two characters; otherwise the activity
		// closes without telling the plugin handler.
		if (action == null || action.length() < 2 ||
				mAID==null || mAID.length()<2) {
			Log.d(TAG,"action or AID error");
			finish();
			return;
		}
		
		// Map the requested IDs to store-specific IDs from the IABINITEMS meta-data, if present
		rAID=mAID;
		rPID=mPID;
		// Example: if IABINITEMS maps "gold" to "item01", an mPID of "gold" becomes an rPID of
		// "item01"; an ID with no entry keeps its own value.
		mBUNDLE=util.getBundleFromMetaData(mContext,"IABINITEMS");
		if(mBUNDLE!=null) {
			rAID=mBUNDLE.getString(mAID);
			if(rAID==null) rAID=mAID;
			if(mPID!=null) rPID=mBUNDLE.getString(mPID);
			if(rPID==null) rPID=mPID;
		}
		
		// Closing goes through this handler so that _finish can delay it with sendMessageDelayed.
		mRequest= new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case plugin.HANDLER_FINISH:
					samsung.this.finish();
					break;
				default:
					break;
				}
			}
		};
		
		this.__plasma = new Plasma(rAID, this);
		this.__plasma.setPlasmaListener(this);
		this.__plasma.setDeveloperFlag(plugin.DEBUG);
		
		if (action.equalsIgnoreCase("purchase")) {
			Log.d(TAG,"mPID="+mPID+" rPID="+rPID+" __transactionId="+__transactionId);
			// Post-increment, so the first request in the process uses ID 0.
			this.__plasma.requestPurchaseItem(__transactionId++, rPID);
		} else if(action.equalsIgnoreCase("query")) {
			this.__plasma.requestPurchasedItemInformationList(__transactionId++, 1, __ITEM_LIST_REQUEST_COUNT);
			// Taken right after the request is sent; the query callback subtracts it to get the
			// elapsed time.
			lQueryStart=Calendar.getInstance().getTimeInMillis();
		} else {
			Log.d(TAG,"No action="+action+" to operate");
			finish();
		}
	}
	
	/**
	 * Delay is in milliseconds and is passed to sendMessageDelayed.
	 */
	public void _finish(long delay) {
		Message msg=new Message();
		msg.what=plugin.HANDLER_FINISH;
		msg.obj=null;
		mRequest.sendMessageDelayed(msg,delay);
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
	
	@Override
	public void onItemInformationListReceived(int transactionId, int statusCode,
			ArrayList<ItemInformation> itemInformationList) {
		
	}
	
	@Override
	public void onPurchasedItemInformationListReceived(
			int transactionId,
			int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
		
		switch(statusCode) {
		case 0:
			// Timeout mode reports the whole list in one onQuery call. Example: with mTIMEOUT 5000
			// and a reply after 3200 ms, the IDs come out joined as "a,b,c" (an empty list gives
			// ""). With a reply after 6000 ms, onError("TIMEOUT:6000") is sent instead.
			if(mTIMEOUT>0) {
				rTIMEOUT=(int)(Calendar.getInstance().getTimeInMillis()-lQueryStart);
				if(rTIMEOUT<=mTIMEOUT) {
					if(plugin.mPluginHandler!=null) {
						String PIDs="";
						if(purchasedItemInformationList.size()>0) {
							PIDs=purchasedItemInformationList.get(0).getItemId();
							for (int i = 1; i < purchasedItemInformationList.size(); i++)
								PIDs+=","+purchasedItemInformationList.get(i).getItemId();
							plugin.mPluginHandler.onQuery(PIDs);
						} else
							plugin.mPluginHandler.onQuery("");
					}
				} else {
					if(plugin.mPluginHandler!=null) {
						plugin.mPluginHandler.onError("TIMEOUT:"+rTIMEOUT);
					}
				}
			} else {
				// Without a timeout, each item gets its own onQuery call. Its store ID is mapped
				// back by a linear scan of IABINITEMS values with a case-insensitive compare; the
				// first match wins and an unmatched ID is reported as is.
				for (int i = 0; i < purchasedItemInformationList.size(); i++) {
					if(plugin.mPluginHandler!=null) {
						String realPID=purchasedItemInformationList.get(i).getItemId();
						// Reverse-map the store item ID back to the app's item ID
						if(mBUNDLE!=null) {
							String PID="";
							Set<String> keys=mBUNDLE.keySet();
							Iterator<String> iter=keys.iterator();
							while(iter.hasNext()) {
								String key = iter.next();
								PID=mBUNDLE.getString(key);
								if(PID!=null&&PID.equalsIgnoreCase(realPID)) {
									Log.d(TAG, "match found mPID="+key+" rPID="+PID);
									realPID=key;
									break;
								}
							}
						}
						plugin.mPluginHandler.onQuery(realPID);
					}
				}
			}
			_finish(R.set.delayOnFinish);
	    	break;
		// Any non-zero status shows a toast, reports "null:NOITEMS" and closes after the error
		// delay.
		default:
			Log.d(TAG, "onPurchasedItemInformationListReceived error="+statusCode);
			Toast.makeText(mContext, "Failed to retrieve the purchase list", Toast.LENGTH_LONG).show();
			if(plugin.mPluginHandler!=null) plugin.mPluginHandler.onError("null:NOITEMS");
			_finish(R.set.delayOnError);
			break;
		}
		
	}
	
	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode,
			PurchaseTicket purchaseTicket) {
		
	}
	
	@Override
	public void onPurchaseItemFinished(
			int transactionId,
			int statusCode,
			PurchasedItemInformation purchasedItemInformation) {
		
		switch(statusCode) {
		case 0:
			// Reports the caller's own mPID, not the mapped rPID that was sent to Plasma.
			if(plugin.mPluginHandler!=null) plugin.mPluginHandler.onPurchase(mPID);
			Log.d(TAG, "onPurchaseItemFinished="+rPID);
			_finish(R.set.delayOnFinish);
			break;
		// Status 100 is handled as a cancel by the user and reported as "<mPID>:USER_CANCELED".
		case 100:
			Toast.makeText(mContext, "Canceled to purchase the item", Toast.LENGTH_LONG).show();
			if(plugin.mPluginHandler!=null) plugin.mPluginHandler.onError(mPID+":USER_CANCELED");
			_finish(R.set.delayOnError);
			break;
		default:
			Log.d(TAG, "onPurchaseItemFinished error="+statusCode);
			Toast.makeText(mContext, "Failed to purchase the item", Toast.LENGTH_LONG).show();
			if(plugin.mPluginHandler!=null) plugin.mPluginHandler.onError(mPID+":"+statusCode);
			_finish(R.set.delayOnError);
			break;
		}
		
	}
	
	/**
	 * Example: a price of 1000 gives "1000.00" when the currency has pennies and "1000" when it
	 * does not. The unit is put before or after that number as the item says. String.format uses
	 * the default locale, so the decimal separator follows it.
	 */
	private String getPriceStringWithCurrencyUnit(ItemInformation itemInformation) {
		String priceStringFormatString;
		if (itemInformation.getCurrencyUnitHasPenny()) {
			priceStringFormatString = "%.2f";
		} else {
			priceStringFormatString = "%.0f";
		}
		
		String priceString = String.format(priceStringFormatString, Double.valueOf(itemInformation.getItemPrice()));
		
		StringBuffer priceStringWithCurrencyUnitBuffer = new StringBuffer();
		if (itemInformation.getCurrencyUnitPrecedes()) {
			priceStringWithCurrencyUnitBuffer.append(itemInformation.getCurrencyUnit());
			priceStringWithCurrencyUnitBuffer.append(priceString);
		} else {
			priceStringWithCurrencyUnitBuffer.append(priceString);
			priceStringWithCurrencyUnitBuffer.append(itemInformation.getCurrencyUnit());
		}
		
		return priceStringWithCurrencyUnitBuffer.toString();
	}
}
