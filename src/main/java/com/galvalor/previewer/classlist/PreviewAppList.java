/*
 * Parses an app list from XML, using the first apps element, which carries paging values and
 * repeated item elements. The constructor walks the direct children of apps, stores total, page
 * and page_size as strings, and turns each item into an Item whose platforms children become
 * Platform entries. Results are read through data and the paging getters after construction.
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

public class PreviewAppList {

	private static final String TAG = "BINDAPP_PreviewAppList";
	private String mtotal;
	private String mpage;
	private String mpage_size;
	/**
	 * Items in document order. The list is public, so callers read and change it directly.
	 */
	public ArrayList<Item> data;

	
	/**
	 * Parsing errors end the work through the catch below without being rethrown, so to a caller a
	 * failed parse looks like an empty or partial list.
	 */
	public PreviewAppList(String xml) {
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

			// Tag names here and below are compared exactly with equals, so a differently cased
			// tag such as Total is skipped.
			NodeList appsnodes = doc.getElementsByTagName("apps");
			NodeList nodes = null;
			if (appsnodes.item(0) != null)
				nodes = appsnodes.item(0).getChildNodes();
			
			data.clear();
			// The nodes != null test covers the case of no apps element. When one exists,
			// getChildNodes returns a list, possibly empty.
			for (int i = 0; nodes != null && i < nodes.getLength(); i++) {

				Node node = nodes.item(i);
				String nodetext = "";
				// An element whose only child is text yields that text. An element whose first
				// child is another element yields null, since DOM element nodes have no node
				// value.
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
					// A fresh Item per item element keeps one item's values from carrying into the
					// next. Absent tags leave the matching field null.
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
							item.unitprice = bnodetext;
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
							NodeList cnodes = bnode.getChildNodes();
							// A platforms element may hold several item children. Whitespace text
							// and other nodes among them are passed over by the name check.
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
									// A Platform is added even when none of its three fields were
									// found.
									item.pdata.add(pitem);
								}
							}
						}
					}
					data.add(item);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "[MemberSampleInfoList Err]" + e.toString());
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
	 * One listed app, with every value kept as the raw text of its tag.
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
		public String unitprice;
		public String user_seq;
		public String nickname;

		public String download_bytes;
		public String req_date;
		public String version_name;
		public String template;
		public ArrayList<Platform> pdata = new ArrayList<Platform>();
	}
	
	/**
	 * One market entry for an app: the code, platform name and URL text from a single
	 * platforms/item element.
	 */
	public class Platform
	{
		public String market_code;
		public String platform;
		public String market_url;
	}
}
