/*
 * Shared static helpers for the apps: HTTP requests that carry API and session headers, XML
 * building and DOM lookups, file copies and AES-decoded images, shared preferences, small UI
 * tasks, and the download and launch flows. Every request goes through open, which reads the
 * session key and data from the default preferences; postData writes them back when a login
 * response carries them, so later requests reuse that session. Background work runs on plain
 * threads or AsyncTasks and comes back to the UI through mHandler on the main looper. Launching an
 * app fetches its checkout or contents under StorageDir2(), then starts the cover activity.
 */
package com.galvalor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.common.ReplyInfo;
import com.galvalor.video.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 공통 함수: 서버 통신, XML, 파일/이미지/AES, 환경설정, 다운로드, 앱 실행.
 */
public class GlobalFunctions {
	static final String TAG = "BINDAPP_GlobalFunctions";

	/**
	 * Connect and read timeouts in milliseconds, applied to every connection that open creates.
	 */
	static final int TIMEOUT_CONNECT = 10000;
	static final int TIMEOUT_READ = 15000;
	// errors/code 가 없을 때: 7자, [5,7) 은 "00" 도 "01" 도 아님
	static final String NO_RESULT_CODE = "ERR0099";
	/**
	 * setClassName pairs these class names with the caller's package, so the activities must be
	 * declared in that app.
	 */
	static final String COVER_ACTIVITY = "com.galvalor.common.CoverActivity";
	static final String AD_ACTIVITY = "com.galvalor.video.ActADview";
	/**
	 * Inserted between StorageDir2() and "/.<ais>", which gives StorageDir2()/preview/.<ais>.
	 */
	static final String PREVIEW_EDIT_PATH = "/preview";

	/**
	 * Bound to the main looper, so every Runnable posted to it may touch views.
	 */
	static Handler mHandler = new Handler(Looper.getMainLooper());

	//============================================================
	// 서버 통신
	//============================================================

	/**
	 * GET 결과 본문. 실패하면 언제나 리터럴 "" (호출하는 쪽에서 == "" 로 비교한다).
	 */
	public static String getData(String url, String userAgent, Context c) {
		// The value "0" is sent as the Secure-flag header. c supplies the session headers and may
		// be null to leave them out.
		return request("GET", url, null, userAgent, c, "0");
	}

	public static String getDelete(String url, String userAgent, Context c) {
		return request("DELETE", url, null, userAgent, c, "0");
	}

	public static String postData(Uri u, String xmlBody, String userAgent, Context c) {
		return postData(u, xmlBody, userAgent, c, "0");
	}

