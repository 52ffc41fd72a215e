/*
 * Turns an XML response string into status fields and a list of app Items, each with its own list
 * of Platform entries. The constructor passes a non-empty string to loadXML, which first reads
 * total and the errors code and message under the first response element. Only when that code
 * equals API0000 does it walk the first apps element for item children. Item fields are matched by
 * child element name, and a platforms child yields one Platform per nested item. loadXML returns
 * this and logs rather than throws, and a second call appends to data rather than replacing it.
 */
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

public class FeaturedAppList {
	static final String TAG = "BINDAPP_FeaturedAppList";
	
	/**
	 * loadXML does not set these three; toString prints them.
	 */
	public String result = null;
	public String errmsg = null;
	public String sessid = null;
	
	public String total=null;
	/**
	 * Filled from the errors element; code decides whether the apps list is read.
	 */
	public String code = null;	// error code
	public String message = null; // error message
	public ArrayList<Item> data = new ArrayList<Item>();
	
	public class Item {
		public String ais = null; //앱 AIS 번호
		public String reg_date = null; //앱 등록일자
		public String view_count = null;	// 조회수	
		public String icon_name = null;
		public String app_name = null; //app title
		public String app_desc = null; // 앱 설명
		public String market_code = null; // 매핑된 마켓 코드
		public String unitprice = null;
		public String user_seq = null;
		public String nickname = null; // 개발자 별명
		public ArrayList<Platform> pdata = new ArrayList<Platform>();
		
		/**
		 * Starts as an empty string, not null, so the icon_image branch can test it with equals
		 * and let featured_android_image take precedence.
		 */
		public String icon_image = "";
	}
	
	public class Platform {
		public String market_code = null;
		public String platform = null;
		public String market_url = null;
	}
	
	/**
	 * Contructor
	 * @param fullXmlStr - xml 문자열
	 */
	public FeaturedAppList(String fullXmlStr) {
		// An empty string skips parsing, leaving every field at its initial value and data empty.
		if(!fullXmlStr.equals("")) {
			loadXML(fullXmlStr);	
		}
	}
	
	/**
	 * Debug summary giving only the size of data, not its contents; two items print data=2.
	 */
	public String toString() {
		String confstr = "";
		confstr += "result="+result+"\n"; 
		confstr += "errmsg="+errmsg+"\n";
		confstr += "sessid="+sessid+"\n";
		confstr += "data="+data.size()+"\n";
		confstr += "\n\n";
		return confstr;
	}
	
