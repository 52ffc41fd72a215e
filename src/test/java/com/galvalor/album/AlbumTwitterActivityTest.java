/*
 * Checks that AlbumTwitterActivity, opened on file 1 of folder 1, does its work during setup: it
 * starts one ACTION_SEND with the file's caption as text and a4.jpg from the app data directory as
 * stream, then finishes itself.
 */
package com.galvalor.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galvalor.AppData;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumTwitterActivityTest {

	@Test
	public void sendsThePictureWithItsCaptionAndCloses() {
		ContentApps.open(ContentApps.ALBUM);
		Intent in = new Intent().putExtra("folder_position", 1).putExtra("file_position", 1);
		AlbumTwitterActivity a = Robolectric.buildActivity(AlbumTwitterActivity.class, in).setup().get();
		// The send is already queued when setup() returns, so no looper step is needed.
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Summer 2", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(new AppData().dir() + "a4.jpg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(a.isFinishing());
	}
}
