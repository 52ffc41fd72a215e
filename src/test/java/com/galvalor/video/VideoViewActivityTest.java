/*
 * Checks the player's play-all mode. Started with autoflag, a rootpath, file names and songidx, it
 * plays the clip at that index and moves to the next one after each completion. When the clip it
 * would move to has no file, it finishes with RESULT_OK and puts that clip's index in idx.
 */
package com.galvalor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.galvalor.AppData;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

	@Test
	public void playAllMovesToTheNextClipAndReturnsAtAMissingOne() {
		ContentApps.open(ContentApps.VIDEO);
		String dir = new AppData().dir();
		Intent in = new Intent().putExtra("autoflag", true).putExtra("rootpath", dir).putExtra("path", new String[] { "v1.dat", "v2.dat" })
				.putExtra("songidx", 0);
		VideoViewActivity a = Robolectric.buildActivity(VideoViewActivity.class, in).setup().get();
		ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView1));
		assertTrue(video.getVideoURIString().endsWith("v1.dat"));

		// The completion listener is fired by hand; ContentApps.idle(1100) lets the pending switch
		// to the next clip run before the URI is checked.
		video.getOnCompletionListener().onCompletion(null);
		ContentApps.idle(1100);
		assertTrue(video.getVideoURIString().endsWith("v2.dat"));

		// With v1.dat gone, completing v2.dat wraps around to index 0, finds no file there and
		// finishes at once, so the result carries idx 0 without any idling.
		new File(dir + "v1.dat").delete();
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("idx", -1));
	}
}
