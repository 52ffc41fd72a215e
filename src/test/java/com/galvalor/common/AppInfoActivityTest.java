/*
 * Checks the app info screens of the sample apps: text and image from the app's data, a hidden
 * button, and where each link leads, as external view intents, the app's Webview activity, the
 * notice list, or the company screen and its web view. Each test first unpacks a sample app
 * through ContentApps.open so its data exists. Links are not followed; the next started intent is
 * read from the activity's shadow, which also consumes it.
 */
package com.galvalor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalor.album.ais00000002604.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

	@Test
	public void infoShowsTheAuthorAndItsLinksLeadOut() {
		ContentApps.open(ContentApps.ALBUM);
		AppInfoActivity a = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
		assertEquals("Tester makes the sample apps.", ((TextView) a.findViewById(R.id.authordesc)).getText().toString());
		assertNotNull(((ImageView) a.findViewById(R.id.image)).getDrawable());
		assertEquals(View.GONE, a.findViewById(R.id.applemarket).getVisibility());

		a.findViewById(R.id.twitter).performClick();
		// The twitter button starts a view intent for its address, while the facebook one opens
		// the in-app Webview with the address as an extra.
		assertEquals("http://twitter.com/example", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.facebook).performClick();
		Intent fb = shadowOf(a).getNextStartedActivity();
		assertEquals(Webview.class.getName(), fb.getComponent().getClassName());
		assertEquals("http://www.facebook.com/example", fb.getStringExtra("address"));
		a.findViewById(R.id.ll_comments).performClick();
		Intent notices = shadowOf(a).getNextStartedActivity();
		assertEquals(ActAppCommentNoticeList.class.getName(), notices.getComponent().getClassName());
		// The notice list is asked for reply type "9" and the opened app's template.
		assertEquals("9", notices.getStringExtra("reply_type"));
		assertEquals("album", notices.getStringExtra("template"));

		a.findViewById(R.id.companyinfo).performClick();
		Intent company = shadowOf(a).getNextStartedActivity();
		// The company screen is built from the intent just started, and its own link's intent
		// builds the web view, whose last loaded URL is checked.
		CompanyInfoActivity c = Robolectric.buildActivity(CompanyInfoActivity.class, company).setup().get();
		c.findViewById(R.id.strastar).performClick();
		CompanyInfoWebView w = Robolectric.buildActivity(CompanyInfoWebView.class, shadowOf(c).getNextStartedActivity()).setup().get();
		assertEquals("http://www.studio.example", shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void browserLinkWithoutSchemeOpensAsHttp() {
		ContentApps.open(ContentApps.ALBUM);
		AppInfoActivity a = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
		a.appData.sns_browser = "www.example.com/";
		a.findViewById(R.id.browser).performClick();
		assertEquals("http://www.example.com/", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void newInfoScreenOpensTheNoticeList() {
		// The library sample app uses the new info screen; its comments button passes template
		// "library".
		ContentApps.open(ContentApps.LIBRARY);
		AppInfoNewActivity a = Robolectric.buildActivity(AppInfoNewActivity.class).setup().get();
		assertEquals("A shelf of the other sample apps.", ((TextView) a.findViewById(R.id.appdesc)).getText().toString());
		a.findViewById(R.id.btn_comments).performClick();
		assertEquals("library", shadowOf(a).getNextStartedActivity().getStringExtra("template"));
		a.findViewById(R.id.btn_back).performClick();
		assertEquals(true, a.isFinishing());
	}
}
