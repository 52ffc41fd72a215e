/*
 * Stand-in for the Android Market in-app billing (v2) sample's ResponseHandler: holds the one
 * registered PurchaseObserver and hands it BillingService's answers. Billing stand-in.
 */
package com.android.iabin;

public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) sPurchaseObserver = null;
	}

	static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
		if (sPurchaseObserver != null) sPurchaseObserver.postPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
	}

	static synchronized void requestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
	}

	static synchronized void restoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
	}
}
