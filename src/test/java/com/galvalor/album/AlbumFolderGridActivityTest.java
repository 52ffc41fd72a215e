/*
 * Opens AlbumFolderGridActivity on folder 0 and checks that the grid shows the folder's title and
 * its three files. The first cell has a picture and a comment count, and only the third, the clip,
 * shows the play mark. Tapping that cell starts AlbumFileSwipeActivity at folder 0, file 2. The
 * adapter arrives asynchronously, so the test waits for it before building cells.
 */
package com.galvalor.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumFolderGridActivityTest {

	@Test
	public void gridShowsTheFolderAndOpensTheTappedFile() {
		ContentApps.open(ContentApps.ALBUM);
		Intent in = new Intent().putExtra("folder_position", 0);
		AlbumFolderGridActivity a = Robolectric.buildActivity(AlbumFolderGridActivity.class, in).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		Wait.until(() -> grid.getAdapter() != null);
		assertEquals("Spring", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(3, grid.getAdapter().getCount());
		// Cells are built straight from the adapter, without a layout pass of the grid.
		View first = grid.getAdapter().getView(0, null, grid), clip = grid.getAdapter().getView(2, null, grid);
		assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.image)).getDrawable()).getBitmap());
		assertEquals("1", ((TextView) first.findViewById(R.id.tv_comment_count)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, clip.findViewById(R.id.play).getVisibility());

		// The click passes position 2 and id 2, and the swipe intent carries the folder and file
		// positions.
		grid.performItemClick(clip, 2, 2);
		Intent swipe = shadowOf(a).getNextStartedActivity();
		assertEquals(AlbumFileSwipeActivity.class.getName(), swipe.getComponent().getClassName());
		assertEquals(0, swipe.getIntExtra("folder_position", -1));
		assertEquals(2, swipe.getIntExtra("file_position", -1));
	}
}
