/*
 * Drives the cartoon sample app's CartoonActivity under Robolectric with made-up touches, checking
 * how tap zones, swipes and the seek bar turn CurlView pages, that rotation keeps the page, that
 * bookmarks persist, and that a double tap zooms. Each test first unpacks the app through
 * ContentApps.open, then builds the activity and runs the main looper so pages load. CurlView
 * indexes count from 0 while the page labels show numbers from 1.
 */
package com.galvalor.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvalor.album.ais00000002604.R;
import com.galvalor.common.ContentApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fi.harism.curl.CurlView;

@RunWith(RobolectricTestRunner.class)
public class CartoonActivityTest {

	/**
	 * Sends a press at x0 and a release at x1 50 ms later at the same height; equal x values make
	 * a tap, different ones a horizontal swipe.
	 */
	static void touch(View v, float x0, float x1, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
	}

	static void tap(View v, float fx, float fy) {
		// Both x values are fractions of the width, so (0.9, 0.5) taps near the right edge at
		// mid-height; 400 ms of looper time then lets the page turn finish.
		touch(v, v.getWidth() * fx, v.getWidth() * fx, v.getHeight() * fy);
		ContentApps.idle(400);
	}

	CartoonActivity open() {
		ContentApps.open(ContentApps.CARTOON);
		CartoonActivity a = Robolectric.buildActivity(CartoonActivity.class).setup().get();
		ContentApps.idle(100);
		return a;
	}

	@Test
	public void tapZonesSwipesAndTheSeekBarTurnPages() {
		CartoonActivity a = open();
		CurlView curl = (CurlView) a.findViewById(R.id.curl);
		TextView now = (TextView) a.findViewById(R.id.nowpage);
		assertEquals("4", ((TextView) a.findViewById(R.id.endpage)).getText().toString());
		// The right zone turns forward and the left zone back; a tap at the right edge near the
		// top turns no page.
		tap(curl, 0.9f, 0.5f);
		assertEquals(1, curl.getCurrentIndex());
		assertEquals("2", now.getText().toString());
		tap(curl, 0.1f, 0.5f);
		assertEquals(0, curl.getCurrentIndex());
		tap(curl, 0.9f, 0.1f);
		assertEquals(0, curl.getCurrentIndex());

		// A swipe from 80% to 20% of the width turns forward one page.
		touch(curl, curl.getWidth() * 0.8f, curl.getWidth() * 0.2f, curl.getHeight() / 2);
		assertEquals(1, curl.getCurrentIndex());
		assertEquals("2", now.getText().toString());

		// A tap in the middle shows the title bar instead of turning.
		tap(curl, 0.5f, 0.5f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.titlebar).getVisibility());
		// the ad is hidden (adflag off): the seek bar still sits at the bottom
		assertEquals(a.findViewById(R.id.Container).getHeight(), a.findViewById(R.id.bottombar).getBottom());
		SeekBar seek = (SeekBar) a.findViewById(R.id.seekbar);
		// The listener's onStopTrackingTouch is called by hand, as a user's release would, which
		// is where the jump to progress 3, page "4", takes place.
		seek.setProgress(3);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(3, curl.getCurrentIndex());
		assertEquals("4", now.getText().toString());
	}

	@Test
	public void rotationKeepsThePage() {
		ContentApps.open(ContentApps.CARTOON);
		// The controller is kept so recreate() can rebuild the activity as a configuration change
		// does; two forward taps put it on index 2.
		ActivityController<CartoonActivity> c = Robolectric.buildActivity(CartoonActivity.class).setup();
		ContentApps.idle(100);
		tap(c.get().findViewById(R.id.curl), 0.9f, 0.5f);
		tap(c.get().findViewById(R.id.curl), 0.9f, 0.5f);
		CartoonActivity a = c.recreate().get();
		assertEquals(2, ((CurlView) a.findViewById(R.id.curl)).getCurrentIndex());
		assertEquals("3", ((TextView) a.findViewById(R.id.nowpage)).getText().toString());
	}

	@Test
	public void bookmarksAreKeptAndDoubleTapZooms() {
		CartoonActivity a = open();
		CurlView curl = (CurlView) a.findViewById(R.id.curl);
		tap(curl, 0.9f, 0.5f);
		tap(curl, 0.9f, 0.5f);
		a.findViewById(R.id.bookmark).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bookmarkview).getVisibility());
		// Pressing add twice on the same page stores a single bookmark, as the count of 1 below
		// shows.
		a.findViewById(R.id.bmadd).performClick();
		a.findViewById(R.id.bmadd).performClick();

		// A fresh activity reads the bookmarks back, so they outlive the activity that made them.
		CartoonActivity b = open();
		ListView marks = (ListView) b.findViewById(R.id.bmlist);
		assertEquals(1, marks.getAdapter().getCount());
		View row = marks.getAdapter().getView(0, null, marks);
		assertEquals("Page 3", ((TextView) row.findViewById(R.id.desc)).getText().toString());
		// Clicking the row jumps to the bookmarked page, index 2.
		marks.performItemClick(row, 0, 0);
		CurlView curlB = (CurlView) b.findViewById(R.id.curl);
		assertEquals(2, curlB.getCurrentIndex());
		// Deleting asks for confirmation; only after the positive answer is the row gone.
		row.findViewById(R.id.delete).performClick();
		ContentApps.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, marks.getAdapter().getCount());

		// Two taps at the same point 100 ms apart count as a double tap, which hides the curl view
		// and shows a zoomed image.
		touch(curlB, 100, 100, 100);
		ContentApps.idle(100);
		touch(curlB, 100, 100, 100);
		ContentApps.idle(100);
		ImageView zoom = (ImageView) b.findViewById(R.id.imagezoom);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		assertEquals(View.GONE, curlB.getVisibility());
		assertNotNull(zoom.getDrawable());
	}
}
