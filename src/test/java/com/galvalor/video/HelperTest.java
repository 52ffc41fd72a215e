/*
 * Exercises Helper's static utilities against a local com.sun HttpServer started per test: GET,
 * POST and AES-wrapped queries, the busy flag that isQuery reports, failure results, and the pure
 * helpers for URLs, XML, addresses, geocoder JSON, validation, currency, bitmaps and streams. The
 * server echoes each request as method, path, raw query and body, so a test can assert on exactly
 * what Helper sent. The two latches let one test hold a request open while others are tried, and
 * mHits counts every request the server saw.
 */
package com.galvalor.video;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import com.galvalor.Wait;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import android.graphics.Bitmap;
import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	private HttpServer mServer;
	private String mBase;
	/**
	 * Counts every request handled, so a request Helper skipped shows as no increase.
	 */
	private final AtomicInteger mHits = new AtomicInteger();
	/**
	 * Opened when a /slow request reaches the handler.
	 */
	private final CountDownLatch mArrived = new CountDownLatch(1);
	/**
	 * Lets the /slow handler reply; tearDown opens it too, so a waiting handler is freed before
	 * the server stops.
	 */
	private final CountDownLatch mRelease = new CountDownLatch(1);

	/** Local endpoint: /json answers JSON, /err 500, /slow waits for the test; others echo method, path, query and body. */
	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back into mBase after start.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				mHits.incrementAndGet();
				String path = ex.getRequestURI().getPath();
				String query = ex.getRequestURI().getRawQuery();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// The body is read in full for every path, so POST bodies appear in the echo.
				Helper.CopyStream(ex.getRequestBody(), body);
				int status = 200;
				// A GET with no query echoes "null" for it and an empty body, and Helper adds a
				// newline after each line it reads, hence expected strings such as "GET /q null
				// \n".
				String out = ex.getRequestMethod() + " " + path + " " + query + " " + body.toString("UTF-8");
				if (path.equals("/json")) {
					out = "{\"q\":\"" + query + "\",\"n\":1}";
				} else if (path.equals("/err")) {
					status = 500;
				} else if (path.equals("/slow")) {
					mArrived.countDown();
					try {
						// Waits at most Wait.LIMIT ms, so a test that never releases still ends;
						// an interrupt just replies early.
						mRelease.await(Wait.LIMIT, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
					}
					out = "slow";
				}
				byte[] b = out.getBytes("UTF-8");
				// The length is the UTF-8 byte count, not the character count, since replies can
				// carry Korean text.
				ex.sendResponseHeaders(status, b.length);
				OutputStream os = ex.getResponseBody();
				os.write(b);
				os.close();
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		mRelease.countDown();
		// stop(0) closes the server without waiting for open exchanges.
		mServer.stop(0);
	}

	@Test
	public void getQueriesSendEncodedParamsAndReadTheBody() throws Exception {
		// Values are UTF-8 percent-encoded with '+' for a space, and pairs keep the given order.
		String r = Helper.query(Uri.parse(mBase + "/q"), new String[] {"name", "n"}, new String[] {"홍 길동", "1"});
		assertEquals("GET /q name=%ED%99%8D+%EA%B8%B8%EB%8F%99&n=1 \n", r);

		assertEquals("GET /q null \n", Helper.query(Uri.parse(mBase + "/q")));
		// getData joins the base Uri and the relative path with a slash.
		assertEquals("GET /a/b null \n", Helper.getData(Uri.parse(mBase), "a/b"));

		JSONObject json = Helper.jsonQuery(Uri.parse(mBase + "/json"), new String[] {"id"}, new String[] {"x"});
		assertEquals("id=x", json.getString("q"));
		assertEquals(1, json.getInt("n"));
		// The flag is clear again once each request has finished.
		assertFalse(Helper.isQuery());
	}

	@Test
	public void postDataSendsAUtf8Form() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", "a1"));
		params.add(new BasicNameValuePair("text", "안녕"));
		String r = Helper.postData(Uri.parse(mBase + "/p"), params);
		assertTrue(r, r.startsWith("POST /p null "));
		// getQueryMap keeps the values still encoded, so the Korean one is decoded here.
		Map<String, String> form = Helper.getQueryMap(r.substring("POST /p null ".length()).trim());
		assertEquals("a1", form.get("id"));
		assertEquals("안녕", URLDecoder.decode(form.get("text"), "UTF-8"));
	}

	@Test
	public void encodedQuerySendsOneAesParamsValueThatDecryptsToThePlainQuery() throws Exception {
		String r = Helper.query(Uri.parse(mBase + "/e"), new String[] {"id", "name"}, new String[] {"a1", "홍길동"}, true);
		// Field 2 of the echo, split on spaces, is the raw query.
		String query = r.split(" ")[2];
		assertTrue(query, query.startsWith("params="));
		assertEquals(-1, query.indexOf('&'));
		// The value is URL-decoded, then Base64-decoded, then decrypted with AES/ECB/PKCS5Padding
		// using AES.KEY's ASCII bytes.
		byte[] enc = java.util.Base64.getDecoder().decode(URLDecoder.decode(query.substring(7), "UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES.KEY.getBytes("US-ASCII"), "AES"));
		// The plain text keeps a trailing '&' after the last pair.
		assertEquals("id=a1&name=홍길동&", new String(cipher.doFinal(enc), "UTF-8"));

		// the plain overload keeps the names in the query
		r = Helper.query(Uri.parse(mBase + "/e"), new String[] {"id"}, new String[] {"a1"}, false);
		assertEquals("GET /e id=a1 \n", r);
	}

	@Test
	public void busyFlagSkipsRequestsWhileOneIsInFlight() throws Exception {
		final String[] slow = new String[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				slow[0] = Helper.query(Uri.parse(mBase + "/slow"));
			}
		});
		t.start();
		// Waiting on mArrived makes sure the slow request is inside the handler, and so in flight,
		// before the others are tried.
		assertTrue(mArrived.await(Wait.LIMIT, TimeUnit.MILLISECONDS));
		assertTrue(Helper.isQuery());
		// While busy, getData, postData and jsonQuery return null without sending, so mHits stays
		// at 1.
		assertNull(Helper.getData(Uri.parse(mBase), "x"));
		assertNull(Helper.postData(Uri.parse(mBase + "/x"), new ArrayList<NameValuePair>()));
		assertNull(Helper.jsonQuery(Uri.parse(mBase + "/json"), null, null));
		assertEquals(1, mHits.get());

		mRelease.countDown();
		t.join(Wait.LIMIT);
		// After release the slow reply comes back with its added newline, the flag clears, and the
		// next getData goes out again.
		assertEquals("slow\n", slow[0]);
		assertFalse(Helper.isQuery());
		assertEquals("GET /x null \n", Helper.getData(Uri.parse(mBase), "x"));
	}

	@Test
	public void failedRequestsEndEmptyOrNullAndClearTheFlag() throws Exception {
		Uri err = Uri.parse(mBase + "/err");
		// A 500 makes query and jsonQuery return null but getData and postData return an empty
		// string.
		assertNull(Helper.query(err));
		assertNull(Helper.query(err, null, null));
		assertNull(Helper.jsonQuery(err, null, null));
		assertEquals("", Helper.getData(Uri.parse(mBase), "err"));
		assertEquals("", Helper.postData(err, new ArrayList<NameValuePair>()));
		assertFalse(Helper.isQuery());

		int port = mServer.getAddress().getPort();
		// With the server stopped the port refuses connections, giving the same null and empty
		// results.
		mServer.stop(0);
		assertNull(Helper.query(Uri.parse("http://127.0.0.1:" + port + "/q")));
		assertEquals("", Helper.getData(Uri.parse("http://127.0.0.1:" + port), "q"));
		// https goes through httpclient's own SSLSocketFactory, not android-all's older copy, and fails as an IOException
		assertNull(Helper.query(Uri.parse("https://127.0.0.1:" + port + "/q")));
		// The flag is cleared after failures too.
		assertFalse(Helper.isQuery());
	}

	@Test
	public void urlAndXmlBuilders() throws Exception {
		String[] values = {"홍길동", "a b"};
		// addParamToUri encodes UTF-8 with '+' for a space, and getQueryParameter decodes it back.
		Uri u = Helper.addParamToUri(Uri.parse("http://h/p"), new String[] {"id", "x"}, values);
		assertEquals("http://h/p?id=%ED%99%8D%EA%B8%B8%EB%8F%99&x=a+b", u.toString());
		assertEquals("홍길동", u.getQueryParameter("id"));

		// buildGetParameter ignores its first argument and writes %20 for a space, unlike
		// addParamToUri.
		assertEquals("?a=x%20y&b=1", Helper.buildGetParameter("ignored", new String[] {"a", "b"}, new String[] {"x y", "1"}));
		// listed names are EUC-KR encoded, others go as given
		assertEquals("http://h/p?id=%C8%AB&n=1 2", Helper.buildGetParams("http://h/p", new String[] {"id", "n"}, new String[] {"홍", "1 2"}));

		// buildXML puts the first argument in the document element's id attribute and writes one
		// child element per name.
		String xml = Helper.buildXML("login", new String[] {"id", "pw"}, new String[] {"a1", "비번"});
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("login", doc.getDocumentElement().getAttribute("id"));
		assertEquals("비번", doc.getElementsByTagName("pw").item(0).getTextContent());
		// getTextContent with an empty prefix serialises the request element with its tags, not
		// only its text.
		assertEquals("<request><id>a1</id><pw>비번</pw></request>",
				Helper.getTextContent("", doc.getElementsByTagName("request").item(0)));
	}

	@Test
	public void resultXmlReadsResMsgSesskeyInform() {
		String[] r = Helper.getXMLResponseResultMsg("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml-DATA><res>"
				+ "<result>0</result><msg>성공</msg><sesskey>k9</sesskey><inform>i</inform></res></xml-DATA>");
		assertArrayEquals(new String[] {"0", "성공", "k9", "i"}, r);
		// Missing result, msg and sesskey come back as their own tag names and a missing inform as
		// ""; an empty msg tag gives "".
		assertArrayEquals(new String[] {"result", "msg", "sesskey", ""}, Helper.getXMLResponseResultMsg("<a/>"));
		assertArrayEquals(new String[] {"1", "", "sesskey", ""}, Helper.getXMLResponseResultMsg("<res><result>1</result><msg/></res>"));
	}

	@Test
	public void koreanAddressSplitters() {
		// Of four tokens, the second and third are joined and the last one fills both of the final
		// slots.
		assertArrayEquals(new String[] {"대한민국", "성남시분당구", "정자동", "정자동"},
				Helper.getAddressForWeather("대한민국 성남시 분당구 정자동"));
		// three tokens with a 구 stay as they are
		assertArrayEquals(new String[] {"대한민국", "서울특별시", "강남구"}, Helper.getAddressForWeather("대한민국 서울특별시 강남구"));

		assertEquals("분당구", Helper.getAreaGun("분당구 정자1동"));
		assertEquals("정자1동", Helper.getAreaDong("분당구 정자1동"));
		assertArrayEquals(new String[] {"성남시", "분당구", "정자2동"}, Helper.getGuGunDong("성남시 분당구 정자2동"));
		// Latin text gives an empty string.
		assertEquals("", Helper.getAreaGun("Bundang Jeongja"));
		// Two tokens are too few for getGuGunDong, which then returns null.
		assertNull(Helper.getGuGunDong("성남시 분당구"));
	}

	@Test
	public void geocoderJsonReaders() {
		String json = "{\"results\":[{\"formatted_address\":\"대한민국 경기도 성남시 분당구 정자동\",\"address_components\":["
				+ "{\"long_name\":\"정자동 1\",\"types\":[\"street_address\"]},"
				+ "{\"long_name\":\"정자동\",\"types\":[\"sublocality\",\"political\"]},"
				+ "{\"long_name\":\"분당구\",\"types\":[\"sublocality\",\"political\"]},"
				+ "{\"long_name\":\"성남시\",\"types\":[\"locality\",\"political\"]}]}]}";
		assertEquals("성남시", Helper.getLocality(json));
		// The sublocality names are joined with a space in reverse of their JSON order.
		assertEquals("분당구 정자동", Helper.getSubLocality(json));
		assertEquals("정자동 1", Helper.getStreetAddress(json));
		// getLocalities drops the first and last words of formatted_address.
		assertEquals("경기도 성남시 분당구", Helper.getLocalities(json));
		String empty = "{\"results\":[]}";
		assertEquals("", Helper.getLocality(empty));
		assertEquals("", Helper.getSubLocality(empty));
		assertEquals("", Helper.getLocalities(empty));
		// Text that is not JSON gives an empty string, not an exception.
		assertEquals("", Helper.getStreetAddress("not json"));
	}

	@Test
	public void validatorsAndStringPickers() {
		assertTrue(Helper.isValidEmail("user_1@mail.example.com"));
		// An upper-case letter fails the email check.
		assertFalse(Helper.isValidEmail("User@mail.com"));
		assertTrue(Helper.isValidPhoneNumber("01012345678"));
		// Dashes fail the phone check.
		assertFalse(Helper.isValidPhoneNumber("010-1234-5678"));

		// Each picker returns the first run of its kind, so "12ab3cd" gives "ab", not "abcd".
		assertEquals("12", Helper.getNumeric("12ab"));
		assertEquals("ab", Helper.getAlphabet("12ab3cd"));
		assertEquals("c.jpg", Helper.getOnlyFileName("/a/b/c.jpg"));
		assertEquals("image/png", Helper.getImageMimeType("/a/b.png"));
		// The extension check is case-sensitive, so ".JPG" gives an empty type.
		assertEquals("", Helper.getImageMimeType("b.JPG"));
		assertArrayEquals(new String[] {"E", "404"}, Helper.getResultArray("E_404"));
	}

	@Test
	public void currencyFormats() {
		assertEquals("1,234,567", Helper.CommaAddToString("1234567"));
		assertEquals("1,234,567.891", Helper.toCurrency("1234567.891"));
		// The pattern overload pads to two decimals, so 1234.5 becomes "1,234.50".
		assertEquals("1,234.50", Helper.toCurrency(1234.5, "#,##0.00"));
		assertEquals("1,234,567", Helper.toCurrencyWon(1234567));
		assertEquals("5", Helper.toCurrencyWon(5));
		assertEquals("0", Helper.toCurrencyWon(0));
	}

	@Test
	public void bitmapSamplingResizingRotationAndBytes() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
		Bitmap big = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		big.eraseColor(0xFF37474F);
		FileOutputStream fos = new FileOutputStream(f);
		big.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		String path = f.getAbsolutePath();

		assertArrayEquals(new int[] {1200, 900}, Helper.getBitmapSizeXY(path));
		// A 1200 by 900 image gives sample size 2, and a missing file gives 1.
		assertEquals(2, Helper.getBitmapSampleSize(path));
		assertEquals(1, Helper.getBitmapSampleSize(path + ".none"));
		// getPhotoResize decodes at that sample size, halving both sides to 600 by 450.
		Bitmap half = Helper.getPhotoResize(path);
		assertEquals(600, half.getWidth());
		assertEquals(450, half.getHeight());

		// resize returns exactly the size asked for, so 1200 by 900 becomes 100 by 80 without
		// keeping the aspect ratio.
		Bitmap small = Helper.resize(path, 100, 80);
		assertEquals(100, small.getWidth());
		assertEquals(80, small.getHeight());
		// a file under 128000 bytes is decoded whole
		File sf = new File(f.getParentFile(), "small.png");
		fos = new FileOutputStream(sf);
		small.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		// The small file comes back at its own 100 px width, not the 10 asked for.
		assertEquals(100, Helper.HPresize(0, sf.getAbsolutePath(), 10, 10).getWidth());
		// A 90 degree turn swaps the sides, so 100 by 80 becomes 80 by 100.
		Bitmap turned = Helper.getImageProcess(small, 90);
		assertEquals(80, turned.getWidth());
		assertEquals(100, turned.getHeight());

		byte[] jpeg = Helper.bitMapToBytes(small);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so bitMapToBytes writes JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertNotNull(Helper.bitMapToDrawable(small));
	}

	@Test
	public void copyStreamAndConvertStreamToString() throws Exception {
		// 10000 bytes whose values wrap every 256 check that the copy keeps both the length and
		// the order.
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Helper.CopyStream(new ByteArrayInputStream(data), out);
		assertArrayEquals(data, out.toByteArray());

		final boolean[] closed = {false};
		InputStream in = new ByteArrayInputStream("a\r\nb".getBytes("UTF-8")) {
			public void close() {
				closed[0] = true;
			}
		};
		// CRLF is read as a line break, every line including the last ends in "\n", and the stream
		// is closed afterwards.
		assertEquals("a\nb\n", Helper.convertStreamToString(in));
		assertTrue(closed[0]);
	}
}
