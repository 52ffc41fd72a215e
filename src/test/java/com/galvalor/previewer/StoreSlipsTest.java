/*
 * Reproduces store edge cases end to end under Robolectric: an auto-login with a wrong password, a
 * club whose featured list first demands a login, failed first pages mended by a tap on the
 * refresh header, and the profile's crop chooser deciding which photo file to delete. Each test
 * seeds state directly, through default shared preferences, static fields or private fields set
 * with ReflectionHelpers. It then drives the screens with StoreScreensTest's helpers and waits
 * with Wait.until for work done on other threads. Holds put on GlobalOptions addresses fix when a
 * reply comes back, so a user action can be placed before it.
 */
package com.galvalor.previewer;

import static com.galvalor.Wait.until;
import static com.galvalor.previewer.StoreScreensTest.login;
import static com.galvalor.previewer.StoreScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.GlobalOptions;
import com.galvalor.Hold;
import com.galvalor.TestServer;
import com.galvalor.album.ais00000002604.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The store slips, each mended in place. */
@RunWith(RobolectricTestRunner.class)
public class StoreSlipsTest {

	@Before
	public void server() {
		TestServer.start();
	}

	@Test
	public void autoLoginWithAWrongPasswordSaysSoAndALogoTapStillOpensTheMainView() throws Exception {
		// Seeds the saved auto-login with a wrong password, which ActIntro uses when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("BINDAPP_pref_autologin", true).putString("BINDAPP_pref_userid", "guest@example.com")
				.putString("BINDAPP_pref_userpwd", "wrong").commit();
		Hold hold = new Hold();
		// The login request waits on the Hold, so the logo tap below happens before its reply.
		GlobalOptions.login = hold.url(GlobalOptions.login);
		// the intro's flags are static: a start of this process has no list yet
		ReflectionHelpers.setStaticField(ActIntro.class, "applistflag", false);
		ReflectionHelpers.setStaticField(ActIntro.class, "appStartFlag", false);
		Activity intro = Robolectric.buildActivity(ActIntro.class).setup().get();
		// the logo is tapped while the login is on its way
		intro.findViewById(R.id.ll_logo).performClick();
		hold.release();
		// The message is read from the app's resources so the check follows the app's own text.
		String msg = intro.getString(R.string.msg_login_pwd_err);
		until(() -> ShadowToast.showedToast(msg));
		// The tap must still have started ActAppClub even though the login failed.
		StoreScreensTest.started(ActAppClub.class);
		hold.stop();
	}

	@Test
	public void theClubShowsTheFeaturedAppsWhenTheForcedLoginReturns() throws Exception {
		// a stale session: the featured list asks for a login first (API0494)
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("featuredapplisturl", "<response><errors><code>API0494</code><message>login</message></errors></response>").commit();
		// With that reply stored under "featuredapplisturl", the club's setup starts a login
		// screen, whose intent is peeked at below and answered later.
		ActivityController<ActAppClub> club = Robolectric.buildActivity(ActAppClub.class).setup();
		// Pausing and stopping puts the club behind the login screen, where it is when the result
		// arrives.
		club.pause().stop();
		// Peek rather than get, so the open inside login() still finds this ActAppLogin intent.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		login("guest@example.com", "guest1234");
		Hold hold = new Hold();
		// The Hold is set only after the login, so the refetch that follows the login result is
		// the request held.
		GlobalOptions.featuredapplisturl = hold.url(GlobalOptions.featuredapplisturl);
		// receiveResult delivers RESULT_OK for the peeked login intent to the club, as
		// onActivityResult would get it.
		shadowOf(club.get()).receiveResult(it, Activity.RESULT_OK, null);
		club.start().resume();
		// the list is fetched off the main thread, and the user may leave before it comes
		assertTrue(hold.arrived());
		// The club is paused while its request is held, so the reply lands on a paused screen and
		// must still fill the title.
		club.pause();
		hold.release();
		until(() -> text(club.get(), R.id.tv_1_title).equals("Sample Album"));
		hold.stop();
	}

