/*
 * Holds the ais and dataversion of one app, either given directly or read from a checkout XML file
 * through AppCheckoutNew.text; a parse failure leaves the fields as they were and is only logged.
 */
package com.galvalor;

import android.util.Log;

import java.io.File;

import org.w3c.dom.Document;

/**
 * 뷰어에서 받을 앱 (ais, dataversion) 또는 받아온 appcheckout.xml 의 내용.
 * 형식은 AppCheckoutNew 와 같다. 읽지 못한 값은 "" 로 남는다.
 */
public class AppCheckout {
	static final String TAG = "BINDAPP_AppCheckout";

	public String ais = "";
	public String dataversion = "";
	/**
	 * Neither constructor sets checkouturl; while it is "", startCheckout falls back to the global
	 * checkout URL.
	 */
	public String checkouturl = "";

	public AppCheckout(String ais, String dataversion) {
		this.ais = ais;
		this.dataversion = dataversion;
	}

	public AppCheckout(File xml) {
		try {
			Document doc = GlobalFunctions.parseXMLtoDOM(xml.getPath());
			ais = AppCheckoutNew.text(doc, "ais");
			dataversion = AppCheckoutNew.text(doc, "dataversion");
		} catch (Exception e) {
			Log.d(TAG, xml + ": " + e.toString());
		}
		Log.d(TAG, "ais=" + ais + " dataversion=" + dataversion);
	}
}
