/*
 * Static helpers for the app: input checks and number formatting, blocking HTTP GET/POST through
 * Apache HttpClient, parsing of geocoding-style JSON and of XML replies, and bitmap decoding,
 * scaling and rotation. Each network method builds a target URL with addParamToUri,
 * addEncodeParamToUri or plain string joining. It then runs one request with a 10 s connect and 15
 * s socket timeout and reads the body through convertStreamToString, blocking the calling thread
 * until then. The request methods share the static querying flag, which they set before a request
 * and reset in finally blocks. jsonQuery, postData and getData return null without sending
 * anything while the flag is set. The image methods choose a BitmapFactory inSampleSize from the
 * device model, the pixel count or the file size before decoding.
 */
package com.galvalor.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * @brief App 전반에서 사용하는 helper 함수들을 정의해 놓은 곳
 */
public final class Helper {
	private static final String TAG = "BINDAPPHelper";
	private static final boolean DEBUG = false;
	/**
	 * Shared by every request method: set to true just before a request and set back to false in
	 * that method's finally block. jsonQuery, postData and getData check it and return null at
	 * once while it is true; the query overloads set it without checking.
	 */
	private static boolean querying = false;

	/**
	 * Timeouts are in milliseconds and are applied to every HttpClient this class creates: 10 s to
	 * connect and 15 s of socket inactivity while reading.
	 */
	private static final int DEFAULT_TIMEOUT_CONNECTION = 10000;
	private static final int DEFAULT_TIMEOUT_SOCKET = 15000;

	/**
	 * 
	 * 현재 주소를 읽어서 구, 동, 나머지 정보를 나눈다.
	 * 
	 * @param addr
	 * @return
	 */
	public static String[] getAddressForWeather(String addr) {
		// The address is split on single spaces. When there are more than three words and the
		// third contains "구", the second and third words are merged and the fourth moves up. For
		// "경기도 성남시 분당구 정자동" the result is [경기도, 성남시분당구, 정자동, 정자동]. The array keeps its length, so
		// the last slot still holds its old word.
		String[] tmp = addr.split(" ");


		// Rules :
		//   1. tmp[1]이 '시' 로 끝난다.
		//   2. tmp[2]이 구이다. (구로 맵핑된 경우 사용)

		if (tmp.length > 3 && tmp[2].lastIndexOf("구") > -1) {
			tmp[1] = tmp[1] + tmp[2];
			tmp[2] = tmp[3];
		}

		return tmp;
	}

	/**
	 * @brief 이메일 형식이 올바른지 확인
	 * @param inputStr
	 * @return
	 */
	public static boolean isValidEmail(String inputStr)
	{
		// The whole string must match: a local part of lowercase letters, digits, '_' or '-', then
		// '@', then one or more word-character labels each followed by a dot, and a final label.
		// Uppercase letters in the local part make it fail.
		String regex = "^[_a-z0-9-]+(.[_a-z0-9-]+)*@(?:\\w+\\.)+\\w+$";
		// String 인 EMAIL_ADDRESS_PATTERN 을 Pattern 에 컴파일
		Pattern p = Pattern.compile(regex);

		// 입력된 email 과 컴파일된 pattern 을 매치시킨다.
		Matcher m = p.matcher(inputStr);

		// 결과를 반환한다.
		return m.matches();
	}
	/**
	 * 
	 * 
	 * @brief 현재 시간을 특정포멧으로 문자열로 변환하는 함수
	 * @return
	 */
	public static String getTime() {
		// Month is zero-based in Calendar, hence the +1. Milliseconds are not zero-padded, so 5 ms
		// ends in ".5" and 123 ms in ".123".
		Calendar cal = Calendar.getInstance();
		String s = String.format("%04d-%02d-%02d %02d:%02d:%02d.%d", 
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
				cal.get(Calendar.MILLISECOND));

		return s;
	}

