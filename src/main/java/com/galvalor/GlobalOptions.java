/*
 * Holds the app's shared static state: the screen that last set itself as the context, display
 * size, run count, the selected app and its preview path, and every server endpoint. The static
 * block runs setServer once when the class is first used, so every URL field is filled before any
 * code can read one. Calling setServer later rewrites all of them together.
 */
package com.galvalor;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 앱 전체에서 쓰는 설정값. 서버 주소는 시스템 속성 bindapp.server 하나에서 만들어지고
 * (기본값 http://localhost:8080), setServer()가 모든 endpoint 를 다시 만든다.
 */
public class GlobalOptions {
	static final String TAG = "BINDAPP_GlobalOptions";

	/**
	 * Each activity shown in this document assigns itself here in onCreate, so this holds the most
	 * recently created screen rather than a fixed one.
	 */
	public static Context mContext = null;
	public static int DisplayWidth = 0;
	public static int DisplayHeight = 0;
	public static int RunCounter = 0;

	// AppData() 가 읽는 현재 앱; previewpath 는 "" 또는 "/preview"
	public static String selected_ais = "";
	public static String selected_ais_previewpath = "";

	// 컨텐츠 암호화 키 (AES/ECB/PKCS5Padding, 16 bytes)
	public static String aeskey = "BindAppContents1";
	public static String API_KEY = "BINDAPP_ANDROID";
	public static String admob_option = "ADMOB_SELECTABLE";

	/**
	 * These fields are written only by setServer.
	 */
	public static String login, logout, join, photoupload;
	public static String featuredapplisturl;
	public static String clubpopular, clubrecommend, clublastest, clubsearch, clubsales;
	public static String sales, preview, purchase, payment;
	public static String reply_info, regist, checkouturl;
	public static String loginurl, applisturl, contentsurl, adcheckurl;
	public static String URLAppClub, URLAppManage, URLNotice, URLHelp;

	static {
		setServer(System.getProperty("bindapp.server", "http://localhost:8080"));
	}

	public static void setServer(String base) {
		login = base + "/api/login";
		logout = base + "/api/logout";
		join = base + "/api/join";
		photoupload = base + "/api/photoupload";
		featuredapplisturl = base + "/api/featured";
		clubpopular = base + "/api/club/popular";
		clubrecommend = base + "/api/club/recommend";
		clublastest = base + "/api/club/latest";
		clubsearch = base + "/api/club/search";
		clubsales = base + "/api/club/sales";
		sales = base + "/api/sales";
		preview = base + "/api/preview";
		purchase = base + "/api/purchase";
		payment = base + "/api/payment";
		reply_info = base + "/api/reply_info";
		regist = base + "/api/regist";
		checkouturl = base + "/api/checkout";
		contentsurl = base + "/api/contents";
		adcheckurl = base + "/api/adcheck";
		loginurl = base + "/viewer/login";
		applisturl = base + "/viewer/applist";
		URLAppClub = base + "/web/appclub";
		URLAppManage = base + "/web/appmanage";
		// These two already carry a query string, so any further parameter must be appended with
		// "&", not "?".
		URLNotice = base + "/web/notice?view=app";
		URLHelp = base + "/web/help?view=app";
		Log.d(TAG, "server=" + base);
	}

	/**
	 * 외부 저장소의 앱 폴더 (끝에 "/" 없음). 없으면 만든다.
	 */
	public static String StorageDir2() {
		// The result of mkdirs isn't checked, so the path is returned even when the folder could
		// not be made.
		File dir = new File(Environment.getExternalStorageDirectory(), "bindapp");
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
