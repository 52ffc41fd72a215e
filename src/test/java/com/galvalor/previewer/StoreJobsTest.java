/*
 * Runs the store screens end to end under Robolectric, with TestServer answering every request.
 * The tests cover the intro and login, club lists and search, buying, viewing and installing apps,
 * purchases and the board, the user's own apps, settings, joining, the profile photo, comments and
 * pushes. Requests run on background threads, so the tests poll with until and then read the
 * application-wide queue of started intents, which nextStarted and next consume. The session and
 * the choices the screens make live in the default shared preferences. signIn must run before any
 * screen that needs a logged-in user.
 */
package com.galvalor.previewer;

import static com.galvalor.Wait.until;
import static com.galvalor.previewer.StoreScreensTest.open;
import static com.galvalor.previewer.StoreScreensTest.positionOf;
import static com.galvalor.previewer.StoreScreensTest.started;
import static com.galvalor.previewer.StoreScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.galvalor.GlobalOptions;
import com.galvalor.Hold;
import com.galvalor.TestServer;
import com.galvalor.common.ActAppCommentList;
import com.galvalor.common.ActAppCommentWrite;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.viewer.TabWebViewActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each store job run from its screen as a user runs it, against the in-process stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
	/**
	 * Compared with the class names of started intents; the string is what getClassName returns.
	 */
	static final String COVER = "com.galvalor.common.CoverActivity";

	/**
	 * The default shared preferences where login, session and user values are stored, read to
	 * check what the screens kept.
	 */
	SharedPreferences prefs;

	@Before
	public void server() {
		// Runs before each test, so every screen's requests have a server to reach.
		TestServer.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Logs in from a login screen of its own, as the screens' login rows do. */
	static void signIn(String id, String pwd) throws InterruptedException {
		// The login screen is built on its own, so the caller's screens see only the stored
		// session. Waiting for isFinishing makes sure the login reply has been handled before the
		// caller goes on.
		final ActAppLogin login = Robolectric.buildActivity(ActAppLogin.class).setup().get();
		((EditText) login.findViewById(R.id.edt_id)).setText(id);
		((EditText) login.findViewById(R.id.edt_pwd)).setText(pwd);
		login.findViewById(R.id.ll_login).performClick();
		until(() -> login.isFinishing());
	}

	static Intent nextStarted() {
		// Reads the application-wide queue, so it sees starts from any activity or callback, and
		// it consumes the intent it returns.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the next started activity and gives its class name. */
	static String next() throws InterruptedException {
		// peek does not consume, so the intent is still there for nextStarted to take.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextStarted().getComponent().getClassName();
	}

	static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling the main looper runs whatever the click posted, such as a list refresh or a
		// follow-up dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theIntroLogsInKeepsTheFeaturedListAndOpensTheMainViewChosenInSettings() throws Exception {
		ActAppSetting setting = Robolectric.buildActivity(ActAppSetting.class).setup().get();
		setting.findViewById(R.id.ll_mainview).performClick();
		// Item 3 of the main-view dialog is Settings, and that choice is why the intro below opens
		// ActAppSetting.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("Settings", text(setting, R.id.tv_mainview));

		// With auto-login on, ActIntro logs in from these stored values. The test waits for the
		// featured list it stores and then checks the stored user seq.
		prefs.edit().putBoolean("BINDAPP_pref_autologin", true).putString("BINDAPP_pref_userid", "guest@example.com")
				.putString("BINDAPP_pref_userpwd", "guest1234").commit();
		ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
		until(() -> prefs.getString("featuredapplisturl", "").contains("Sample Album"));
		assertEquals("2", prefs.getString("BINDAPP_pref_user_seq", ""));
		// a tap on the logo jumps ahead of the 5 s wait
		intro.findViewById(R.id.ll_logo).performClick();
		assertEquals(ActAppSetting.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void theClubListsRefreshAndAKeywordSearchOpensItsRow() throws Exception {
		final ActAppClub club = Robolectric.buildActivity(ActAppClub.class).setup().get();
		club.findViewById(R.id.btn_list).performClick();
		final ListView pop = (ListView) club.findViewById(R.id.lv_pop);
		// Each tab loads off the main thread and fills to 8 rows.
		until(() -> pop.getCount() == 8);
		club.findViewById(R.id.btn_rec).performClick();
		final ListView rec = (ListView) club.findViewById(R.id.lv_rec);
		until(() -> rec.getCount() == 8);
		// Position 1 is the first item, as row 0 is the header.
		assertEquals(1, positionOf(rec, "00000002608"));
		club.findViewById(R.id.btn_lat).performClick();
		final ListView lat = (ListView) club.findViewById(R.id.lv_lat);
		until(() -> lat.getCount() == 8);
		assertEquals(1, positionOf(lat, "00000002610"));
		// a tap on the header row refreshes the list from page 1: the rows are not doubled
		lat.getChildAt(0).performClick();
		// Row 0 is the header. Its tap clears the list to that single row, then reloads page 1, so
		// the count goes 1 then 8 rather than 8 plus 7 appended rows.
		assertEquals(1, lat.getCount());
		until(() -> lat.getCount() == 8);

		club.findViewById(R.id.edt_search).performClick();
		club.findViewById(R.id.btn_search).performClick();
		// An empty search word is refused with a toast.
		assertEquals(club.getString(R.string.msg_no_searchwords), ShadowToast.getTextOfLatestToast());
		// the search is made off the main thread
		Hold hold = new Hold();
		// hold.url wraps the search URL. arrived() is checked right after the click returns, and
		// only then does release() let the reply through, so the click cannot have waited on the
		// main thread for that reply.
		GlobalOptions.clubsearch = hold.url(GlobalOptions.clubsearch);
		((EditText) club.findViewById(R.id.edt_search)).setText("photos");
		club.findViewById(R.id.btn_search).performClick();
		assertTrue(hold.arrived());
		hold.release();
		final ListView search = (ListView) club.findViewById(R.id.lv_search);
		until(() -> search.getCount() == 2);
		assertEquals("photos", text(club, R.id.tv_searchword));
		assertEquals(View.GONE, club.findViewById(R.id.ll_sorry).getVisibility());
		int row = positionOf(search, "00000002605");
		// A null view is enough: position and id are both the row index.
		search.performItemClick(null, row, row);
		assertEquals("Sample Photos", text(open(ActAppDetail.class), R.id.tv_title));

		((EditText) club.findViewById(R.id.edt_search)).setText("nothing like it, 100%");
		club.findViewById(R.id.btn_search).performClick();
		until(() -> club.findViewById(R.id.ll_sorry).getVisibility() == View.VISIBLE);
		hold.stop();
	}

	/**
	 * Hosts the progress dialog on a plain Activity, then runs the details request for ais, with
	 * code BI, on the thread it starts. open is given the screen class that the request starts.
	 */
	static ActAppDetail details(String ais) throws InterruptedException {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Common.CustomProgressShowDialog(a, R.style.CustomHourGlass);
		Common.httpReqAppDetails(a, ais, "BI", R.style.CustomHourGlass, false).start();
		return open(ActAppDetail.class);
	}

	@Test
	public void aFreeAppIsBoughtWithItsCertificateThenViewedAndInstalledAPaidOneGoesToTheCardForm() throws Exception {
		signIn("guest@example.com", "guest1234");
		final ActAppDetail detail = details("00000002605");
		// Before purchase, a free app's bill button reads Free and the install button is gone.
		assertEquals("Free", text(detail, R.id.btn_bill));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_install).getVisibility());
		detail.findViewById(R.id.btn_bill).performClick();
		until(() -> text(detail, R.id.btn_bill).equals("View"));
		// the spinner stays up until the certificate is stored; then View opens the app
		final File cert = new File(GlobalOptions.StorageDir2(), ".apkdrm/ais00000002605");
		until(() -> cert.length() > 0);
		// The stored certificate must be exactly 40 lowercase hex characters.
		assertTrue(new String(Files.readAllBytes(cert.toPath())).matches("[0-9a-f]{40}"));
		detail.findViewById(R.id.btn_bill).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// View must not refuse the app with the invalid-app message, which shows that the
		// certificate was found, and it opens the cover.
		assertFalse(ShadowToast.showedToast(detail.getString(R.string.msg_invalid_drm_app)));
		assertEquals(COVER, next());

		// install downloads the package and hands it to the installer
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_install).getVisibility());
		detail.findViewById(R.id.btn_install).performClick();
		// The package downloads in the background, so the test waits for the installer intent
		// before checking its type and file.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);

		// a paid app: the card form is the payment service's page, which can't be had here,
		// so the app stays unpaid
		final ActAppDetail paid = details("00000002608");
		String price = text(paid, R.id.btn_bill);
		paid.findViewById(R.id.btn_bill).performClick();
		// Item 0 of the payment dialog opens the card form in a web view whose address names the
		// goods code G00000002608.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent card = started(TabWebViewActivity.class);
		assertTrue(card.getStringExtra("address").contains("goodcode=G00000002608"));
		assertEquals(price, text(paid, R.id.btn_bill));
		assertFalse(new File(GlobalOptions.StorageDir2(), ".apkdrm/ais00000002608").exists());
	}

	/** The position of the row whose item has the given ais, whatever the list's item class. */
	static int at(ListView list, String ais) throws Exception {
		// Reads a public field named ais by reflection, so any item class with that field works.
		// Null items are skipped, and a missing row fails the test instead of returning -1.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item != null && ais.equals(item.getClass().getField("ais").get(item)))
				return i;
		}
		throw new AssertionError("no row " + ais);
	}

	static View row(ListView list, int position) {
		// getView with no convertView builds a fresh row, whose buttons can be clicked even if the
		// list was never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void purchasesListTheBoughtAppsAndTheBoardKeepsWhatWasOpened() throws Exception {
		// Without a login, the purchase screen first sends the user to ActAppLogin.
		Robolectric.buildActivity(ActAppPurchase.class).setup();
		assertEquals(ActAppLogin.class.getName(), next());

		// bought elsewhere: the details fetch this device's certificate
		signIn("guest@example.com", "guest1234");
		final ActAppDetail detail = details("00000002609");
		detail.findViewById(R.id.btn_bill).performClick();
		until(() -> text(detail, R.id.btn_bill).equals("View"));
		// as the details' spinner does, wait for the certificate that View needs
		until(() -> new File(GlobalOptions.StorageDir2(), ".apkdrm/ais00000002609").length() > 0);
		ActAppPurchase purchase = Robolectric.buildActivity(ActAppPurchase.class).setup().get();
		final ListView list = (ListView) purchase.findViewById(R.id.lv_purchaselist);
		until(() -> list.getCount() > 1);
		int pos = at(list, "00000002609");
		row(list, pos).findViewById(R.id.btn_view).performClick();
		assertEquals(COVER, next());

		final ActAppBoard board = Robolectric.buildActivity(ActAppBoard.class).setup().get();
		final ListView apps = (ListView) board.findViewById(R.id.lv_appboardlist);
		until(() -> apps.getCount() == 1);
		assertEquals(View.GONE, board.findViewById(R.id.ll_noapps).getVisibility());
		View r = row(apps, 0);
		assertEquals("Sample Book", ((android.widget.TextView) r.findViewById(R.id.tv_main)).getText().toString());
		// After the app has been opened it is listed on the board, and its decoded icon is on
		// disk.
		assertTrue(new File(GlobalOptions.StorageDir2(), ".00000002609/icon.dec").length() > 0);
		r.findViewById(R.id.btn_view).performClick();
		assertEquals(COVER, next());
		r.findViewById(R.id.btn_delete).performClick();
		// Confirming the delete removes both the row and the app's folder.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, apps.getCount());
		assertFalse(new File(GlobalOptions.StorageDir2(), ".00000002609").exists());
	}

	@Test
	public void myAppsPreviewTheEditBuildAndManageRowsOpenTheirDetails() throws Exception {
		signIn("tester@example.com", "test1234");
		ActMyApp myapp = Robolectric.buildActivity(ActMyApp.class).setup().get();
		final ListView preview = (ListView) myapp.findViewById(R.id.lv_preview);
		until(() -> preview.getCount() == 8);
		row(preview, 1).findViewById(R.id.btn_view).performClick();
		assertEquals(COVER, next());
		// Opening a preview row sets the preview path and writes that app's appdata.xml under
		// preview/. plus the ais.
		assertEquals("/preview", GlobalOptions.selected_ais_previewpath);
		assertTrue(new File(GlobalOptions.StorageDir2() + "/preview/." + GlobalOptions.selected_ais, "appdata.xml").exists());

		myapp.findViewById(R.id.btn_manage).performClick();
		final ListView manage = (ListView) myapp.findViewById(R.id.lv_manage);
		// The manage list becomes visible only after the tab switch, and the wait also needs its 8
		// rows.
		until(() -> manage.getVisibility() == View.VISIBLE && manage.getCount() == 8);
		row(manage, at(manage, "00000002606")).findViewById(R.id.ll_row).performClick();
		ActAppDetail detail = open(ActAppDetail.class);
		// An app the tester owns opens with View rather than a price.
		assertEquals("View", text(detail, R.id.btn_bill));
	}

	@Test
	public void settingsKeepTheAccountPushAndGuideRows() throws Exception {
		ActAppSetting setting = Robolectric.buildActivity(ActAppSetting.class).setup().get();
		setting.findViewById(R.id.ll_login).performClick();
		// The request is taken with its request code so that receiveResult can pass RESULT_OK back
		// to the settings screen.
		Intent login = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(ActAppLogin.class.getName(), login.getComponent().getClassName());
		signIn("guest@example.com", "guest1234");
		shadowOf(setting).receiveResult(login, Activity.RESULT_OK, null);
		// The OK result ticks auto-login, and a second tap on the login row now opens the profile
		// instead.
		assertTrue(((CheckBox) setting.findViewById(R.id.cb_autologin)).isChecked());
		setting.findViewById(R.id.ll_login).performClick();
		assertEquals(ActAppProfile.class.getName(), nextStarted().getComponent().getClassName());

		setting.findViewById(R.id.cb_push).performClick();
		assertTrue(Common.getPushService(setting));
		assertEquals(setting.getString(R.string.wd_main_menu_set_push_allow), text(setting, R.id.tv_push_desc));
		// auto-login off forgets the password and the session
		setting.findViewById(R.id.cb_autologin).performClick();
		// The default of x tells a stored empty string from a missing key: both values must be
		// present and empty.
		assertEquals("", prefs.getString("BINDAPP_pref_session_key", "x"));
		assertEquals("", prefs.getString("BINDAPP_pref_userpwd", "x"));

		setting.findViewById(R.id.ll_guide).performClick();
		Intent guide = nextStarted();
		assertEquals("Guide", guide.getStringExtra("title"));
		// The guide address is the help URL with a language parameter added.
		assertTrue(guide.getStringExtra("address").startsWith(GlobalOptions.URLHelp + "&hl="));
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void joinChecksItsFieldsAndTheServersCodesThenHandsTheEmailToTheLogin() throws Exception {
		final ActAppLogin login = Robolectric.buildActivity(ActAppLogin.class).setup().get();
		((EditText) login.findViewById(R.id.edt_id)).setText("guest@example.com");
		((EditText) login.findViewById(R.id.edt_pwd)).setText("wrong");
		login.findViewById(R.id.ll_login).performClick();
		String wrong = login.getString(R.string.msg_login_pwd_err);
		until(() -> ShadowToast.showedToast(wrong));
		assertFalse(login.isFinishing());

		login.findViewById(R.id.ll_join).performClick();
		Intent it = shadowOf(login).getNextStartedActivityForResult().intent;
		final ActAppJoin join = Robolectric.buildActivity(ActAppJoin.class, it).setup().get();
		// Each row fills the four fields and expects that dialog message. The first rows fail
		// local checks in this order: e-mail form, password length, then confirmation length
		// before the match. The next rows are refused by the server, with the duplicate e-mail,
		// the nickname and the 21-character password. Only the last row succeeds.
		String[][] cases = {
				// e-mail, password, confirmation, nickname, message
				{ "newbie", "pass1", "pass1", "newbie", join.getString(R.string.msg_invalid_email) },
				{ "newbie@example.com", "ab", "ab", "newbie", join.getString(R.string.msg_invalid_length_pwd) },
				{ "newbie@example.com", "pass1", "ab", "newbie", join.getString(R.string.msg_invalid_length_pwd) },
				{ "newbie@example.com", "pass1", "pass2", "newbie", join.getString(R.string.msg_invalid_confirmpwd) },
				{ "guest@example.com", "pass1", "pass1", "newbie", "This e-mail is already registered." },
				{ "newbie@example.com", "pass1", "pass1", "guest", join.getString(R.string.msg_join_error_20) },
				{ "newbie@example.com", "pass1", "pass1", "", join.getString(R.string.msg_join_error_05) },
				{ "newbie@example.com", "pass1pass1pass1pass1x", "pass1pass1pass1pass1x", "newbie", join.getString(R.string.msg_join_error_03) },
				{ "newbie@example.com", "pass1", "pass1", "newbie", join.getString(R.string.msg_join_success) } };
		for (final String[] c : cases) {
			// The dialog seen before each tap is kept, so the wait ends only when a new dialog
			// appears, not on the previous one.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) join.findViewById(R.id.edt_email)).setText(c[0]);
			((EditText) join.findViewById(R.id.edt_pwd)).setText(c[1]);
			((EditText) join.findViewById(R.id.edt_confirmpwd)).setText(c[2]);
			((EditText) join.findViewById(R.id.edt_nickname)).setText(c[3]);
			join.findViewById(R.id.ll_signup).performClick();
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			// The e-mail is used as the assertion message, so a failure names the row.
			assertEquals(c[0], c[4], dialogMessage());
			clickDialog(DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(join.isFinishing());
		// The join result is passed back by hand, and the login screen fills in the new e-mail
		// from it.
		shadowOf(login).receiveResult(it, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
		assertEquals("newbie@example.com", text(login, R.id.edt_id));
	}

	/** The device's media provider, as far as a camera request needs it: the file's own Uri back. */
	public static class MediaHost extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Whatever the method, the reply carries the file Uri of the path given in arg. Every
			// other operation returns null or 0.
			android.os.Bundle b = new android.os.Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
			return b;
		}
		@Override
		public boolean onCreate() { return true; }
		@Override
		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override
		public String getType(android.net.Uri u) { return null; }
		@Override
		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override
		public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override
		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void theProfilePhotoIsTakenRotatedAndUploadedThenLogoutForgetsTheSession() throws Exception {
		signIn("guest@example.com", "guest1234");
		// Registered under the authority media before the profile screen is built, so the camera
		// request can get its output Uri.
		Robolectric.buildContentProvider(MediaHost.class).create("media");
		final ActAppProfile profile = Robolectric.buildActivity(ActAppProfile.class).setup().get();
		profile.findViewById(R.id.btn_photo).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		// the camera (a host program) writes its picture where it was asked to
		android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		Files.copy(new File("stubs/server/data/apps/00000002604/a1.jpg").toPath(), new File(out.getPath()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_rotate).getVisibility());
		android.graphics.drawable.Drawable shown = ((android.widget.ImageView) profile.findViewById(R.id.iv_profile)).getDrawable();
		profile.findViewById(R.id.btn_rotate).performClick();
		// A turn replaces the drawable, so the identity check shows that the turn happened.
		assertTrue(shown != ((android.widget.ImageView) profile.findViewById(R.id.iv_profile)).getDrawable());

		String before = prefs.getString("BINDAPP_pref_user_profileurl", "");
		profile.findViewById(R.id.btn_photo_upload).performClick();
		until(() -> ShadowToast.showedToast("Upload Success"));
		// a turn after the upload still turns the picture shown, not the uploaded copy
		profile.findViewById(R.id.btn_rotate).performClick();
		// After a second turn in all, the width matches the first picture shown.
		assertEquals(shown.getIntrinsicWidth(), ((android.widget.ImageView) profile.findViewById(R.id.iv_profile)).getDrawable().getIntrinsicWidth());
		String url = prefs.getString("BINDAPP_pref_user_profileurl", "");
		// The stored URL must differ from the one before and point at profile 2.jpg with a t=
		// value. The download below shows that the server serves it.
		assertTrue(url, !url.equals(before) && url.contains("/media/profile/2.jpg?t="));
		assertTrue(com.galvalor.GlobalFunctions.saveRemoteURLtoLocalFile(url, GlobalOptions.StorageDir2() + "/photo.jpg") > 0);
		ActAppProfile again = Robolectric.buildActivity(ActAppProfile.class).setup().get();
		// A fresh profile screen tags its image view with the stored URL.
		assertEquals(url, again.findViewById(R.id.iv_profile).getTag());

		again.findViewById(R.id.ll_logout).performClick();
		until(() -> again.isFinishing());
		// Logout finishes with RESULT_OK, empties the session key and turns auto-login off.
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("", prefs.getString("BINDAPP_pref_session_key", "x"));
		assertFalse(prefs.getBoolean("BINDAPP_pref_autologin", true));
	}

	@Test
	public void aCommentIsWrittenAfterLoginCountedAndDeletedByItsWriterOnly() throws Exception {
		signIn("guest@example.com", "guest1234");
		final ActAppDetail detail = details("00000002607");
		String count = text(detail, R.id.tv_comment);
		detail.findViewById(R.id.tv_commentwrite).performClick();
		Intent it = shadowOf(detail).getNextStartedActivityForResult().intent;
		final ActAppCommentWrite write = Robolectric.buildActivity(ActAppCommentWrite.class, it).setup().get();
		((EditText) write.findViewById(R.id.edt_msg)).setText("Lovely pages");
		write.findViewById(R.id.btn_write).performClick();
		until(() -> write.isFinishing());
		shadowOf(detail).receiveResult(it, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		// Once the write result is passed back, the count text rises by exactly one, for example
		// from 3 to 4.
		until(() -> text(detail, R.id.tv_comment).equals("" + (Integer.parseInt(count) + 1)));

		detail.findViewById(R.id.tv_comment).performClick();
		ActAppCommentList comments = Robolectric.buildActivity(ActAppCommentList.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
		final ListView list = (ListView) comments.findViewById(R.id.lv_comment);
		until(() -> list.getCount() > 1);
		// Row 1 holds the comment just written, the only one that shows a delete button.
		View mine = row(list, 1);
		assertEquals("Lovely pages", ((com.galvalor.previewer.classlist.CommentList.Item) list.getItemAtPosition(1)).reply_data);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_delete).getVisibility());
		mine.findViewById(R.id.btn_delete).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// With N comments at the start, the list goes back to N+1 rows, the header plus the
		// original comments.
		until(() -> list.getCount() == Integer.parseInt(count) + 1);
		// Every remaining comment belongs to someone else, so none shows delete.
		for (int i = 1; i < list.getCount(); i++)
			assertEquals(View.GONE, row(list, i).findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void aStoredPushOpensThePushedAppsDetailsWhenTheClubResumes() throws Exception {
		Common.setPushServiceFlag(RuntimeEnvironment.getApplication(), true);
		// The alert is a loc-key object rather than text. The bind url is an app link naming ais
		// 00000002606 and code BI, with empty name and description.
		Common.setPushServiceMsg(RuntimeEnvironment.getApplication(), "{\"aps\":{\"alert\":{\"loc-key\":\"k\",\"loc-args\":[\"a\",\"b\"]}},"
				+ "\"bind\":{\"url\":\"app://00000002606@BI\",\"app_name\":\"\",\"app_desc\":\"\"}}");
		Robolectric.buildActivity(ActAppClub.class).setup();
		// When the club screen resumes, it reads the stored push and starts ActAppDetail for that
		// app with pushflag set.
		Intent it = started(ActAppDetail.class);
		assertTrue(it.getBooleanExtra("pushflag", false));
		ActAppDetail detail = Robolectric.buildActivity(ActAppDetail.class, it).setup().get();
		assertEquals("Sample Videos", text(detail, R.id.tv_title));
		// logged out: the pushed app asks for a login first
		assertEquals(ActAppLogin.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
