/*
 * Stand-in for the LG in-app billing SDK's (com.lge.sdk) listener interface (billing stand-in).
 */
package com.lge.sdk.core;

public interface OnIABLibListener {
	void OnNotice(IABLibEvent event);
	void OnReadyInApp(IABLibEvent event);
	void OnReadyPurchasedList(IABLibEvent event);
	void OnReadyItemList(IABLibEvent event);
	void OnReadyItemDetail(IABLibEvent event);
	void OnProcess(IABLibEvent event);
	void OnError(IABLibEvent event);
}
