/*
 * Polls a condition while stepping the Robolectric main looper, so the work that worker threads
 * post back to the main thread gets run. holds returns the condition's final state, and until
 * turns a false result into a "timed out" failure.
 */
package com.galvalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The tests' waits on the app's worker threads (the stand-in server's replies, downloads,
 * unpacking). A wait ends as soon as its condition holds and gives up after LIMIT ms of real
 * time, long enough for a slow, busy machine.
 */
public class Wait {
	public static final long LIMIT = 30000;

	/**
	 * Runs the main looper, clockMs of its clock for each 10 ms of real time, until c holds or
	 * LIMIT passes, and tells whether c holds.
	 */
	public static boolean holds(BooleanSupplier c, long clockMs) {
		// The deadline is 30000 ms × 1000000 = 3×10^10 ns on the monotonic clock, so changes to
		// the wall clock do not move it.
		long end = System.nanoTime() + LIMIT * 1000000;
		while (!c.getAsBoolean() && System.nanoTime() < end) {
			try {
				// The real sleep lets worker threads progress; an interrupt only ends this sleep
				// early.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
		}
		// The condition is checked once more after the loop, so one that became true in the last
		// idle still counts.
		return c.getAsBoolean();
	}

	/** Runs the main looper, 50 ms of its clock for each 10 ms of real time, until c holds. */
	public static void until(BooleanSupplier c) {
		assertTrue("timed out", holds(c, 50));
	}
}
