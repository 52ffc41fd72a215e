package com.galvalor.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the app's own server (which can't be had): the server's state, in memory, seeded
 * from the data folder (settings.properties, users.txt, comments.txt, apps/<ais>/). A restart
 * loses everything written since. Callers lock on the Store.
 */
final class Store {
	final File dataDir;
	final Properties settings = new Properties();
	final Map<Integer, User> users = new TreeMap<>();
	final Map<String, Session> sessions = new LinkedHashMap<>();
	final Map<String, App> apps = new TreeMap<>();
	final List<Comment> comments = new ArrayList<>();
	final Map<String, Purchase> purchases = new LinkedHashMap<>();	// user_seq|ais
	final Map<String, Set<String>> devices = new LinkedHashMap<>();	// user_seq|ais -> device uids
	final Set<String> registrations = new java.util.LinkedHashSet<>();	// device tokens
	final Map<Integer, byte[]> photos = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextComment = 1;

	static final class User {
		int seq; String id, pw, nickname, profile;
	}

	static final class Session {
		String key, data; int user;
	}

	static final class Comment {
		int seq, user, type, depth, contid; String ais, text, agent; long time;
	}

	static final class Purchase {
		int user; String ais;
	}

	/** One sample app: store.properties plus what the store reads from appdata.xml. */
	static final class App {
		String ais; File dir; Properties p = new Properties(); int viewCount; long bytes;
		String name = "", desc = "", template = "", icon = "icon.png", cover = "", profile = "", authordesc = "";
		final Map<String, String[]> sns = new LinkedHashMap<>();	// name -> {active, value}
		final List<Integer> folders = new ArrayList<>();	// album/item d -> number of list entries
		int depth0;	// photo/item or video/item count

		String get(String k, String def) { return p.getProperty(k, def).trim(); }
		String version() { return get("appversion", "1.0"); }
		String dataversion() { return get("dataversion", "1"); }
		String goodcode() { return get("goodcode", "G" + ais); }
		String price() { return get("unitprice", "0.00"); }
		int author() { return Integer.parseInt(get("author_seq", "1")); }
		String media(String base, String file) { return base + "/media/" + ais + "/" + file; }
	}

	Store(File dataDir) throws IOException {
		this.dataDir = dataDir;
		try (InputStream in = new FileInputStream(new File(dataDir, "settings.properties"))) {
			settings.load(in);
		}
		for (String line : lines("users.txt")) {
			String[] f = line.split("\t");
			User u = new User();
			u.seq = Integer.parseInt(f[0]); u.id = f[1]; u.pw = f[2]; u.nickname = f[3];
			users.put(u.seq, u);
		}
		File[] dirs = new File(dataDir, "apps").listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++)
			if (new File(dirs[i], "store.properties").isFile()) {
				App a = loadApp(dirs[i]);
				apps.put(a.ais, a);
			}
		for (String line : lines("comments.txt")) {
			// ais, type, depth, contid, user_seq, yyyy-MM-dd HH:mm:ss, text
			String[] f = line.split("\t");
			Comment c = new Comment();
			c.ais = f[0]; c.type = Integer.parseInt(f[1]); c.depth = Integer.parseInt(f[2]);
			c.contid = Integer.parseInt(f[3]); c.user = Integer.parseInt(f[4]);
			try {
				c.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f[5]).getTime() / 1000;
			} catch (java.text.ParseException e) {
				throw new IOException(e);
			}
			c.text = f[6]; c.agent = "seed";
			addComment(c);
		}
	}

	private List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<>();
		File f = new File(dataDir, name);
		if (!f.isFile()) return out;
		for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.startsWith("#")) out.add(l);
		return out;
	}

	private static App loadApp(File dir) throws IOException {
		App a = new App();
		a.dir = dir;
		a.ais = dir.getName();
		try (InputStream in = new FileInputStream(new File(dir, "store.properties"))) {
			a.p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		a.viewCount = Integer.parseInt(a.get("view_count", "0"));
		File[] fs = dir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) a.bytes += fs[i].length();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document doc = f.newDocumentBuilder().parse(new File(dir, "appdata.xml"));
			a.name = text(doc, "cover", "title");
			a.cover = text(doc, "cover", "cover_image");
			a.desc = text(doc, "appinfo", "appdesc");
			a.profile = text(doc, "appinfo", "profile_image");
			a.authordesc = text(doc, "appinfo", "authordesc");
			a.template = text(doc, "setting", "template").toLowerCase();
			String icon = text(doc, "icon", "image");
			if (!icon.isEmpty()) a.icon = icon;
			for (String s : new String[] { "twitter", "facebook", "email" })
				a.sns.put(s, new String[] { text(doc, s, "active"), text(doc, s, "value") });
			Node album = doc.getElementsByTagName("album").item(0);
			for (Element item : children(album, "item"))
				a.folders.add(children(item, "list").size());
			for (String s : new String[] { "photo", "video" })
				a.depth0 += children(doc.getElementsByTagName(s).item(0), "item").size();
		} catch (Exception e) {
			throw new IOException(dir + "/appdata.xml: " + e, e);
		}
		return a;
	}

	/** Text of the first {@code leaf} under the first {@code section}, or "". */
	static String text(Document doc, String section, String leaf) {
		Node s = doc.getElementsByTagName(section).item(0);
		if (s == null) return "";
		Node n = ((Element) s).getElementsByTagName(leaf).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	static List<Element> children(Node parent, String name) {
		List<Element> out = new ArrayList<>();
		NodeList l = parent == null ? null : parent.getChildNodes();
		for (int i = 0; l != null && i < l.getLength(); i++)
			if (l.item(i) instanceof Element && l.item(i).getNodeName().equals(name)) out.add((Element) l.item(i));
		return out;
	}

	String setting(String k, String def) { return settings.getProperty(k, def).trim(); }

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	User userById(String id) {
		for (User u : users.values()) if (u.id.equalsIgnoreCase(id)) return u;
		return null;
	}

	User userByNick(String nick) {
		for (User u : users.values()) if (u.nickname.equalsIgnoreCase(nick)) return u;
		return null;
	}

	Session newSession(int user) {
		Session s = new Session();
		s.key = hex(16); s.data = hex(16); s.user = user;
		sessions.put(s.key, s);
		return s;
	}

	/** The session of a key and data pair: "" and "0" mean none; another non-empty data voids it. */
	Session session(String key, String data) {
		if (key == null || key.isEmpty() || key.equals("0")) return null;
		Session s = sessions.get(key);
		if (s == null) return null;
		if (data != null && !data.isEmpty() && !data.equals("0") && !data.equals(s.data)) return null;
		return s;
	}

	void addComment(Comment c) {
		c.seq = nextComment++;
		comments.add(c);
	}

	boolean bought(int user, String ais) { return purchases.containsKey(user + "|" + ais); }

	/** Bought or wrote: what the details' purchase flag, the viewer list and the certificate allow. */
	boolean owns(int user, App a) { return a.author() == user || bought(user, a.ais); }
}
