package com.galvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void viewerLoginDownloadsParsesAndSavesTheSession() {
		TestServer.start();
		Context c = RuntimeEnvironment.getApplication();
		Login login = new Login("tester@example.com", "test1234", "1");
		assertTrue(login.downXML() > 0);
		assertSame(login, login.loadXML());
		assertEquals("1", login.result);
		assertTrue(login.sessid.length() >= 4);

		login.save(c);
		Login saved = new Login(c);
		assertEquals(login.sessid, saved.sessid);
		assertEquals("tester@example.com", saved.id);

		Login bad = new Login("tester@example.com", "wrong", null);
		assertTrue(bad.downXML() > 0);
		bad.loadXML();
		assertEquals("0", bad.result);
		assertFalse(bad.errmsg.equals(""));
	}
}
