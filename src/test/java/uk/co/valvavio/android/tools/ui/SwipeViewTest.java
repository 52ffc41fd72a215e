package uk.co.valvavio.android.tools.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeViewTest {

	private Activity activity;
	private SwipeView swipe;
	private PageControl control;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void pages() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		swipe = new SwipeView(activity);
		for (int i = 0; i < 3; i++) {
			// pages that take touches themselves, as the callers' lists, scroll views and buttons do
			swipe.addView(new Button(activity));
		}
		control = new PageControl(activity);
		swipe.setPageControl(control);
		swipe.setOnPageChangedListener(new SwipeView.OnPageChangedListener() {
			public void onPageChanged(int oldPage, int newPage) {
				events.add("page " + oldPage + ">" + newPage);
			}
		});
		swipe.setSwipeListener(new SwipeView.SwipeListener() {
			public void onSingleClicked(int x, int y) {
				events.add("single");
			}

			public void onDoubleClicked(int x, int y) {
				events.add("double");
			}

			public void onPageChanged(int oldPage, int newPage) {
				events.add("swipe " + oldPage + ">" + newPage);
			}
		});
		swipe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				events.add("click");
			}
		});
	}

	private void layout() {
		swipe.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		swipe.layout(0, 0, 300, 400);
	}

	private void touch(int action, float x, long downTime, long time) {
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, 200, 0);
		swipe.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void scrollToPageTellsListenersAlsoBeforeLayoutAndForTheSamePage() {
		swipe.scrollToPage(0);
		assertEquals("[page 0>0, swipe 0>0]", events.toString());
		swipe.scrollToPage(2);
		layout();
		assertEquals(600, swipe.getScrollX());
		assertEquals(2, swipe.getCurrentPage());
		assertEquals(2, control.getCurrentPage());
		assertEquals(3, control.getPageCount());
		assertEquals(3, swipe.getChildContainer().getChildCount());
		assertEquals(300, swipe.getChildContainer().getChildAt(1).getWidth());
	}

	@Test
	public void aSlowDragPastHalfAPageGoesOnOnePageAndTheNextTapIsAClick() {
		layout();
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 250, t, t);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, 250 - 20 * i, t, t + 100 * i);
		touch(MotionEvent.ACTION_UP, 50, t, t + 1100);
		assertEquals(1, swipe.getCurrentPage());
		assertEquals(1, control.getCurrentPage());
		assertEquals("[page 0>1, swipe 0>1]", events.toString());

		// a short drag springs back to the page it started on
		events.clear();
		t += 2000;
		touch(MotionEvent.ACTION_DOWN, 100, t, t);
		touch(MotionEvent.ACTION_MOVE, 130, t, t + 200);
		touch(MotionEvent.ACTION_MOVE, 160, t, t + 400);
		touch(MotionEvent.ACTION_UP, 160, t, t + 600);
		assertEquals(1, swipe.getCurrentPage());
		assertEquals("[]", events.toString());

		t += 2000;
		touch(MotionEvent.ACTION_DOWN, 100, t, t);
		touch(MotionEvent.ACTION_UP, 100, t, t + 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("[single, click]", events.toString());
	}

	@Test
	public void aFastSwipeGoesOnePageEitherWayAndADoubleTapIsReported() {
		layout();
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 200, t, t);
		touch(MotionEvent.ACTION_MOVE, 170, t, t + 10);
		touch(MotionEvent.ACTION_MOVE, 140, t, t + 20);
		touch(MotionEvent.ACTION_UP, 120, t, t + 30);
		assertEquals(1, swipe.getCurrentPage());

		t += 1000;
		touch(MotionEvent.ACTION_DOWN, 100, t, t);
		touch(MotionEvent.ACTION_MOVE, 130, t, t + 10);
		touch(MotionEvent.ACTION_MOVE, 160, t, t + 20);
		touch(MotionEvent.ACTION_UP, 180, t, t + 30);
		assertEquals(0, swipe.getCurrentPage());
		assertEquals("[page 0>1, swipe 0>1, page 1>0, swipe 1>0]", events.toString());

		events.clear();
		t += 1000;
		touch(MotionEvent.ACTION_DOWN, 100, t, t);
		touch(MotionEvent.ACTION_UP, 100, t, t + 40);
		touch(MotionEvent.ACTION_DOWN, 102, t + 120, t + 120);
		touch(MotionEvent.ACTION_UP, 102, t + 120, t + 160);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("[double]", events.toString());
	}
}
