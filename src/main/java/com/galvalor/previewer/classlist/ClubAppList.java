/*
 * Reads a list reply in two independent passes. The result code comes from
 * GlobalFunctions.getXmlResultCode, then each item child of the first apps node becomes one Item
 * with fields copied by tag name. Every item element is added, even one with none of the known
 * tags, leaving its fields empty.
 */
package com.galvalor.previewer.classlist;

import com.galvalor.GlobalFunctions;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a club list reply (popular, recommended, latest or search):
 * response/errors/code and the items of the first apps element. Items are read whatever the
 * code; "00" at characters 5-6 of the code means more pages follow. Never throws: an unparsable
 * reply gives no items.
 */
public class ClubAppList {
	private String merrorcode;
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
		// Taken before the apps check, so the code is set even when the reply has no apps element.
		merrorcode = GlobalFunctions.getXmlResultCode(xml);
		Node apps = GlobalFunctions.parse(xml, "apps");
		if (apps == null)
			return;
		NodeList nodes = apps.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Whitespace text nodes between items, and any tags other than item, are skipped.
			if (!node.getNodeName().equals("item"))
				continue;
			NodeList items = node.getChildNodes();
			Item item = new Item();
			for (int j = 0; j < items.getLength(); j++) {
				Node bnode = items.item(j);
				String bValue = AppDetail.text(bnode);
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
					// A value without a dot is kept whole. A leading dot, as in .50, gives an
					// empty string.
					item.unitprice = pos >= 0 ? bValue.substring(0, pos) : bValue;
				} else if (bName.equals("unitprice_dollar"))
					item.unitprice_dollar = bValue;
			}
			data.add(item);
		}
	}

	/** The reply's errors/code, always at least 7 characters (see GlobalFunctions.getXmlResultCode). */
	public String getmerrorcode() {
		return merrorcode;
	}
}
