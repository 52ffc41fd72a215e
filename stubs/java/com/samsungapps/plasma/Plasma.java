/*
 * Stand-in for the Samsung Apps in-app purchase SDK (Plasma). Billing stand-in: it answers
 * unpaid. A purchase finishes with status 100 (canceled, nothing bought); the purchased list
 * comes back with status 0 and no items. Answers are posted to the listener on the UI thread.
 */
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class Plasma {

	static final String TAG = "Plasma";

	private final String mItemGroupId;
	private final Handler mHandler = new Handler();
	private PlasmaListener mListener;
	private int mDeveloperFlag;

	public Plasma(String itemGroupId, Activity activity) {
		mItemGroupId = itemGroupId;
	}

	public void setPlasmaListener(PlasmaListener listener) {
		mListener = listener;
	}

	public void setDeveloperFlag(int flag) {
		mDeveloperFlag = flag;
	}

	public boolean requestPurchaseItem(final int transactionId, String itemId) {
		Log.d(TAG, "requestPurchaseItem group=" + mItemGroupId + " item=" + itemId + " developer=" + mDeveloperFlag + ": not paid");
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.onPurchaseItemFinished(transactionId, 100, null);
			}
		});
		return true;
	}

	public boolean requestPurchasedItemInformationList(final int transactionId, int startNum, int endNum) {
		Log.d(TAG, "requestPurchasedItemInformationList group=" + mItemGroupId + " " + startNum + "-" + endNum + ": none bought");
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.onPurchasedItemInformationListReceived(transactionId, 0, new ArrayList<PurchasedItemInformation>());
			}
		});
		return true;
	}
}
