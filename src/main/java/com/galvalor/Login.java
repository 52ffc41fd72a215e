/*
 * Holds one account's credentials and the server's login reply, and moves them between the
 * network, a local XML file and the app preferences. downXML builds a URL from the id and the MD5
 * of pw, saves the reply to login.xml, and clears sessid first. loadXML then reads the first login
 * element of that file into result, errmsg and sessid. load and save copy the fields to and from
 * the "BindApp" preferences, so a session survives restarts. Callers are expected to run downXML
 * before loadXML.
 */
package com.galvalor;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Login {
	/*
	<?xml version='1.0' encoding='utf-8'?>
	<login>
		<result>1</result>
		<errmsg>OK</errmsg>
		<sessid>SESSION_ID</sessid>
	</login>
	 */
	
	static final String TAG="Login";
	
	/**
	 * These defaults remain only when the String constructor gets null arguments; the Context
	 * constructor replaces them all from preferences.
	 */
	public String id="guest@mail.example";
	public String pw="password";	//Uso MD5 per la password
	public String autologin=null;
	
	/* symmetric with XML file */
	public String result="-1";
	public String errmsg="";
	public String sessid=null;
	
	/*
	 * Path assoluto della directory per i File
	 */
	public String localdir() {
		return GlobalOptions.StorageDir2()+"/";
	}
	
	/*
	 * File Locali
	 */
	public String localfile() {
		return localdir()+"login.xml";
	}
	
	public String downfile() {
		return localdir()+"login.txt";
	}

	/*
	 * URL da cui ricevere il Login
	 */
	public String downurl() {
		// Uri.encode escapes reserved characters, so an id of "a b@x" is sent as "a%20b%40x",
		// while pw is sent only as its MD5.
		return GlobalOptions.loginurl+"?id="+Uri.encode(id)+"&pw="+GlobalFunctions.md5(pw);
	}
	
	public Login(Context launchpad) { load(launchpad); }
	/**
	 * A null argument keeps the matching field default instead of overwriting it.
	 */
	public Login(String sid,String spw,String sauto) {
		if (sid!=null) 		id=sid;
		if (spw!=null) 		pw=spw;
		if (sauto!=null)	autologin=sauto;
	}
	
	@Override
	public String toString() {
		return "id="+id+"\npw="+pw+"\nautologin="+autologin+"\n"+"result="+result+"\nerrmsg="+errmsg+"\nsessid="+sessid+"\n\n";
	}
	
	public int downXML() {
		// Clearing sessid first means a reply without a sessid element leaves it null, rather than
		// leaving the previous session in place.
		sessid=null;
		return GlobalFunctions.saveRemoteURLtoLocalFile(downurl(), localfile());
	}
	
	public Login loadXML() { return loadXML(localfile()); }
	/**
	 * Returns this with its fields updated, or null on any exception, such as a missing file or
	 * malformed XML; fields assigned before the failure keep their new values.
	 */
	public Login loadXML(String xmlfile) {
		Login obj=this;
		try {
				FileInputStream fstr=new FileInputStream (xmlfile); 
				String xmltext=GlobalFunctions.convertStreamToString(fstr);
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				// external entities are never loaded
				builder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = builder.parse(new InputSource(new StringReader(xmltext)));
				NodeList apps=doc.getElementsByTagName("login");
				NodeList lista=null;
				// With no login element, lista stays null, the loop does not run, and this is
				// returned unchanged.
				if (apps.item(0)!=null) {
					lista=apps.item(0).getChildNodes();
				}
	    	
				for (int i=0; lista!=null&&i<lista.getLength(); i++) {
					Node item=lista.item(i);
					String attName=item.getNodeName();
					String attValue="";
					// An empty element such as <errmsg/> yields ""; whitespace text between
					// elements arrives as "#text" nodes, which match no branch below.
					if (item.getFirstChild()!=null)
						{ attValue=item.getFirstChild().getNodeValue(); }
					// the session id is not written to the log
					Log.d(TAG, "Name="+attName+" Value="+(attName.equals("sessid") ? "***" : attValue));
					if (attName.equals("result"))
						obj.result=attValue;
					else if (attName.equals("errmsg"))
						obj.errmsg=attValue;
					else if (attName.equals("sessid"))
						obj.sessid=attValue;
				}	    
		} catch (Exception e) {
			e.printStackTrace();
			obj=null;
		}
		
		return obj;
	}
	
	/**
	 * errmsg is neither loaded nor saved, so it keeps its previous value.
	 */
	public void load(Context launchpad) {
		id=GlobalFunctions.getAppPreferences(launchpad, "BindApp", "email");
		pw=GlobalFunctions.getAppPreferences(launchpad, "BindApp", "password");
		autologin=GlobalFunctions.getAppPreferences(launchpad, "BindApp", "autologin");
		result=GlobalFunctions.getAppPreferences(launchpad, "BindApp", "result");
		sessid=GlobalFunctions.getAppPreferences(launchpad, "BindApp", "sessid");
	}
	
	public void save(Context launchpad) {
		GlobalFunctions.setAppPreferences(launchpad, "BindApp", "email", id);
		GlobalFunctions.setAppPreferences(launchpad, "BindApp", "password", pw);
		GlobalFunctions.setAppPreferences(launchpad, "BindApp", "autologin", autologin);
		GlobalFunctions.setAppPreferences(launchpad, "BindApp", "result", result);
		GlobalFunctions.setAppPreferences(launchpad, "BindApp", "sessid", sessid);
	}	
}
