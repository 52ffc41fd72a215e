package com.galvalor.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's own server, which can't be had. It does the server's work for the app's
 * screens: users and sessions, store lists and app details,
 * payments and purchase certificates, comments, push registration, checkouts, content packages,
 * media, the ad check, the viewer login and app list and the /web pages. State lives in memory
 * (Store), seeded from the data folder. JDK only (com.sun.net.httpserver).
 *
 * <pre>
 * java com.galvalor.server.StandInServer &lt;port&gt; &lt;dataDir&gt;              serve on all interfaces
 * java com.galvalor.server.StandInServer pack &lt;ais&gt; &lt;out.zip&gt; [dataDir]  write a content package
 * </pre>
 */
public final class StandInServer {
	static final String PACK_BASE = "http://localhost:8080";

	private final Store store;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "StandInServer");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, byte[]> packages = new HashMap<>();
	private static volatile boolean log;

	private StandInServer(InetSocketAddress addr, File dataDir) throws IOException {
		store = new Store(dataDir);
		server = HttpServer.create(addr, 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts the server on 127.0.0.1 (port 0 = a free port). */
	public static StandInServer start(int port, File dataDir) throws IOException {
		return new StandInServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), dataDir);
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 3 && args[0].equals("pack")) {
			Store s = new Store(new File(args.length > 3 ? args[3] : "stubs/server/data"));
			Store.App app = s.apps.get(args[1]);
			if (app == null) throw new IllegalArgumentException("no app " + args[1]);
			Files.write(new File(args[2]).toPath(), Packer.pack(app, PACK_BASE, s.setting("aeskey", ""), s.setting("checkoutTimeout", "3600")));
			System.out.println("wrote " + args[2]);
			return;
		}
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(new Store(data).setting("port", "8080"));
		log = true;
		StandInServer s = new StandInServer(new InetSocketAddress(port), data);
		System.out.println("StandInServer on port " + s.getPort() + ", data " + data.getAbsolutePath());
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String raw = ex.getRequestURI().getRawPath();
			String[] p = raw.replaceAll("^/+|/+$", "").split("/+");
			for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), "UTF-8");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " Api-key=" + header(ex, "Api-key")
					+ " Secure-flag=" + header(ex, "Secure-flag"));
			if (p[0].equals("media")) { media(ex, p); return; }
			if (p[0].equals("api") && p.length == 3 && p[1].equals("contents")) { contents(ex, p[2]); return; }
			String reply;
			synchronized (store) {
				if (p[0].equals("api") && p.length > 1) reply = api(ex, p, new String(body, StandardCharsets.UTF_8), body);
				else if (p[0].equals("viewer") && p.length == 2) reply = viewer(ex, p[1]);
				else if (p[0].equals("web") && p.length == 2) { send(ex, 200, "text/html; charset=utf-8", web(ex, p[1]).getBytes(StandardCharsets.UTF_8)); return; }
				else { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
			}
			send(ex, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private String api(HttpExchange ex, String[] p, String body, byte[] raw) throws Exception {
		String m = ex.getRequestMethod(), what = p[1];
		boolean get = m.equals("GET"), post = m.equals("POST");
		if (what.equals("login") && post) return login(ex, body);
		if (what.equals("logout") && get) return logout(ex);
		if (what.equals("join") && post) return join(body);
		if (what.equals("photoupload") && post) return photoupload(ex, p, raw);
		if (what.equals("featured") && get) return featured(ex);
		if (what.equals("club") && get && p.length == 5 && !p[2].equals("search") && !p[2].equals("sales")) return club(ex, p[2], p[3], p[4]);
		if (what.equals("club") && get && p.length == 7 && p[2].equals("search") && p[4].equals("page")) return search(ex, p[3], p[5], p[6]);
		if (what.equals("club") && get && p.length == 5 && p[2].equals("sales")) return details(ex, p[3]);
		if ((what.equals("sales") || what.equals("preview")) && get && p.length == 6 && p[3].equals("page")) return own(ex, what, p[2], p[4], p[5]);
		if (what.equals("purchase") && get && p.length == 7 && p[4].equals("page")) return purchased(ex, p[2], p[5], p[6]);
		if (what.equals("purchase") && post && p.length == 5) return certificate(ex, p[2], p[4], body);
		if (what.equals("payment") && post) return payment(ex, body);
		if (what.equals("reply_info")) return replyInfo(ex, m, p, body);
		if (what.equals("regist") && post && p.length == 3) return regist(body);
		if (what.equals("checkout") && p.length == 3) {
			Store.App a = store.apps.get(p[2]);
			return Packer.checkout(a, p[2], base(ex), "0", store.setting("checkoutTimeout", "3600"));
		}
		if (what.equals("adcheck") && get && p.length == 4) return adcheck(ex, p[3]);
		return resp("API0041", "Bad request", "");
	}

	// ---- account ----

	private String login(HttpExchange ex, String body) {
		Store.User u = store.userById(field(body, "user_id"));
		if (u == null) return resp("LOG1495", json("No account for this e-mail"), "");
		if (!u.pw.equals(field(body, "user_pw"))) return resp("LOG1496", json("Wrong password"), "");
		Store.Session s = store.newSession(u.seq);
		StringBuilder sb = new StringBuilder("<user_info>");
		tag(sb, "user_seq", "" + u.seq);
		tag(sb, "user_id", u.id);
		tag(sb, "nickname", u.nickname);
		tag(sb, "profile_url", profile(ex, u));
		tag(sb, "session_key", s.key);
		tag(sb, "session_data", s.data);
		return resp("LOG1400", json("OK"), sb.append("</user_info>").toString());
	}

	private String logout(HttpExchange ex) {
		if (session(ex) != null) store.sessions.remove(header(ex, "Session-key"));
		return resp("API0000", "OK", "");
	}

	private String join(String body) {
		String id = field(body, "user_id").trim(), pw = field(body, "user_pw"), nick = field(body, "nickname").trim();
		if (!Boolean.parseBoolean(store.setting("joinOpen", "true"))) return resp("API0050", json("Sign-up is closed"), "");
		if (!id.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) return resp("API0004", json("Invalid e-mail address"), "");
		if (pw.length() < 4 || pw.length() > 20) return resp("API0003", json("Password must be 4 to 20 characters"), "");
		if (nick.isEmpty() || nick.length() > 20) return resp("API0005", json("Nickname must be 1 to 20 characters"), "");
		if (store.userById(id) != null) return resp("API0011", json("This e-mail is already registered"), "");
		if (store.userByNick(nick) != null) return resp("API0020", json("This nickname is taken"), "");
		Store.User u = new Store.User();
		u.seq = store.users.isEmpty() ? 1 : Collections.max(store.users.keySet()) + 1;
		u.id = id; u.pw = pw; u.nickname = nick;
		store.users.put(u.seq, u);
		return resp("API0000", json("OK"), "");
	}

	private String photoupload(HttpExchange ex, String[] p, byte[] body) {
		Store.Session s = session(ex);
		if (s == null) return resp("API0093", "Login required", "");
		byte[] photo = multipartFile(header(ex, "Content-Type"), body);
		if (photo == null) return resp("API0041", "No file in the upload", "");
		store.photos.put(s.user, photo);
		String ms = p.length == 4 && p[3].matches("\\d+") ? p[3] : "" + System.currentTimeMillis();
		Store.User u = store.users.get(s.user);
		u.profile = "/media/profile/" + u.seq + ".jpg?t=" + ms;
		return resp("API0000", "OK", "<rp_info><url>" + esc(profile(ex, u)) + "</url></rp_info>");
	}

	/** The bytes of the first part that carries a file name. */
	static byte[] multipartFile(String type, byte[] body) {
		int b = type.indexOf("boundary=");
		if (b < 0) return null;
		String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (int at = s.indexOf(boundary); at >= 0; at = s.indexOf(boundary, at + boundary.length())) {
			int head = s.indexOf("\r\n\r\n", at);
			if (head < 0) return null;
			if (!s.substring(at, head).contains("filename=")) continue;
			int end = s.indexOf("\r\n" + boundary, head + 4);
			if (end < 0) end = s.length();
			return s.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	// ---- store lists ----

	private String featured(HttpExchange ex) {
		if (staleKey(ex)) return resp("API0494", "Session expired, log in again", "");
		List<Store.App> l = new ArrayList<>();
		for (Store.App a : store.apps.values()) if (!a.get("featured", "0").equals("0")) l.add(a);
		l.sort(Comparator.comparingInt((Store.App a) -> Integer.parseInt(a.get("featured", "0"))));
		StringBuilder sb = new StringBuilder();
		sb.append("<total>").append(l.size()).append("</total><apps><total>").append(l.size()).append("</total>");
		for (Store.App a : l) item(sb, ex, a, "<featured_android_image>" + esc(a.media(base(ex), a.cover)) + "</featured_android_image>");
		return resp("API0000", "OK", sb.append("</apps>").toString());
	}

	private String club(HttpExchange ex, String order, String page, String size) {
		List<Store.App> l = new ArrayList<>(store.apps.values());
		if (order.equals("popular")) l.sort(Comparator.comparingInt((Store.App a) -> -a.viewCount));
		else if (order.equals("recommend")) l.sort(Comparator.comparingInt((Store.App a) -> Integer.parseInt(a.get("recommend", "99"))));
		else if (order.equals("latest")) l.sort(Comparator.comparing((Store.App a) -> a.get("reg_date", "")).reversed());
		else return resp("API0041", "Bad request", "");
		return appPage(ex, l, page, size, "apps", true);
	}

	private String search(HttpExchange ex, String key, String page, String size) {
		String k = key.toLowerCase();
		List<Store.App> l = new ArrayList<>();
		for (Store.App a : store.apps.values())
			if (a.name.toLowerCase().contains(k) || a.desc.toLowerCase().contains(k)
					|| nick(a.author()).toLowerCase().contains(k)) l.add(a);
		return appPage(ex, l, page, size, "apps", !l.isEmpty());
	}

	/** One page of item blocks under {@code root}; with {@code last01} the last page answers API0001. */
	private String appPage(HttpExchange ex, List<Store.App> l, String page, String size, String root, boolean last01) {
		int n, z;
		try {
			n = Math.max(1, Integer.parseInt(page));
			z = Math.max(1, Integer.parseInt(size));
		} catch (NumberFormatException e) {
			return resp("API0041", "Bad request", "");
		}
		StringBuilder sb = new StringBuilder("<" + root + ">");
		tag(sb, "total", "" + l.size());
		tag(sb, "page", "" + n);
		tag(sb, "page_size", "" + z);
		for (int i = (n - 1) * z; i < l.size() && i < n * z; i++) {
			Store.App a = l.get(i);
			String extra = "";
			if (root.equals("sales")) extra = "<appversion>" + esc(a.version()) + "</appversion><sales_date>" + esc(a.get("reg_date", "")) + "</sales_date>";
			item(sb, ex, a, extra);
		}
		sb.append("</").append(root).append(">");
		boolean more = (long) n * z < l.size();
		return more || !last01 ? resp("API0000", "OK", sb.toString()) : resp("API0001", "No more apps", sb.toString());
	}

	private void item(StringBuilder sb, HttpExchange ex, Store.App a, String extra) {
		String base = base(ex);
		sb.append("<item>");
		tag(sb, "ais", a.ais);
		tag(sb, "reg_date", a.get("reg_date", ""));
		tag(sb, "view_count", "" + a.viewCount);
		tag(sb, "icon_image", a.media(base, a.icon));
		tag(sb, "icon_name", a.name);
		tag(sb, "app_name", a.name);
		tag(sb, "app_desc", a.desc);
		tag(sb, "market_code", "BI");
		tag(sb, "app_contents_seq", "" + Long.parseLong(a.ais));
		tag(sb, "unitprice", a.price());
		tag(sb, "unitprice_dollar", a.get("unitprice_dollar", "0.00"));
		tag(sb, "user_seq", "" + a.author());
		tag(sb, "nickname", nick(a.author()));
		tag(sb, "download_bytes", "" + a.bytes);
		tag(sb, "req_date", a.get("reg_date", ""));
		tag(sb, "version_name", a.version());
		tag(sb, "template", a.template);
		sb.append(extra);
		sb.append("<platforms><item><market_code>BI</market_code><platform>Android</platform><market_url/></item></platforms></item>");
	}

	private String details(HttpExchange ex, String ais) {
		if (staleKey(ex)) return resp("API0094", "Session expired, log in again", "");
		Store.App a = store.apps.get(ais);
		if (a == null) return resp("API0040", "App not found", "");
		a.viewCount++;
		Store.Session s = session(ex);
		String base = base(ex);
		int replies = 0;
		for (Store.Comment c : store.comments) if (c.ais.equals(ais) && c.type == 0) replies++;
		StringBuilder sb = new StringBuilder("<app_details>");
		tag(sb, "ais", a.ais);
		tag(sb, "app_name", a.name);
		tag(sb, "app_desc", a.desc);
		tag(sb, "nickname", nick(a.author()));
		tag(sb, "appversion", a.version());
		tag(sb, "goodcode", a.goodcode());
		tag(sb, "market_code", "BI");
		tag(sb, "purchase", s != null && store.owns(s.user, a) ? "1" : "0");
		tag(sb, "custom_app", a.get("custom_app", "0"));
		tag(sb, "reply_count", "" + replies);
		sb.append("<appinfo>");
		tag(sb, "profile_image", a.profile.isEmpty() ? "" : a.media(base, a.profile));
		tag(sb, "authordesc", a.authordesc);
		sb.append("</appinfo><market_reg_info>");
		tag(sb, "price", a.price());
		tag(sb, "currency", a.get("currency", "KRW"));
		sb.append("<screenshots>");
		for (String shot : a.get("screenshots", "").split(","))
			if (!shot.trim().isEmpty()) tag(sb, "item", a.media(base, shot.trim()));
		sb.append("</screenshots></market_reg_info><sns>");
		for (Map.Entry<String, String[]> e : a.sns.entrySet()) {
			sb.append("<").append(e.getKey()).append(">");
			tag(sb, "active", e.getValue()[0].equals("1") ? "1" : "0");
			tag(sb, "value", e.getValue()[1]);
			sb.append("</").append(e.getKey()).append(">");
		}
		sb.append("</sns><platforms><item><market_code>BI</market_code><platform>Android</platform><market_url/>");
		tag(sb, "apk_url", base + "/media/apk/" + a.ais + ".apk");
		sb.append("</item><item><market_code>GG</market_code><platform>Android</platform>");
		tag(sb, "market_url", "market://details?id=" + a.get("package", "com.galvalor.app.ais" + a.ais));
		sb.append("<apk_url/></item></platforms></app_details>");
		return resp("API0000", "OK", sb.toString());
	}

	private String own(HttpExchange ex, String what, String seq, String page, String size) {
		Store.Session s = session(ex);
		if (s == null) return resp("API0093", "Login required", "");
		if (!seq.equals("" + s.user)) return resp("API0097", "Not allowed", "");
		List<Store.App> l = new ArrayList<>();
		for (Store.App a : store.apps.values()) if (a.author() == s.user) l.add(a);
		return appPage(ex, l, page, size, what.equals("sales") ? "sales" : "apps", false);
	}

	private String purchased(HttpExchange ex, String seq, String page, String size) {
		Store.Session s = session(ex);
		if (s == null) return resp("API0093", "Login required", "");
		if (!seq.equals("" + s.user)) return resp("API0097", "Not allowed", "");
		List<Store.App> l = new ArrayList<>();
		for (Store.Purchase pu : store.purchases.values())
			if (pu.user == s.user && store.apps.containsKey(pu.ais)) l.add(0, store.apps.get(pu.ais));
		return appPage(ex, l, page, size, "apps", false);
	}

	// ---- buying ----

	private String payment(HttpExchange ex, String body) {
		Store.Session s = session(ex);
		if (s == null) return resp("API0093", "Login required", "");
		Store.App a = store.apps.get(field(body, "ais"));
		if (a == null || !a.goodcode().equals(field(body, "goodcode"))) return resp("API0040", "App not found", "");
		if (!field(body, "replycode").equals("0000")) return resp("API0061", "Payment declined", "");
		if (!store.bought(s.user, a.ais)) {
			Store.Purchase pu = new Store.Purchase();
			pu.user = s.user; pu.ais = a.ais;
			store.purchases.put(s.user + "|" + a.ais, pu);
		}
		return resp("API0000", "OK", "");
	}

	private String certificate(HttpExchange ex, String goodcode, String ais, String body) throws Exception {
		Store.Session s = session(ex);
		if (s == null) return resp("API0093", "Login required", "");
		Store.App a = store.apps.get(ais);
		if (a == null || !a.goodcode().equals(goodcode)) return resp("API0040", "App not found", "");
		if (!store.owns(s.user, a)) return resp("API0062", "Not purchased", "");
		String uid = field(body, "device_uid");
		java.util.Set<String> devs = store.devices.computeIfAbsent(s.user + "|" + ais, k -> new LinkedHashSet<>());
		if (!devs.contains(uid) && devs.size() >= 5) return resp("API0080", "Install limit reached (5 devices)", "");
		devs.add(uid);
		byte[] h = MessageDigest.getInstance("SHA-1").digest((s.user + "|" + ais + "|" + uid + "|" + store.setting("aeskey", ""))
				.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte x : h) hex.append(String.format("%02x", x));
		return resp("API0000", "OK", "<purchase_info><certification>" + hex + "</certification></purchase_info>");
	}

	// ---- comments ----

	private String replyInfo(HttpExchange ex, String m, String[] p, String body) {
		String[] q = java.util.Arrays.copyOfRange(p, 2, p.length);
		try {
			if (m.equals("DELETE") && q.length == 1) {
				Store.Session s = session(ex);
				if (s == null) return resp("API0093", "Login required", "");
				for (Store.Comment c : store.comments)
					if (("" + c.seq).equals(q[0])) {
						if (c.user != s.user) return resp("API0097", "Not allowed", "");
						store.comments.remove(c);
						return resp("API0000", "OK", "");
					}
				return resp("API0040", "Comment not found", "");
			}
			if (m.equals("POST") && q.length == 1) return writeComment(ex, q[0], body);
			if (!m.equals("GET") || q.length < 3) return resp("API0041", "Bad request", "");
			Store.App a = store.apps.get(q[0]);
			if (a == null) return resp("API0040", "App not found", "");
			if (q[q.length - 1].equals("count")) return count(a, q);
			if (q.length == 5 && q[2].equals("page")) return comments(ex, a, Integer.parseInt(q[1]), -1, -1, q[3], q[4]);
			if (q.length == 6 && q[3].equals("page")) return comments(ex, a, 1, Integer.parseInt(q[1]), Integer.parseInt(q[2]), q[4], q[5]);
		} catch (NumberFormatException e) {
			// falls through to the bad request
		}
		return resp("API0041", "Bad request", "");
	}

	private String writeComment(HttpExchange ex, String ais, String body) {
		Store.Session s = session(ex);
		if (s == null) return resp("API0093", "Login required", "");
		if (!store.apps.containsKey(ais)) return resp("API0040", "App not found", "");
		String text = field(body, "reply_data");
		if (text.isEmpty()) return resp("API0041", "Empty comment", "");
		Store.Comment c = new Store.Comment();
		c.ais = ais; c.user = s.user; c.text = text; c.agent = header(ex, "User-Agent");
		c.type = field(body, "reply_type").equals("1") ? 1 : 0;
		c.time = System.currentTimeMillis() / 1000;
		String rs = field(body, "reply_string");
		String[] dc = rs.substring(rs.indexOf('@') + 1).split("/");
		if (c.type == 1 && dc.length == 2) {
			try {
				c.depth = Integer.parseInt(dc[0]);
				c.contid = Integer.parseInt(dc[1]);
			} catch (NumberFormatException e) {
				return resp("API0041", "Bad reply_string", "");
			}
		}
		store.addComment(c);
		return resp("API0000", "OK", "");
	}

	/** type 0 = app comments, 9 = all, 1 = content comments (at depth/contid when depth &gt;= 0). */
	private String comments(HttpExchange ex, Store.App a, int type, int depth, int contid, String page, String size) {
		int n = Math.max(1, Integer.parseInt(page)), z = Math.max(1, Integer.parseInt(size));
		List<Store.Comment> l = new ArrayList<>();
		for (Store.Comment c : store.comments)
			if (c.ais.equals(a.ais) && (type == 9 || c.type == type) && (depth < 0 || c.depth == depth && c.contid == contid)) l.add(0, c);
		String base = base(ex);
		StringBuilder sb = new StringBuilder("<reply_info>");
		tag(sb, "total", "" + l.size());
		tag(sb, "page", "" + n);
		tag(sb, "page_size", "" + z);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = (n - 1) * z; i < l.size() && i < n * z; i++) {
			Store.Comment c = l.get(i);
			Store.User u = store.users.get(c.user);
			sb.append("<item>");
			tag(sb, "ais", a.ais);
			tag(sb, "user_seq", "" + a.author());
			tag(sb, "seq", "" + c.seq);
			tag(sb, "reply_user_seq", "" + c.user);
			tag(sb, "reply_type", "" + c.type);
			tag(sb, "reply_string", a.ais + "@" + (c.type == 1 ? c.depth + "/" + c.contid : ""));
			tag(sb, "reply_folder_uid", "" + (c.type == 1 ? c.depth : 0));
			tag(sb, "reply_content_uid", "" + (c.type == 1 ? c.contid : 0));
			tag(sb, "reply_data", c.text);
			tag(sb, "reply_date", f.format(new Date(c.time * 1000)));
			tag(sb, "user_agent", c.agent);
			tag(sb, "reply_user_profile", u == null ? base + "/media/profile/default.png" : profile(ex, u));
			tag(sb, "reply_user_nickname", u == null ? "" : u.nickname);
			tag(sb, "icon_name", a.name);
			tag(sb, "icon_image", a.media(base, a.icon));
			tag(sb, "app_name", a.name);
			sb.append("</item>");
		}
		return resp("API0000", "OK", sb.append("</reply_info>").toString());
	}

	/** Counts: q = ais, type, [depth,] "count". */
	private String count(Store.App a, String[] q) {
		StringBuilder sb = new StringBuilder("<reply_info>");
		if (q.length == 3 && (q[1].equals("0") || q[1].equals("9"))) {
			countItem(sb, a, q[1].equals("9") ? 9 : 0, -1, -1, "0", "0");
		} else if (q.length == 3 && q[1].equals("1")) {
			for (int d = 1; d <= a.folders.size(); d++) countItem(sb, a, 1, d, -1, "" + d, "");
		} else if (q.length == 4 && q[1].equals("1")) {
			int d = Integer.parseInt(q[2]);
			int contents = d == 0 ? a.depth0 : d <= a.folders.size() && d > 0 ? a.folders.get(d - 1) : 0;
			for (int c = 1; c <= contents; c++) countItem(sb, a, 1, d, c, "" + d, "" + c);
		} else {
			return resp("API0041", "Bad request", "");
		}
		return resp("API0000", "OK", sb.append("</reply_info>").toString());
	}

	private void countItem(StringBuilder sb, Store.App a, int type, int depth, int contid, String folderUid, String contentUid) {
		int n = 0;
		long last = 0;
		for (Store.Comment c : store.comments)
			if (c.ais.equals(a.ais) && (type == 9 || c.type == type) && (depth < 0 || c.depth == depth)
					&& (contid < 0 || c.contid == contid)) {
				n++;
				last = Math.max(last, c.time);
			}
		sb.append("<item>");
		tag(sb, "reply_folder_uid", folderUid);
		tag(sb, "reply_content_uid", contentUid);
		tag(sb, "cnt", "" + n);
		tag(sb, "reply_date", "" + last);
		sb.append("</item>");
	}

	// ---- push, ads ----

	private String regist(String body) {
		String token = field(body, "device_token");
		if (token.isEmpty()) return resp("API0041", "No device token", "");
		store.registrations.add(token);
		return resp("API0000", "OK", "");
	}

	private String adcheck(HttpExchange ex, String storeName) {
		if (!Boolean.parseBoolean(store.setting("adsOn", "true"))) return resp("API0001", "No ad", "");
		return resp("API0000", "OK", "<ad_info><adurl>" + esc(base(ex)) + "/media/ad/ad_%d.png</adurl><appid>com.example.sample</appid>"
				+ "<return_store>" + esc(storeName.matches("google|skt|kt|lgu") ? storeName : "google") + "</return_store></ad_info>");
	}

	// ---- content ----

	private void contents(HttpExchange ex, String ais) throws Exception {
		byte[] zip;
		synchronized (store) {
			Store.App a = store.apps.get(ais);
			if (a == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
			String key = ais + "|" + a.dataversion() + "|" + base(ex);
			zip = packages.get(key);
			if (zip == null) {
				zip = Packer.pack(a, base(ex), store.setting("aeskey", ""), store.setting("checkoutTimeout", "3600"));
				packages.put(key, zip);
			}
		}
		send(ex, 200, "application/zip", zip);
	}

	private void media(HttpExchange ex, String[] p) throws IOException {
		File f = null;
		byte[] b = null;
		if (p.length == 3 && !p[2].startsWith(".") && !p[2].contains("..")) {
			synchronized (store) {
				if (p[1].equals("profile") && p[2].matches("\\d+\\.jpg")) b = store.photos.get(Integer.parseInt(p[2].replace(".jpg", "")));
				else if (p[1].equals("profile")) f = new File(store.dataDir, "media/profile/" + p[2]);
				else if (p[1].equals("ad") && p[2].endsWith(".png")) f = new File(store.dataDir, "media/ad/ad.png");
				else if (p[1].equals("apk") && store.apps.containsKey(p[2].replace(".apk", ""))) f = new File(store.apps.get(p[2].replace(".apk", "")).dir, p[2]);
				else if (store.apps.containsKey(p[1]) && !p[2].equals("store.properties")) f = new File(store.apps.get(p[1]).dir, p[2]);
			}
		}
		if (b == null && f != null && f.isFile()) b = Files.readAllBytes(f.toPath());
		if (b == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
		send(ex, 200, type(p[p.length - 1]), b);
	}

	static String type(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".mp4")) return "video/mp4";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	// ---- viewer ----

	private String viewer(HttpExchange ex, String what) throws Exception {
		Map<String, String> q = query(ex);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		if (what.equals("login")) {
			Store.User u = store.userById(q.getOrDefault("id", ""));
			if (u == null || !md5(u.pw).equalsIgnoreCase(q.getOrDefault("pw", "")))
				return sb.append("<login><result>-1</result><errmsg>Wrong e-mail or password</errmsg><sessid/></login>").toString();
			return sb.append("<login><result>1</result><errmsg>OK</errmsg><sessid>").append(store.newSession(u.seq).key)
					.append("</sessid></login>").toString();
		}
		if (what.equals("applist")) {
			Store.Session s = store.session(q.get("sessid"), null);
			if (s == null) return sb.append("<applist><result>0</result><errmsg>Please log in again</errmsg></applist>").toString();
			sb.append("<applist><result>1</result><errmsg>OK</errmsg>");
			for (Store.App a : store.apps.values()) {
				if (!store.owns(s.user, a)) continue;
				sb.append("<item>");
				tag(sb, "ais", a.ais);
				tag(sb, "dataversion", a.dataversion());
				tag(sb, "iconurl", a.media(base(ex), a.icon));
				tag(sb, "appname", a.name);
				tag(sb, "template", a.template);
				tag(sb, "update", a.get("reg_date", ""));
				sb.append("</item>");
			}
			return sb.append("</applist>").toString();
		}
		return resp("API0041", "Bad request", "");
	}

	// ---- web pages ----

	private String web(HttpExchange ex, String page) {
		Map<String, String> q = query(ex);
		boolean ko = "ko".equals(q.get("hl"));
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>");
		if (page.equals("appclub") || page.equals("appmanage")) {
			Store.Session s = page.equals("appmanage") ? store.session(q.get("sessid"), null) : null;
			sb.append(page.equals("appclub") ? "App Club" : "My Apps").append("</title></head><body><h1>")
					.append(page.equals("appclub") ? "App Club" : "My Apps").append("</h1>");
			if (page.equals("appmanage") && s == null)
				return sb.append("<p id=\"login\">Please log in.</p></body></html>").toString();
			sb.append("<ul>");
			String host = base(ex).substring("http://".length());
			for (Store.App a : store.apps.values()) {
				if (s != null && !store.owns(s.user, a)) continue;
				sb.append("<li><a href=\"bindappview://app?ais=").append(a.ais).append("&amp;dataversion=").append(esc(a.dataversion()))
						.append("\"><img src=\"").append(esc(a.media(base(ex), a.icon))).append("\" width=\"48\" height=\"48\" alt=\"\"> ")
						.append(esc(a.name)).append("</a>");
				if (new File(a.dir, a.ais + ".apk").isFile())
					sb.append(" <a href=\"bindappinstall://").append(esc(host)).append("/media/apk/").append(a.ais).append(".apk?ais=")
							.append(a.ais).append("\">Install</a>");
				sb.append("</li>");
			}
			return sb.append("</ul></body></html>").toString();
		}
		if (page.equals("notice"))
			return sb.append(ko ? "공지사항</title></head><body><h1>공지사항</h1><p>새 샘플 앱이 앱 클럽에 올라왔습니다.</p>"
					: "Notice</title></head><body><h1>Notice</h1><p>New sample apps are in the App Club.</p>").append("</body></html>").toString();
		if (page.equals("help"))
			return sb.append(ko ? "도움말</title></head><body><h1>도움말</h1><p>앱을 선택하면 상세 정보를 볼 수 있습니다.</p>"
					: "Help</title></head><body><h1>Help</h1><p>Pick an app to see its details.</p>").append("</body></html>").toString();
		return sb.append("Not found</title></head><body><p>Not found</p></body></html>").toString();
	}

	// ---- helpers ----

	private Store.Session session(HttpExchange ex) {
		return store.session(header(ex, "Session-key"), header(ex, "Session-data"));
	}

	/** A non-empty key that names no valid session. */
	private boolean staleKey(HttpExchange ex) {
		String k = header(ex, "Session-key");
		return !k.isEmpty() && !k.equals("0") && session(ex) == null;
	}

	private String nick(int seq) {
		Store.User u = store.users.get(seq);
		return u == null ? "" : u.nickname;
	}

	private String profile(HttpExchange ex, Store.User u) {
		return base(ex) + (u.profile == null ? "/media/profile/default.png" : u.profile);
	}

	static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) host = "localhost:" + ex.getLocalAddress().getPort();
		return "http://" + host;
	}

	static String header(HttpExchange ex, String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v.trim();
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> m = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) return m;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			try {
				if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
				// a malformed pair is skipped
			}
		}
		return m;
	}

	/** A field of a buildXML body, read tolerantly: the text between the tags, entities decoded, "null" = "". */
	static String field(String body, String name) {
		int a = body.indexOf("<" + name + ">");
		if (a < 0) return "";
		a += name.length() + 2;
		int b = body.indexOf("</" + name + ">", a);
		String v = b < 0 ? "" : body.substring(a, b);
		v = v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		return v.equals("null") ? "" : v;
	}

	static String resp(String code, String message, String payload) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><errors><code>" + code + "</code><message>" + esc(message)
				+ "</message></errors>" + payload + "</response>";
	}

	static String json(String text) {
		return "{\"error\":{\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
	}

	static void tag(StringBuilder sb, String name, String value) {
		if (value == null || value.isEmpty()) sb.append('<').append(name).append("/>");
		else sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
