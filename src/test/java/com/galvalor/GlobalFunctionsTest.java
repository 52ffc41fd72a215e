package com.galvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class GlobalFunctionsTest {

	@Test
	public void xmlHelpersFindParseAndResultCodes() {
		String xml = "<response><errors><code>LOG1496</code><message>{\"error\":{\"text\":\"wrong\"}}</message></errors>"
				+ "<reply_info><item><cnt>3</cnt></item></reply_info></response>";
		ArrayList<String> list = new ArrayList<String>();
		list.add("stale");
		Node errors = GlobalFunctions.parse(xml, "errors");
		assertEquals(1, GlobalFunctions.find(errors, "code", list));
		assertEquals("[LOG1496]", list.toString());
		// callers reuse one list for code, then message
		assertEquals(1, GlobalFunctions.find(errors, "message", list));
		assertEquals(1, list.size());
		assertEquals(0, GlobalFunctions.find(null, "code", list));
		assertTrue(list.isEmpty());
		assertNull(GlobalFunctions.parse("no xml", "errors"));

		assertEquals("LOG1496", GlobalFunctions.getXmlResultCode(xml));
		assertEquals("wrong", GlobalFunctions.getXmlResultMessage(xml));
		assertEquals("3", GlobalFunctions.getXmlFindKeyValue(xml, "item", "cnt"));
		assertEquals("0", GlobalFunctions.getXmlFindKeyValue("<response/>", "item", "cnt"));
		// substring(5,7) is taken unguarded: a missing code still gives 7 chars meaning neither OK nor "none"
		for (String bad : new String[] { "", "no xml", "<response/>", "<errors><code>00</code></errors>" }) {
			String rr = GlobalFunctions.getXmlResultCode(bad).substring(5, 7);
			assertFalse(bad, rr.equals("00") || rr.equals("01"));
		}
	}

	@Test
	public void buildXMLEscapesValuesAndEmptiesNull() {
		String xml = GlobalFunctions.buildXML("login", new String[] { "user_pw", "device_uid" }, new String[] { "a&b<c>", null });
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		Node request = GlobalFunctions.parse(xml, "request");
		ArrayList<String> list = new ArrayList<String>();
		GlobalFunctions.find(request, "user_pw", list);
		assertEquals("a&b<c>", list.get(0));
		GlobalFunctions.find(request, "device_uid", list);
		assertEquals("", list.get(0));
		assertEquals("login", GlobalFunctions.parse(xml, "xml-DATA").getAttributes().getNamedItem("id").getNodeValue());
	}

	@Test
	public void appPrefsReadZeroWhenUnsetOrEmpty() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("0", GlobalFunctions.getAppPrefs(c, "BINDAPP_pref_session_key"));
		GlobalFunctions.setAppPrefs(c, "BINDAPP_pref_session_key", "");
		assertEquals("0", GlobalFunctions.getAppPrefs(c, "BINDAPP_pref_session_key"));
		GlobalFunctions.setAppPrefs(c, "appname", "Sample");
		assertEquals("Sample", GlobalFunctions.getAppPrefs(c, "appname"));
		GlobalFunctions.setAppPrefs(c, "appname", null);
		assertEquals("0", GlobalFunctions.getAppPrefs(c, "appname"));

		assertNull(GlobalFunctions.getAppPreferences(c, "photo", "PageEffect"));
		GlobalFunctions.setAppPreferences(c, "BindApp", "autologin", "1");
		GlobalFunctions.setAppPreferences(c, "BindApp", "autologin", null);
		assertNull(GlobalFunctions.getAppPreferences(c, "BindApp", "autologin"));
	}

	@Test
	public void requestsEncodeTheUrlAndFailWithTheEmptyLiteral() throws Exception {
		TestServer.start();
		Context c = RuntimeEnvironment.getApplication();
		// a raw search word with a space goes into the path (ActAppClub:947)
		String found = GlobalFunctions.getData(GlobalOptions.clubsearch + "/Sample Album/page/1/50", "test", c);
		assertTrue(found.contains("<ais>00000002604</ais>"));
		assertSame("", GlobalFunctions.getData(TestServer.start() + "/media/none.png", "test", c));

		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		GlobalOptions.setServer("http://127.0.0.1:" + closed);
		assertSame("", GlobalFunctions.getData(GlobalOptions.featuredapplisturl, "test", c));
		assertSame("", GlobalFunctions.postData(Uri.parse(GlobalOptions.login), "<x/>", "test", c));
	}
}
