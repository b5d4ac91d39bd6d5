package com.evvevia.android.Hoshinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrodor.android.novel.database.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Playing the story from the title: continue, extra, quit, keys, the title pages and the app's lifecycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
	/** Start, the greeting, "check the controls?" No, welcome OK: the prologue's first page. */
	static final String NEW_GAME = "tap 160 226, tap 210 372, tap 210 372, tap 210 372, tap 210 372, tap 160 372, wait 23";

	static EngineRun boot() {
		final EngineRun run = EngineRun.start();
		assertTrue("boots; state " + run.loop.getCycle(), run.await(new EngineRun.Condition() {
			public boolean holds() {
				return run.loop.eventQueue != null && (run.loop.getCycle() == 11 || run.loop.getCycle() == 23) && run.loop.dialogScene.isReady();
			}
		}, 60000));
		return run;
	}

	static void put(EngineRun run, String key, int value) {
		run.loop.dataStore.settings.putInt(key, value);
		run.loop.dataStore.flush();
	}

	@Test
	public void quitsThenContinuesAfterARestart() {
		// the title's back key exits
		EngineRun run = boot();
		assertEquals(11, run.loop.getCycle());
		run.play("key back");
		assertTrue("title back finishes", run.activity.isFinishing());
		run.stop();

		// back on a page asks, Yes finishes; the page is kept
		run = boot();
		run.playAll(NEW_GAME + ", tap 160 300, wait 23");
		DataStore session = run.loop.dataStore;
		assertEquals(1, session.player.index);
		put(run, "e_q_b", 0);
		run.play("key back");
		assertEquals("quit asks", 80, run.loop.getCycle());
		assertFalse(run.activity.isFinishing());
		run.play("tap 110 372");
		assertTrue("Yes finishes", run.activity.isFinishing());
		run.stop();

		// after a restart the title's second page comes by swipe and goes back; Continue resumes the page
		run = boot();
		assertEquals(11, run.loop.getCycle());
		run.play("swipe 40 400 40 150");
		assertEquals(12, run.loop.getCycle());
		run.play("swipe 40 150 40 400");
		assertEquals(11, run.loop.getCycle());
		run.playAll("tap 160 265, wait 23");
		session = run.loop.dataStore;
		assertEquals("prologue", session.player.scriptName);
		assertEquals(1, session.player.index);
		put(run, "e_q_b", 1);
		run.stop();

		// quick boot: straight into the autosave's page
		run = boot();
		assertEquals(23, run.loop.getCycle());
		assertEquals("prologue", run.loop.dataStore.player.scriptName);
		assertEquals(1, run.loop.dataStore.player.index);
		run.stop();
	}
}
