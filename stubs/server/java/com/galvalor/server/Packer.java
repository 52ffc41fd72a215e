package com.galvalor.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the app's own server (which can't be had): builds an app's content package, the
 * flat zip the app unpacks into StorageDir2()/.<ais>/: appdata.xml with {BASE}
 * filled in and video sizes set, appcheckout.xml, every image plain and as an AES/ECB/PKCS5Padding
 * copy without extension (key: the ASCII bytes of aeskey), videos as <base>.dat, the epub.
 */
final class Packer {
	private static final long TIME = new java.util.GregorianCalendar(2024, 0, 1).getTimeInMillis();
	private static final String IMAGE = "[A-Za-z0-9_.-]+\\.(png|jpg|jpeg|gif)";

	private Packer() {}

	/** The checkout document (checkouturl); {@code app} null gives the API0040 reply. */
	static String checkout(Store.App app, String ais, String base, String embed, String timeout) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><appcheckout>");
		if (app == null)
			return sb.append("<errors><code>API0040</code><message>App not found</message></errors><ais>")
					.append(StandInServer.esc(ais)).append("</ais></appcheckout>").toString();
		sb.append("<errors><code>API0000</code><message>OK</message></errors>");
		StandInServer.tag(sb, "ais", app.ais);
		StandInServer.tag(sb, "template", app.template);
		StandInServer.tag(sb, "icon_name", app.name);
		StandInServer.tag(sb, "appversion", app.version());
		StandInServer.tag(sb, "dataversion", app.dataversion());
		StandInServer.tag(sb, "embed", embed);
		StandInServer.tag(sb, "timeout", timeout);
		StandInServer.tag(sb, "checkouturl", base + "/api/checkout");
		return sb.append("</appcheckout>").toString();
	}

	static byte[] pack(Store.App app, String base, String aeskey, String timeout) throws Exception {
		String xml = new String(Files.readAllBytes(new File(app.dir, "appdata.xml").toPath()), StandardCharsets.UTF_8);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml.replace("{BASE}", base))));
		Map<String, byte[]> plain = new LinkedHashMap<>();	// images and epub, by file name
		Map<String, String> videos = new LinkedHashMap<>();	// <base>.dat -> source mp4
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String v = leaf(e);
			if (v != null && (v.matches(IMAGE) || v.endsWith(".epub"))) plain.put(v, null);
			String url = leaf(child(e, "url"));
			if (url == null || !url.endsWith(".mp4")) continue;
			String mp4 = url.substring(url.lastIndexOf('/') + 1);
			Element size = child(e, "size");
			if (size != null) size.setTextContent(Long.toString(file(app, mp4).length()));
			if (e.getNodeName().equals("list") && e.getParentNode().getNodeName().equals("item")) {
				String src = leaf(child(e, "src"));	// album movie: the still's base
				videos.put(src.replaceAll("\\.png|\\.gif|\\.jpg", ".dat"), mp4);
			} else if (e.getNodeName().equals("item") && e.getParentNode().getNodeName().equals("video")) {
				videos.put(mp4.substring(0, mp4.length() - 4) + ".dat", mp4);
			}
		}
		for (Element album : Store.children(doc.getDocumentElement(), "album"))	// thumb_<src> of every album entry
			for (Element item : Store.children(album, "item"))
				for (Element list : Store.children(item, "list"))
					plain.put("thumb_" + leaf(child(list, "src")), null);

		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(w));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			put(zip, "appdata.xml", w.toString().getBytes(StandardCharsets.UTF_8));
			put(zip, "appcheckout.xml", checkout(app, app.ais, base, "0", timeout).getBytes(StandardCharsets.UTF_8));
			Map<String, String> bases = new LinkedHashMap<>();
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aeskey.getBytes(StandardCharsets.US_ASCII), "AES"));
			for (String name : plain.keySet()) {
				byte[] b = Files.readAllBytes(file(app, name).toPath());
				put(zip, name, b);
				if (name.endsWith(".epub")) continue;
				String enc = name.substring(0, name.lastIndexOf('.'));
				if (bases.put(enc, name) != null) throw new IOException(app.ais + ": two images share the base name " + enc);
				put(zip, enc, c.doFinal(b));
			}
			for (Map.Entry<String, String> v : videos.entrySet())
				put(zip, v.getKey(), Files.readAllBytes(file(app, v.getValue()).toPath()));
		}
		return bos.toByteArray();
	}

	private static File file(Store.App app, String name) throws IOException {
		File f = new File(app.dir, name);
		if (!f.isFile()) throw new IOException(app.ais + ": appdata.xml names a missing file " + name);
		return f;
	}

	/** The text of an element that holds text only, or null. */
	private static String leaf(Element e) {
		if (e == null) return null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return null;
		return e.getTextContent().trim();
	}

	private static Element child(Element e, String name) {
		java.util.List<Element> l = Store.children(e, name);
		return l.isEmpty() ? null : l.get(0);
	}

	private static void put(ZipOutputStream zip, String name, byte[] b) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTime(TIME);	// a fixed time, so the same data packs to the same bytes
		zip.putNextEntry(e);
		zip.write(b);
		zip.closeEntry();
	}
}