	/**
	 * Accepts digits only, with no hyphens: a prefix of 010, 011 or 016 to 019, then 3 or 4
	 * digits, then 4 digits, for 10 or 11 digits in total. matches() requires the whole input to
	 * fit.
	 */
	public static boolean isValidPhoneNumber(String input) {
		boolean isValid = false;
		String expression = "(01[016789])(\\d{3,4})(\\d{4})";
		CharSequence inputStr = input;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for decimals, blanks or values beyond the int
	 * range. Grouping follows the default locale, so "1234567" becomes "1,234,567" where commas
	 * are the separator.
	 */
	public static String CommaAddToString(String v) {
		NumberFormat nf = NumberFormat.getInstance();
		String RetVal = nf.format(Integer.parseInt(v));
		return RetVal;
	}


	/**
	 * Load image from the url
	 * 
	 * @param urlStr url to load
	 * @return loaded image
	 */
	public static Drawable loadDrawable(final String urlStr) {
		// Any failure, including a bad URL or a decode error, is logged and yields null, so
		// callers must handle a null drawable.
		Drawable d = null;
		try {
			URL url = new URL(urlStr);
			d = Drawable.createFromStream(url.openStream(),"none");
		} catch (Exception e) {
			Log.e(TAG, "[loadDrawable]" + e.toString());
		}
		return d;
	}

	/**
	 * 
	 * @brief 사용자에게 toast  통해서 메세지 전송
	 * @param context
	 * @param resid
	 */
	public static void notifyToastShort(Context context, int resid) {
		// The message is looked up from a string resource id; the other overloads below take the
		// text directly or choose the duration.
		Toast.makeText(context,context.getString(resid), Toast.LENGTH_SHORT).show();
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvalor.video.Helper.notifyToastShort
	 */
	public static void notifyToastLong(Context context, int resid) {
		Toast.makeText(context,context.getString(resid), Toast.LENGTH_LONG).show();
	}

	public static void notifyToastLong(Context context, String resmsg) {
		Toast.makeText(context, resmsg, Toast.LENGTH_LONG).show();
	}


	/**
	 * 
	 * @brief 사용자 에게 toast 로 문자열 전달
	 * @param context
	 * @param str
	 * @param length
	 */
	public static void notifyStringToast(Context context, String str, int length) {
		Toast.makeText(context, str, length).show();
	}

	/**
	 * 
	 * @brief get result message and code
	 * @param rltCode
	 * @return
	 */
	public static String[] getResultArray(String rltCode) {
		// Splits on every underscore: "200_OK" gives ["200", "OK"], and a code with no underscore
		// gives a one-element array. A null argument throws.
		String[] rlts = null;
		rlts = rltCode.split("_");
		return rlts;
	}

	/**
	 * 
	 * @brief http request  요청중인지 여부
	 * @return
	 */
	public static boolean isQuery() {
		// Reads the shared querying flag, which tells whether one of the request methods here is
		// between setting and resetting it.
		return Helper.querying;
	}


	/**
	 * 
	 * @brief 서버로 부터 호출 값을 읽어서 json 형태로 가져온다.
	 * @param uri
	 * @param projection
	 * @param params
	 * @return
	 */
	public static JSONObject jsonQuery(Uri uri, String[] projection, String[] params) {
		// Returns null in three cases: another request holds the flag, the status is not 200 (only
		// logged), or any exception occurs, including a body that is not a JSON object.
		JSONObject json = null;

		try {
			if (isQuery()) {
				return null;
			}

			// The flag is set only after the check above; the finally block below resets it on
			// every exit path from this try.
			Helper.querying = true;
			Uri destUri = addParamToUri(uri, projection, params);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(destUri.toString());
			HttpResponse response = httpclient.execute(httpget);

			// A non-200 status leaves json null instead of throwing, so callers cannot tell it
			// apart from a network error.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "[HTTP GET failed]");
			} else {
				HttpEntity entity = response.getEntity();
				if (null == entity) {
					throw new IOException(destUri.toString() + " responsed null entity");
				}
				InputStream instream = entity.getContent();
				String result = convertStreamToString(instream);
				json = new JSONObject(result);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} finally {
			Helper.querying = false;
		}
		return json;
	}

	/**
	 * @brief http get
	 * @param uri
	 * @param params
	 * @return
	 */
	public static String query(final Uri uri, final String[] projection, final String[] params) {
		// Sets the flag without consulting isQuery, so this overload runs even while another
		// request is marked in progress.
		Helper.querying = true;

		// addParamToUri URL-encodes the values and writes the encoded strings back into the
		// caller's params array.
		Uri destUri = addParamToUri(uri, projection, params);

		Log.d(TAG, "[REQ URI]");
		Log.d(TAG, "\t" + destUri.toString());
		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(destUri.toString());
		String result = null;
		try {
			HttpResponse response = httpclient.execute(httpget);

			// Any status other than 200 returns null after logging the code and reason phrase. The
			// return still passes through finally, which clears the flag.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, String.format("[HTTP GET]%d:%s", 
						response.getStatusLine().getStatusCode(), 
						response.getStatusLine().getReasonPhrase()));
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (null == entity) {
				throw new IOException(destUri.toString() + " responsed null entity");
			}
			InputStream instream = entity.getContent();
			result = convertStreamToString(instream);
			Log.d(TAG, "[HTTP]" + result);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			result = null;
		} finally {
			Helper.querying = false;
		}
		return result;
	}

