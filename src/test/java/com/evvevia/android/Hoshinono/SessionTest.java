package com.evvevia.android.Hoshinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.cyrodor.android.graphics.ImageCache;
import com.cyrodor.android.graphics.Row;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.sound.SoundPlayer;
import com.cyrodor.android.sound.SoundManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playing the story from the title: continue, extra, quit, keys, the title pages and the app's lifecycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
	/** Start, the greeting, "check the controls?" No, welcome OK: the prologue's first page. */
	static final String NEW_GAME = "tap 160 226, tap 210 372, tap 210 372, tap 210 372, tap 210 372, tap 160 372, wait 23";

	/**
	 * Quick boot goes straight to the page (23), so both 11 and 23 count as booted. The UI
	 * controller must also be ready before any input is played.
	 */
	static EngineRun boot() {
		final EngineRun run = EngineRun.start();
		assertTrue("boots; state " + run.loop.getCycle(), run.await(new EngineRun.Condition() {
			public boolean holds() {
				return run.loop.stateMachine != null && (run.loop.getCycle() == 11 || run.loop.getCycle() == 23) && run.loop.uiController.isReady();
			}
		}, 60000));
		return run;
	}

	static void put(EngineRun run, String key, int value) {
		run.loop.dataStore.settings.putInt(key, value);
		// Flushed at once so the value survives run.stop() and is read by the next boot.
		run.loop.dataStore.flush();
	}

	/** Whether the title button that posts the code takes input. */
	static boolean enabled(EngineRun run, int code) {
		// The title's buttons are looked for only in rows 12 to 27. A code not found there fails
		// the test.
		for (int i = 12; i <= 27; i++) {
			Row row = run.loop.novelView.layers.getRow(i);
			if (row.element != null && row.element.target.state == code) {
				return row.element.active;
			}
		}
		throw new AssertionError("no button " + code);
	}

	@Test
	public void extraQuitContinueAndQuickBootAcrossRestarts() {
		// the title's second page by swipe and back; Extra once the game is cleared
		EngineRun run = boot();
		assertEquals(11, run.loop.getCycle());
		run.play("swipe 40 400 40 150");
		assertEquals(12, run.loop.getCycle());
		assertFalse("no Extra before a clear", enabled(run, 6));
		run.play("swipe 40 150 40 400");
		assertEquals(11, run.loop.getCycle());
		// as the story's last page does (flag CLEAR 1 1)
		run.loop.dataStore.global.putInt("CLEAR", 1);
		run.loop.dataStore.flush();
		run.play("swipe 40 400 40 150");
		assertTrue(enabled(run, 6));
		run.playAll("tap 160 296, wait 61");
		assertEquals("the second script", "omake", run.loop.dataStore.player.scriptName);
		run.stop();

		// after a restart the title's back key exits
		run = boot();
		assertEquals(11, run.loop.getCycle());
		run.play("key back");
		assertTrue("title back finishes", run.activity.isFinishing());
		run.stop();

		// a new game to the second page; pausing keeps it
		run = boot();
		run.playAll(NEW_GAME + ", tap 160 300, wait 23");
		assertEquals(1, run.loop.dataStore.player.index);
		// Quick boot is off for the next start, so it shows the title and Continue can be tested.
		put(run, "e_q_b", 0);
		run.stop();

		// Continue resumes that page
		run = boot();
		assertEquals(11, run.loop.getCycle());
		run.playAll("tap 160 265, wait 23");
		assertEquals("prologue", run.loop.dataStore.player.scriptName);
		assertEquals(1, run.loop.dataStore.player.index);
		// Turned on so the next start skips the title.
		put(run, "e_q_b", 1);
		run.stop();

		// quick boot: straight into the page; back asks, Yes finishes
		run = boot();
		assertEquals(23, run.loop.getCycle());
		assertEquals("prologue", run.loop.dataStore.player.scriptName);
		assertEquals(1, run.loop.dataStore.player.index);
		run.play("key back");
		assertEquals("quit asks", 80, run.loop.getCycle());
		assertFalse(run.activity.isFinishing());
		run.play("tap 110 372");
		assertTrue("Yes finishes", run.activity.isFinishing());
		run.stop();
	}

	/** The engine's music player. */
	static MediaPlayer music(EngineRun run) throws Exception {
		Field engine = SoundPlayer.class.getDeclaredField("engine");
		Field player = SoundManager.class.getDeclaredField("musicPlayer");
		engine.setAccessible(true);
		player.setAccessible(true);
		// The music player is read through two private fields, SoundPlayer.engine and
		// SoundManager.musicPlayer. Renaming either breaks this.
		return (MediaPlayer) player.get(engine.get(run.loop.soundPlayer));
	}

	/** Waits until the screen shows the bitmap again. */
	static boolean shows(final EngineRun run, final Bitmap bitmap) {
		return EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				// Compares under the screen bitmap's lock, the same monitor Start.shot takes, so
				// it never sees a frame that is only partly drawn by a holder of that lock.
				synchronized (run.screen) {
					return bitmap.sameAs(run.screen);
				}
			}
		}, 5000);
	}

	@Test
	public void keysAndLifecycleKeepThePage() throws Exception {
		// the host plays any sound for a second
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Each sound reports a 1000 ms length, so the shadow player can prepare and play
				// it.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		EngineRun run = boot();
		run.playAll(NEW_GAME);
		DataStore session = run.loop.dataStore;
		// An immutable copy of the first page, used as the reference for every redraw below.
		Bitmap page = run.screen.copy(run.screen.getConfig(), false);
		DataSource bgm = shadowOf(music(run)).getDataSource();
		assertTrue(music(run).isPlaying());

		// leaving the app and coming back: the same page, picture and music
		run.controller.pause();
		assertFalse("music paused", music(run).isPlaying());
		// Cleared so that only a real redraw can make shows() succeed.
		run.screen.eraseColor(0);
		run.controller.resume();
		run.play("wait 23");
		assertEquals(0, session.player.index);
		assertTrue("picture drawn again", shows(run, page));
		assertTrue(music(run).isPlaying());
		// The same DataSource object, not merely an equal one, so the track was resumed rather
		// than chosen again.
		assertTrue("same music", bgm == shadowOf(music(run)).getDataSource());

		// low memory empties the image caches; the page is drawn again from the assets
		run.activity.onLowMemory();
		// The cache description starts with its entry count, so "0/" means the bitmaps are gone.
		assertTrue(ImageCache.describeBitmapCache().startsWith("0/"));
		run.screen.eraseColor(0);
		// Opening and closing the menu forces a full redraw that must load the images from the
		// assets.
		run.play("key menu");
		run.play("key back");
		assertTrue("page drawn again", shows(run, page));

		// menu key, by e_m_k: 0 menu (back closes it), 1 hide, 3 screen effects, 4 mute, 5 next page
		run.play("key menu");
		assertEquals(40, run.loop.getCycle());
		run.play("key back");
		assertEquals(23, run.loop.getCycle());
		put(run, "e_m_k", 1);
		run.play("key menu");
		assertEquals(24, run.loop.getCycle());
		run.play("key menu");
		assertEquals(23, run.loop.getCycle());
		put(run, "e_m_k", 3);
		run.play("key menu");
		assertEquals(0, session.settings.getInt("o_c_v"));
		put(run, "e_m_k", 4);
		run.play("key menu");
		assertEquals(1, session.settings.getInt("s_m"));
		put(run, "e_m_k", 5);
		run.play("key menu");
		assertEquals(1, session.player.index);
		assertFalse("images loaded again", ImageCache.describeBitmapCache().startsWith("0/"));

		// volume keys, by e_v_k: 1 master volume, 2 previous/next page, 3 reversed
		put(run, "e_v_k", 1);
		run.play("key up");
		// One step up from the default of 3.
		assertEquals(4, session.settings.getInt("s_m_v"));
		put(run, "e_v_k", 2);
		run.play("key up");
		// State 32 goes back a page, so the index drops from 1 to 0; key down then returns to 1.
		assertEquals("back to the previous page", 32, run.loop.getCycle());
		assertEquals(0, session.player.index);
		run.play("key down");
		assertEquals(23, run.loop.getCycle());
		assertEquals(1, session.player.index);
		put(run, "e_v_k", 3);
		// In reversed mode down goes back and up goes forward.
		run.play("key down");
		assertEquals(32, run.loop.getCycle());
		run.play("key up");
		assertEquals(23, run.loop.getCycle());
		assertEquals(1, session.player.index);

		// menu key 2 skips, here up to the name input
		put(run, "e_m_k", 2);
		// t_s_a is set together with menu mode 2 so the skip runs on until the name input stops it
		// at index 2.
		put(run, "t_s_a", 1);
		run.play("key menu");
		final EngineRun game = run;
		assertTrue("input dialog", EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				return game.loop.getCycle() == 82;
			}
		}, 30000));
		assertEquals(2, session.player.index);
		run.stop();
	}
}
