/*
 * Checks AlbumFileSwipeActivity, which shows one folder's files as SwipeView pages. It covers
 * captions, pictures, the new-comments badge and the comment list it opens, freeing the pictures
 * of far pages, playing or downloading a clip, sharing, and going back to the folder. open()
 * starts at one file of folder 0 and waits until that page's caption is bound. page() reads a page
 * by index from the SwipeView's child container.
 */
package com.galvalor.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ActAppCommentList;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import uk.co.valvavio.android.tools.ui.SwipeView;

@RunWith(RobolectricTestRunner.class)
public class AlbumFileSwipeActivityTest {

	AlbumFileSwipeActivity open(int file) {
		ContentApps.open(ContentApps.ALBUM);
		Intent in = new Intent().putExtra("folder_position", 0).putExtra("file_position", file);
		AlbumFileSwipeActivity a = Robolectric.buildActivity(AlbumFileSwipeActivity.class, in).setup().get();
		// the pages are bound once the comment counts have come
		Wait.until(() -> ((TextView) page(a, file).findViewById(R.id.about)).length() > 0);
		return a;
	}

	View page(AlbumFileSwipeActivity a, int i) {
		return ((SwipeView) a.findViewById(R.id.swipeview)).getChildContainer().getChildAt(i);
	}

	@Test
	public void pageShowsDecryptedPictureCaptionAndNewCommentsMark() {
		AlbumFileSwipeActivity a = open(0);
		// Page number over file count: file 1 of folder 0's three.
		assertEquals("1/3", ((TextView) a.findViewById(R.id.page)).getText().toString());
		assertEquals("Spring 1", ((TextView) page(a, 0).findViewById(R.id.about)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) page(a, 0).findViewById(R.id.image)).getDrawable()).getBitmap());
		TextView badge = (TextView) a.findViewById(R.id.tv_comment);
		// A red "N" marks new comments; once the comment list has opened, the badge shows the
		// count instead.
		assertEquals("N", badge.getText().toString());
		assertEquals(Color.RED, badge.getCurrentTextColor());

		a.findViewById(R.id.ll_comments).performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(ActAppCommentList.class.getName(), list.getComponent().getClassName());
		// depth and contid are passed as strings, not ints.
		assertEquals("1", list.getStringExtra("depth"));
		assertEquals("1", list.getStringExtra("contid"));
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void theCountsAreAskedOffTheMainThread() throws Exception {
		ContentApps.countsOffTheMainThread(ContentApps.ALBUM, AlbumFileSwipeActivity.class, new Intent().putExtra("folder_position", 0),
				a -> "N".equals(((TextView) a.findViewById(R.id.tv_comment)).getText().toString()));
	}

	@Test
	public void aPageTwoAwayLetsGoOfItsPicture() {
		AlbumFileSwipeActivity a = open(2);
		ImageView far = (ImageView) page(a, 2).findViewById(R.id.image);
		Bitmap picture = ((BitmapDrawable) far.getDrawable()).getBitmap();
		((SwipeView) a.findViewById(R.id.swipeview)).scrollToPage(0);
		assertNull(far.getDrawable());
		assertTrue(picture.isRecycled());
	}

	@Test
	public void videoPagePlaysTheStoredClipOrDownloadsIt() {
		AlbumFileSwipeActivity a = open(2);
		TextView play = (TextView) page(a, 2).findViewById(R.id.play);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		// The clip path comes from the intent's data URI; folder 0's third file is stored as
		// m1.dat.
		File clip = new File(player.getData().getPath());
		assertEquals("m1.dat", clip.getName());

		// With the clip deleted, play asks first; the positive answer starts the download, and the
		// wait ends when the player intent is queued.
		assertTrue(clip.delete());
		play.performClick();
		ContentApps.answer(DialogInterface.BUTTON_POSITIVE);
		Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(clip.length() > 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void sharesAPictureButNoVideo() {
		AlbumFileSwipeActivity a = open(1);
		// Item id 0 leads to AlbumTwitterActivity and id 1 to a mail send, as the intents below
		// show.
		a.onOptionsItemSelected(new RoboMenuItem(0));
		Intent tweet = shadowOf(a).getNextStartedActivity();
		assertEquals(AlbumTwitterActivity.class.getName(), tweet.getComponent().getClassName());
		assertEquals(1, tweet.getIntExtra("file_position", -1));
		a.onOptionsItemSelected(new RoboMenuItem(1));
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Folder 0's second file is a2.jpg in the app data directory.
		assertEquals(new AppData().dir() + "a2.jpg", ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		((SwipeView) a.findViewById(R.id.swipeview)).scrollToPage(2);
		a.onOptionsItemSelected(new RoboMenuItem(0));
		// On the clip's page item 0 starts nothing.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void prevGoesBackToTheSameFolder() {
		ContentApps.open(ContentApps.ALBUM);
		Intent in = new Intent().putExtra("folder_position", 1);
		AlbumFileSwipeActivity a = Robolectric.buildActivity(AlbumFileSwipeActivity.class, in).setup().get();
		// No file_position is given; prev still returns to folder 1 from the intent.
		a.findViewById(R.id.prev).performClick();
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("folder_position", -1));
	}
}
