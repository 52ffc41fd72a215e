/*
 * Reads the fields of an appcheckout document from a raw resource or from a file into public
 * strings, taking the first occurrence of each tag anywhere in the document. Every constructor
 * goes through load, and every failure is caught and logged, so an unreadable source gives an
 * object whose fields are all "". The static text helper is shared with AppCheckout.
 */
package com.galvalor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * appcheckout.xml (raw appcheckout, StorageDir2()/.<ais>/appcheckout.xml, checkout 응답):
 * <appcheckout><errors><code/><message/></errors><ais/><template/><icon_name/><appversion/>
 * <dataversion/><embed/><timeout/><checkouturl/></appcheckout>
 * 읽지 못한 값은 모두 "" 로 남고, 생성자는 예외를 던지지 않는다.
 */
public class AppCheckoutNew {
	static final String TAG = "BINDAPP_AppCheckoutNew";

	public String ais = "";
	public String embed = "";
	public String timeout = "";
	public String errors_code = "";
	public String icon_name = "";
	public String appversion = "";

	public AppCheckoutNew(Context c, int rawResId) {
		// A resource id of 0 means no resource was found, and the object keeps its empty defaults.
		if (rawResId == 0) {
			Log.d(TAG, "no raw appcheckout");
			return;
		}
		try {
			load(c.getResources().openRawResource(rawResId));
		} catch (Exception e) {
			Log.e(TAG, "raw appcheckout: " + e.toString());
		}
	}

	public AppCheckoutNew(File f) {
		try {
			load(new FileInputStream(f));
		} catch (Exception e) {
			Log.d(TAG, f + ": " + e.toString());
		}
	}

	/**
	 * The user agent and session are those of the download that brought the file; the file itself
	 * is read locally.
	 */
	public AppCheckoutNew(File f, String userAgent, String sessKey, String sessData) {
		// The extra arguments are ignored, so this behaves exactly like the File constructor.
		this(f);
	}

	private void load(InputStream is) throws Exception {
		Document doc = GlobalFunctions.parseXMLtoDOM(is);
		ais = text(doc, "ais");
		embed = text(doc, "embed");
		timeout = text(doc, "timeout");
		// errors_code comes from the first "code" element anywhere in the document, not only from
		// one inside errors.
		errors_code = text(doc, "code");
		icon_name = text(doc, "icon_name");
		appversion = text(doc, "appversion");
		Log.d(TAG, "ais=" + ais + " embed=" + embed + " timeout=" + timeout + " code=" + errors_code);
	}

	static String text(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		if (nl.getLength() == 0)
			return "";
		// Only the first child node of the first match is read and trimmed. An empty element gives
		// "", and so does a first child whose node value is null, such as a nested element.
		Node n = nl.item(0).getFirstChild();
		return (n == null || n.getNodeValue() == null) ? "" : n.getNodeValue().trim();
	}
}
