package com.galvalor.previewer.classlist;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses a club list reply (popular, recommended, latest or search):
 * response/errors/code and the items of the first apps element. Items are read whatever the
 * code; "00" at characters 5-6 of the code means more pages follow. Never throws: a parse
 * failure is logged and keeps what was read before it.
 */
public class ClubAppList {
	private static final String TAG = "BINDAPP_ClubAppList";
	private String merrorcode = "ERR9999";
	public ArrayList<Item> data = new ArrayList<Item>();

	public class Item {
		public String ais = "";
		public String market_code = "";
		public String icon_image = "";
		public String app_name = "";
		public String app_desc = "";
		public String unitprice = "";			// 소수파트 떼버림
		public String unitprice_dollar = "";
	}

	public ClubAppList(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xml)));

			NodeList nodes = doc.getElementsByTagName("errors");
			if (nodes.item(0) != null) {
				nodes = nodes.item(0).getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					// A code shorter than 7 characters is not kept, so the default stays.
					if (node.getNodeName().equals("code") && node.getFirstChild() != null
							&& node.getFirstChild().getNodeValue().length() >= 7) {
						merrorcode = node.getFirstChild().getNodeValue();
					}
				}
			}

			nodes = doc.getElementsByTagName("apps");
			if (nodes.item(0) != null)
				nodes = nodes.item(0).getChildNodes();
			else
				nodes = null;

			for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (!node.getNodeName().equals("item"))
					continue;
				NodeList items = node.getChildNodes();
				Item item = new Item();
				for (int j = 0; j < items.getLength(); j++) {
					Node bnode = items.item(j);
					String bValue = "";
					if (bnode.getFirstChild() != null && bnode.getFirstChild().getNodeValue() != null)
						bValue = bnode.getFirstChild().getNodeValue();
					String bName = bnode.getNodeName();
					if (bName.equals("ais"))
						item.ais = bValue;
					else if (bName.equals("market_code"))
						item.market_code = bValue;
					else if (bName.equals("icon_image"))
						item.icon_image = bValue;
					else if (bName.equals("app_name"))
						item.app_name = bValue;
					else if (bName.equals("app_desc"))
						item.app_desc = bValue;
					else if (bName.equals("unitprice")) {
						// "1000.00" gives "1000" and "0.00" gives "0", which the rows show as free.
						int pos = bValue.indexOf(".");
						item.unitprice = pos >= 0 ? bValue.substring(0, pos) : bValue;
					} else if (bName.equals("unitprice_dollar"))
						item.unitprice_dollar = bValue;
				}
				data.add(item);
			}
		} catch (Exception e) {
			Log.e(TAG, "[ClubAppList Err]" + e.toString());
		}
	}

	/** The reply's errors/code, always at least 7 characters ("ERR9999" when it has none). */
	public String getmerrorcode() {
		return merrorcode;
	}
}
