/*
 * Builds an app list from XML. The first apps element supplies the total, page and page_size
 * strings and a sequence of item elements, and each item is parsed into an Item with nested
 * Platform entries from its platforms element. Parsing runs entirely in the constructor, with
 * results going to the data list and the paging getters, and a failure is logged with partial
 * results kept. Unlike the other fields, unitprice is altered on the way in by cutting its text at
 * the first dot, while unitprice_dollar is stored unchanged.
 */
package com.galvalor.previewer.classlist;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PurchaseAppList {

	private static final String TAG = "BINDAPP_PurchaseAppList";
	private String mtotal;
	private String mpage;
	private String mpage_size;
	/**
	 * Parsed items in the order of their item elements.
	 */
	public ArrayList<Item> data;
	
	/**
	 * The paging strings start empty, so a missing tag leaves an empty string rather than null.
	 */
	public PurchaseAppList(String xml) {
		super();
		data = new ArrayList<Item>();
		mtotal = "";
		mpage = "";
		mpage_size = "";

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));

			// Only the direct children of the first apps element in document order are read.
			NodeList appsnodes = doc.getElementsByTagName("apps");
			NodeList nodes = null;
			if (appsnodes.item(0) != null) {
				nodes = appsnodes.item(0).getChildNodes();
			}

			data.clear();
			for (int i = 0; nodes != null && i < nodes.getLength(); i++) {

				Node node = nodes.item(i);
				String nodetext = "";
				if (node.getFirstChild() != null)
					nodetext = node.getFirstChild().getNodeValue();

				String name = node.getNodeName();
				// 전체 갯수
				if (name.equals("total")) {
					mtotal = nodetext;
				} else if (name.equals("page")) {
					mpage = nodetext;
				} else if (name.equals("page_size")) {
					mpage_size = nodetext;
				} else if (name.equals("item")) {
					NodeList items = node.getChildNodes();
					Item item = new Item();
					// 자식 갯수만큼 loop 태운다.
					for (int ii = 0; ii < items.getLength(); ii++) {
						Node bnode = items.item(ii);
						String bnodetext = "";
						if (bnode.getFirstChild() != null)
							bnodetext = bnode.getFirstChild().getNodeValue();

						String bname = bnode.getNodeName();
						if (bname.equals("ais")) {
							item.ais = bnodetext;
						} else if (bname.equals("reg_date")) {
							item.reg_date = bnodetext;
						} else if (bname.equals("view_count")) {
							item.view_count = bnodetext;
						} else if (bname.equals("icon_image")) {
							item.icon_image = bnodetext;
						} else if (bname.equals("icon_name")) {
							item.icon_name = bnodetext;
						} else if (bname.equals("app_name")) {
							item.app_name = bnodetext;
						} else if (bname.equals("app_desc")) {
							item.app_desc= bnodetext;
						} else if (bname.equals("market_code")) {
							item.market_code = bnodetext;
						} else if (bname.equals("app_contents_seq")) {
							item.app_contents_seq = bnodetext;
						} else if (bname.equals("unitprice")) {
							// Truncates at the first dot without rounding. "1200.50" has its dot
							// at index 4 and becomes "1200". "1200" has no dot, so indexOf gives
							// -1 and the text is kept. ".99" has its dot at index 0 and becomes
							// the empty string.
							int pos = bnodetext.indexOf(".");
							item.unitprice = pos >= 0 ? bnodetext.substring(0, pos) : bnodetext;
						} else if (bname.equals("unitprice_dollar")) {
							// Stored as given, decimals included, beside the truncated unitprice.
							item.unitprice_dollar = bnodetext;
						} else if (bname.equals("user_seq")) {
							item.user_seq = bnodetext;
						} else if (bname.equals("nickname")) {
							item.nickname = bnodetext;
						} else if (bname.equals("download_bytes")) {
							item.download_bytes = bnodetext;
						} else if (bname.equals("req_date")) {
							item.req_date = bnodetext;
						} else if (bname.equals("version_name")) {
							item.version_name = bnodetext;
						} else if (bname.equals("template")) {
							item.template = bnodetext;
						} else if (bname.equals("platforms")) {
							// Platform entries come only from item children of platforms. Each new
							// Platform is added after its children are read, and absent values are
							// left null.
							NodeList cnodes = bnode.getChildNodes();
							for (int j = 0; j < cnodes.getLength(); j++) {
								Node cnode = cnodes.item(j);
								String cname = cnode.getNodeName();
								if (cname.equals("item")) {
									NodeList citemnodes = cnode.getChildNodes();
									Platform pitem = new Platform();
									
									for(int k = 0; citemnodes != null && k < citemnodes.getLength(); k++)
									{
										Node dnode = citemnodes.item(k);
										String dnodetext = "";
										if( dnode.getFirstChild()!=null)
											dnodetext = dnode.getFirstChild().getNodeValue();
										
										String dname = dnode.getNodeName();
										if(dname.equals("market_code"))
										{
											pitem.market_code = dnodetext;
										}
										else if(dname.equals("platform"))
										{
											pitem.platform = dnodetext;
										}
										else if(dname.equals("market_url"))
										{
											pitem.market_url = dnodetext;
										}
									}
									item.pdata.add(pitem);
								}
							}
						}
					}
					// Added once all its children are read. If reading throws first, this item is
					// lost, but the items added before it remain in data.
					data.add(item);
				}
			}
		} catch (Exception e) {
			// Any exception from parsing or reading is logged and swallowed here, so the
			// constructor does not rethrow it.
			Log.e(TAG, "[PurchaseAppList Err]" + e.toString());
		}
	}

	public String getmtotal() {
		return mtotal;
	}

	public String getmpage() {
		return mpage;
	}

	public String getmpage_size() {
		return mpage_size;
	}

	/**
	 * One app entry holding raw tag text per field, plus its platform entries in pdata.
	 */
	public class Item {
		public String ais;			// 앱ID
		public String reg_date;
		public String view_count;

		public String icon_image;
		public String app_name;
		public String icon_name;
		public String app_desc;
		public String market_code;
		public String app_contents_seq;
		public String unitprice;					// unit price 숫자		-> 소수파트 떼버림
		public String unitprice_dollar;					// unit price dollar값
		public String user_seq;
		public String nickname;

		public String download_bytes;
		public String req_date;
		public String version_name;
		public String template;
		public ArrayList<Platform> pdata = new ArrayList<Platform>();
	}
	
	/**
	 * A market entry taken from one platforms/item element.
	 */
	public class Platform
	{
		public String market_code;
		public String platform;
		public String market_url;
	}
}
