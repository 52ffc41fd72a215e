/*
 * Stand-in for the Android Market in-app billing (v2) sample's BillingService. Billing stand-in:
 * it answers unpaid. A purchase request is answered RESULT_USER_CANCELED; a restore reports the
 * items in sPurchased (which only a test's own call fills) and then RESULT_OK.
 */
package com.android.iabin;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class BillingService {

	static final String TAG = "BillingService";

	/* Bought items a restore reports; only a test's own call adds to it */
	static final ArrayList<String> sPurchased = new ArrayList<String>();

	public class RequestPurchase {
		public String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	public BillingService() {
	}

	public void setContext(Context context) {
	}

	public boolean requestPurchase(String productId, String type, String payload) {
		Log.d(TAG, "requestPurchase " + productId + " type=" + type + ": not paid");
		ResponseHandler.requestPurchaseResponse(new RequestPurchase(productId), Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		Log.d(TAG, "restoreTransactions purchased=" + sPurchased);
		for (int i = 0; i < sPurchased.size(); i++) {
			ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, sPurchased.get(i), 1, System.currentTimeMillis(), null);
		}
		ResponseHandler.restoreTransactionsResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
