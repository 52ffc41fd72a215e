/*
 * Stand-in for the Android Market in-app billing (v2) sample's Consts: the response codes and
 * purchase states google.java reads. Billing stand-in, answers unpaid.
 */
package com.android.iabin;

public class Consts {

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
