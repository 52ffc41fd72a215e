/*
 * Stand-in for the Samsung Apps in-app purchase SDK's bought-item record (billing stand-in).
 */
package com.samsungapps.plasma;

public class PurchasedItemInformation {

	private String mItemId;

	public String getItemId() {
		// Always null here, unlike the SDK, which returns the bought item's ID.
		return mItemId;
	}
}
