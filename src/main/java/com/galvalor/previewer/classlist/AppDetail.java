/*
 * Turns an app details XML reply into one flat Item object, parsed once in the constructor. Scalar
 * tags are copied by name, and the appinfo, market_reg_info and sns groups are flattened into
 * prefixed fields. Each platforms item becomes a Platform entry. The helpers text and child read
 * element text, and ClubAppList reuses text for its own parsing.
 */
package com.galvalor.previewer.classlist;

import com.galvalor.GlobalFunctions;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses an app details reply (clubsales): the first app_details element with its appinfo,
 * market_reg_info (price, currency, screenshots), sns and platforms. item is never null and its
 * Strings are never null ("" or "0" when a tag is missing), except a platform's market_code and
 * market_reg_info_screenshots, which stays null when there are no screenshots.
 * Never throws: an unparsable reply leaves item empty.
 */
public class AppDetail {
	public Item item = new Item();

	public class Item {
		public String ais = "";
		public String app_name = "";
		public String app_desc = "";
		public String nickname = "";
		public String appversion = "";
		public String goodcode = "";
		public String market_code = "";
		public String purchase = "0";
		public String custom_app = "0";
		public String reply_count = "0";
		public String appinfo_profile_image = "";
		public String appinfo_authordesc = "";
		public String market_reg_info_price = "";
		public String market_reg_info_currency = "";
		public String[] market_reg_info_screenshots = null;
		public String sns_twitter = "";
		public String sns_twitter_active = "0";
		public String sns_facebook = "";
		public String sns_facebook_active = "0";
		public String sns_email = "";
		public String sns_email_active = "0";
		public List<Platform> pdata = new ArrayList<Platform>();
	}

	public class Platform {
		public String market_code = null;
		public String apk_url = "";
		public String market_url = "";
	}

	/**
	 * Only direct children of app_details are examined. A repeated scalar tag overwrites the
	 * earlier value. Text nodes, named #text, and unknown tags fall through every branch
	 * unchanged.
	 */
	public AppDetail(String xml) {
		Node details = GlobalFunctions.parse(xml, "app_details");
		if (details == null)
			return;
		NodeList nodes = details.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();
			String value = text(node);
			if (name.equals("ais"))
				item.ais = value;
			else if (name.equals("app_name"))
				item.app_name = value;
			else if (name.equals("app_desc"))
				item.app_desc = value;
			else if (name.equals("nickname"))
				item.nickname = value;
			else if (name.equals("appversion"))
				item.appversion = value;
			else if (name.equals("goodcode"))
				item.goodcode = value;
			else if (name.equals("market_code"))
				item.market_code = value;
			else if (name.equals("purchase"))
				item.purchase = value;
			else if (name.equals("custom_app"))
				item.custom_app = value;
			else if (name.equals("reply_count"))
				item.reply_count = value;
			else if (name.equals("appinfo")) {
				// child takes the first matching element, so a second profile_image or authordesc
				// is ignored.
				item.appinfo_profile_image = child(node, "profile_image");
				item.appinfo_authordesc = child(node, "authordesc");
			} else if (name.equals("market_reg_info")) {
				item.market_reg_info_price = child(node, "price");
				item.market_reg_info_currency = child(node, "currency");
				// Screenshots from every screenshots element are merged in document order, and
				// items with empty text are skipped. For example, items a, (empty), b give [a, b].
				ArrayList<String> shots = new ArrayList<String>();
				NodeList cnodes = node.getChildNodes();
				for (int j = 0; j < cnodes.getLength(); j++) {
					if (!cnodes.item(j).getNodeName().equals("screenshots"))
						continue;
					NodeList snodes = cnodes.item(j).getChildNodes();
					for (int k = 0; k < snodes.getLength(); k++) {
						if (snodes.item(k).getNodeName().equals("item") && !text(snodes.item(k)).equals(""))
							shots.add(text(snodes.item(k)));
					}
				}
				// Left null rather than set to an empty array when nothing was collected, so
				// callers must test for null.
				if (shots.size() > 0)
					item.market_reg_info_screenshots = shots.toArray(new String[shots.size()]);
			} else if (name.equals("sns")) {
				NodeList cnodes = node.getChildNodes();
				for (int j = 0; j < cnodes.getLength(); j++) {
					Node cnode = cnodes.item(j);
					// Any active text other than exactly 1 becomes 0, including a missing active
					// tag. This is also computed for whitespace text nodes, which then match no
					// branch.
					String active = child(cnode, "active").equals("1") ? "1" : "0";
					if (cnode.getNodeName().equals("twitter")) {
						item.sns_twitter = child(cnode, "value");
						item.sns_twitter_active = active;
					} else if (cnode.getNodeName().equals("facebook")) {
						item.sns_facebook = child(cnode, "value");
						item.sns_facebook_active = active;
					} else if (cnode.getNodeName().equals("email")) {
						item.sns_email = child(cnode, "value");
						item.sns_email_active = active;
					}
				}
			} else if (name.equals("platforms")) {
				NodeList cnodes = node.getChildNodes();
				for (int j = 0; j < cnodes.getLength(); j++) {
					Node cnode = cnodes.item(j);
					if (!cnode.getNodeName().equals("item"))
						continue;
					// market_code starts null and is set only when the item carries that tag,
					// unlike the URLs, which default to an empty string.
					Platform platform = new Platform();
					NodeList dnodes = cnode.getChildNodes();
					for (int k = 0; k < dnodes.getLength(); k++) {
						String dName = dnodes.item(k).getNodeName();
						if (dName.equals("market_code"))
							platform.market_code = text(dnodes.item(k));
						else if (dName.equals("apk_url"))
							platform.apk_url = text(dnodes.item(k));
						else if (dName.equals("market_url"))
							platform.market_url = text(dnodes.item(k));
					}
					// Added even when none of the three tags were present, so pdata has exactly
					// one entry per platforms item.
					item.pdata.add(platform);
				}
			}
		}
	}

	/**
	 * Reads only the first child's value. For an element holding plain text, that is its text. An
	 * element whose first child is another element, or that has no children, gives an empty
	 * string.
	 */
	static String text(Node node) {
		if (node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null)
			return node.getFirstChild().getNodeValue();
		return "";
	}

	/** Text of node's first child element named name, or "". */
	private static String child(Node node, String name) {
		// Searches direct children only, so a matching element nested deeper is not found.
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeName().equals(name))
				return text(nodes.item(i));
		}
		return "";
	}
}
