/*
 * Parses an XML string into an AppInfo by building a DOM document, finding the first app_details
 * element and matching each of its direct children by tag name to one AppInfo setter, which
 * receives the child's first text. All work happens in the constructor, so callers read the result
 * through getmAppDetails once construction returns. A parse failure is logged and leaves the
 * AppInfo as freshly constructed.
 */
package com.galvalor.previewer.classlist;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 로그인 했을때 받은 xml 에서 필요한 정보를 추출한다. 
 */
public class Login
{
	private static final String TAG = "BINDAPP_Login";
	/**
	 * Filled in by the constructor, one per parsed document; getmAppDetails returns this same
	 * reference, so callers share it.
	 */
	private AppInfo mAppInfo;
	private String mSessid;
	
	public Login(String xml)
	{
		mAppInfo = new AppInfo();
		mSessid = "";
		
		Document doc = null;
		try 
    	{
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		// Turning off external general and parameter entities stops the parser from reading
    		// entity content from outside the string. A parser that rejects either feature throws
    		// ParserConfigurationException, which is ignored, so parsing still runs with the
    		// parser's defaults.
    		try
    		{
    			// do not resolve external entities
    			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		}
    		catch (ParserConfigurationException e) {
    			// parser does not support these features
    		}
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		doc = builder.parse(new InputSource(new StringReader(xml)));
    	}
    	catch (Exception e) {
			Log.e(TAG, "[MemberSampleInfoList Err]"+e.toString());
		}
    	
    	// A null document means parsing threw above, so the object keeps the unfilled AppInfo and
    	// the empty session string.
    	if( doc == null)
    		return;
    	
    	// getElementsByTagName searches at any depth in document order, so only the first
    	// app_details element is read and any later ones are ignored. With none present, nodes
    	// stays null and the loop does nothing.
    	NodeList appsnodes = doc.getElementsByTagName("app_details"); 
    	NodeList nodes = null;
    	if( appsnodes.item(0) != null)
    		nodes = appsnodes.item(0).getChildNodes();
    	
    	for(int i = 0; nodes != null && i < nodes.getLength(); i++) 
        { 
    		
    		Node node = nodes.item(i);
    		String nodetext="";
    		// Whitespace between tags also shows up as children named #text with no child of their
    		// own, so it gets the empty string and matches no name below. A repeated tag
    		// overwrites the value set by the earlier one.
    		if( node.getFirstChild()!=null)
    			nodetext = node.getFirstChild().getNodeValue();
    		
    		String name = node.getNodeName();
    		Log.d(TAG, "Name="+name+" Value="+nodetext);
    		if(name.equals("ais"))
    		{
    			mAppInfo.setmais(nodetext);
    		}
    		else if(name.equals("appversion"))
    		{
    			mAppInfo.setmappversion(nodetext);
    		}
    		else if(name.equals("dataversion"))
    		{
    			mAppInfo.setmdataversion(nodetext);
    		}
    		else if(name.equals("template"))
    		{
    			mAppInfo.setmtemplate(nodetext);
    		}
    		else if(name.equals("cover_url"))
    		{
    			mAppInfo.setmcover_url(nodetext);
    		}
    		else if(name.equals("title"))
    		{
    			mAppInfo.setmtitle(nodetext);
    		}
    		else if(name.equals("subtitle"))
    		{
    			mAppInfo.setmsubtitle(nodetext);
    		}
    		else if(name.equals("app_desc"))
    		{
    			mAppInfo.setmapp_desc(nodetext);
    		}
    		else if(name.equals("author_profile_url"))
    		{
    			mAppInfo.setmauthor_profile_url(nodetext);
    		}
    		else if(name.equals("author"))
    		{
    			mAppInfo.setmauthor(nodetext);
    		}
    		else if(name.equals("author_desc"))
    		{
    			mAppInfo.setmauthor_desc(nodetext);
    		}
    		else if(name.equals("twitter"))
    		{
    			mAppInfo.setmtwitter(nodetext);
    		}
    		else if(name.equals("facebook"))
    		{
    			mAppInfo.setmfacebook(nodetext);
    		}
    		else if(name.equals("email"))
    		{
    			mAppInfo.setmemail(nodetext);
    		}
    		else if(name.equals("platform"))
    		{
    			mAppInfo.setmplatform(nodetext);
    		}
    		else if(name.equals("price"))
    		{
    			mAppInfo.setmprice(nodetext);
    		}
    		else if(name.equals("purchased"))
    		{
    			mAppInfo.setmpurchased(nodetext);
    		}
    		else if(name.equals("market_url"))
    		{
    			mAppInfo.setmmarket_url(nodetext);
    		}
    		else if(name.equals("download_url"))
    		{
    			mAppInfo.setmdownload_url(nodetext);
    		}
    		else if(name.equals("checkouturl"))
    		{
    			mAppInfo.setmcheckouturl(nodetext);
    		}
    		
    	}
	}

	public String getmSessid() {
		return mSessid;
	}

	public AppInfo getmAppDetails() {
		return mAppInfo;
	}
}
