/*
 * Stand-in for the Samsung Apps in-app purchase SDK's item information (billing stand-in):
 * the price fields samsung.java reads.
 */
package com.samsungapps.plasma;

public class ItemInformation {

	private boolean mCurrencyUnitHasPenny;
	private double mItemPrice;
	private boolean mCurrencyUnitPrecedes;
	private String mCurrencyUnit;

	public boolean getCurrencyUnitHasPenny() {
		return mCurrencyUnitHasPenny;
	}

	public double getItemPrice() {
		return mItemPrice;
	}

	public boolean getCurrencyUnitPrecedes() {
		return mCurrencyUnitPrecedes;
	}

	public String getCurrencyUnit() {
		return mCurrencyUnit;
	}
}