	/**
	 * @brief http get
	 * @param uri
	 * @return
	 */
	public static String query(final Uri uri) {
		// Sends the URI exactly as given, with no parameters added. It returns the body text, or
		// null on a non-200 status or any exception.
		Helper.querying = true;
		Uri destUri = uri;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(destUri.toString());
		try {
			HttpResponse response = httpclient.execute(httpget);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, String.format("[HTTP GET]%d:%s", 
						response.getStatusLine().getStatusCode(), 
						response.getStatusLine().getReasonPhrase()));
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (null == entity) {
				throw new IOException(destUri.toString() + " responsed null entity");
			}
			InputStream instream = entity.getContent();
			return convertStreamToString(instream);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} finally {
			Helper.querying = false;
		}
		return null;
	}

	/**
	 * 
	 * @param uri
	 * @param projection
	 * @param params
	 * @param encodeFlag
	 * @return
	 * 
	 * @brief http get query request
	 */
	public static String query(final Uri uri, final String[] projection, final String[] params, boolean encodeFlag) {
		// Like the overload without the flag, this one does not check isQuery before setting the
		// flag.
		Helper.querying = true;
		Uri destUri;

		// With encodeFlag, all name=value pairs travel as one encrypted "params" value. Without
		// it, each value is URL-encoded in the query string.
		if (encodeFlag) {
			destUri = addEncodeParamToUri(uri, projection, params);
		} else {
			destUri = addParamToUri(uri, projection, params);
		}

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(destUri.toString());
		try {
			HttpResponse response = httpclient.execute(httpget);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, String.format("[HTTP GET]%d:%s", 
						response.getStatusLine().getStatusCode(), 
						response.getStatusLine().getReasonPhrase()));
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (null == entity) {
				throw new IOException(destUri.toString() + " responsed null entity");
			}
			InputStream instream = entity.getContent();
			return convertStreamToString(instream);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} finally {
			Helper.querying = false;
		}
		return null;
	}


	/**
	 * @param uri
	 * @param params
	 * @return
	 * 
	 * @brief 입력한 uri 에 값 전달(post)
	 */
	public static String postData(Uri uri, List<NameValuePair> params) {
		// Result contract: null when another request holds the flag, "" when the status is not 200
		// or a failure occurs after setup, otherwise the body text.
		String xml = null;
		if (isQuery()) {
			return xml;
		}

		Helper.querying = true;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(uri.toString());
		
		// Starting from "" instead of null lets a failed request be told apart from the busy case
		// above.
		xml = "";

		try {
			// The pairs are sent as an application/x-www-form-urlencoded body in UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(params, "utf8"));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "HTTP GET failed");
				Log.e(TAG, "\t" + response.getStatusLine().toString());

			} else {
				HttpEntity entity = response.getEntity();

				if (null == entity) {
					throw new IOException(uri.toString() + " responsed null entity");
				}

				// convertStreamToString appends "\n" after every line, so any body with content
				// ends in a newline. The empty check below holds only for a body with no
				// characters.
				xml = convertStreamToString(entity.getContent());
								
				if (xml.equals("")) {
					Log.i(TAG, "Server responsed empty String");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "[postData]" + e.toString());
			e.printStackTrace();
		} finally {
			Helper.querying = false;
		}
		return xml;
	}

	/**
	 * 
	 * @param host
	 * @param uri
	 * @return
	 * 
	 * @brief 입력된 uri 에 get 방식으로 데이터 호출(Json)
	 */
	public static String getData(Uri host, String uri) {
		// Same contract as postData: null when busy, "" on a non-200 status or failure, otherwise
		// the body text.
		String jsondata = null;
		if (isQuery()) {
			return jsondata;
		}

		Helper.querying = true;

		// Host and path are joined with one slash, so a host ending in '/' or a path starting with
		// '/' gives a double slash.
		String url = String.format("%s/%s", host.toString(), uri);

		HttpGet httpget = new HttpGet(url);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT_SOCKET);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		jsondata = "";
		try {
			// java.net.URI parses the joined string here; characters it rejects, such as spaces,
			// throw URISyntaxException, which the catch turns into a "" result.
			httpget.setURI(new URI(url));
			HttpResponse response = httpclient.execute(httpget);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "HTTP GET failed");
				Log.e(TAG, "\t" + response.getStatusLine().toString());
			} else {
				HttpEntity entity = response.getEntity();

				if (null == entity) {
					throw new IOException(uri.toString() + " responsed null entity");
				}

				jsondata = convertStreamToString(entity.getContent());

				if (jsondata.equals("")) {
					Log.i(TAG, "Server responsed empty String");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "[getData]" + e.toString());
			e.printStackTrace();
		} finally {
			Helper.querying = false;
		}
		return jsondata;
	}

	/**
	 * 
	 * @brief read String data from the data stream
	 * @param is
	 * @return
	 */
	public static String convertStreamToString(InputStream is) {
		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine drops "\n" and "\r\n" terminators, and "\n" is appended to each line.
				// "a\r\nb" therefore becomes "a\nb\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} finally {
			// The stream is closed in every case, so callers must not read it again. An
			// IOException mid-read returns the text gathered so far.
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param uri
	 * @param projection
	 * @param values
	 * @return
	 * 
	 * @brief 파라미터 이름 배열과 값 배열을 이용하여 param=value& 의 형태로 uri 에 값들 추가
	 */
	public static final Uri addParamToUri(Uri uri, String[] projection,
			String[] values) {
		// Precondition: values must have at least as many entries as projection, or indexing
		// throws. A null or empty projection returns the URI unchanged.
		String strUri = uri.toString();
		if (projection != null) {
			if (projection != null && projection.length > 0) {
				strUri += "?";
				for (int i = 0; i < projection.length; i++) {
					// The encoded value replaces the caller's array entry, so a second call with
					// the same array encodes it twice. The one-argument URLEncoder.encode turns a
					// space into '+' and uses the platform default charset. Names are appended
					// without encoding.
					values[i] = URLEncoder.encode(values[i]);
					strUri += projection[i] + "=" + values[i] + "&";
				}

				// Removes the '&' left after the last pair.
				strUri = strUri.substring(0, strUri.length() - 1);
			}
		}

		return Uri.parse(strUri);
	}

	/**
	 * 
	 * @param uri
	 * @param projection
	 * @param values
	 * @return 입력값들을 AES 로 암호화해서 params 하나로 붙인 uri
	 *
	 * @brief request uri 에 입력값들을 암호화해서 한번에 전송하도록 추가
	 */
	public static final Uri addEncodeParamToUri(Uri uri, 
			String[] projection,
			String[] values) {
		// On any exception strUri keeps the original URI, so the request goes out without
		// parameters. A null projection also returns the URI unchanged.
		String strUri = uri.toString();
		String strParam = "";

		if (projection != null) {
			try {
				if (projection != null && projection.length > 0) {
					for (int i = 0; i < projection.length; i++) {
						// Values are joined raw here, not URL-encoded, and the string keeps its
						// trailing '&'. Only the encrypted result is encoded, on the next lines.
						strParam += projection[i] + "=" + values[i] + "&";
					}
				}

				// An empty projection still reaches this call, with an empty string, and still
				// yields a "?params=" query.
				String encoded_str = AES.encrypt(strParam);
				// The result is always uri + "?params=" + the URL-encoded output of AES.encrypt,
				// so the base URI must not already carry a query.
				strUri = String.format("%s%sparams=%s", uri.toString(), "?", URLEncoder.encode(encoded_str));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return Uri.parse(strUri);
	}

	/**
	 * Builds an XML declaration, an xml-DATA root with the id attribute, and one child of request
	 * per name. For id "a", param {"k"} and values {"v"} the body is "<request>\n
	 * <k>v</k>\n</request>". Names and values are inserted as given, and values needs at least
	 * param.length entries.
	 */
	public static String buildXML(String id, String[] param, String[] values) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		xml += "<xml-DATA id=\"" + id + "\">\n";

		xml += "<request>\n";
		for (int i = 0; i < param.length; i++) {
			xml += "   <" + param[i] + ">" + values[i] + "</" + param[i] + ">\n";
		}
		xml += "</request>\n";

		xml += "</xml-DATA>";
		return xml;
	}

	/**
	 * 
	 * @brief http 통신을 위한 url 에 파라미터 추가하는 함수
	 * @param uri
	 * @param param
	 * @param values
	 * @return
	 */
	public static String buildGetParameter(String uri, String[] param, String[] values) {
		// The builder has no scheme, authority or path, so the result is only the query part:
		// {"a","b"} with {"1","2"} gives "?a=1&b=2". Names and values are percent-encoded by
		// Uri.Builder.
		Uri.Builder uribuilder = new Uri.Builder();

		for (int i = 0; i < param.length; i++) {
			uribuilder.appendQueryParameter(param[i], values[i]);
		} // for

		return uribuilder.toString();
	}

	/**
	 * @brief 파라미터를 포함한 url 반환
	 * @param uri
	 * @return url get param
	 */
	public static String buildGetParams(final String uri, final String[] param, final String[] values) {
		// The result is uri + "?" followed by the pairs. An empty param array returns just uri +
		// "?".
		String value = "";
		String xml = String.format("%s?", uri);
		for (int i = 0; i < param.length; i++) {

			// Only values whose name is in this list are encoded, as EUC-KR bytes in the form
			// style, so "a b" becomes "a+b". Every other value is appended exactly as passed, so
			// it must already be URL-safe.
			if (param[i].equals("id") 
					|| param[i].equals("sesskey")  
					|| param[i].equals("userid")  
					|| param[i].equals("text")  
					|| param[i].equals("zzimid")  
					|| param[i].equals("rejectid")  
					|| param[i].equals("opt3")  
					|| param[i].equals("mycar")  
					|| param[i].equals("glasses")  
					|| param[i].equals("job")  
					|| param[i].equals("loved")  
					|| param[i].equals("educationlevel")  
					|| param[i].equals("firstnameplace")  
					|| param[i].equals("loveview")  
					|| param[i].equals("job1")  
					|| param[i].equals("job2")  
					|| param[i].equals("idealhuman")  
					|| param[i].equals("annualincome")  
					|| param[i].equals("wantarea")  
					|| param[i].equals("religion")  
					|| param[i].equals("marriedstate")  
					|| param[i].equals("children")  
					|| param[i].equals("companyname")  
					|| param[i].equals("companyposition")  
					|| param[i].equals("university")  
					|| param[i].equals("universitymajor")  
					|| param[i].equals("gradschool")  
					|| param[i].equals("gradschoolmajor")  
					|| param[i].equals("hobby") 
					|| param[i].equals("mycar")
					|| param[i].equals("user")
					|| param[i].equals("smsmsg")
					|| param[i].equals("fromid")
					|| param[i].equals("sendmsg")
					|| param[i].equals("toid"))
			{
				try {
					value = URLEncoder.encode(values[i], "euc-kr");
				} catch (UnsupportedEncodingException e) {
					Log.e("buildGetParams", "EncodingErr:" + e.toString());
				}
			} else {
				value = values[i];
			}

			// Only the last pair is written without a following '&'.
			if (i != param.length - 1) {
				xml += String.format("%s=%s%s", param[i], value, "&");
			} else {
				xml += String.format("%s=%s", param[i], value);
			}
		} // for

		return xml;
	}

	/**
	 * @brief parsing query  parameter to map
	 * ex) 
	 *
	 * REQUEST : /sms?mobile=01000000000&authTxt=abcd
	 *
	 * Map.get(mobile) = 01000000000
	 * Map.get(authTxt) = abcd
	 * 
	 * @param query url query string
	 * @return parameter map
	 */
	public static Map<String, String> getQueryMap(String query)  
	{  
		// Values are not URL-decoded. An empty query yields a single entry mapping "" to "".
		String[] params = query.split("&");  
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params)  
		{  
			String name = param.split("=")[0];  
			// "a=1&b=&c" maps a to "1", and b and c to "" (split drops the trailing empty piece).
			// "t=x=y" keeps only "x". A repeated name keeps its last value.
			String value = param.split("=").length < 2 ? "" : param.split("=")[1];
			map.put(name, value);  
		}  
		return map;  
	}  

	/**
	 * 
	 * @brief double 가격을 특정포멧의 문자열로 변환
	 * @param money
	 * @param format
	 * @return
	 */
	public static String toCurrency(double money, String format) {
		// The format is a DecimalFormat pattern with default-locale symbols and half-even
		// rounding. 1234.5 with "#,##0" gives "1,234".
		DecimalFormat Currency = new DecimalFormat( format );
		return Currency.format(money);
	}


	/**
	 * The regex matches empty positions that follow a digit and precede whole groups of three
	 * digits, ending at a non-digit. A comma goes into each one, so "1234567" becomes "1,234,567"
	 * and "1234.567" becomes "1,234.567".
	 */
	public static String toCurrency( String str_num ) { 
		Pattern p = Pattern.compile("(?<!\\.\\d)(?<=\\d)(?=(?:\\d\\d\\d)+(?!\\d))");  
		Matcher m = p.matcher( str_num); 

		StringBuffer sb = new StringBuffer(); 

		while (m.find()) { 
			m.appendReplacement(sb, ","); 
		} 

		m.appendTail(sb); 

		return sb.toString(); 
	} 

	
	/**
	 * 
	 * @brief 비용 4자리라고 고정해 놓은 포멧
	 * @param money
	 * @return
	 */
	public static String toCurrencyWon(double money) {
		// "#0,000" always prints at least four digits, grouped by three. 5 gives "0,005", 123
		// gives "0,123" and 1234567 gives "1,234,567".
		DecimalFormat Currency = new DecimalFormat( "#0,000" );
		String output = Currency.format(money);
		// Removes a leading "0," and the zeros after it: "0,005" becomes "5" and "0,050" becomes
		// "50". For 0 the whole "0,000" goes away, which is why the empty result is turned back
		// into "0".
		Pattern p = Pattern.compile("^0,[0]*");
		output = p.matcher(output).replaceAll("");

		if (output.equals("")) { 
			output = "0";
		}

		return output;
	}


	/**
	 * Load image from the url
	 * 
	 * @param url
	 *            Web URL
	 * @return drawable loaded image
	 */
	public static Drawable ImageOperations(Context ctx, String url,
			String saveFilename) {
		// fetch's content is cast to InputStream. Only malformed URLs and I/O errors are caught
		// and give null; any other exception, such as a failed cast, reaches the caller.
		Drawable drawable = null;
		try {
			InputStream is = (InputStream) fetch(url);
			drawable = Drawable.createFromStream(is, "src");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}


	/**
	 * Same as the overload above, taking only the URL.
	 */
	public static Drawable ImageOperations(String url) {
		Drawable drawable = null;
		try {
			InputStream is = (InputStream) fetch(url);
			drawable = Drawable.createFromStream(is, "src");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}


	/**
	 * @param address
	 * @return content of the url
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static Object fetch(String address) throws MalformedURLException,
	IOException {
		// URL.getContent returns whatever the URL's content handler produces. The image methods
		// above rely on it being an InputStream.
		URL url = new URL(address);
		Object content = url.getContent();

		return content;
	}


	/**
	 * @param strJson
	 * @return locality
	 */
	public static String getLocality(String strJson) {

		try {
			// get json object list
			JSONObject json = new JSONObject(strJson);
			// Expects {"results":[{"address_components":[{"types":[...],"long_name":...}]}]}. A
			// missing key or malformed JSON is logged and returns "".
			JSONArray results = json.getJSONArray("results");

			if (results.length() != 0) {

				JSONArray address_components = 
					results.getJSONObject(0).getJSONArray("address_components");

				for (int i = 0; i < address_components.length(); i++) {
					JSONObject address = address_components.getJSONObject(i);
					// Only the first result is read, and only the first entry of each component's
					// types array is checked. The first matching component wins.
					if ( address.getJSONArray("types").getString(0).equals("locality") ) {
						String result = address.getString("long_name");
						return result;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * sublocality
	 *
	 * @param strJson
	 * @return sub locality
	 */
	public static String getSubLocality(String strJson) {
		String result = "";
		try {
			// get json object list
			JSONObject json = new JSONObject(strJson);
			// An empty results array returns "". Missing keys or bad JSON are logged and also
			// return "".
			JSONArray results = json.getJSONArray("results");

			if (results.length() == 0) {
				return result;
			}

			JSONArray address_components = 
				results.getJSONObject(0).getJSONArray("address_components");
			String sublocality = ""; 

			for (int i = 0; i < address_components.length(); i++) {
				JSONObject address = address_components.getJSONObject(i);
				if ( address.getJSONArray("types").getString(0).equals("sublocality") ) {
					// Each match is prepended, so the output is in reverse component order.
					// Components A then B give "B A " after the loop, and trim removes the
					// trailing space.
					sublocality = address.getString("long_name") + " " +sublocality;
				}
			}
			result = sublocality.trim();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Any failure is swallowed and returns "". This includes an empty results array and a
	 * formatted_address with fewer than four space-separated words.
	 */
	public static String getLocalities(String strJson) {
		String result = "";
		try {
			// get json object list
			JSONObject json = new JSONObject(strJson);
			JSONArray results = json.getJSONArray("results");

			String[] arrAddress = results.getJSONObject(0)
					.getString("formatted_address")
					.split(" ");
			// Skips the first word and joins the next three: "대한민국 서울특별시 강남구 역삼동 123" gives "서울특별시
			// 강남구 역삼동". Words after the fourth are dropped.
			result = String.format("%s %s %s", arrAddress[1], arrAddress[2], arrAddress[3]);	

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * street address
	 *
	 * @param strJson
	 * @return street address
	 */
	public static String getStreetAddress(String strJson) {
		try {
			// get json object list
			JSONObject json = new JSONObject(strJson);
			JSONArray results = json.getJSONArray("results");

			if (results.length() != 0) {

				JSONArray address_components = 
					results.getJSONObject(0).getJSONArray("address_components");

				for (int i = 0; i < address_components.length(); i++) {
					JSONObject address = address_components.getJSONObject(i);
					// Same lookup as getLocality but for "street_address", trimmed. It returns ""
					// when no component matches or parsing fails.
					if ( address.getJSONArray("types").getString(0).equals("street_address") ) {
						String resu = address.getString("long_name").trim();
						return resu;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * 
	 * @param sublocality
	 * @return
	 * @brief Google resolver 가 주는 sublocality 에서 시(읍) 부분만 얻는다
	 */
	public static String getAreaGun(String sublocality) {
		String result = "";

		// lookingAt anchors the match at the start but not the end. The text must begin with a
		// Hangul word, one space and a word of Hangul or digits, and anything after is ignored.
		// "분당구 정자1동" gives "분당구".
		Pattern p = Pattern.compile("([가-힣]+) ([가-힣0-9]+)");
		Matcher m = p.matcher(sublocality);
		if (m.lookingAt()) {
			result = m.group(1).trim();
		}

		return result;
	}

	/**
	 * 
	 * @param sublocality
	 * @return
	 * @brief Google resolver 가 주는 sublocality 에서 동 부분만 얻는다
	 */
	public static String getAreaDong(String sublocality) {
		String result = "";

		Pattern p = Pattern.compile("([가-힣]+) ([가-힣0-9]+)");
		Matcher m = p.matcher(sublocality);
		if (m.lookingAt()) {
			// Same pattern as getAreaGun, returning the second word: "분당구 정자1동" gives "정자1동".
			// Input starting with anything other than Hangul gives "".
			result = m.group(2).trim();
		}

		return result;
	}

	/**
	 * 
	 * @param gugundong
	 * @return
	 * @brief Google resolver 가 주는 sublocality 에서 시(읍) 구 동 부분만 얻는다
	 */
	public static String[] getGuGunDong(String gugundong) {
		String[] arrAddr = null;

		// Needs three space-separated words at the start of the text. Only the third may contain
		// digits.
		Pattern p = Pattern.compile("([가-힣]+) ([가-힣]+) ([가-힣0-9]+)");
		Matcher m = p.matcher(gugundong);
		if (m.lookingAt()) {
			arrAddr = new String[] {
				m.group(1).trim(),
				m.group(2).trim(),
				m.group(3).trim()
			};
		}

		// Null when the pattern does not match at the start, so callers must check before
		// indexing.
		return arrAddr;
	}


	/**
	 * Only a digit run at the very start counts, because lookingAt is anchored there: "123abc"
	 * gives "123" and "abc123" gives "".
	 */
	public static String getNumeric(String mixed) {
		String result = "";

		Pattern p = Pattern.compile("([0-9]+)");
		Matcher m = p.matcher(mixed);
		if (m.lookingAt()) {
			result = m.group(1).trim();
		}

		return result;
	}

	/**
	 * find searches anywhere and returns the first run of ASCII letters: "12ab3cd" gives "ab".
	 * Hangul and other letters are skipped.
	 */
	public static String getAlphabet(String mixed) {
		String result = "";

		Pattern p = Pattern.compile("[a-zA-Z]+");
		Matcher m = p.matcher(mixed);

		if (m.find()) {
			result = m.group();
		}

		return result;
	}

	/**
	 * 
	 * @param absPath
	 * @return
	 * @brief 이미지가 있는 디렉토리까지의 path 에서 파일명 파싱하는 부분
	 */
	public static String getOnlyFileName(String absPath) {
		String result = "";

		// Needs at least one '/' and a final segment with a dotted extension: "/sdcard/DCIM/a.jpg"
		// gives "a.jpg". "a.jpg" with no slash gives "", and "/dir/noext" also gives "".
		Pattern p = Pattern.compile(".*?/([^/]+\\.\\w+)$");
		Matcher m = p.matcher(absPath);

		if (m.lookingAt()) {
			result = m.group(1).trim();
		}

		return result;
	}

	/**
	 * Takes the trailing run of word characters as the extension, compared case-sensitively.
	 * "A.JPG" and names ending in a non-word character both give "". A bare "jpg" counts as jpeg.
	 */
	public static String getImageMimeType(String filename) {
		// .jpg
		// .png
		// .gif
		Pattern p = Pattern.compile("\\w+$");
		Matcher m = p.matcher(filename);

		if (m.find()) {
			String ext = m.group();

			if (ext.equals("jpg") || ext.equals("jpeg")) {
				return "image/jpeg";
			} else if (ext.equals("gif")) {
				return "image/gif";
			} else if (ext.equals("png")) {
				return "image/png";
			} else {
				Log.d(TAG, String.format("filename=%s ext=%s", filename, ext));
			}
		}

		return "";
	}

	/**
	 * 
	 * @param source path of the original image
	 * @param resize_width target width
	 * @param resize_height target height
	 * 
	 * @brief fetch bitmap from origin path and scale it to the given size
	 */
	public static Bitmap resize(String source, int resize_width, int resize_height ) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Log.d(TAG, "modelName is :" + Build.MODEL);
		Log.d(TAG, "device is :" + Build.DEVICE);
		Log.d(TAG, "ProductName is :" + Build.PRODUCT);

		// Any model name containing "Nexus", and SHW-M100S, decode at full resolution. Every other
		// device decodes with inSampleSize 8, keeping about 1/8 of each dimension.
		if(Build.MODEL.indexOf("Nexus")> -1 || Build.MODEL.equals("SHW-M100S")) {
			options.inSampleSize = 1;
		} else{ 
			options.inSampleSize = 8;
		}
		Log.d(TAG, "options.inSampleSize is :" + options.inSampleSize);

		Bitmap bitmap_origin = BitmapFactory.decodeFile(source, options);

		int width = bitmap_origin.getWidth();   // 이미지의 너비
		int height = bitmap_origin.getHeight();  // 이미지의 높이
		float scale_width;    //  Resize Scale, x scale
		float scale_height;  //  Resize Scale, y scale

		// SHW 모델의 경우 x 와 y 축을 가로/세로 각 부문에서 반대로 처리한다.
		if (Build.MODEL.indexOf("SHW")> -1) {
			// On any model containing "SHW" the targets are swapped. A decoded 400x300 bitmap with
			// target 200x100 gets scales 100/400 and 200/300, giving 100x200 instead of 200x100.
			scale_width =  ((float)resize_height) / width;    //  Resize Scale, x scale
			scale_height =  ((float)resize_width) / height;  //  Resize Scale, y scale
		}else {
			scale_width =  ((float)resize_width) / width;    //  Resize Scale, x scale
			scale_height =  ((float)resize_height) / height;  //  Resize Scale, y scale
		}

		Matrix matrix = new Matrix();

		// Scales are worked out from the decoded size, so the output has the target dimensions
		// whatever inSampleSize was used. The sample size changes only detail and memory use.
		matrix.postScale(scale_width, scale_height);


		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap_origin, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	/**
	 * Rotates by nRotate degrees around the origin. createBitmap grows the output to hold the
	 * rotated image, so 90 on a 400x300 bitmap gives 300x400; filtering is on.
	 */
	public static Bitmap getImageProcess(Bitmap bmp, int nRotate){

		Matrix matrix = new Matrix();  
		matrix.postRotate(nRotate);  
		Bitmap rotateBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),  
				bmp.getHeight(), matrix, true);   
		return rotateBitmap;
	}

	/**
	 * With inJustDecodeBounds, decodeFile reads only the image header and allocates no pixels,
	 * filling outWidth and outHeight.
	 */
	public static int[] getBitmapSizeXY(String filename){
		try {
			int[] sizes = new int[2];

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(filename, options);
			sizes[0] = options.outWidth;
			sizes[1] = options.outHeight;

			return sizes;			
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns 1, 2 or 4 from width*height*4. For example, 640x480 gives 1,228,800 and sample size
	 * 1; 1024x768 gives 3,145,728 and 2; 2048x1536 gives 12,582,912 and 4. Any exception falls
	 * back to 1.
	 */
	public static int getBitmapSampleSize(String filename) {
		try {
			int[] imagexy = getBitmapSizeXY(filename);
			int sum = imagexy[0]*imagexy[1]*4;
			int samplesize = 1;
			if( sum > 5000000 ){
				samplesize = 4;
			} else if( sum > 2500000 ) {
				samplesize = 2;
			}
			return samplesize;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Uses the same thresholds as getBitmapSampleSize inline, then decodes. It returns null if the
	 * size lookup throws or the decode fails.
	 */
	public static Bitmap getPhotoResize(String path) {
		Bitmap bitmap = null;
		try {
			int[] imagexy = getBitmapSizeXY(path);
			int sum = imagexy[0]*imagexy[1]*4;
			BitmapFactory.Options options = new BitmapFactory.Options();

			if( sum > 5000000 ){
				options.inSampleSize = 4;
			} else if( sum > 2500000 ) {
				options.inSampleSize = 2;
			} else {
				options.inSampleSize = 1;
			}
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return bitmap;
	}

	/**
	 * 
	 * @param photoSize size used when the file does not exist
	 * @param source path of the original image
	 * 
	 * @brief fetch bitmap from origin path, sampled down by file size
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap HPresize(int photoSize, String source, int resize_width, int resize_height ) {


		// photoSize stands in for the file length only when the path does not exist. resize_width
		// and resize_height do not affect the result.
		BitmapFactory.Options options = new BitmapFactory.Options();

		Log.d(TAG, "modelName is :" + Build.MODEL);
		Log.d(TAG, "device is :" + Build.DEVICE);
		Log.d(TAG, "ProductName is :" + Build.PRODUCT);

		// These models get null back at once, with no decode.
		if(Build.MODEL.indexOf("Nexus One")> -1 || Build.MODEL.equals("SHW-M100S")) {
			options.inSampleSize = 1;

			return  null; 
		} 

		try {
			File file = new File(source);
			long fileSize = 0;

			if (file.exists()) {
				fileSize = file.length();
			} else {
				fileSize = photoSize;
			}

			// Under 128000 bytes the file is decoded with no options. From 128000 the sample size
			// is 1, from 256000 it is 2, and from 512000 upward it is 4 in every remaining branch.
			// A 300,000-byte file decodes with inSampleSize 2.
			if (fileSize < 128000L) {
				Bitmap bitmap_origin = BitmapFactory.decodeFile(source);
				return bitmap_origin; 
			} else if (fileSize < 256000L) {
				options.inSampleSize = 1;
			} else if (fileSize < 512000L) {
				options.inSampleSize = 2;
			} else if (fileSize < 1624000L) {
				options.inSampleSize = 4;
			} else if (fileSize < 2648000L) {
				options.inSampleSize = 4;
			} else {
				options.inSampleSize = 4;
			}

			options.inScaled = true;

			Log.d(TAG, String.format("path=%s size=%d options.inSampleSize=%d", source, fileSize, options.inSampleSize));
			Log.d(TAG, "options.inSampleSize is :" + options.inSampleSize);
			return BitmapFactory.decodeFile(source, options);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			options.inSampleSize = 4;
			return null;
		}
	}

	/**
	 * path is parsed as a content URI and opened through the activity's ContentResolver. Any
	 * failure is logged and returns null.
	 */
	public static Bitmap resize(Activity context, String path, int toWidth, int toHeight) {
		Bitmap bm = null;
		try {
			Uri uri = Uri.parse(path);
			InputStream is = context.getContentResolver().openInputStream(uri);

			BitmapFactory.Options options = new BitmapFactory.Options();

			// available() reports the bytes readable without blocking, which is used as the size.
			// Below 256000 the sample size is 1, below 512000 it is 2, otherwise 4.
			int size = is.available();
			if(size < 128000)
				options.inSampleSize = 1;
			else if(size < 256000){
				options.inSampleSize = 1;
			}else if(size < 512000){
				options.inSampleSize = 2;
			}else if(size < 1024000){
				options.inSampleSize = 4;
			} else if(size < 2048000){
				options.inSampleSize = 4;
			} else{
				options.inSampleSize = 4;
			}

			// The decoded bitmap is then stretched to exactly toWidth x toHeight, so the aspect
			// ratio is not kept.
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			// "계단 현상" 방지를 위해 filter = true (매개변수 true) 처리
			bm = Bitmap.createScaledBitmap(bitmap, toWidth, toHeight, true);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * 
	 * @param b
	 * @return
	 * 
	 * @brief bitmap  instance 를 drawable 로 변경
	 */
	public static Drawable bitMapToDrawable( Bitmap b ){
		return new BitmapDrawable( b );
	}

	/**
	 * 
	 * @param bitmap
	 * @return
	 * @brief bitmap 객체를 byte[] 로 반환
	 */
	public static byte[] bitMapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 100 drops any alpha channel, so transparent pixels come out opaque in
		// the bytes.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Returns [result, msg, sesskey, inform] taken from the direct children of the first <res>
	 * element.
	 */
	public static String[] getXMLResponseResultMsg(String buf) {
		// These placeholders are returned for any tag that is missing. The same happens when
		// parsing fails or no <res> exists, since the null node throws and is caught.
		String[] rlt = {"result", "msg", "sesskey", ""};
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the server response
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				Log.w(TAG, e.toString());
			}
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(buf));

			Document doc = db.parse(is);
			// Only the first <res> is read, and only its direct children are scanned; deeper
			// elements are ignored.
			NodeList nodes = doc.getElementsByTagName("res");

			Node node_res = nodes.item(0);

			NodeList childs = node_res.getChildNodes();

			Node node_childs;
			int j = 0;
			// Each value is the text of the child's first node, or "" when the element is empty. A
			// repeated tag overwrites the earlier value.
			for (int i = 0; i < childs.getLength(); i++) {
				node_childs = childs.item(i);
				String keyName = node_childs.getNodeName();
				if (keyName.equals("msg")) {
					rlt[1] = node_childs.getFirstChild() != null ? node_childs.getFirstChild().getNodeValue() : "";
					j++;
				} else if (keyName.equals("result")) {
					rlt[0] = node_childs.getFirstChild() != null ? node_childs.getFirstChild().getNodeValue() : "";
					j++;
				} else if (keyName.equals("sesskey")) {
					rlt[2] = node_childs.getFirstChild() != null ? node_childs.getFirstChild().getNodeValue() : "";
					j++;
				}else if (keyName.equals("inform")) {
					rlt[3] = node_childs.getFirstChild() != null ? node_childs.getFirstChild().getNodeValue() : "";
					j++;
				}

				// The loop stops once five children have matched; otherwise it scans every child.
				if (j >= 5) {
					break;
				}

			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

		return rlt;
	}

	/**
	 * 주어진 태그와 함께 문자열이 누적된다.
	 * 
	 * @param tag
	 * @param node
	 * @return
	 */
	static public String getTextContent(String tag, Node node) {
		// Rebuilds an element and its descendants as markup without attributes, with text trimmed.
		// <a><b> x </b></a> becomes "<a><b>x</b></a>", and an empty element becomes "<b></b>". The
		// tag argument is only passed down the recursion.
		String str = ""; 
		short type = node.getNodeType();
		switch (type) {
		case Node.ELEMENT_NODE:
			if(node.hasChildNodes()){
				str += "<" + node.getNodeName() + ">";
				NodeList children = node.getChildNodes();
				for(int i = 0, len = children.getLength(); i < len; i++) {
					str += getTextContent(node.getNodeName(), children.item(i));
				}
				str += "</" + node.getNodeName() + ">";
			}else{
				str += "<" + node.getNodeName() + ">";
				str += "</" + node.getNodeName() + ">";
			}
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			// Surrounding whitespace is trimmed, so whitespace-only text between elements
			// disappears from the output.
			str = node.getNodeValue().trim(); 
			break;
		default:
			// Comments, processing instructions and any other node types contribute nothing.
			str = "";
			break;
		}
		return str;
	}

	/**
	 * 
	 * @param is
	 * @param os
	 * 
	 * @brief 입력 스트림의 값을 복사해서 output 스트림에 복사
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
		// Copies in 4096-byte chunks until read returns -1. Any exception ends the copy silently,
		// leaving a partial output. Neither stream is closed or flushed here, so the caller keeps
		// ownership of both.
		final int buffer_size=4096;
		try
		{
			byte[] bytes=new byte[buffer_size];
			while(true)
			{
				int count=is.read(bytes, 0, buffer_size);
				if(count==-1)
					break;
				os.write(bytes, 0, count);
			}
		}
		catch(Exception ex){}
	}

}
