package com.evvevia.android.Hoshinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.graphics.PageProbe;
import com.cyrodor.android.graphics.Row;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app boots from its launcher Activity to the title screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovelEngineTest {

	/** The laid-out board row of the title button that posts the given event code. */
	private static Row titleButton(Board board, int code) {
		// Only board rows 12 to 27 are searched; a button laid out in any other row is reported as
		// missing.
		for (int i = 12; i <= 27; i++) {
			Row row = board.getRow(i);
			if (row.element != null && row.element.target.state == code) {
				// A match with zero width fails here: the button exists but was never laid out.
				assertTrue("button " + code + " has a size", PageProbe.boundsOf(row).width() > 0);
				return row;
			}
		}
		// Null is returned so the caller can fail with the button's name.
		return null;
	}

	@Test
	public void bootsToTheTitleWithStartContinueAndLoad() throws Exception {
		// one title music named, for the title before the first clear
		EngineRun run = EngineRun.start(ScriptExtrasTest.settings("title_bgm", "@title/bgm.ogg"));
		try {
			// Fails instead of hanging if the title screen never appears within the timeout.
			assertTrue("title screen (state 11)", run.awaitCycle(11, 60000));
			Board board = run.loop.novelView.layers;
			Row start = titleButton(board, 1);
			Row resume = titleButton(board, 2);
			Row load = titleButton(board, 3);
			assertNotNull("Start", start);
			assertNotNull("Continue", resume);
			assertNotNull("Load", load);
			assertTrue(start.element.active);
			// nothing has been played yet: Continue is disabled
			assertFalse(resume.element.active);
			// The "title_bgm" setting "@title/bgm.ogg" is played as "res/@title/bgm.ogg".
			assertEquals("res/@title/bgm.ogg", ScriptExtrasTest.field(run.loop.soundPlayer, "currentSound"));
		} finally {
			run.stop();
		}
	}
}
