/*
 * Downloads an account's app list as XML into a local file, then parses that file into result,
 * errmsg and a list of Item records. The calls must come in order: downXML fetches with the
 * session id given at construction, and loadXML reads whatever file is on disk at that moment. The
 * file path is fixed, so every download overwrites the file that loadXML reads.
 */
package com.galvalor;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * viewer 계정의 앱 목록 (AppViewActivity). Login 과 같은 방식: downXML 로 받아 저장하고 loadXML 로 읽는다.
 */
public class AppList {
	/*
	<applist>
		<result>1</result>
		<errmsg>OK</errmsg>
		<item><ais/><dataversion/><iconurl/><appname/><template/><update/></item>
	</applist>
	 */

	static final String TAG = "BINDAPP_AppList";

	public static class Item {
		public String ais = "";
		public String dataversion = "";
		public String iconurl = "";
		public String appname = "";
		public String template = "";
		public String update = "";
	}

	String mSessid;

	/* symmetric with XML file */
	public String result = "-1";
	public String errmsg = "";
	public ArrayList<Item> data = new ArrayList<Item>();

	public AppList(String sessid) {
		mSessid = sessid;
	}

	public String localfile() {
		return GlobalOptions.StorageDir2() + "/applist.xml";
	}

	public String downurl() {
		// Uri.encode percent-encodes the session id, so characters such as '&' or spaces cannot
		// break the query string.
		return GlobalOptions.applisturl + "?sessid=" + Uri.encode(mSessid);
	}

	/**
	 * Returns the byte count written; 0 or less means nothing usable was saved.
	 */
	public int downXML() {
		return GlobalFunctions.saveRemoteURLtoLocalFile(downurl(), localfile());
	}

	/**
	 * result keeps "-1" when the file has no result element. loadXML appends to data without
	 * clearing it, so calling it twice on one object lists every item twice. It returns null on
	 * any failure, including a file with no applist root, where item(0) is null and getChildNodes
	 * throws.
	 */
	public AppList loadXML() {
		try {
			Document doc = GlobalFunctions.parseXMLtoDOM(localfile());
			Node root = doc.getElementsByTagName("applist").item(0);
			NodeList lista = root.getChildNodes();
			// Only direct children of the root are examined; whitespace text nodes and unknown
			// names match no branch and are skipped.
			for (int i = 0; i < lista.getLength(); i++) {
				Node node = lista.item(i);
				String name = node.getNodeName();
				if (name.equals("result"))
					result = text(node);
				else if (name.equals("errmsg"))
					errmsg = text(node);
				else if (name.equals("item"))
					data.add(item(node));
			}
			Log.d(TAG, "result=" + result + " items=" + data.size());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}

	Item item(Node node) {
		Item it = new Item();
		// Unknown child names are ignored, and fields with no matching child stay "".
		NodeList fields = node.getChildNodes();
		for (int i = 0; i < fields.getLength(); i++) {
			Node f = fields.item(i);
			String name = f.getNodeName();
			if (name.equals("ais"))				it.ais = text(f);
			else if (name.equals("dataversion"))	it.dataversion = text(f);
			else if (name.equals("iconurl"))		it.iconurl = text(f);
			else if (name.equals("appname"))		it.appname = text(f);
			else if (name.equals("template"))		it.template = text(f);
			else if (name.equals("update"))			it.update = text(f);
		}
		return it;
	}

	static String text(Node node) {
		// The value is not trimmed, and an element whose first child is another element yields
		// null rather than "".
		return node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : "";
	}
}
