package com.galvalor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A front for the stand-in server that holds each reply until release(), so that a test sees a
 * screen while its request is pending. A request made on the main thread keeps the looper from
 * coming back until the reply, which the front gives after GUARD ms at the latest.
 */
public class Hold {
	static final long GUARD = 10000;

	private final String target;
	private final HttpServer server;
	private final CountDownLatch latch = new CountDownLatch(1);
	private final AtomicInteger pending = new AtomicInteger();

	/** Starts a front for the stand-in server that TestServer started. */
	public Hold() throws IOException {
		target = TestServer.start();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				pass(ex);
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/** u, a stand-in server address, sent through this front. */
	public String url(String u) {
		return u.replace(target, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Requests that arrived and are not answered yet. */
	public int pending() {
		return pending.get();
	}

	/**
	 * Waits up to Wait.LIMIT of real time, without running the main looper, for a request to
	 * arrive, and tells whether one did: a request that the app posts to the main thread doesn't.
	 */
	public boolean arrived() throws InterruptedException {
		long end = System.nanoTime() + Wait.LIMIT * 1000000;
		while (pending.get() == 0 && System.nanoTime() < end)
			Thread.sleep(10);
		return pending.get() > 0;
	}

	/** Answers the held requests and every later one at once. */
	public void release() {
		latch.countDown();
	}

	public void stop() {
		release();
		server.stop(0);
	}

	private void pass(HttpExchange ex) throws IOException {
		pending.incrementAndGet();
		try {
			latch.await(GUARD, TimeUnit.MILLISECONDS);
			byte[] body = ex.getRequestBody().readAllBytes();
			HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
				if (!h.getKey().equalsIgnoreCase("Host") && !h.getKey().equalsIgnoreCase("Content-length"))
					for (String v : h.getValue())
						c.addRequestProperty(h.getKey(), v);
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			byte[] reply = in == null ? new byte[0] : in.readAllBytes();
			if (c.getContentType() != null)
				ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply);
			out.close();
		} catch (InterruptedException e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			pending.decrementAndGet();
			ex.close();
		}
	}
}