	/**
	 * POST. 세션이 든 응답(로그인 성공)은 세션과 사용자 정보를 기본 환경설정에 저장한다.
	 */
	public static String postData(Uri u, String xmlBody, String userAgent, Context c, String flag) {
		String xml = request("POST", u.toString(), xmlBody, userAgent, c, flag);
		// The session is saved only when the body contains session_key and the characters at index
		// 5 and 6 of the result code are "00"; getXmlResultCode always returns at least seven
		// characters, so substring cannot throw. For example, "ERR0000" passes and "ERR0012" does
		// not.
		if (!xml.equals("") && xml.indexOf("<session_key>") > -1 && getXmlResultCode(xml).substring(5, 7).equals("00")) {
			Node user = parse(xml, "user_info");
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
			// tags and keys are parallel arrays: the i-th tag under user_info is stored as
			// "BINDAPP_pref_" plus the i-th key, so nickname goes to BINDAPP_pref_user_nickname. A
			// missing tag or user_info stores "", which overwrites values from an earlier login.
			String[] tags = { "session_key", "session_data", "user_seq", "nickname", "profile_url" };
			String[] keys = { "session_key", "session_data", "user_seq", "user_nickname", "user_profileurl" };
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < tags.length; i++) {
				find(user, tags[i], list);
				ed.putString("BINDAPP_pref_" + keys[i], list.size() > 0 ? list.get(0) : "");
			}
			ed.commit();
			Log.d(TAG, "session saved");
		}
		return xml;
	}

	/**
	 * open builds the connection but does not connect; connecting happens at getResponseCode or at
	 * the first stream access, so callers can still add headers, as download does.
	 */
	private static HttpURLConnection open(String method, String url, String userAgent, Context c, String flag) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT_CONNECT);
		conn.setReadTimeout(TIMEOUT_READ);
		conn.setUseCaches(false);
		if (userAgent != null)
			conn.setRequestProperty("User-Agent", userAgent);
		conn.setRequestProperty("Accept", "text/xml");
		conn.setRequestProperty("Api-key", GlobalOptions.API_KEY);
		// With a null context no session headers are sent at all; with a context but no stored
		// session they are sent as empty strings.
		if (c != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			conn.setRequestProperty("Session-key", prefs.getString("BINDAPP_pref_session_key", ""));
			conn.setRequestProperty("Session-data", prefs.getString("BINDAPP_pref_session_data", ""));
		}
		conn.setRequestProperty("Secure-flag", flag);
		return conn;
	}

	/**
	 * A non-200 status, an empty body and an exception all become "", so "" stands for both
	 * failure and an empty reply. The connection is always disconnected in finally.
	 */
	private static String request(String method, String url, String body, String userAgent, Context c, String flag) {
		HttpURLConnection conn = null;
		try {
			conn = open(method, url, userAgent, c, flag);
			if (body != null) {
				byte[] b = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				// Content-Length is the UTF-8 byte count, not the character count: "한" is one
				// character but three bytes.
				conn.setFixedLengthStreamingMode(b.length);
				OutputStream os = conn.getOutputStream();
				os.write(b);
				os.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, method + " " + url + " failed: " + status);
				return "";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			CopyStream(is, bos);
			is.close();
			String xml = bos.toString("UTF-8");
			// Returns the literal "" rather than the empty decoded string, as getData's contract
			// states.
			if (xml.length() == 0) {
				Log.i(TAG, "Server responsed empty String");
				return "";
			}
			return xml;
		} catch (Exception e) {
			Log.e(TAG, "[" + method + "]" + url + " " + e.toString());
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * URL 에 쓸 수 없는 문자(공백, 한글 등)를 UTF-8 로 percent-encode 한다. 이미 인코딩된 %XX 는 그대로 둔다.
	 */
	private static String encodeUrl(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Works byte by byte on the UTF-8 form. Control bytes, space, 0x7f and above, and the
		// listed punctuation become %XX; '%' itself is kept, which leaves existing escapes intact.
		// Example: "a b/한" becomes "a%20b/%ED%95%9C".
		byte[] b = url.getBytes("UTF-8");
		for (int i = 0; i < b.length; i++) {
			int ch = b[i] & 0xff;
			if (ch <= 0x20 || ch >= 0x7f || "\"<>\\^`{|}".indexOf(ch) > -1)
				sb.append(String.format("%%%02X", ch));
			else
				sb.append((char) ch);
		}
		return sb.toString();
	}

	//============================================================
	// XML
	//============================================================

	/**
	 * Helper.buildXML 과 같은 모양. null 값은 빈 값으로, 값은 XML escape 한다.
	 */
	public static String buildXML(String id, String[] names, String[] values) {
		// Element names are inserted unescaped, so they must be valid XML names. values must have
		// at least as many entries as names, or the loop throws ArrayIndexOutOfBoundsException.
		// Example: names {"email"} with values {"a<b"} gives "   <email>a&lt;b</email>".
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		xml += "<xml-DATA id=\"" + escapeXML(id) + "\">\n";
		xml += "<request>\n";
		for (int i = 0; i < names.length; i++) {
			xml += "   <" + names[i] + ">" + escapeXML(values[i]) + "</" + names[i] + ">\n";
		}
		xml += "</request>\n";
		xml += "</xml-DATA>";
		return xml;
	}

	private static String escapeXML(String s) {
		if (s == null)
			return "";
		// '&' is replaced first; replacing it later would turn the "&lt;" just produced into
		// "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// refuse DTDs so external entities are never resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// When the parser does not support that feature, entity expansion is turned off
			// instead.
			factory.setExpandEntityReferences(false);
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		// 오류는 예외로만 (stderr 에 찍지 않는다)
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}

	/**
	 * 문서 어디서든 처음 나오는 tag 원소. 없거나 파싱할 수 없으면 null.
	 */
	public static Node parse(String xml, String tag) {
		try {
			// Each call parses the whole string again. A null xml also ends in the catch and
			// returns null.
			Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
			return doc.getElementsByTagName(tag).item(0);
		} catch (Exception e) {
			Log.e(TAG, "[parse]" + tag + " " + e.toString());
			return null;
		}
	}

	/**
	 * out 을 비우고, node 아래의 tag 원소 글자를 모두 넣는다. 개수를 돌려준다 (node 가 null 이면 0).
	 */
	public static int find(Node node, String tag, List<String> out) {
		// out is cleared even when node is null, so a reused list never carries over results from
		// an earlier call. getElementsByTagName searches all descendants, not only direct
		// children.
		out.clear();
		if (node == null || !(node instanceof Element))
			return 0;
		NodeList nl = ((Element) node).getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			// getTextContent joins the text of all nested descendants and does not trim it.
			String s = nl.item(i).getTextContent();
			out.add(s == null ? "" : s);
		}
		return out.size();
	}

	/**
	 * 첫 errors/code. 언제나 7자 이상이다 (호출하는 쪽이 substring(5,7) 을 쓴다).
	 */
	public static String getXmlResultCode(String xml) {
		ArrayList<String> list = new ArrayList<String>();
		// A code shorter than seven characters after trimming counts as missing. Example: "
		// ERR0000 " trims to seven characters and is returned, while "OK" gives NO_RESULT_CODE.
		if (find(parse(xml, "errors"), "code", list) > 0 && list.get(0).trim().length() >= 7)
			return list.get(0).trim();
		return NO_RESULT_CODE;
	}

	/**
	 * errors/message, 또는 그것이 JSON {"error":{"text":...}} 이면 그 text.
	 */
	public static String getXmlResultMessage(String xml) {
		ArrayList<String> list = new ArrayList<String>();
		if (find(parse(xml, "errors"), "message", list) == 0)
			return "";
		String msg = list.get(0);
		// A message that begins with '{' is tried as JSON; if it is not JSON or has no error.text,
		// the raw message is returned unchanged.
		if (msg.trim().startsWith("{")) {
			try {
				return new JSONObject(msg).getJSONObject("error").getString("text");
			} catch (Exception e) {
			}
		}
		return msg;
	}

	/**
	 * 첫 parent 아래 key 의 글자. 없으면 "0".
	 */
	public static String getXmlFindKeyValue(String xml, String parent, String key) {
		ArrayList<String> list = new ArrayList<String>();
		// An empty first value also gives "0", so an empty element reads the same as a missing
		// one.
		if (find(parse(xml, parent), key, list) == 0 || list.get(0).length() == 0)
			return "0";
		return list.get(0);
	}

	public static Document parseXMLtoDOM(String filePath) throws Exception {
		// The stream overload closes this FileInputStream in its finally block, even when parsing
		// fails.
		return parseXMLtoDOM(new FileInputStream(filePath));
	}

	static Document parseXMLtoDOM(InputStream is) throws Exception {
		try {
			return newBuilder().parse(is);
		} finally {
			is.close();
		}
	}

	//============================================================
	// 파일, 스트림
	//============================================================

	public static String convertStreamToString(InputStream is) {
		return Helper.convertStreamToString(is);
	}

	public static void CopyStream(InputStream is, OutputStream os) {
		Helper.CopyStream(is, os);
	}

	/**
	 * Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so the result
	 * is always 32 characters long, or "" on failure.
	 */
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] d = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < d.length; i++)
				sb.append(String.format("%02x", d[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "md5 " + e.toString());
			return "";
		}
	}

	/**
	 * url 을 GET 으로 받아 localPath 에 쓴다. 쓴 바이트 수(> 0), 실패하면 0 이하.
	 */
	public static int saveRemoteURLtoLocalFile(String url, String localPath) {
		HttpURLConnection conn = null;
		try {
			// No user agent and no session headers are sent, because both arguments are null. A
			// non-200 status or an exception returns -1, and an empty body returns 0.
			conn = open("GET", url, null, null, "0");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "saveRemoteURLtoLocalFile " + url + " " + conn.getResponseCode());
				return -1;
			}
			return saveStream(conn.getInputStream(), localPath);
		} catch (Exception e) {
			Log.e(TAG, "saveRemoteURLtoLocalFile " + url + " " + e.toString());
			return -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Creates missing parent directories, overwrites any existing file, and closes both streams
	 * even on failure. It returns the total byte count, so an empty stream gives 0.
	 */
	private static int saveStream(InputStream is, String localPath) throws IOException {
		File f = new File(localPath);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(f);
		byte[] b = new byte[8192];
		int n, total = 0;
		try {
			while ((n = is.read(b)) > 0) {
				fos.write(b, 0, n);
				total += n;
			}
		} finally {
			fos.close();
			is.close();
		}
		return total;
	}

	/**
	 * raw 리소스를 dest 로 복사 (rawResId 가 0 이면 아무것도 쓰지 않는다).
	 */
	public static boolean saveToSDCard(Context c, int rawResId, String dest) {
		if (rawResId == 0)
			return false;
		try {
			// Success needs at least one byte, so an empty resource counts as failure even though
			// an empty file is still created.
			return saveStream(c.getResources().openRawResource(rawResId), dest) > 0;
		} catch (Exception e) {
			Log.e(TAG, "saveToSDCard " + e.toString());
			return false;
		}
	}

	public static boolean saveToSDCard(Context c, String srcFile, String dest) {
		try {
			return saveStream(new FileInputStream(srcFile), dest) > 0;
		} catch (Exception e) {
			Log.e(TAG, "saveToSDCard " + e.toString());
			return false;
		}
	}

	//============================================================
	// 이미지, AES
	//============================================================

	private static byte[] aesDecodeBytes(String key, String srcPath) throws Exception {
		// The whole file is read into memory and decrypted in one doFinal call. The key's ASCII
		// bytes are the AES key as they are, so the key must be 16, 24 or 32 characters long or
		// init throws.
		FileInputStream fis = new FileInputStream(srcPath);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		CopyStream(fis, bos);
		fis.close();
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("US-ASCII"), "AES"));
		return cipher.doFinal(bos.toByteArray());
	}

	/**
	 * 암호화된 파일(확장자 없음)을 풀어 스트림으로 돌려준다. 실패하면 null.
	 */
	public static InputStream aesDecode(String key, String srcPath) {
		try {
			return new ByteArrayInputStream(aesDecodeBytes(key, srcPath));
		} catch (Exception e) {
			Log.e(TAG, "aesDecode " + srcPath + " " + e.toString());
			return null;
		}
	}

	/**
	 * dstPath is overwritten, and unlike with saveStream its parent directory must already exist.
	 */
	public static boolean aesDecode(String key, String srcPath, String dstPath) {
		try {
			byte[] b = aesDecodeBytes(key, srcPath);
			FileOutputStream fos = new FileOutputStream(dstPath);
			fos.write(b);
			fos.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "aesDecode " + srcPath + " " + e.toString());
			return false;
		}
	}

	/**
	 * 파일을 그대로 디코드한다. 확장자 없는 이름이 디코드되지 않으면 암호화 사본으로 읽는다. 실패하면 null.
	 */
	public static Bitmap getBitmapFromFile(String path, int inSampleSize) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = inSampleSize;
			Bitmap b = BitmapFactory.decodeFile(path, opts);
			// The encrypted fallback runs only when decoding failed, the name has no .png, .gif or
			// .jpg ending, and the file exists. Because such a name has no extension to strip,
			// getBitmapThumbnailFromFile decrypts the same file.
			if (b == null && !path.matches(".*\\.(png|gif|jpg)$") && new File(path).exists())
				b = getBitmapThumbnailFromFile(path, inSampleSize);
			return b;
		} catch (Throwable e) {
			Log.e(TAG, "getBitmapFromFile " + path + " " + e.toString());
			return null;
		}
	}

	public static void setBitmapFromFile(android.widget.ImageView v, String path, int inSampleSize) {
		Bitmap b = getBitmapFromFile(path, inSampleSize);
		if (b != null)
			v.setImageBitmap(b);
	}

	/**
	 * 확장자(.png .gif .jpg)를 뗀 암호화 사본을 aeskey 로 풀어 디코드한다. 실패하면 null.
	 */
	public static Bitmap getBitmapThumbnailFromFile(String path, int inSampleSize) {
		try {
			// replaceAll removes every occurrence of the three extensions anywhere in the path:
			// "a.png" becomes "a", and "dir.jpg/b.png" becomes "dir/b".
			InputStream is = aesDecode(GlobalOptions.aeskey, path.replaceAll("\\.png|\\.gif|\\.jpg", ""));
			if (is == null)
				return null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = inSampleSize;
			return BitmapFactory.decodeStream(is, null, opts);
		} catch (Throwable e) {
			Log.e(TAG, "getBitmapThumbnailFromFile " + path + " " + e.toString());
			return null;
		}
	}

	public static Bitmap GetImageFromURL(String url) {
		HttpURLConnection conn = null;
		try {
			// The status is not checked: an error status makes getInputStream throw, which gives
			// null, and a body that is not an image makes decodeStream return null.
			conn = open("GET", url, null, null, "0");
			InputStream is = conn.getInputStream();
			Bitmap b = BitmapFactory.decodeStream(is);
			is.close();
			return b;
		} catch (Exception e) {
			Log.e(TAG, "GetImageFromURL " + url + " " + e.toString());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 파일 크기로 샘플링해 디코드한 뒤 w x h 로 늘리거나 줄인다. 실패하면 null.
	 */
	public static Bitmap HPresize(String path, int w, int h) {
		try {
			long len = new File(path).length();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The sample size follows the file size. For example, a 300000-byte file decodes at
			// half width and height, and is then stretched to exactly w x h without keeping the
			// aspect ratio.
			opts.inSampleSize = len < 256000 ? 1 : (len < 512000 ? 2 : 4);
			Bitmap b = BitmapFactory.decodeFile(path, opts);
			if (b == null)
				return null;
			return Bitmap.createScaledBitmap(b, w, h, true);
		} catch (Throwable e) {
			Log.e(TAG, "HPresize " + e.toString());
			return null;
		}
	}

	public static Bitmap getImageProcess(Bitmap b, int degrees) {
		return b == null ? null : Helper.getImageProcess(b, degrees);
	}

	public static String getImageMimeType(String path) {
		return Helper.getImageMimeType(path);
	}

	public static byte[] bitMapToBytes(Bitmap b) {
		return Helper.bitMapToBytes(b);
	}

	//============================================================
	// 환경설정
	//============================================================

	/**
	 * 기본 환경설정 값. 없거나 "" 이면 "0".
	 */
	public static String getAppPrefs(Context c, String key) {
		// Missing and empty values both read as "0", so the result can go straight to
		// Long.parseLong, as the comment badge does.
		String v = PreferenceManager.getDefaultSharedPreferences(c).getString(key, "");
		return v.equals("") ? "0" : v;
	}

	public static void setAppPrefs(Context c, String key, String value) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
		// A null value removes the key, and getAppPrefs then reads it as "0".
		if (value == null)
			ed.remove(key);
		else
			ed.putString(key, value);
		ed.commit();
	}

	/**
	 * prefsName 환경설정 값. 없으면 null.
	 */
	public static String getAppPreferences(Context c, String prefsName, String key) {
		// Unlike getAppPrefs, a missing value here stays null and is not turned into "0".
		return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setAppPreferences(Context c, String prefsName, String key, String value) {
		SharedPreferences.Editor ed = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		if (value == null)
			ed.remove(key);
		else
			ed.putString(key, value);
		ed.commit();
	}

	public static String getMarketCodeFromVersionName(Context c) {
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			// Takes the text after the last '_' in versionName, so "1.2_ab" gives "ab". A name
			// with no '_' is returned whole, because lastIndexOf gives -1.
			return info.versionName.substring(info.versionName.lastIndexOf("_") + 1);
		} catch (Exception e) {
			Log.e(TAG, "getMarketCodeFromVersionName " + e.toString());
			return "";
		}
	}

	//============================================================
	// UI
	//============================================================

	/**
	 * 보이는 메뉴를 animResId 로 닫고 GONE 으로 만든다. ani 는 쓰지 않는다.
	 */
	public static void closeMainMenu(final LinearLayout menu, Context c, Animation ani, int animResId) {
		// Only a VISIBLE menu is animated. GONE is set in onAnimationEnd, so the menu stays drawn
		// while it slides closed.
		if (menu.getVisibility() != View.VISIBLE)
			return;
		Animation close = AnimationUtils.loadAnimation(c, animResId);
		close.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				menu.setVisibility(View.GONE);
			}
		});
		menu.startAnimation(close);
	}

	public static boolean isValidEmail(String s) {
		return Helper.isValidEmail(s);
	}

	public static boolean checkPassword(String s) {
		// Only the length is checked, at least four characters; a null string throws.
		return s.length() >= 4;
	}

	/**
	 * The dialog is shown at once, and the caller must dismiss the returned dialog.
	 */
	private static Dialog showHourGlass(Context c, int themeResId) {
		Dialog d = new Dialog(c, themeResId);
		d.addContentView(new ProgressBar(c), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		d.show();
		return d;
	}

	public static Thread httpReqAppCommentList(Context c, String ais, String type, TextView t, int dialogThemeResId) {
		// Passing 0 as the badge selects the mode that writes the count.
		return httpReqAppCommentList(c, ais, type, t, dialogThemeResId, 0);
	}

	/**
	 * 시작하지 않은 Thread. reply_info/<ais>/<type>/count 를 받아 newBadgeResId 가 0 이면 개수를 t 에 쓰고,
	 * 아니면 마지막으로 본 것(<ais>_contid_<type>)보다 새 댓글이 있을 때 t 의 배경을 newBadgeResId 로 바꾼다.
	 */
	public static Thread httpReqAppCommentList(final Context c, final String ais, final String type, final TextView t, final int dialogThemeResId, final int newBadgeResId) {
		return new Thread() {
			public void run() {
				// A one-element array passes the dialog from the show Runnable to the dismiss
				// Runnable. Both are posted to the same main-thread handler, so the show always
				// runs before the dismiss.
				final Dialog[] dlg = new Dialog[1];
				mHandler.post(new Runnable() {
					public void run() {
						dlg[0] = showHourGlass(c, dialogThemeResId);
					}
				});
				// For example, ais "12" and type "qna" give "<reply_info>/12/qna/count".
				String url = String.format("%s/%s/%s/count", GlobalOptions.reply_info, ais, type);
				String xml = getData(url, System.getProperty("http.agent"), c);
				mHandler.post(new Runnable() {
					public void run() {
						dlg[0].dismiss();
					}
				});
				// The dialog is already dismissed before the result is checked, so a failure ends
				// with no message.
				if (xml == "" || !getXmlResultCode(xml).substring(5, 7).equals("00"))
					return;
				ArrayList<ReplyInfo.Item> items = new ReplyInfo(xml).getmItem();
				if (items.size() == 0)
					return;
				final ReplyInfo.Item item = items.get(0);
				mHandler.post(new Runnable() {
					public void run() {
						if (newBadgeResId == 0) {
							t.setText(item.cnt);
							return;
						}
						String key = String.format("%s_contid_%s", ais, type);
						// The last-seen stamp defaults to "0", so the first reply with a positive
						// date always shows the badge. reply_date must be a decimal number.
						long seen = Long.parseLong(getAppPrefs(c, key));
						long date = Long.parseLong(item.reply_date);
						// Only a strictly newer date sets the badge and stores that date, so the
						// badge appears once for each new reply date.
						if (date > seen) {
							t.setBackgroundResource(newBadgeResId);
							setAppPrefs(c, key, item.reply_date);
						}
					}
				});
			}
		};
	}

	/**
	 * 시작하지 않은 Thread. adcheckurl/<package>/<store> 가 광고를 주면 video.ActADview 를 띄운다.
	 */
	public static Thread httpADCheckThread(final Context c, final int dialogThemeResId, final String store) {
		return new Thread() {
			public void run() {
				// For example, a package p and store "s" give "<adcheckurl>/p/s".
				String url = String.format("%s/%s/%s", GlobalOptions.adcheckurl, c.getPackageName(), store);
				final String xml = getData(url, System.getProperty("http.agent"), c);
				// Any failed request, or a code without "00" at index 5 and 6, means no ad, and
				// nothing is shown.
				if (xml == "" || !getXmlResultCode(xml).substring(5, 7).equals("00")) {
					Log.d(TAG, "no ad");
					return;
				}
				mHandler.post(new Runnable() {
					public void run() {
						Intent it = new Intent();
						it.setClassName(c, AD_ACTIVITY);
						// ad_info values that are missing or empty are sent as "0".
						it.putExtra("adurl", getXmlFindKeyValue(xml, "ad_info", "adurl"));
						it.putExtra("return_store", getXmlFindKeyValue(xml, "ad_info", "return_store"));
						it.putExtra("appid", getXmlFindKeyValue(xml, "ad_info", "appid"));
						startActivity(c, it);
					}
				});
			}
		};
	}

	private static void startActivity(Context c, Intent it) {
		// A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity; an
		// Activity starts it in its own task.
		if (!(c instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(it);
	}

	//============================================================
	// 다운로드 (결과는 main thread 에서 OnPostExecuter 로)
	//============================================================

	public static abstract class DownloadTask extends AsyncTask<Void, Integer, String[]> {
		public interface OnPostExecuter {
			void onSuccess(String... a);
			void onFailure(String... a);
		}

		protected Context mContext;
		protected String mUrl, mLocalPath, mUserAgent, mSessKey, mSessData;
		protected OnPostExecuter mOnPostExecuter = null;
		protected ProgressDialog mProgressDialog = null;
		private String mTitle, mMsg;
		/**
		 * Set only by download on the worker thread and read in onPostExecute after doInBackground
		 * ends, so it decides which callback receives the result.
		 */
		private boolean mSuccess = false;

		DownloadTask(Context c, String title, String msg, String url, String localPath, String userAgent, String sessKey, String sessData) {
			mContext = c;
			mTitle = title;
			mMsg = msg;
			mUrl = url;
			mLocalPath = localPath;
			mUserAgent = userAgent;
			mSessKey = sessKey;
			mSessData = sessData;
		}

		public void setOnPostExecuter(OnPostExecuter p) {
			mOnPostExecuter = p;
		}

		@Override
		protected void onPreExecute() {
			// A null title means no progress dialog is shown, which is how DownloadFiles runs
			// silently.
			if (mTitle != null) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setTitle(mTitle);
				mProgressDialog.setMessage(mMsg);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.show();
			}
		}

		/** GET url -> file; 결과 {경로, url, 이유} */
		protected String[] download(String url, String file) {
			HttpURLConnection conn = null;
			try {
				// open receives a null context, so the session headers come only from this task's
				// fields and not from preferences. A one-element result marks success; failure
				// results have three entries, which DownloadFiles relies on.
				conn = open("GET", url, mUserAgent, null, "0");
				conn.setRequestProperty("Session-key", mSessKey);
				conn.setRequestProperty("Session-data", mSessData);
				int status = conn.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "download " + url + " " + status);
					return new String[] { file, url, "status " + status };
				}
				int n = saveStream(conn.getInputStream(), file);
				Log.d(TAG, "download " + url + " -> " + file + " (" + n + ")");
				mSuccess = true;
				return new String[] { file };
			} catch (Exception e) {
				Log.e(TAG, "download " + url + " " + e.toString());
				return new String[] { file, url, "error" };
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}

		@Override
		protected String[] doInBackground(Void... params) {
			return download(mUrl, mLocalPath);
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The dialog is dismissed before either callback runs. Without a callback set, the
			// result is dropped.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			if (mOnPostExecuter == null)
				return;
			if (mSuccess)
				mOnPostExecuter.onSuccess(result);
			else
				mOnPostExecuter.onFailure(result);
		}
	}

	/**
	 * 파일 하나 받기: onSuccess(localPath), onFailure(localPath, url, reason).
	 */
	public static class DownloadFile extends DownloadTask {
		public DownloadFile(Context c, String title, String msg, String url, String localPath) {
			// No user agent is sent, and the session headers are empty strings.
			super(c, title, msg, url, localPath, null, "", "");
		}

		public DownloadFile(Context c, String title, String msg, String url, String localPath, String userAgent, String sessKey, String sessData) {
			super(c, title, msg, url, localPath, userAgent, sessKey, sessData);
		}
	}

	/**
	 * 동영상 받기: onSuccess(localPath), onFailure(localPath, url, reason); reason "error" = 네트워크 오류.
	 */
	public static class DownloadVideoFile extends DownloadTask {
		public DownloadVideoFile(Context c, String title, String msg, String url, String localPath, String userAgent, String sessKey, String sessData) {
			super(c, title, msg, url, localPath, userAgent, sessKey, sessData);
		}
	}

	/**
	 * appcheckout 받기 (runAppCheckout 이 시작한다): onSuccess(localCheckoutPath, downloadedPath).
	 */
	public static class DownloadFiles extends DownloadTask {
		private String mAis;
		private int mDelayMs;

		DownloadFiles(Context c, String ais, String url, String localPath, int delayMs) {
			// A null title runs the task without a dialog; the user agent comes from the
			// http.agent system property.
			super(c, null, null, url, localPath, System.getProperty("http.agent"), "", "");
			mAis = ais;
			mDelayMs = delayMs;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// The optional delay runs on the worker thread, and an interrupt simply ends the wait
			// early.
			if (mDelayMs > 0) {
				try {
					Thread.sleep(mDelayMs);
				} catch (InterruptedException e) {
				}
			}
			// The download goes to "<localPath>.down", and this task never writes localPath
			// itself; success passes both paths to onSuccess.
			String down = mLocalPath + ".down";
			String[] r = download(mUrl, down);
			if (r.length == 1) {
				// 통과한 checkout 은 다음 확인 시각(초)을 남긴다 (Launcher 가 읽는다)
				AppCheckoutNew co = new AppCheckoutNew(new File(down));
				// Only a code with "00" at index 5 and 6 records the next check time. Example:
				// timeout "3600" at 1000000 seconds stores 1003600 under
				// AppCheckoutTimeout_ais_<ais>. A timeout that is not numeric, including "", is
				// logged and nothing is stored.
				if (co.errors_code.length() >= 7 && co.errors_code.substring(5, 7).equals("00")) {
					try {
						long next = System.currentTimeMillis() / 1000 + Long.parseLong(co.timeout);
						PreferenceManager.getDefaultSharedPreferences(mContext).edit()
							.putLong(String.format("AppCheckoutTimeout_ais_%s", mAis), next).commit();
					} catch (NumberFormatException e) {
						Log.d(TAG, "timeout=" + co.timeout);
					}
				}
				return new String[] { mLocalPath, down };
			}
			// mSuccess stays false here, so onFailure receives localPath, the url and the reason.
			return new String[] { mLocalPath, r[1], r[2] };
		}
	}

	//============================================================
	// 앱 실행
	//============================================================

	private static DownloadFiles startCheckout(Context c, String ais, String checkouturl, int delayMs) {
		// A null or empty ais starts nothing and returns null, so callers must allow for a null
		// task.
		if (ais == null || ais.equals("")) {
			Log.d(TAG, "runAppCheckout: no ais");
			return null;
		}
		// An empty checkouturl falls back to the global one; a null one would throw here.
		if (checkouturl.equals(""))
			checkouturl = GlobalOptions.checkouturl;
		// For example, ais "12" is fetched from "<checkouturl>/12" into
		// StorageDir2()/.12/appcheckout.xml.
		String local = String.format("%s/.%s/appcheckout.xml", GlobalOptions.StorageDir2(), ais);
		DownloadFiles task = new DownloadFiles(c, ais, String.format("%s/%s", checkouturl, ais), local, delayMs);
		// AsyncTask.execute must be called on the main thread, so both runAppCheckout overloads
		// must be called from it too.
		task.execute();
		return task;
	}

	public static DownloadFiles runAppCheckout(Context c, AppCheckout co) {
		return startCheckout(c, co.ais, co.checkouturl, 0);
	}

	public static DownloadFiles runAppCheckout(Context c, AppCheckoutNew co, int delayMs) {
		// Only ais is taken from co; the global checkout URL is always used.
		return startCheckout(c, co.ais, GlobalOptions.checkouturl, delayMs);
	}

	private static void startCover(final Context c, String ais, String previewpath, int delayMs, final boolean finishCaller, final boolean pushflag) {
		// The selection goes through GlobalOptions, not through the intent, so a second call
		// before the delay ends overwrites it.
		GlobalOptions.selected_ais = ais;
		GlobalOptions.selected_ais_previewpath = previewpath;
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Intent it = new Intent();
				it.setClassName(c, COVER_ACTIVITY);
				if (pushflag)
					it.putExtra("noticeflag", true);
				startActivity(c, it);
				// finishCaller requires c to be an Activity, or the cast throws.
				if (finishCaller)
					((Activity) c).finish();
			}
		}, delayMs);
	}

	/**
	 * Launcher: 선택한 앱의 커버를 delayMs 뒤에 띄우고 Launcher 를 닫는다.
	 */
	public static void StartApplication(Context c, AppCheckoutNew co, int delayMs) {
		startCover(c, co.ais, "", delayMs, true, false);
	}

	/**
	 * 뷰어: .<ais>/ 에 그 dataversion 의 컨텐츠가 없으면 받아서 푼 뒤 커버를 띄운다.
	 */
	public static void StartApplication(final Context c, final AppCheckout co) {
		final String key = String.format("DataVersion_ais_%s", co.ais);
		String dir = String.format("%s/.%s", GlobalOptions.StorageDir2(), co.ais);
		// Existing contents are reused only when appdata.xml exists and DataVersion_ais_<ais>
		// equals co.dataversion.
		if (new File(dir, "appdata.xml").exists() && getAppPrefs(c, key).equals(co.dataversion)) {
			startCover(c, co.ais, "", 0, false, false);
			return;
		}
		loadContents(c, co.ais, "", 0, new Runnable() {
			public void run() {
				// The version is stored only after a successful unpack, so a failed load is tried
				// again on the next launch.
				setAppPrefs(c, key, co.dataversion);
				startCover(c, co.ais, "", 0, false, false);
			}
		});
	}

	public static void loadPreviewApplication(Context c, String ais, String appversion, int errMsgResId) {
		loadPreviewApplication(c, ais, appversion, errMsgResId, false);
	}

	/**
	 * 스토어: 인증서(.apkdrm/ais<ais>)가 있어야 한다. 컨텐츠가 없거나 appversion 이 다르면 받은 뒤 커버를 띄운다.
	 */
	public static void loadPreviewApplication(Context c, String ais, String appversion, int errMsgResId, boolean pushflag) {
		// Without the file .apkdrm/ais<ais>, only the error toast is shown and nothing is
		// downloaded.
		if (!new File(GlobalOptions.StorageDir2() + "/.apkdrm/ais" + ais).exists()) {
			Toast.makeText(c, errMsgResId, Toast.LENGTH_SHORT).show();
			return;
		}
		loadPreview(c, ais, appversion, "", errMsgResId, pushflag);
	}

	/**
	 * 내가 만든 (출시 전) 앱: 인증서 없이 StorageDir2()/preview/.<ais>/ 에 받아서 띄운다.
	 */
	public static void loadPreviewEditApplication(Context c, String ais, String versionName, int errMsgResId) {
		// versionName plays the role of appversion, and the contents go under the preview
		// directory.
		loadPreview(c, ais, versionName, PREVIEW_EDIT_PATH, errMsgResId, false);
	}

	private static void loadPreview(final Context c, final String ais, String appversion, final String previewpath, int errMsgResId, final boolean pushflag) {
		String dir = String.format("%s%s/.%s", GlobalOptions.StorageDir2(), previewpath, ais);
		// The local appcheckout.xml decides freshness. A missing or unreadable file leaves
		// appversion as "", so any non-empty requested version forces a download.
		AppCheckoutNew local = new AppCheckoutNew(new File(dir, "appcheckout.xml"));
		if (new File(dir, "appdata.xml").exists() && local.appversion.equals(appversion)) {
			startCover(c, ais, previewpath, 0, false, pushflag);
			return;
		}
		loadContents(c, ais, previewpath, errMsgResId, new Runnable() {
			public void run() {
				startCover(c, ais, previewpath, 0, false, pushflag);
			}
		});
	}

	/**
	 * contentsurl/<ais> 의 zip 을 StorageDir2()+previewpath+"/."+ais 에 받아 풀고 (worker thread),
	 * 성공하면 main thread 에서 then 을 실행한다.
	 */
	private static void loadContents(final Context c, final String ais, final String previewpath, final int errMsgResId, final Runnable then) {
		// The dialog is created on the calling thread, so this must run on the main thread; it is
		// dismissed on the main thread whatever the outcome.
		final ProgressDialog pd = ProgressDialog.show(c, "", "Contents loading...", true);
		new Thread() {
			public void run() {
				final boolean ok = unpackContents(ais, String.format("%s%s/.%s", GlobalOptions.StorageDir2(), previewpath, ais));
				mHandler.post(new Runnable() {
					public void run() {
						pd.dismiss();
						if (ok)
							then.run();
						else if (errMsgResId != 0)
							Toast.makeText(c, errMsgResId, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(c, "Bindapp Can't Load App !", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}

	private static boolean unpackContents(String ais, String destpath) {
		String zipfile = destpath + "/contents.zip";
		// The archive is saved inside destpath itself as contents.zip, and it stays there after
		// unpacking.
		if (saveRemoteURLtoLocalFile(String.format("%s/%s", GlobalOptions.contentsurl, ais), zipfile) <= 0)
			return false;
		try {
			// Each entry's canonical path must start with destpath's canonical path plus a
			// separator. Entries that resolve elsewhere, such as "../x", and directory entries are
			// skipped without error.
			String destCanonical = new File(destpath).getCanonicalPath();
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipfile));
			ZipEntry ze;
			int count = 0;
			while ((ze = zis.getNextEntry()) != null) {
				File f = new File(destpath, ze.getName());
				if (ze.isDirectory() || !f.getCanonicalPath().startsWith(destCanonical + File.separator))
					continue;
				// Parent directories are created for each file, so the archive does not need
				// directory entries.
				f.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(f);
				// ZipInputStream reports end of stream at the end of each entry, so the copy stops
				// at the end of this entry.
				CopyStream(zis, fos);
				fos.close();
				count++;
			}
			zis.close();
			Log.d(TAG, "unpacked " + count + " files into " + destpath);
			// An archive with no extracted file counts as failure, so the follow-up Runnable does
			// not run.
			return count > 0;
		} catch (IOException e) {
			Log.e(TAG, "unpackContents " + e.toString());
			return false;
		}
	}
}
