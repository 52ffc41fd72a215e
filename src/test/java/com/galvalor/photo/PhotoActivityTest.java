/*
 * Exercises the photo template in both page modes. The sliding mode uses a SwipeView and the
 * paging mode a CurlView, and the PageEffect preference and the menu choose between them. The
 * tests check paging, the stored current page, the slideshow and comment starts, and loading off
 * the main thread. They also check that the pages still show when the server cannot be reached,
 * and that SlideActivity lets go of pictures away from the current page. Some tests rebuild the
 * activity from a restart intent, or after a destroy, to check state that survives.
 */
package com.galvalor.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvalor.GlobalFunctions;
import com.galvalor.GlobalOptions;
import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import fi.harism.curl.CurlView;
import uk.co.valvavio.android.tools.ui.SwipeView;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

	@Test
	public void slidingModePagesPhotosAndRemembersThePage() {
		ContentApps.open(ContentApps.PHOTO);
		ActivityController<PhotoActivity> c = Robolectric.buildActivity(PhotoActivity.class).setup();
		PhotoActivity a = c.get();
		// the first page's picture, shown once the comment counts have come
		Wait.until(() -> ((ImageView) a.findViewById(R.id.touchimage)).getDrawable() != null);
		// A fresh install defaults to sliding mode, so the curl view is gone and the four photos
		// sit on four swipe pages.
		assertEquals("sliding", GlobalFunctions.getAppPreferences(a, "photo", "PageEffect"));
		SwipeView swipe = (SwipeView) a.findViewById(R.id.swipeview);
		assertEquals(View.GONE, a.findViewById(R.id.curl).getVisibility());
		assertEquals(4, swipe.getPageCount());
		ImageView first = (ImageView) ((ViewGroup) swipe.getChildContainer().getChildAt(0)).findViewById(R.id.touchimage);
		assertNotNull(((BitmapDrawable) first.getDrawable()).getBitmap());

		// Two next taps move from index 0 to 2, shown as 3/4 because the counter is one-based.
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.next).performClick();
		assertEquals(2, swipe.getCurrentPage());
		assertEquals("3/4", ((TextView) a.findViewById(R.id.page)).getText().toString());
		// Destroying and then rebuilding checks that the page is stored: the new activity starts
		// with both the seekbar progress and the current page at 2.
		c.pause().stop().destroy();

		PhotoActivity again = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		assertEquals(2, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
		assertEquals(2, ((SwipeView) again.findViewById(R.id.swipeview)).getCurrentPage());
	}

	@Test
	public void theCountsAreAskedOffTheMainThread() throws Exception {
		// The predicate tells the helper when the photo screen is ready: once the first touch
		// image has a drawable.
		ContentApps.countsOffTheMainThread(ContentApps.PHOTO, PhotoActivity.class, null,
				a -> ((ImageView) a.findViewById(R.id.touchimage)).getDrawable() != null);
	}

	@Test
	public void withoutTheServerThePagesStillShow() {
		ContentApps.open(ContentApps.PHOTO);
		// Pointing the server at port 1 on the loopback address makes the counts request fail. The
		// connect timeout toast must appear, and the picture must still be set.
		GlobalOptions.setServer("http://127.0.0.1:1");
		PhotoActivity a = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		Wait.until(() -> "connect timeout!".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(((ImageView) a.findViewById(R.id.touchimage)).getDrawable());
	}

	@Test
	public void pagingModeIsChosenFromTheMenuAndFollowsThePage() {
		ContentApps.open(ContentApps.PHOTO);
		PhotoActivity a = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		// Menu item 1 switches to paging mode by starting PhotoActivity again. After 1100 ms the
		// old activity is finishing.
		a.onOptionsItemSelected(new RoboMenuItem(1));
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), restart.getComponent().getClassName());
		ContentApps.idle(1100);
		assertEquals(true, a.isFinishing());

		// Built from that restart intent, the activity hides the swipe view, uses the curl view
		// and locks the screen to portrait.
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, restart).setup().get();
		ContentApps.idle(300);
		CurlView curl = (CurlView) p.findViewById(R.id.curl);
		assertEquals(View.GONE, p.findViewById(R.id.swipeview).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
		// One next tap moves the curl to index 1. The slideshow then starts at page_offset 1, and
		// the comments for this page carry contid 2.
		p.findViewById(R.id.next).performClick();
		assertEquals(1, curl.getCurrentIndex());

		p.findViewById(R.id.slideshow).performClick();
		assertEquals(1, shadowOf(p).getNextStartedActivity().getIntExtra("page_offset", -1));
		p.findViewById(R.id.ll_comments).performClick();
		assertEquals("2", shadowOf(p).getNextStartedActivity().getStringExtra("contid"));
	}

	@Test
	public void slideActivityInPagingModeOpensTheSlideshowAtThePage() {
		ContentApps.open(ContentApps.PHOTO);
		// Storing paging as PageEffect before the build makes SlideActivity start in paging mode,
		// so one next tap gives offset 1.
		GlobalFunctions.setAppPreferences(RuntimeEnvironment.getApplication(), "photo", "PageEffect", "paging");
		SlideActivity s = Robolectric.buildActivity(SlideActivity.class).setup().get();
		s.findViewById(R.id.next).performClick();
		s.findViewById(R.id.slideshow).performClick();
		assertEquals(1, shadowOf(s).getNextStartedActivity().getIntExtra("page_offset", -1));
	}

	@Test
	public void slideActivityLetsGoOfPicturesOutsideTheThreePages() {
		ContentApps.open(ContentApps.PHOTO);
		SlideActivity s = Robolectric.buildActivity(SlideActivity.class).setup().get();
		SwipeView swipe = (SwipeView) s.findViewById(R.id.swipeview);
		ImageView first = (ImageView) swipe.getChildContainer().getChildAt(0);
		assertNotNull(first.getDrawable());
		// Only pictures within the three pages around the current one stay loaded. At page 3 those
		// are pages 2 to 4, so page 0's drawable is cleared.
		swipe.scrollToPage(3);
		assertEquals(null, first.getDrawable());
	}

	@Test
	@Config(qualifiers = "land")
	public void curlActivityKeepsThePageWhileTheLeftOneIsDrawn() {
		ContentApps.open(ContentApps.PHOTO);
		CurlActivity a = Robolectric.buildActivity(CurlActivity.class).setup().get();
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.next).performClick();
		CurlView curl = (CurlView) a.findViewById(R.id.curl);
		// side by side, the curl view asks for the page left of the current one too
		curl.draw(new Canvas(Bitmap.createBitmap(curl.getWidth(), curl.getHeight(), Bitmap.Config.ARGB_8888)));
		// Drawing in landscape must not move the current page: after two next taps it stays at
		// 3/4.
		assertEquals("3/4", ((TextView) a.findViewById(R.id.page)).getText().toString());
	}
}
