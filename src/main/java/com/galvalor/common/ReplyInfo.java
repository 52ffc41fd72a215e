/*
 * Parses a reply-list XML string into Item records. The records come from the "item" children of
 * the first reply_info element, and each is filled field by field from its child elements. All
 * parsing happens in the constructor. Any failure is logged and leaves the list as far as it got,
 * which is empty if the document could not be parsed.
 */
package com.galvalor.common;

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

public class ReplyInfo 
{
	static final String TAG= "BINDAPP_ReplyInfo";
	/**
	 * getmItem returns this same list, so callers that change it change the parsed result.
	 */
	private ArrayList<Item> mitem = new ArrayList<Item>();
	
	
	public String errcode;		
	public String errmsg;

	
	public class Item
	{
		/**
		 * Only this field defaults to ""; the others stay null when their element is missing.
		 */
		public String reply_folder_uid="";
		public String reply_content_uid;
		public String cnt;
		public String reply_date;
	}	
		
    public ArrayList<Item> getmItem()
    {
    		return mitem;
    }
		
	
	public ReplyInfo(String xml)
	{
		try
		{
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DTDs so external entities are never resolved
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch( ParserConfigurationException e )
			{
				// Used when the parser does not support the feature; entity references are then
				// left unexpanded instead.
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			NodeList p_node = doc.getElementsByTagName("reply_info");
			
			Item item;
			
			
			NodeList nodes = null;
			
			// Only the first reply_info element is read. With none, nodes stays null and the list
			// ends up empty.
			Node node = p_node.item( 0 );
			if( node != null )
			{
				nodes = p_node.item( 0 ).getChildNodes();
			}
			mitem.clear();

			
			for(int i = 0; nodes != null && i < nodes.getLength(); i++)
			{
				node = nodes.item(i);
				
				if( node.getFirstChild() != null )
				{
					node.getFirstChild().getNodeValue();
				}

				String name = node.getNodeName();    //item
				if( name.equals("item") )
				{
					NodeList appsItemNodes = node.getChildNodes();
					item = new Item();
					
					// Each field takes the value of its element's first child, or "" when the
					// element is empty, and a repeated field overwrites the earlier one; for
					// example, <cnt>3</cnt> sets cnt to "3". Unknown nodes, including whitespace
					// text, are ignored.
					for(int j = 0; j < appsItemNodes.getLength(); j++)
					{
						Node bnode = appsItemNodes.item(j);
						
						String bValue = "";
						if( bnode.getFirstChild() != null )
						{
							bValue = bnode.getFirstChild().getNodeValue();
						}
						
						String bName = bnode.getNodeName();  //get node name
						
						
						if( bName.equals("reply_folder_uid") ) item.reply_folder_uid = bValue;
						else if( bName.equals("reply_content_uid") ) item.reply_content_uid = bValue;
						else if( bName.equals("cnt") ) item.cnt = bValue;
						else if( bName.equals("reply_date") ) item.reply_date= bValue;
						
					}
					
					mitem.add(item);
				}
				
			}
			
		}
		catch( Exception e )
		{
			Log.e(ReplyInfo.TAG, "[MemberSampleInfoList Err]"+e.toString());
		}		
	
	}

}