	/**
	 * xml 에서 정보 추출
	 * @param fullXmlStr - xml 원문 문자열
	 * @return FeaturedAppList - 자기 자신
	 */
	public FeaturedAppList loadXML(String fullXmlStr) {
		Document doc;
		NodeList nodes;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    doc = db.parse(new InputSource(new StringReader(fullXmlStr)));
		    
		    // First pass, over the direct children of the first response element only; with no
		    // response element the loop is skipped.
		    nodes = doc.getElementsByTagName("response");
		    if(nodes.item(0) != null)
		    	nodes = nodes.item(0).getChildNodes();
		    else
		    	nodes = null;
		    
		    for( int i=0; nodes != null && i < nodes.getLength(); i++ ) {
		    	Node node = nodes.item(i);
		    	String nodeValue=""; if(node.getFirstChild()!=null) nodeValue = node.getFirstChild().getNodeValue();
				String nodeName = node.getNodeName();
				if( nodeName.equals("total") ){
			        total = nodeValue;
				}else if( nodeName.equals("errors") ) {
					NodeList items = node.getChildNodes();
					for( int j=0; j<items.getLength(); j++) {
						Node anode = items.item(j);
						String aName = anode.getNodeName();
						String aValue = ""; if(anode.getFirstChild()!=null) aValue = anode.getFirstChild().getNodeValue();
						if(aName.equals("code")) {
							code = aValue;
						}else if(aName.equals("message")) {
							message = aValue;
						}
					}
				}
			}
		    
		    // Items are read only for code API0000; any other code is logged and data is left
		    // unchanged.
		    if(!code.equals("API0000")) {
		    	Log.d(TAG, "code err="+code);
		    } else {
			    // Second pass, over the first apps element; a total or errors found here
			    // overwrites the values from the response pass.
			    nodes = doc.getElementsByTagName("apps");
			    if(nodes.item(0) != null)
			    	nodes = nodes.item(0).getChildNodes();
			    else
			    	nodes = null;
			    
			    for( int i=0; nodes != null && i < nodes.getLength(); i++ ) {
			    	Node node = nodes.item(i);
			    	String nodeValue=""; if(node.getFirstChild()!=null) nodeValue = node.getFirstChild().getNodeValue();
					String nodeName = node.getNodeName();
					if( nodeName.equals("total") ){
				        total = nodeValue;
					}else if( nodeName.equals("errors") ) {
						NodeList items = node.getChildNodes();
						for( int j=0; j<items.getLength(); j++) {
							Node anode = items.item(j);
							String aName = anode.getNodeName();
							String aValue = ""; if(anode.getFirstChild()!=null) aValue = anode.getFirstChild().getNodeValue();
							if(aName.equals("code")) {
								code = aValue;
							}else if(aName.equals("message")) {
								message = aValue;
							}
						}
					}
					else if( nodeName.equals("item") ) {
				 		String bValue=null;
				 		NodeList items = node.getChildNodes();
				 		Item item = new Item();
				 		for( int j=0; j<items.getLength(); j++) {
				 			Node bnode = items.item(j);
				 			if(bnode.getFirstChild()!=null) bValue = bnode.getFirstChild().getNodeValue();
				 			else bValue = "";
				 			String bName = bnode.getNodeName();
				 			if( bName.equals("ais") )
			        			item.ais = bValue;
				 			else if( bName.equals("reg_date") )
			        			item.reg_date = bValue;
				 			else if( bName.equals("view_count") )
			        			item.view_count = bValue;
			        		else if( bName.equals("icon_image") ) {
			        			// An icon_image value is kept only while the field is still empty,
			        			// so a featured_android_image always wins. With
			        			// featured_android_image=A then icon_image=B the result is A, and
			        			// with icon_image=B then featured_android_image=A it is also A.
			        			if(item.icon_image.equals(""))
			        				item.icon_image = bValue;
			        		} else if( bName.equals("featured_android_image") ) {
			        			item.icon_image = bValue;
			        			Log.d(TAG, "featured_android_image="+item.icon_image);
			        		} else if( bName.equals("icon_name") )
			        			item.icon_name = bValue;
			        		else if( bName.equals("app_name") )
			        			item.app_name = bValue;
				        	else if( bName.equals("app_desc") )
				        		item.app_desc = bValue;
				        	else if( bName.equals("market_code") )
			        			item.market_code = bValue;
				        	else if( bName.equals("unitprice") )
				        		item.unitprice = bValue;
				        	else if(bName.equals("user_seq"))
			        			item.user_seq = bValue;
			        		else if(bName.equals("nickname"))
			        			item.nickname = bValue;
				        	else if( bName.equals("platforms") ) {
			        			// Each item child of platforms becomes one Platform; other
			        			// children, such as whitespace text, are skipped.
			        			NodeList subitems = bnode.getChildNodes();
			        			for( int m=0; m<subitems.getLength(); m++) {
			        				Node cnode = subitems.item(m);
			        				String cName = cnode.getNodeName();
			        				if(cName.equals("item")) {
			                    		NodeList citemnodes = cnode.getChildNodes();	                    		
			                    		Platform platform = new Platform();
			                    		
			                    		for( int n=0; citemnodes != null && n < citemnodes.getLength(); n++ ) {
			        				    	Node dnode = citemnodes.item(n);
			        				    	String dValue=""; if(dnode.getFirstChild()!=null) dValue = dnode.getFirstChild().getNodeValue();
			        						String dName = dnode.getNodeName();
			        						if( dName.equals("market_code") ){
			        							platform.market_code = dValue;
			        					 	}else if( dName.equals("platform") ) {
			        					 		platform.platform = dValue;
			        					 	}else if(dName.equals("market_url")) {
			        					 		platform.market_url = dValue;
			        					 	}
			        					}
			                    		// Added even if none of market_code, platform or
			                    		// market_url was present, in which case those fields stay
			                    		// null.
			                    		item.pdata.add(platform);
			                		}
			        			}
			        		}
				 		}
				 		// Appended without clearing, so a repeated loadXML on the same object adds
				 		// to the earlier items.
				 		data.add(item);
				 	}
			    }
		    }
		} catch (Exception e) {
			// The exception is printed and logged, and this is still returned with whatever was
			// filled before it.
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		
		return this;
	}
}
