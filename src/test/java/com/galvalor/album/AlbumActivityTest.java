/*
 * Checks AlbumActivity on the album content that ContentApps.open(ContentApps.ALBUM) prepares,
 * using the server's comment counts. It covers the first folder's row, switching between list and
 * grid, opening a folder, starting a slideshow, counts fetched off the main thread, and the folder
 * list without a server. The list adapter is set asynchronously, so each test waits for it before
 * reading rows.
 */
package com.galvalor.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.GlobalOptions;
import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

	@Test
	public void foldersShowAsListOrGridAndOpenTheirFiles() {
		ContentApps.open(ContentApps.ALBUM);
		AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview);
		Wait.until(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Spring", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		// "(3)" matches the three files that the grid test finds in folder 0; tv_comment_count
		// shows the count from the server.
		assertEquals("(3)", ((TextView) row.findViewById(R.id.row_desc)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.tv_comment_count)).getText().toString());

		View mode = a.findViewById(R.id.mode);
		mode.performClick();
		// Advances the looper past the switch's posted work before visibility is read.
		ContentApps.idle(1100);
		assertEquals(View.VISIBLE, a.findViewById(R.id.gridview).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(R.drawable.album_btn_viewlist, shadowOf(mode.getBackground()).getCreatedFromResId());
		mode.performClick();
		ContentApps.idle(1100);
		assertEquals(View.VISIBLE, list.getVisibility());

		// The row view belongs to position 0, but only the position reaches the intent, as
		// folder_position 1 shows.
		list.performItemClick(row, 1, 0);
		Intent grid = shadowOf(a).getNextStartedActivity();
		assertEquals(AlbumFolderGridActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals(1, grid.getIntExtra("folder_position", -1));

		a.findViewById(R.id.slideshow).performClick();
		String[] files = shadowOf(a).getNextStartedActivity().getStringArrayExtra("image_files");
		// Five files over both folders; the third is thumb_m1.jpg, a thumbnail in the place of
		// folder 0's third file, the m1.dat clip.
		assertEquals(5, files.length);
		assertEquals(new AppData().dir() + "thumb_m1.jpg", files[2]);
	}

	@Test
	public void theCountsAreAskedOffTheMainThread() throws Exception {
		AlbumActivity a = ContentApps.countsOffTheMainThread(ContentApps.ALBUM, AlbumActivity.class, null,
				x -> ((ListView) x.findViewById(R.id.listview)).getAdapter() != null);
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals("1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_comment_count)).getText().toString());
	}

	@Test
	public void withoutTheServerTheFoldersStillShow() {
		ContentApps.open(ContentApps.ALBUM);
		// Nothing listens on port 1 of the loopback address, so the counts request fails and each
		// folder falls back to a count of 0.
		GlobalOptions.setServer("http://127.0.0.1:1");
		AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview);
		Wait.until(() -> list.getAdapter() != null);
		assertEquals("connect timeout!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("0", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_comment_count)).getText().toString());
	}
}
