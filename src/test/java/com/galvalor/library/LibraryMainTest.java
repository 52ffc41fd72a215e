/*
 * Opens the library sample app, removes the video skin element from its appdata.xml, then starts
 * LibraryMain and checks the shelf's pages and frames, the skin backgrounds and the info button.
 * The file edit has to come before buildActivity, because the skin read during setup is the one
 * the assertions expect.
 */
package com.galvalor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.galvalor.AppData;
import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.AppInfoNewActivity;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.valvavio.android.tools.ui.SwipeView;

@RunWith(RobolectricTestRunner.class)
public class LibraryMainTest {

	@Test
	public void shelfShowsFourteenFramesOnTwoPagesInTheLibrarySkin() throws Exception {
		ContentApps.open(ContentApps.LIBRARY);
		// the library's own skin: without a video skin beside it
		File xml = new File(new AppData().dir() + "appdata.xml");
		String s = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// In Java regex the dot does not match a newline, so the greedy .* removes everything from
		// the first <videoskin> to the last </videoskin> on the same line. An element spread over
		// several lines would be left as it is.
		Files.write(xml.toPath(), s.replaceAll("<videoskin>.*</videoskin>", "").getBytes(StandardCharsets.UTF_8));

		LibraryMain a = Robolectric.buildActivity(LibraryMain.class).setup().get();
		// The container's skin bitmap is set after setup() returns, so the test waits for it
		// before counting pages.
		Wait.until(() -> a.findViewById(R.id.Container).getBackground() instanceof BitmapDrawable);
		// Fourteen frames take two pages. Frame 14 is visible, and frame 15, the first one past
		// the apps, is kept INVISIBLE rather than GONE.
		assertEquals(2, ((SwipeView) a.findViewById(R.id.mainSwipeView)).getPageCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_appframe1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_appframe14).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ll_appframe15).getVisibility());
		assertTrue(a.findViewById(R.id.titlebar).getBackground() instanceof BitmapDrawable);
		assertTrue(a.findViewById(R.id.Container).getBackground() instanceof BitmapDrawable);

		a.findViewById(R.id.btn_info).performClick();
		assertEquals(AppInfoNewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
