package com.cyrodor.android.novel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.graphics.PageProbe;
import com.cyrodor.android.graphics.Bounds;
import com.cyrodor.android.graphics.Row;
import com.cyrodor.android.novel.layout.NovelView;
import com.evvevia.android.Hoshinono.EngineRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The title's buttons are laid out on the board; a tap on one reaches the state machine as its
 * event, and a swipe is turned into the event of its direction.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovelUiControllerTest {

	/** The board row whose element posts the given event code, or null. */
	static Row rowFor(Board board, int code) {
		// Only rows 12 to 27 are searched, and an inactive element with the code is passed over.
		for (int i = 12; i <= 27; i++) {
			Row row = board.getRow(i);
			if (row.element != null && row.element.target.state == code && row.element.active) {
				return row;
			}
		}
		return null;
	}

	static void tap(NovelView view, Row row) {
		Bounds b = PageProbe.boundsOf(row);
		// The tap lands at the centre of the row's laid-out bounds.
		int x = (b.left + b.right) / 2;
		int y = (b.top + b.bottom) / 2;
		// Action 0 is down, 1 is move and 2 is up, the same codes as MotionEvent.
		view.onPointer(0, x, y);
		view.onPointer(2, x, y);
	}

	@Test
	public void tapAndSwipeReachTheStateMachine() {
		final EngineRun run = EngineRun.start();
		try {
			assertTrue("title screen", run.awaitCycle(11, 20000));
			NovelView view = run.loop.novelView;

			// the page-down arrow of the first title page posts event 13: title page 2 (cycle 12)
			Row arrow = rowFor(view.layers, 13);
			assertNotNull("arrow laid out", arrow);
			assertTrue(PageProbe.boundsOf(arrow).width() > 0);
			tap(view, arrow);
			assertTrue("title page 2", run.awaitCycle(12, 10000));

			// and the up arrow of page 2 (event 12) turns back
			Row up = rowFor(view.layers, 12);
			assertNotNull("up arrow laid out", up);
			tap(view, up);
			assertTrue("title page 1 again", run.awaitCycle(11, 10000));

			// a sideways swipe is not one the title takes: nothing changes
			view.onPointer(0, 250, 200);
			view.onPointer(1, 200, 200);
			// dx -150 with dy 5 makes a leftward swipe.
			view.onPointer(2, 100, 205);
			// The condition never holds, so this waits the full 500 ms, running the main looper,
			// before the state is checked.
			EngineRun.await(new EngineRun.Condition() {
				public boolean holds() {
					return false;
				}
			}, 500);
			assertEquals(11, run.loop.getCycle());

			// an upward swipe (direction 1) posts 13
			view.onPointer(0, 160, 300);
			view.onPointer(1, 160, 250);
			view.onPointer(2, 165, 180);
			assertTrue("title page 2 by swipe", run.awaitCycle(12, 10000));
		} finally {
			run.stop();
		}
	}
}
