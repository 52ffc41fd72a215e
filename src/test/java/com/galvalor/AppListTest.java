package com.galvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvalor.server.StandInServer;

import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The viewer's app list: how it fails. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, new java.io.File("stubs/server/data"));
		GlobalOptions.setServer("http://127.0.0.1:" + server.getPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void failuresAreTold() throws Exception {
		// an unknown session: the server's refusal, with its message
		AppList list = new AppList("nosuchsession");
		assertTrue(list.downXML() > 0);
		assertNotNull(list.loadXML());
		assertEquals("0", list.result);
		assertTrue(list.errmsg.length() > 0);
		assertTrue(list.data.isEmpty());

		// no server: the download fails; an unreadable file: no list
		server.stop();
		assertTrue(new AppList("x").downXML() <= 0);
		FileWriter w = new FileWriter(list.localfile());
		w.write("<html>not a list");
		w.close();
		assertNull(new AppList("x").loadXML());
	}
}
