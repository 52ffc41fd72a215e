package com.galvalor.previewer.classlist;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data request body. Callers may write a part by hand through out, using
 * prefix, the boundary and kCRLF; close() ends the body with the closing boundary.
 */
public class MultiPartFormOutputStream {
	public final String prefix = "--";
	public final String kCRLF = "\r\n";
	public DataOutputStream out = null;
	private String boundary = null;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		this.out = new DataOutputStream(os);
		this.boundary = boundary;
	}

	/** Writes one whole file part: field name, the file's name, its type and its bytes. */
	public void writeFile(String name, String mimeType, File file) throws IOException {
		out.writeBytes(prefix + boundary + kCRLF);
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + kCRLF);
		out.writeBytes("Content-Type: " + mimeType + kCRLF);
		out.writeBytes(kCRLF);
		InputStream in = new FileInputStream(file);
		try {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) >= 0) {
				out.write(b, 0, n);
			}
		} finally {
			in.close();
		}
		out.writeBytes(kCRLF);
		out.flush();
	}

	/** Ends the body with the closing boundary, then flushes and closes the stream. */
	public void close() throws IOException {
		out.writeBytes(prefix + boundary + prefix + kCRLF);
		out.flush();
		out.close();
	}

	public static String createBoundary() {
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	/** A connection set up for a POST that is written and then read, with no caching. */
	public static URLConnection createConnection(URL url) throws IOException {
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		urlConn.setRequestMethod("POST");
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		return urlConn;
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}
}