	/** The club's and the purchases' lists: a pull to refresh after a failed first page asks for it again. */
	@Test
	public void aRefreshAfterAFailedFirstPageAsksForItAgain() throws Exception {
		// The working addresses are kept so the Runnable passed to refreshes can put each one
		// back.
		String pop = GlobalOptions.clubpopular, purchase = GlobalOptions.purchase;
		// Pointing both lists at port 1 on the loopback address makes their first page fail, which
		// the screens report with the "connect timeout!" toast.
		GlobalOptions.clubpopular = GlobalOptions.purchase = "http://127.0.0.1:1/none";
		ActAppClub club = Robolectric.buildActivity(ActAppClub.class).setup().get();
		club.findViewById(R.id.btn_list).performClick();
		refreshes((ListView) club.findViewById(R.id.lv_pop), () -> GlobalOptions.clubpopular = pop);
		// StoreJobsTest.signIn gives a session without a started login screen, since the purchases
		// screen is built directly.
		StoreJobsTest.signIn("guest@example.com", "guest1234");
		ActAppPurchase bought = Robolectric.buildActivity(ActAppPurchase.class).setup().get();
		refreshes((ListView) bought.findViewById(R.id.lv_purchaselist), () -> GlobalOptions.purchase = purchase);
	}

	/**
	 * The order matters: the failure toast is awaited and cleared first, then the address
	 * restored, so any toast seen after the tap comes from the refresh.
	 */
	static void refreshes(ListView list, Runnable serverBack) {
		until(() -> ShadowToast.showedToast("connect timeout!"));
		ShadowToast.reset();
		serverBack.run();
		// The header's text view is looked up inside the list, so the refresh header must be one
		// of the list's views.
		TextView header = (TextView) list.findViewById(R.id.pull_to_refresh_text);
		((View) header.getParent()).performClick();
		// The header returns to the tap label once the refresh has finished, which is when the new
		// page has been handled.
		until(() -> list.getContext().getString(R.string.pull_to_refresh_tap_label).equals(header.getText().toString()));
		assertFalse(ShadowToast.showedToast("connect timeout!"));
	}

	@Test
	public void cancellingTheCropChooserDeletesOnlyTheCameraFileAndAnEmptyCropKeepsIt() throws Exception {
		// Two packages answering the crop action give the intent more than one match, so the
		// profile shows its chooser.
		Intent crop = new Intent("com.android.camera.action.CROP").setType("image/*");
		for (String app : new String[] { "com.example.crop1", "com.example.crop2" }) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = app;
			ri.activityInfo.name = app + ".Crop";
			ri.activityInfo.applicationInfo = new ApplicationInfo();
			ri.activityInfo.applicationInfo.packageName = app;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(crop, ri);
		}
		ActAppProfile profile = Robolectric.buildActivity(ActAppProfile.class).setup().get();

		// a photo picked from the gallery is the user's own: it stays
		profile.findViewById(R.id.btn_photo).performClick();
		// The negative button of the photo dialog is the gallery choice, and idling the looper
		// lets the pick intent start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the crop chooser after a gallery pick leaves the picked content Uri
		// undeleted.
		assertTrue(shadowOf(profile.getContentResolver()).getDeletedUris().isEmpty());

		// the camera's temporary file goes (the camera itself is a host program: its answer is
		// given here as the screen would get it)
		File shot = new File(GlobalOptions.StorageDir2(), "tmp_avatar_1.jpg");
		// createNewFile must return true, so the file did not exist before and its removal below
		// comes from the screen.
		assertTrue(shot.createNewFile());
		// mLatestCaptureMethod and mImageCaptureUri are set directly, then onActivityResult is
		// called through reflection with request code 0, RESULT_OK and no data intent, which opens
		// the crop chooser for the shot file.
		ReflectionHelpers.setField(profile, "mLatestCaptureMethod", 1);
		ReflectionHelpers.setField(profile, "mImageCaptureUri", Uri.fromFile(shot));
		ReflectionHelpers.callInstanceMethod(profile, "onActivityResult", ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the chooser after a camera shot removes the shot file, unlike the gallery
		// case above.
		assertFalse(shot.exists());

		// a crop that answers OK with no intent leaves the camera file as the one to upload
		assertTrue(shot.createNewFile());
		// Only the Uri is set again; mLatestCaptureMethod keeps the value set above.
		ReflectionHelpers.setField(profile, "mImageCaptureUri", Uri.fromFile(shot));
		ReflectionHelpers.callInstanceMethod(profile, "onActivityResult", ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		// Item 0 starts the first crop app, and its RESULT_OK reply carries a null intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(shot.exists());
	}
}
