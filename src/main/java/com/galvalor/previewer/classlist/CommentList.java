/*
 * Parses an XML reply-list string with the DOM parser into paging values and a list of Item
 * records, all inside the constructor. The first reply_info element is the root: its total, page
 * and page_size children fill the three string fields, and each item child becomes one Item whose
 * fields are matched by child element name. The getters only return what the constructor stored.
 * Any exception is logged, not thrown, so the caller gets whatever was read before the failure,
 * starting from empty strings and an empty list.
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

public class CommentList {
	private static final String TAG = "BINDAPP_CommentList";
	/**
	 * Paging values stay empty strings unless a matching child of reply_info is found.
	 */
	private String mtotal="";
	private String mpage="";
	private String mpage_size="";
	public ArrayList<Item> data = new ArrayList<Item>();
	
	/**
	 * One reply record; a field stays null unless a child element with the same name appears, and
	 * such an element with no child node gives an empty string.
	 */
	public class Item {
		public String ais;
		public String user_seq;
		public String seq;
		public String reply_user_seq;
		public String reply_type;
		public String reply_string;
		public String reply_folder_uid;
		public String reply_content_uid;
		public String reply_data;
		public String reply_date; // 등록일자
		public String user_agent;
		public String reply_user_profile; // 사용자 프로필
		public String reply_user_nickname; // 사용자 닉네임
		public String icon_name;
		public String icon_image;
		public String app_name;	// 앱제목
	}
	
	public CommentList(String fullXmlStr) {
		Document doc;
		NodeList nodes;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    doc = db.parse(new InputSource(new StringReader(fullXmlStr)));
		    
		    // Only the first reply_info element is used; with none, nodes becomes null and the
		    // loop below runs zero times, leaving data empty.
		    nodes = doc.getElementsByTagName("reply_info");
		    if(nodes.item(0) != null)
		    	nodes = nodes.item(0).getChildNodes();
		    else
		    	nodes = null;
		    
		    data.clear();
		    
		    for( int i=0; nodes != null && i < nodes.getLength(); i++ ) {
		    	Node node = nodes.item(i);
		    	// Only the first child's value is taken, so <total>12</total> gives "12" and an
		    	// empty element gives "". Whitespace text nodes between elements also pass through
		    	// here, named #text, and match no branch.
		    	String nodeValue=""; if(node.getFirstChild()!=null) nodeValue = node.getFirstChild().getNodeValue();
				String nodeName = node.getNodeName();
				if( nodeName.equals("total") ) {
			        mtotal = nodeValue;
			 	}else if( nodeName.equals("page") ){
			 		mpage = nodeValue;
			 	}else if( nodeName.equals("page_size") ){
			 		mpage_size = nodeValue;
			 	}else if( nodeName.equals("item") ) {
			 		// Children are matched by element name; unknown names are ignored and a
			 		// repeated name overwrites the earlier value.
			 		String bValue=null;
			 		NodeList items = node.getChildNodes();
			 		Item item = new Item();
			 		for( int j=0; j<items.getLength(); j++) {
			 			Node bnode = items.item(j);
			 			if(bnode.getFirstChild()!=null) bValue = bnode.getFirstChild().getNodeValue();
			 			else bValue = "";
			 			String bName = bnode.getNodeName();
			 			if( bName.equals("ais") ) {
		        			item.ais = bValue;
		                }else if( bName.equals("user_seq") ) {
		        			item.user_seq = bValue;
		                }else if( bName.equals("seq") ) {
		        			item.seq = bValue;
		                }else if( bName.equals("reply_user_seq") ) {
		        			item.reply_user_seq = bValue;
		                }else if( bName.equals("reply_type") ) {
		        			item.reply_type = bValue;
		                }else if( bName.equals("reply_string") ) {
		        			item.reply_string = bValue;
		                }else if( bName.equals("reply_folder_uid") ) {
		        			item.reply_folder_uid = bValue;
		                }else if( bName.equals("reply_content_uid") ) {
		        			item.reply_content_uid = bValue;
		                }else if( bName.equals("reply_data") ) {
		        			item.reply_data = bValue;
		                }else if( bName.equals("reply_date") ) {
		        			item.reply_date = bValue;
		                }else if( bName.equals("user_agent") ) {
		        			item.user_agent = bValue;
		                }else if( bName.equals("reply_user_profile") ) {
		        			item.reply_user_profile = bValue;
		        		}else if( bName.equals("reply_user_nickname") ) {
		        			item.reply_user_nickname = bValue;
		                }else if( bName.equals("icon_name") ) {
		        			item.icon_name = bValue;
		                }else if( bName.equals("icon_image") ){
		        			item.icon_image = bValue;
		                }else if( bName.equals("app_name") ){
		        			item.app_name = bValue;
		                }
			 		}
			 		// The Item is added even if none of its children matched, so data.size()
			 		// equals the number of item elements.
			 		data.add(item);
			 	}
			}
		} catch (Exception e) {
			// Logged and swallowed, so construction never fails and callers must cope with partly
			// filled fields.
			Log.e(TAG, "[CommentList Err]"+e.toString());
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
}
