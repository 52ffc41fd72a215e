/*
 * Every call points GlobalOptions back at the one shared server, so a test that changed the server
 * address gets the shared server again simply by calling start() once more.
 */
package com.galvalor;

import com.galvalor.server.StandInServer;

import java.io.File;

/**
 * Starts the stand-in server (stubs/server/data) once per JVM on 127.0.0.1 with a free port and
 * points GlobalOptions at it. Call from each test that needs the server: TestServer.start().
 * The base is kept in a system property, as each Robolectric sandbox loads its own copy of this
 * class and of GlobalOptions.
 */
public class TestServer {
	static final String KEY = "bindapp.test.server";

	public static synchronized String start() {
		// The system property is seen by every sandbox in the JVM, so a base set by an earlier
		// sandbox is reused; synchronized only orders callers of this copy of the class.
		String base = System.getProperty(KEY);
		if (base == null) {
			try {
				base = "http://127.0.0.1:" + StandInServer.start(0, new File("stubs/server/data")).getPort();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server", e);
			}
			System.setProperty(KEY, base);
		}
		GlobalOptions.setServer(base);
		return base;
	}
}
