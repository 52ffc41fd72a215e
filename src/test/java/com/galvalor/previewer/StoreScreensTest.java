/*
 * Drives the store's activities through Robolectric the way a user taps them, after
 * TestServer.start runs before each test: a test builds or opens a screen, clicks its views and
 * asserts on the next started activity, a toast or the text shown. The static helpers started,
 * open, text and login are shared with StoreSlipsTest. started waits for the application's next
 * started-activity intent and checks its class, and open builds that class from that very intent
 * so its extras reach the new screen. A click that starts a screen leaves its intent queued, and
 * the next started or open call takes it.
 */
package com.galvalor.previewer;

import static com.galvalor.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.GlobalOptions;
import com.galvalor.Hold;
import com.galvalor.TestServer;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ActAppCommentList;
import com.galvalor.common.Webview;
import com.galvalor.previewer.classlist.ClubAppList;
import com.galvalor.previewer.classlist.CommentList;
import com.galvalor.viewer.TabWebViewActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The store screens, driven as a user would against the in-process stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

	@Before
	public void server() {
		TestServer.start();
	}

	static Intent started(Class<? extends Activity> expected) throws InterruptedException {
		// Polls with Wait.until because a screen may be started from a reply that comes on another
		// thread; peek leaves the intent queued, so the get below takes the same one.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Compares the class name only, so extras are not checked here; callers read them from the
		// returned intent.
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return it;
	}

	static <T extends Activity> T open(Class<T> cls) throws InterruptedException {
		// setup() runs create, start and resume, so the screen's views exist when the caller looks
		// them up.
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Expects a click elsewhere to have started ActAppLogin; it fills both fields, taps the login
	 * row and returns once the login screen is finishing.
	 */
	static void login(String id, String pwd) throws InterruptedException {
		ActAppLogin login = open(ActAppLogin.class);
		((EditText) login.findViewById(R.id.edt_id)).setText(id);
		((EditText) login.findViewById(R.id.edt_pwd)).setText(pwd);
		login.findViewById(R.id.ll_login).performClick();
		until(() -> login.isFinishing());
	}

	/**
	 * Scans the adapter's rows in order, skipping rows that are not ClubAppList.Item, and fails
	 * the test instead of returning -1 when no row has this ais.
	 */
	static int positionOf(AdapterView<?> list, String ais) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof ClubAppList.Item && ((ClubAppList.Item) list.getItemAtPosition(i)).ais.equals(ais))
				return i;
		throw new AssertionError("no row " + ais);
	}

	@Test
	public void introOpensTheClubWithTheFeaturedApps() throws Exception {
		// the featured list and a slot's details are fetched off the main thread
		Hold list = new Hold(), details = new Hold();
		// Both addresses are swapped for the Holds' before ActIntro starts, so its first requests
		// already go through them.
		GlobalOptions.featuredapplisturl = list.url(GlobalOptions.featuredapplisturl);
		GlobalOptions.clubsales = details.url(GlobalOptions.clubsales);
		Robolectric.buildActivity(ActIntro.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// The featured-list request must have reached its Hold before it is let go and the club
		// screen that the intro started is opened.
		assertTrue(list.arrived());
		list.release();
		ActAppClub club = open(ActAppClub.class);
		// Advances the main looper 600 ms of virtual time so delayed posts that fill the slots and
		// captions run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Sample Album", text(club, R.id.tv_1_title));
		assertEquals(View.VISIBLE, club.findViewById(R.id.ll_text1).getVisibility());
		// captions of later pages wait for their page
		assertEquals(View.GONE, club.findViewById(R.id.ll_text3).getVisibility());
		// seven featured apps: the ninth slot holds none
		club.findViewById(R.id.ll_app9).performClick();
		// An empty slot gives the same toast as a failed service call.
		assertEquals("service error!", ShadowToast.getTextOfLatestToast());
		club.findViewById(R.id.ll_app1).performClick();
		assertTrue(details.arrived());
		details.release();
		assertEquals("Sample Album", text(open(ActAppDetail.class), R.id.tv_title));
		list.stop();
		details.stop();
	}

	@Test
	public void theDetailsOpenTheirScreens() throws Exception {
		// StoreJobsTest.details gives an ActAppDetail for this ais, whose price reads Free and
		// whose comment count reads 1.
		ActAppDetail detail = StoreJobsTest.details("00000002604");
		assertEquals("Sample Album", text(detail, R.id.tv_title));
		assertEquals("Free", text(detail, R.id.btn_bill));
		assertEquals("1", text(detail, R.id.tv_comment));

		((AdapterView<?>) detail.findViewById(R.id.gl_snapshot)).performItemClick(null, 1, 1);
		// a gallery asked to clear its image cache still shows its photos
		ActMemberPhotoGallery gallery = Robolectric.buildActivity(ActMemberPhotoGallery.class,
				started(ActMemberPhotoGallery.class).putExtra("cacheClear", true)).setup().get();
		// A child count above zero means the gallery adapter laid out at least one photo view.
		assertTrue(((AdapterView<?>) gallery.findViewById(R.id.gal_photo)).getChildCount() > 0);
		detail.findViewById(R.id.btn_facebook).performClick();
		// The Facebook button opens the in-app Webview and passes the page in the "address" extra.
		assertEquals("http://www.facebook.com/example", started(Webview.class).getStringExtra("address"));

		detail.findViewById(R.id.tv_comment).performClick();
		ActAppCommentList comments = open(ActAppCommentList.class);
		final ListView list = (ListView) comments.findViewById(R.id.lv_comment);
		// Waits for a second row because the first comment is read at position 1.
		until(() -> list.getCount() > 1);
		assertEquals("Nice album!", ((CommentList.Item) list.getItemAtPosition(1)).reply_data);
		// writing needs a login first
		comments.findViewById(R.id.btn_write).performClick();
		// open fails unless the write button started ActAppLogin.
		open(ActAppLogin.class);
	}

	@Test
	public void afterLoginTheMenusOpenEveryStoreScreen() throws Exception {
		// Built with no prior login, so the second menu only shows the needloginservice toast and
		// starts nothing.
		ActAppClub club = Robolectric.buildActivity(ActAppClub.class).setup().get();
		club.findViewById(R.id.fl_menu2).performClick();
		assertTrue(ShadowToast.showedToast(club.getString(R.string.needloginservice)));
		login("guest@example.com", "guest1234");

		// After login the same tap starts ActAppPurchase, and each screen's own menu then leads to
		// the next, so the chain walks every menu.
		club.findViewById(R.id.fl_menu2).performClick();
		ActAppPurchase purchase = open(ActAppPurchase.class);
		purchase.findViewById(R.id.fl_menu1).performClick();
		ActMyApp myapp = open(ActMyApp.class);
		myapp.findViewById(R.id.fl_menu4).performClick();
		ActAppBoard board = open(ActAppBoard.class);
		board.findViewById(R.id.fl_menu3).performClick();
		ActAppSetting setting = open(ActAppSetting.class);
		assertEquals("1.0_BI", text(setting, R.id.tv_version));

		setting.findViewById(R.id.ll_news).performClick();
		// The news row opens TabWebViewActivity, whose title is checked against the News text.
		TabWebViewActivity news = open(TabWebViewActivity.class);
		assertEquals("News", text(news, R.id.title));
	}
}
