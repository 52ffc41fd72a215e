package com.galvalor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.Wait;
import com.galvalor.album.AlbumFileSwipeActivity;
import com.galvalor.album.ais00000002604.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActAppCommentNoticeListTest {

	@Test
	public void rowsOpenTheCommentedPictureOrTheAppInfo() {
		Intent cover = ContentApps.open(ContentApps.ALBUM);
		CoverActivity c = Robolectric.buildActivity(CoverActivity.class, cover).setup().get();
		c.findViewById(R.id.btn_comment).performClick();
		ActAppCommentNoticeList n = Robolectric.buildActivity(ActAppCommentNoticeList.class, shadowOf(c).getNextStartedActivity()).setup().get();
		ListView list = (ListView) n.findViewById(R.id.lv_comment);
		Wait.until(() -> list.getAdapter() != null);
		int header = list.getHeaderViewsCount();
		assertEquals(2, list.getAdapter().getCount() - header);
		View content = list.getAdapter().getView(header, null, list), app = list.getAdapter().getView(header + 1, null, list);
		assertEquals("Lovely first photo.", ((TextView) content.findViewById(R.id.tv_sub)).getText().toString());

		content.findViewById(R.id.ll_row).performClick();
		Intent photo = shadowOf(n).getNextStartedActivity();
		assertEquals(AlbumFileSwipeActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(0, photo.getIntExtra("folder_position", -1));
		assertEquals(0, photo.getIntExtra("file_position", -1));
		assertTrue(photo.getBooleanExtra("commentUI", false));
		app.findViewById(R.id.ll_row).performClick();
		assertEquals(AppInfoActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
	}
}
