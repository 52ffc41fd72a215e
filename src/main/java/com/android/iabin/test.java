/*
 * Imitates the purchase and query requests without any store, driven by manifest meta-data.
 * IABINPURCHASE describes the items offered for purchase, IABINQUERY describes what a query
 * returns, and IABINITEMS maps IDs as in the store activity. A purchase shows an AlertDialog whose
 * Purchase button reports onPurchase and whose Cancel button simply closes. A query reports
 * straight from the meta-data and finishes at once. Purchase results are kept per item in the
 * static mBUNDLEResult, which lasts across launches in the same process, so a later query can see
 * them.
 */
package com.android.iabin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class test extends Activity {
	
	final static String TAG="iabin-test";
	
	static Context mContext=null;
	static Handler mRequest=null;
	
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
	 * mBUNDLEResult is keyed by IABINPURCHASE keys, created lazily, and never cleared in this
	 * class.
	 */
	static Bundle mBUNDLEPurchase=null;
	static Bundle mBUNDLEQuery=null;
	static Bundle mBUNDLEResult=null;
	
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
		
		if (action == null || action.length() < 2 ||
				mAID==null || mAID.length()<2) {
			Log.d(TAG,"action or AID error");
			finish();
			return;
		}
		
		rAID=mAID;
		rPID=mPID;
		mBUNDLE=util.getBundleFromMetaData(mContext,"IABINITEMS");
		if(mBUNDLE!=null) {
			rAID=mBUNDLE.getString(mAID);
			if(rAID==null) rAID=mAID;
			if(mPID!=null) rPID=mBUNDLE.getString(mPID);
			if(rPID==null) rPID=mPID;
		}
		
		if (action.equalsIgnoreCase("purchase")) {
			mBUNDLEPurchase=util.getBundleFromMetaData(mContext,"IABINPURCHASE");
			
			if(mBUNDLEResult==null) mBUNDLEResult=new Bundle();
			
			// Example: an entry "Gold Pack:1000:ok" splits into item, price and result. The result
			// "ok" is stored under the key as soon as the prompt is shown, whichever button is
			// pressed later. Keys match mPID ignoring case, and entries with fewer than three
			// fields show no prompt.
			if(mBUNDLEPurchase!=null&&mBUNDLEPurchase.size()>0) {
				Set<String> keys=mBUNDLEPurchase.keySet();
				Iterator<String> iter=keys.iterator();
				while(iter.hasNext()) {
					String key = iter.next();
					if(key.equalsIgnoreCase(mPID)) {
						// Entry format: item:price:result
						String itemApprove=mBUNDLEPurchase.getString(key);
						String[] itempriceresult=itemApprove.split(":");
						if(itempriceresult.length >= 3) {
							mBUNDLEResult.putString(key, itempriceresult[2]);
							String promptinfo="Item: "+itempriceresult[0]+"\nPrice: "+itempriceresult[1]+" won";
							promptPurchase("Purchase Test", promptinfo, "Purchase", "Cancel", rPID);
						}
					}
				}
			} else {
				// With no IABINPURCHASE bundle, or an empty one, a fixed sample item is offered
				// instead.
				String promptinfo="시험 상품(Sample Item)\n가격: 1000원";
				promptPurchase("구매하기(Purchase Test)", promptinfo, "구매하기(Purchase)", "취소(Cancel)", rPID);
			}
		} else if(action.equalsIgnoreCase("query")) {
			lQueryStart=Calendar.getInstance().getTimeInMillis();
			mBUNDLEQuery=util.getBundleFromMetaData(mContext,"IABINQUERY");
			if(mBUNDLEQuery!=null) {
				if(mBUNDLEResult==null) mBUNDLEResult=new Bundle();
				
				// Each IABINQUERY entry is item:state:result. An item qualifies when its stored
				// purchase result is "ok", or when its state is "purchased" and its query result
				// is "ok". A "timeout" result on any entry stops the scan and reports onError in
				// place of the list. Example: a="A:purchased:ok" and b="B:none:ok", with no
				// purchase results, give "a".
				if(mTIMEOUT>0) {
					String PIDs = null;
					String Error = null;
					Set<String> keys=mBUNDLEQuery.keySet();
					Iterator<String> iter=keys.iterator();
					while(iter.hasNext()) {
						String key = iter.next();
						// Entry format: item:state:result
						String[] itemhasresult=mBUNDLEQuery.getString(key).split(":");
						String resultpurchase="";
						String resultquery="";
						if(itemhasresult.length >= 3) {
							resultpurchase=mBUNDLEResult.getString(key);
							resultquery=itemhasresult[2];
							if(resultquery!=null && 
								resultquery.equalsIgnoreCase("timeout")) {
								Error=resultquery.trim();
								break;
							}
							if( (resultpurchase!=null && resultpurchase.equalsIgnoreCase("ok")) ||
								 (itemhasresult[1].equalsIgnoreCase("purchased") && (resultquery!=null && resultquery.equalsIgnoreCase("ok"))) ){
								if(PIDs==null) PIDs=key.trim();
								else PIDs+=","+key.trim();
							}
						}
					}
					// Reporting order: a timeout error first, then "null:NOITEMS" when nothing
					// qualified, otherwise one onQuery with the comma-joined keys in the bundle's
					// iteration order.
					if(Error!=null) {
						if(plugin.mPluginHandler!=null) {
							plugin.mPluginHandler.onError(mPID+":"+Error);
						}
					} else if(PIDs==null) {
						if(plugin.mPluginHandler!=null) {
							plugin.mPluginHandler.onError("null:NOITEMS");
						}
					} else {
						if(plugin.mPluginHandler!=null) plugin.mPluginHandler.onQuery(PIDs);
					}
				} else {
					// With no timeout and no product ID, each qualifying key gets its own onQuery
					// call, and nothing at all is reported when none qualify.
					if(mPID==null) {
						Set<String> keys=mBUNDLEQuery.keySet();
						Iterator<String> iter=keys.iterator();
						while(iter.hasNext()) {
							String key = iter.next();
							String[] itemhasresult=mBUNDLEQuery.getString(key).split(":");
							String resultpurchase="";
							String resultquery="";
							if(itemhasresult.length >= 3) {
								resultpurchase=mBUNDLEResult.getString(key);
								resultquery=itemhasresult[2];
								if( (resultpurchase!=null && resultpurchase.equalsIgnoreCase("ok")) ||
									 (itemhasresult[1].equalsIgnoreCase("purchased") && (resultquery!=null && resultquery.equalsIgnoreCase("ok"))) ){
									if(plugin.mPluginHandler!=null) {
										plugin.mPluginHandler.onQuery(key);
									}
								}
							}
						}
					} else {
						// With a product ID, only keys equal to mPID (ignoring case) are checked,
						// using the same qualifying rule.
						Set<String> keys=mBUNDLEQuery.keySet();
						Iterator<String> iter=keys.iterator();
						while(iter.hasNext()) {
							String key = iter.next();
							if(key.equalsIgnoreCase(mPID)) {
								String[] itemhasresult=mBUNDLEQuery.getString(key).split(":");
								String resultpurchase="";
								String resultquery="";
								if(itemhasresult.length >= 3) {
									resultpurchase=mBUNDLEResult.getString(key);
									resultquery=itemhasresult[2];
									if( (resultpurchase!=null && resultpurchase.equalsIgnoreCase("ok")) ||
										 (itemhasresult[1].equalsIgnoreCase("purchased") && (resultquery!=null && resultquery.equalsIgnoreCase("ok"))) ){
										if(plugin.mPluginHandler!=null) {
											plugin.mPluginHandler.onQuery(key);
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Without an IABINQUERY bundle, every query reports "null:NOITEMS".
				if(plugin.mPluginHandler!=null) {
					plugin.mPluginHandler.onError("null:NOITEMS");
				}
			}
			
			// Queries close at once, whereas a purchase stays open until a dialog button is
			// pressed.
			finish();
		} else {
			Log.d(TAG,"No action="+action+" to operate");
			finish();
		}
	}
	
	/**
	 * Both buttons close the activity; only the positive one reports onPurchase with the caller's
	 * mPID and shows a success toast.
	 */
	public void promptPurchase(String title, String message, String okButton, String cancelButton, String PID) {
		Dialog dlgPurchase = new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						test.this.finish();
					}
				})
				.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
	            		if(plugin.mPluginHandler!=null) {
	            			plugin.mPluginHandler.onPurchase(mPID);
	            		}
						Toast.makeText(mContext, "Purchase success for "+mPID, Toast.LENGTH_LONG).show();
	            		test.this.finish();
				   }
	    	})
	    	.create();
		dlgPurchase.show();
	}
	
	/**
	 * Same dialog shape as promptPurchase, but the positive button reports onQuery with mPID.
	 */
	public void promptQuery(String title, String message, String okButton, String cancelButton, String PID) {
		Dialog dlgPurchase = new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						test.this.finish();
					}
				})
				.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
	            		if(plugin.mPluginHandler!=null) {
	            			plugin.mPluginHandler.onQuery(mPID);
	            		}
						Toast.makeText(mContext, "Query success for "+mPID, Toast.LENGTH_LONG).show();
	            		test.this.finish();
				   }
	    	})
	    	.create();
		dlgPurchase.show();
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
}
