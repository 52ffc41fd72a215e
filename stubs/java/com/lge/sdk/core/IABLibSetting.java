/*
 * Stand-in for the LG in-app billing SDK's (com.lge.sdk) settings object. Billing stand-in: it answers
 * unpaid. The device counts as signed in to the store with nothing bought: the purchased list
 * comes back empty (OnReadyPurchasedList, posted on the UI thread).
 */
package com.lge.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lge.sdk.xml.XmlItemDetail;
import com.lge.sdk.xml.XmlPurchasedItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IABLibSetting implements Serializable {

	static final String TAG = "IABLibSetting";
	static final String USER_SEQ_NO = "local";

	transient OnIABLibListener mListener;

	public List<XmlPurchasedItem> XML_PURCHASED_LIST = new ArrayList<XmlPurchasedItem>();
	public List<XmlItemDetail> XML_ITEM_LIST = new ArrayList<XmlItemDetail>();
	public XmlItemDetail XML_ITEM_DETAIL = null;

	public static IABLibSetting getInstance(Context context, int mode, String appId, String itemId, OnIABLibListener listener) {
		IABLibSetting setting = new IABLibSetting();
		setting.mListener = listener;
		return setting;
	}

	public String getUserSeqNo() {
		return USER_SEQ_NO;
	}

	public void getPurchasedList(String appId, String userSeqNo) {
		Log.d(TAG, "getPurchasedList app=" + appId + " user=" + userSeqNo + ": none bought");
		new Handler().post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.OnReadyPurchasedList(new IABLibEvent());
			}
		});
	}
}
