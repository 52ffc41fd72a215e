package com.galvalor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galvalor.AppData;
import com.galvalor.Wait;
import com.galvalor.album.ais00000002604.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {

	@Test
	public void playsByItselfPausesAndChangesSpeed() {
		ContentApps.open(ContentApps.ALBUM);
		String dir = new AppData().dir();
		Intent in = new Intent().putExtra("image_files", new String[] { dir + "a1.jpg", dir + "a2.jpg", dir + "a3.jpg" })
				.putExtra("page_offset", 2).putExtra("twitter", "http://twitter.com/example");
		SlideShow s = Robolectric.buildActivity(SlideShow.class, in).setup().get();
		TextView page = (TextView) s.findViewById(R.id.page);
		assertEquals("3/3", page.getText().toString());
		ContentApps.idle(3100);
		assertEquals("1/3", page.getText().toString());
		Wait.holds(() -> "1".equals(((TextView) s.findViewById(R.id.tv_comment)).getText().toString()), 0);
		assertEquals("1", ((TextView) s.findViewById(R.id.tv_comment)).getText().toString());

		s.findViewById(R.id.pause).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.menu).getVisibility());
		ContentApps.idle(3100);
		assertEquals("1/3", page.getText().toString());
		s.findViewById(R.id.time).performClick();
		assertEquals("4", ((TextView) s.findViewById(R.id.time)).getText().toString());
		s.findViewById(R.id.pause).performClick();
		ContentApps.idle(4100);
		assertEquals("2/3", page.getText().toString());

		assertEquals(View.GONE, s.findViewById(R.id.facebook).getVisibility());
		s.findViewById(R.id.twitter).performClick();
		assertEquals("http://twitter.com/example", shadowOf(s).getNextStartedActivity().getDataString());
		s.findViewById(R.id.exit).performClick();
		assertTrue(s.isFinishing());
	}
}
