/*
 * Runs the viewer screens the way a user does, against a StandInServer started for each test, with
 * GlobalOptions pointed at its port. Small helpers form the steps: saved accounts are written to
 * the BindApp preferences, the main looper is drained, and started activities are awaited. Server
 * pages are fetched so a scheme link can be pulled out of them and handed to the activity's own
 * WebViewClient. The tests cover login and the app list, the club and manage web pages with every
 * link scheme their clients handle, APK downloads, and push registration and messages. Several
 * tests swap a GlobalOptions URL for a Hold URL to show that a request reached the server while
 * the main looper sat idle.
 */
package com.galvalor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.GlobalOptions;
import com.galvalor.Hold;
import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.previewer.Common;
import com.galvalor.server.StandInServer;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The viewer screens' jobs, run as a user runs them, against the in-process stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest {
	/**
	 * Class name of the cover screen that running an app must start; tests compare it with the
	 * component of started intents.
	 */
	static final String COVER = "com.galvalor.common.CoverActivity";

	Application app;
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the server pick a free port, which getPort reads back to build the server
		// URL; the stub data folder supplies the responses.
		server = StandInServer.start(0, new java.io.File("stubs/server/data"));
		GlobalOptions.setServer("http://127.0.0.1:" + server.getPort());
		// the device's download folder, which the APK links save into
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
	}

	@After
	public void tearDown() {
		// Stopped after every test, so no test reaches another test's server.
		server.stop();
	}

	void saveAccount(String id, String pw, String result) {
		// The screens read the saved email, password and result from the BindApp preferences at
		// start; commit writes synchronously, so an activity built right after sees them.
		app.getSharedPreferences("BindApp", Context.MODE_PRIVATE).edit()
				.putString("email", id).putString("password", pw).putString("result", result).commit();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Next started activity, waiting (up to Wait.LIMIT) for background work to post back. */
	Intent started() {
		// Peeks while waiting so that waiting does not consume the intent, then pops it for the
		// caller.
		Wait.holds(() -> shadowOf(app).peekNextStartedActivity() != null, 0);
		return shadowOf(app).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		// Draining the main looper first lets a dialog the activity has posted be shown before the
		// latest one is read.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String page(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes next() return the whole stream as one token.
		String s = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return s;
	}

	static String link(String html, String scheme) {
		// Captures the first href value that begins with the scheme and a colon, up to the closing
		// quote; for example, href="tel:1" with scheme tel gives tel:1.
		Matcher m = Pattern.compile("href=\"(" + scheme + ":[^\"]*)\"").matcher(html);
		assertTrue("no " + scheme + " link", m.find());
		// Escaped ampersands are turned back, so the query parameters of the link split as the app
		// expects.
		return m.group(1).replace("&amp;", "&");
	}

	/** A page click on url, as the WebView hands it to the activity's own client. */
	static void click(Activity a, String url) {
		WebView wv = (WebView) a.findViewById(R.id.webview);
		// The client must return true, meaning it handled the URL itself instead of letting the
		// WebView load it; idle then runs whatever it posted.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
		idle();
	}

	AppViewActivity loginThroughDialog(String id, String pw) {
		AppViewActivity a = Robolectric.buildActivity(AppViewActivity.class).setup().get();
		AlertDialog d = dialog();
		View form = shadowOf(d).getView();
		((EditText) form.findViewById(R.id.id)).setText(id);
		((EditText) form.findViewById(R.id.pwd)).setText(pw);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Stops waiting on either outcome: the list filled after a good login, or a newer dialog
		// with the failure message replacing the form.
		Wait.until(() -> list.getAdapter() != null || ShadowAlertDialog.getLatestAlertDialog() != d);
		return a;
	}

	@Test
	public void loginDialogListsTheAccountsAppsWithIcons() throws Exception {
		AppViewActivity a = loginThroughDialog("tester@example.com", "test1234");
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertTrue(list.getAdapter().getCount() > 0);
		// A successful login stores sessid in BindApp.
		assertNotNull(app.getSharedPreferences("BindApp", 0).getString("sessid", null));

		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.name)).getText().length() > 0);
		ImageView icon = (ImageView) row.findViewById(R.id.image);
		// Icons load in the background, so the test waits for the drawable before asserting.
		Wait.holds(() -> icon.getDrawable() != null, 0);
		assertNotNull(icon.getDrawable());
	}

	@Test
	public void failedLoginShowsTheServersMessageAndRefreshAsksAgain() throws Exception {
		AppViewActivity a = loginThroughDialog("tester@example.com", "wrong");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Failed", shadowOf(d).getTitle().toString());
		String msg = shadowOf(d).getMessage().toString();
		// The message must be the server's own text, not the generic "Network error".
		assertTrue(msg, msg.length() > 0 && !msg.equals("Network error"));
		assertNull(app.getSharedPreferences("BindApp", 0).getString("sessid", null));

		// With no session, the next button opens a fresh Login form that still has a password
		// field.
		a.findViewById(R.id.next).performClick();
		d = dialog();
		assertEquals("Login", shadowOf(d).getTitle().toString());
		assertNotNull(shadowOf(d).getView().findViewById(R.id.pwd));
	}

	@Test
	public void aSavedAccountListsWithoutAskingAndRunningAnAppReplacesItsCheckoutAndStartsIt() throws Exception {
		// With the account saved, the screen logs in by itself, so no dialog appears before the
		// list fills.
		saveAccount("tester@example.com", "test1234", "1");
		AppViewActivity a = Robolectric.buildActivity(AppViewActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview);
		Wait.until(() -> list.getAdapter() != null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Object first = list.getAdapter();
		// refresh reloads the list
		a.findViewById(R.id.next).performClick();
		// Comparing against the first adapter ends the wait only once the refresh has set a new
		// one.
		Wait.until(() -> list.getAdapter() != first);
		assertTrue(list.getAdapter().getCount() > 0);

		String ais = ((com.galvalor.AppList.Item) list.getAdapter().getItem(0)).ais;
		// The checkout sits in a dot folder named after the app's ais under StorageDir2; it is
		// seeded with a stale ais so the test can see it replaced.
		File checkout = new File(GlobalOptions.StorageDir2() + "/." + ais + "/appcheckout.xml");
		checkout.getParentFile().mkdirs();
		FileWriter w = new FileWriter(checkout);
		w.write("<appcheckout><ais>old</ais></appcheckout>");
		w.close();

		shadowOf(list).performItemClick(0);
		Intent i = started();
		assertEquals(COVER, i.getComponent().getClassName());
		assertEquals(ais, GlobalOptions.selected_ais);
		// page reads the file through its file URI, the same way it reads server pages.
		assertTrue(page(checkout.toURI().toString()).contains("<ais>" + ais + "</ais>"));
	}

	@Test
	public void clubPageLoadsAndItsAppLinkRunsTheApp() throws Exception {
		AppClubActivity a = Robolectric.buildActivity(AppClubActivity.class).setup().get();
		WebView wv = (WebView) a.findViewById(R.id.webview);
		// The club page needs no login, so its plain URL is loaded at once.
		assertEquals(GlobalOptions.URLAppClub, shadowOf(wv).getLastLoadedUrl());

		click(a, link(page(GlobalOptions.URLAppClub), "bindappview"));
		assertEquals(COVER, started().getComponent().getClassName());
	}

	@Test
	public void manageLogsInWithTheSavedAccountAndRunsAnOwnApp() throws Exception {
		saveAccount("tester@example.com", "test1234", null);
		AppManageActivity a = Robolectric.buildActivity(AppManageActivity.class).setup().get();
		WebView wv = (WebView) a.findViewById(R.id.webview);
		Wait.until(() -> shadowOf(wv).getLastLoadedUrl() != null);
		String sessid = app.getSharedPreferences("BindApp", 0).getString("sessid", null);
		// The manage page URL carries the sessid stored by the automatic login as a query
		// parameter.
		assertEquals(GlobalOptions.URLAppManage + "?sessid=" + sessid, shadowOf(wv).getLastLoadedUrl());

		a.findViewById(R.id.refresh).performClick();
		// Refresh reloads the current page instead of loading a new URL.
		assertEquals(1, shadowOf(wv).getReloadInvocations());

		click(a, link(page(shadowOf(wv).getLastLoadedUrl()), "bindappview"));
		assertEquals(COVER, started().getComponent().getClassName());
	}

	@Test
	public void manageAsksForTheAccountPrefilledWithTheSavedOne() throws Exception {
		// The login form must open prefilled with the saved values; entering another account then
		// loads the manage page with a new sessid.
		saveAccount("me@x.kr", "pw12", null);
		AppManageActivity a = Robolectric.buildActivity(AppManageActivity.class).setup().get();
		AlertDialog d = dialog();
		View form = shadowOf(d).getView();
		EditText id = (EditText) form.findViewById(R.id.id);
		assertEquals("me@x.kr", id.getText().toString());
		assertEquals("pw12", ((EditText) form.findViewById(R.id.pwd)).getText().toString());
		id.setText("guest@example.com");
		((EditText) form.findViewById(R.id.pwd)).setText("guest1234");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WebView wv = (WebView) a.findViewById(R.id.webview);
		Wait.until(() -> shadowOf(wv).getLastLoadedUrl() != null);
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(GlobalOptions.URLAppManage + "?sessid="));
	}

	/** The logins and the list load run while the screen does: each request arrives with the looper idle. */
	@Test
	public void loginsAndTheAppListLoadOffTheMainThread() throws Exception {
		Hold hold = new Hold();
		// The login URL is swapped for a held one. Only the main looper is drained before
		// arrived() is checked, so the request must come from work running off the main thread.
		GlobalOptions.loginurl = hold.url(GlobalOptions.loginurl);
		AppViewActivity a = Robolectric.buildActivity(AppViewActivity.class).setup().get();
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView().findViewById(R.id.id)).setText("tester@example.com");
		((EditText) shadowOf(d).getView().findViewById(R.id.pwd)).setText("test1234");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(hold.arrived());
		// Releasing the held request lets the login finish so the list can load; stop ends this
		// Hold before the next one is set up.
		hold.release();
		ListView list = (ListView) a.findViewById(R.id.listview);
		Wait.until(() -> list.getAdapter() != null);
		hold.stop();

		hold = new Hold();
		GlobalOptions.applisturl = hold.url(GlobalOptions.applisturl);
		a.findViewById(R.id.next).performClick();
		// The list request from the refresh must reach the held URL as well.
		assertTrue(hold.arrived());
		hold.stop();

		// the saved account's login at start, in both screens that log in
		app.getSharedPreferences("BindApp", 0).edit().remove("sessid").commit();
		// With sessid removed, each screen logs in with the saved account when it starts, and that
		// login must reach the newly held login URL.
		for (Class<? extends Activity> c : java.util.Arrays.asList(AppViewActivity.class, AppManageActivity.class)) {
			hold = new Hold();
			GlobalOptions.loginurl = hold.url(GlobalOptions.loginurl);
			Robolectric.buildActivity(c).setup();
			assertTrue(c.getName(), hold.arrived());
			hold.stop();
		}
	}

	@Test
	public void aRegistrationIsSentOffTheMainThread() throws Exception {
		Hold hold = new Hold();
		GlobalOptions.regist = hold.url(GlobalOptions.regist);
		// A REGISTRATION intent carrying registration_id is delivered straight to the service. The
		// held regist request must be pending before it is released, and only after release does
		// the push service flag turn on.
		Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "token-1")).create().startCommand(0, 1);
		Wait.until(() -> hold.pending() > 0);
		hold.release();
		Wait.until(() -> Common.getPushService(app));
		hold.stop();
	}

	@Test
	public void aMessageIsNotifiedWhenNoTaskOfTheAppRuns() throws Exception {
		// With push enabled and no task of this app running, a RECEIVE message with an aps alert
		// and a bind url must raise exactly one notification.
		Common.setPushService(app, true);
		Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "{\"aps\":{\"alert\":\"New\"},\"bind\":{\"url\":\"market://details?id=x\"}}")).create().startCommand(0, 1);
		Wait.until(() -> shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
	}

	/** A page's confirm() closed with the back key answers the script as Cancel. */
	@Test
	public void aConfirmClosedWithBackIsCancelled() throws Exception {
		for (Activity a : new Activity[] {club(), manage()}) {
			WebView wv = (WebView) a.findViewById(R.id.webview);
			// A JsResult built with no receiver; its shadow records whether cancel was called.
			JsResult r = new JsResult(null);
			assertTrue(shadowOf(wv).getWebChromeClient().onJsConfirm(wv, "", "Delete?", r));
			// Closing the confirm dialog with back must answer the script with cancel rather than
			// leave it unanswered.
			dialog().onBackPressed();
			idle();
			assertTrue(shadowOf(r).wasCancelled());
		}
	}

	// ---- the link schemes, as each activity's own WebViewClient handles a click ----

	Activity club() {
		return Robolectric.buildActivity(AppClubActivity.class).setup().get();
	}

	Activity manage() {
		// Saves the account so the screen logs in by itself, then waits for the first page load so
		// that clicks reach a ready WebView.
		saveAccount("tester@example.com", "test1234", null);
		Activity a = Robolectric.buildActivity(AppManageActivity.class).setup().get();
		Wait.until(() -> shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl() != null);
		return a;
	}

	void intentSchemes(Activity a) throws Exception {
		// tel dials, geo and market open their own URI, and mailto becomes a SEND with the address
		// in EXTRA_EMAIL and the subject query value in EXTRA_SUBJECT. openurl is rewritten to
		// http, and a club URL is loaded inside the WebView instead of starting an activity.
		click(a, "tel:0212345678");
		Intent i = started();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:0212345678", i.getDataString());

		click(a, "geo:37.5,127.0");
		assertEquals("geo:37.5,127.0", started().getDataString());

		click(a, "mailto:someone@example.com?subject=Hi&body=Text");
		i = started();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("someone@example.com", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", i.getStringExtra(Intent.EXTRA_SUBJECT));

		click(a, "market://details?id=com.example.app");
		assertEquals("market://details?id=com.example.app", started().getDataString());

		click(a, "openurl://example.com/page");
		assertEquals("http://example.com/page", started().getDataString());

		WebView wv = (WebView) a.findViewById(R.id.webview);
		click(a, GlobalOptions.URLAppClub + "?page=2");
		assertEquals(GlobalOptions.URLAppClub + "?page=2", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void clubIntentSchemes() throws Exception {
		intentSchemes(club());
	}

	@Test
	public void manageIntentSchemes() throws Exception {
		intentSchemes(manage());
	}

	/** An APK link: confirm, the file lands in the download folder, the installer is asked. */
	void apkDownload(Activity a, String url, String file) throws Exception {
		click(a, url);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent i = started();
		assertNotNull(i);
		assertEquals("application/vnd.android.package-archive", i.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "download/" + file);
		assertEquals(apk.toURI().getPath(), i.getData().getPath());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void clubApkLinksDownloadAndInstall() throws Exception {
		Activity a = club();
		String install = link(page(GlobalOptions.URLAppClub), "bindappinstall");
		String ais = android.net.Uri.parse(install).getQueryParameter("ais");
		apkDownload(a, install, ais + ".apk");
		// bindappinstall names the file after the ais query parameter plus .apk, while bindapk
		// with a filename parameter uses that name.
		apkDownload(a, install.replaceFirst("bindappinstall:", "bindapk:") + "&filename=named.apk", "named.apk");
	}

	@Test
	public void manageApkLinksDownloadAndInstall() throws Exception {
		Activity a = manage();
		// The manage page's links are read from the loaded session URL, because what the page
		// lists depends on the login.
		String page = page(shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
		String install = link(page, "bindappinstall");
		String ais = android.net.Uri.parse(install).getQueryParameter("ais");
		apkDownload(a, install, ais + ".apk");
		apkDownload(a, install.replaceFirst("bindappinstall:", "bindapk:") + "&filename=named.apk", "named.apk");
	}

	void kakaoAndRun(Activity a) throws Exception {
		String kakao = "kakaolink://send?url=http%3A%2F%2Fexample.com&appid=com.example&appver=1.0&msg=Hello&appname=Album";
		click(a, kakao);
		// When no installed activity takes kakaolink SENDs, the click falls back to a market URI.
		assertEquals("market://details?id=com.kakao.talk", started().getDataString());

		// KakaoTalk installed: it takes kakaolink SENDs
		ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Share");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("kakaolink");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(talk);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(talk, filter);
		click(a, kakao);
		Intent i = started();
		assertTrue(i.getDataString(), i.getDataString().startsWith("kakaolink://sendurl?"));

		// installed: its Launcher is started with RUN; not installed: the market link
		String pkg = app.getPackageName();
		// fqn names the package to run. This app's own package is installed, so its Launcher gets
		// a RUN intent, while an unknown package falls back to the decoded marketlink.
		click(a, "bindapprun://app?fqn=" + pkg + "&marketlink=market%3A%2F%2Fdetails%3Fid%3D" + pkg);
		i = started();
		assertEquals("android.intent.action.RUN", i.getAction());
		assertEquals(new ComponentName(pkg, "com.galvalor.Launcher"), i.getComponent());
		click(a, "bindapprun://app?fqn=com.example.none&marketlink=market%3A%2F%2Fdetails%3Fid%3Dcom.example.none");
		assertEquals("market://details?id=com.example.none", started().getDataString());

		// no package given: the viewer runs it from its checkout
		click(a, "bindapprun://app?ais=00000002605&dataversion=1");
		assertEquals(COVER, started().getComponent().getClassName());
	}

	@Test
	public void clubKakaoAndRunLinks() throws Exception {
		kakaoAndRun(club());
	}

	@Test
	public void manageKakaoAndRunLinks() throws Exception {
		kakaoAndRun(manage());
	}
}
