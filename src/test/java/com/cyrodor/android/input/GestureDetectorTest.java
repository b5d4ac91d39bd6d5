/*
 * Drives a GestureDetector by hand with down, move and up calls and reads what it reports through
 * a Recorder. A FrameLoop runs on its own thread while the gestures are fed, and the finally block
 * stops it and joins the thread.
 */
package com.cyrodor.android.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.graphics.Animation;
import com.cyrodor.android.graphics.AnimationListener;
import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.graphics.FrameLoop;
import com.cyrodor.android.graphics.Tween;
import com.cyrodor.android.graphics.ViewHost;
import com.cyrodor.android.novel.layout.PositionCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A drag of more than 70 px becomes a swipe whose direction is the larger axis
 * (0 left, 1 up, 2 right, 3 down); a short one is a tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureDetectorTest {

	/** Takes what the detector reports. */
	static final class Recorder implements GestureListener, AnimationListener {
		/**
		 * -1 means no swipe was reported; swipe() resets it before each gesture.
		 */
		int swipe = -1;
		int taps = 0;

		public void onTouchBegan() {
		}

		public void onTap() {
			taps++;
		}

		public void onElementSelected(Element el) {
		}

		public void onTouchCancelled() {
		}

		/**
		 * Accepts every direction, so the asserts exercise how the detector itself classifies each
		 * drag.
		 */
		public boolean isSwipeAllowed(int direction) {
			return true;
		}

		public boolean onSwipe(int direction) {
			swipe = direction;
			return true;
		}

		public void onTargetSelected(Target t) {
		}

		public void onDetectorAttached(GestureDetector detector) {
		}

		public void onEvent(Tween tween) {
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
		}

		public void onUpdate() {
		}
	}

	/**
	 * Feeds one gesture with a single move at the integer midpoint, e.g. 200,300 to 100,320 passes
	 * through 150,310, and returns the direction onSwipe recorded or -1.
	 */
	static int swipe(GestureDetector detector, Recorder recorder, int x0, int y0, int x1, int y1) {
		recorder.swipe = -1;
		detector.onTouchDown(x0, y0);
		detector.onTouchMove((x0 + x1) / 2, (y0 + y1) / 2);
		detector.onTouchUp(x1, y1);
		return recorder.swipe;
	}

	@Test
	public void swipeDirections() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		AssetDatabase.setActivity(activity);
		Recorder recorder = new Recorder();
		Board board = new Board(30, 4, new PositionCalculator(), 12, 27);
		ViewHost.createViews(activity, recorder, board);
		FrameLoop loop = ViewHost.controller;
		Thread thread = new Thread(loop, "NE:V");
		loop.start(thread);
		thread.start();
		try {
			GestureDetector detector = new GestureDetector(loop, recorder, board, 12, 27);
			// From 200,300 to 100,320 dx is -100 and dy 20, so x is the larger axis and leftward
			// gives 0; the next three are up (dy -100), right (dx 90) and down (dy 90).
			assertEquals(0, swipe(detector, recorder, 200, 300, 100, 320));
			assertEquals(1, swipe(detector, recorder, 150, 300, 170, 200));
			assertEquals(2, swipe(detector, recorder, 100, 300, 190, 280));
			assertEquals(3, swipe(detector, recorder, 150, 200, 140, 290));
			// 60 px is no swipe: a tap
			assertEquals(-1, swipe(detector, recorder, 150, 200, 210, 200));
			// The four swipes add no taps, so the single tap counted is the 60 px drag.
			assertEquals(1, recorder.taps);
		} finally {
			loop.stop();
			// Waits at most two seconds; the assert after finally checks that stopping the loop
			// really ended its thread.
			thread.join(2000);
		}
		assertTrue(!thread.isAlive());
	}
}
