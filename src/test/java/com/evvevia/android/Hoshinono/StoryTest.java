package com.evvevia.android.Hoshinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.graphics.PageProbe;
import com.cyrodor.android.graphics.Bounds;
import com.cyrodor.android.graphics.Row;
import com.cyrodor.android.novel.UiAssetPaths;
import com.cyrodor.android.novel.UiStrings;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.database.condition.Scene;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.novel.ui.ChoiceMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The story played from the title: a new game, pages, choices, auto and skip, the hidden window and the log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryTest {
	/**
	 * One tap in the text area moves one page on; the tests count one page per NEXT, so a page
	 * that takes more taps shifts every page check after it.
	 */
	static final String NEXT = "tap 160 300";

	/** The laid-out button that posts the code (and, for choices, the index), or null. */
	static Row button(EngineRun run, int code, int index) {
		Board board = run.loop.novelView.layers;
		// Only board rows 12 to 27 are searched; a button laid out on any other row is not found,
		// and press fails.
		for (int i = 12; i <= 27; i++) {
			Row row = board.getRow(i);
			// A row of zero width is not on screen, so a hidden button with the same code and
			// index counts as absent.
			if (row.element != null && row.element.target.state == code && row.element.target.index == index
					&& PageProbe.boundsOf(row).width() > 0) {
				return row;
			}
		}
		return null;
	}

	/** Taps the middle of that button as the player would. */
	static void press(EngineRun run, int code, int index) {
		Row row = button(run, code, index);
		if (row == null) {
			// The message carries the current state, so a press in the wrong state shows where the
			// game stood.
			fail("no button " + code + "/" + index + " in state " + run.loop.getCycle());
		}
		Bounds b = PageProbe.boundsOf(row);
		// Integer midpoint of the bounds: left 100 and right 221 give x 160.
		run.play("tap " + (b.left + b.right) / 2 + " " + (b.top + b.bottom) / 2);
	}

	/**
	 * Checks the game is reading (state 23) at that script and page index. It does not wait, so
	 * callers play a wait first where the move is not immediate.
	 */
	static void page(EngineRun run, String script, int index) {
		ScriptPlayer player = run.loop.dataStore.player;
		// The state is checked first, so a wrong state is not reported as a wrong page.
		assertEquals("state", 23, run.loop.getCycle());
		// Script and index are joined into one string, so a failure shows both.
		assertEquals(script + "#" + index, player.scriptName + "#" + player.index);
	}

	/** Waits until the game is in the state on that page, as auto and skip move on by themselves. */
	static void reach(final EngineRun run, final int state, final String script, final int index) {
		final ScriptPlayer player = run.loop.dataStore.player;
		boolean reached = EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				// Also requires the UI controller to be ready, so the next input is played against
				// a settled screen and not lost.
				return run.loop.getCycle() == state && script.equals(player.scriptName) && player.index == index
						&& run.loop.uiController.isReady();
			}
		}, 30000);
		// On timeout the message gives the state and location actually reached.
		assertTrue("state " + run.loop.getCycle() + " at " + player.getLocationKey(), reached);
	}

	/** Waits for a state that shows no buttons of the game's own. */
	static boolean cycle(final EngineRun run, final int state) {
		// Returns false on timeout rather than failing, so callers wrap it in assertTrue.
		return EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				return run.loop.getCycle() == state;
			}
		}, 30000);
	}

	/** How many white pixels the text window shows. */
	static int textPixels(EngineRun run) {
		int n = 0;
		// Reads under the screen's lock, so the count comes from one frame for any writer that
		// locks the same object.
		synchronized (run.screen) {
			// Only rows 262 to 399, the band of the text window, are counted; light pixels
			// elsewhere are ignored.
			for (int y = 262; y < 400; y++) {
				for (int x = 0; x < run.screen.getWidth(); x++) {
					// A pixel counts when red, green and blue each have their top three bits set,
					// so every channel is at least 224: 0xe5e8f0 counts and 0xd0ffff does not.
					// Alpha is ignored.
					if ((run.screen.getPixel(x, y) & 0xe0e0e0) == 0xe0e0e0) {
						n++;
					}
				}
			}
		}
		return n;
	}

	/** Plays the first-time start with the short path: greeting, no control setup, welcome. */
	static void newGame(EngineRun run) {
		// Only valid from the title on a first start; a later Start first asks before overwriting
		// the autosave (see the end of autoSkipHiddenWindowAndLog).
		run.playAll("tap 160 226, tap 210 372, tap 210 372, tap 210 372, tap 210 372, tap 160 372, wait 23");
	}

	@Test
	public void newGameReadsPagesAndChoices() {
		// the host plays whatever sound it is handed (a refused one is logged, and each logged
		// error vibrates)
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo();
			}
		});
		EngineRun run = EngineRun.start();
		try {
			// State 11 is the title, which the first tap below is aimed at.
			assertTrue(run.awaitCycle(11, 60000));
			DataStore data = run.loop.dataStore;
			Scene scene = data.player.scene;
			Board board = run.loop.novelView.layers;

			// new game: greeting (3 pages), controls? yes, type 0 and its guide, welcome, first script
			run.play("tap 160 226");
			// topTexts and hints are static, so each check reads the menu shown last.
			assertEquals(UiStrings.dialogSubjectSceneGreeting, ChoiceMenu.topTexts[0]);
			run.playAll("tap 210 372, tap 210 372, tap 210 372");
			assertEquals(UiStrings.dialogSubjectUISettingOnStart, ChoiceMenu.topTexts[0]);
			run.play("tap 110 372");
			assertEquals(UiAssetPaths.caseTouchType0Image2, ChoiceMenu.hints[0]);
			run.playAll("tap 218 382, tap 160 372, tap 160 372, tap 160 372, tap 160 372");
			assertEquals(UiAssetPaths.caseTouchType3Image, ChoiceMenu.hints[0]);
			assertEquals(0, data.settings.getInt("u_t_t"));
			run.playAll("tap 160 372, wait 23");
			page(run, GameData.getString(0, 1), 0);
			// The first game's _MGMS is what later boots check before showing the new-work popup.
			assertEquals(1, data.global.getInt("_MGMS"));

			// reading: background with its layout, music, then a speaker with a character, a sound
			// and a vibration; the text is drawn on the window
			assertTrue(board.toString(), board.toString().indexOf("bg/room.tcj") >= 0);
			assertTrue(scene.bgmPath, scene.bgmPath.endsWith("bgm/day.ogg"));
			run.play(NEXT);
			page(run, "prologue", 1);
			assertEquals("Aoi", scene.textName);
			assertTrue(board.toString(), board.toString().indexOf("chara/aoi.tcp") >= 0);
			assertTrue(scene.sePath, scene.sePath.endsWith("se/door.ogg"));
			assertEquals(500, shadowOf((Vibrator) run.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
			assertTrue(textPixels(run) > 200);
			// the name typed is kept and shown in the speaker's colour
			run.playAll(NEXT + ", type Mika, tap 110 372, wait 23");
			assertEquals("Mika", data.global.getString("NAME"));
			assertEquals(11198719, scene.textColor);
			run.play(NEXT);
			page(run, "prologue", 4);
			assertEquals(1, scene.offsetX);

			// choices: two text choices and a locked one; staying inside stores RESULT 1, its flag
			// and a bigger font; the garden's page is skipped by its condition
			run.play(NEXT);
			page(run, "prologue", 5);
			assertTrue(button(run, 40, 0).element.active);
			assertEquals(" ? ? ?", button(run, 40, 2).element.style.text);
			assertFalse(button(run, 40, 2).element.active);
			press(run, 40, 1);
			run.play("wait 23");
			page(run, "prologue", 7);
			assertEquals(1, data.local.getInt("RESULT"));
			assertEquals(1, data.local.getInt("TRUST"));
			assertEquals(1.5f, scene.textScale, 0.01f);
			// the tilt, the animation after a timed wait, then page 10 goes on to night
			run.playAll(NEXT + ", wait 23");
			page(run, "prologue", 8);
			assertEquals(-10, scene.offsetX);
			run.playAll(NEXT + ", wait 23");
			page(run, "prologue", 9);
			assertEquals("res/anime/sparkle", scene.imagePath);
			run.playAll(NEXT + ", wait 23");
			page(run, "night", 0);
			assertEquals(1, data.global.getInt("SEEN_NIGHT"));
			run.playAll(NEXT + ", wait 23");
			page(run, "night", 2);
			run.playAll(NEXT + ", wait 23");
			page(run, "night", 3);
			// image choices; the bonus jumps to its script, which is locked: the purchase page
			run.playAll(NEXT + ", wait 23");
			page(run, "night", 4);
			assertEquals(38, button(run, 40, 1).element.mode);
			press(run, 40, 1);
			// State 110 is the purchase page, which lays out none of the game's own buttons, so
			// cycle() is used rather than reach().
			assertTrue(cycle(run, 110));
			assertEquals("paid", data.player.scriptName);
		} finally {
			run.stop();
		}
	}

	@Test
	public void autoSkipHiddenWindowAndLog() {
		final EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			DataStore data = run.loop.dataStore;
			ScriptPlayer player = data.player;
			newGame(run);

			// hide: the window goes, a tap brings it back on the same page
			assertTrue(textPixels(run) > 200);
			// Button 30 hides the window, and the state becomes 24.
			press(run, 30, 0);
			assertEquals(24, run.loop.getCycle());
			// Below 20 rather than 0 leaves room for stray light pixels in the background.
			assertTrue(textPixels(run) < 20);
			run.playAll("tap 160 200, wait 23");
			page(run, "prologue", 0);
			assertTrue(textPixels(run) > 200);

			// auto: pages go on by themselves after the auto delay, into the next script; a touch stops it
			run.playAll(NEXT + ", " + NEXT + ", type Mika, tap 110 372, wait 23, " + NEXT + ", " + NEXT + ", wait 23");
			press(run, 40, 0);
			run.play("wait 23");
			page(run, "prologue", 6);
			assertTrue(run.loop.novelView.layers.toString().indexOf("fx/rain.tcp") >= 0);
			// Button 32 starts auto, which switches the input mode to 1.
			press(run, 32, 0);
			assertEquals(1, run.loop.stateMachine.getInputMode());
			// The result is ignored; the input-mode and script checks below catch a timeout.
			EngineRun.await(new EngineRun.Condition() {
				public boolean holds() {
					return "night".equals(run.loop.dataStore.player.scriptName);
				}
			}, 30000);
			// Where the touch lands depends on timing: auto may have reached night page 0 or 1, so
			// index up to 1 is accepted and one more page is read from 0.
			run.play("tap 160 300");
			run.play("wait 23");
			assertEquals(0, run.loop.stateMachine.getInputMode());
			assertEquals("night", player.scriptName);
			assertTrue(player.getLocationKey(), player.index <= 1);
			if (player.index == 0) {
				run.playAll(NEXT + ", wait 23");
			}
			page(run, "night", 1);

			// log: back across the script's start into prologue, to the choice as it was taken,
			// forward again, then back to the page
			press(run, 21, 0);
			reach(run, 32, "night", 0);
			// A swipe to the left steps back one entry, here across the script's start from night
			// 0 into prologue 10.
			run.play("swipe 250 200 100 200");
			reach(run, 32, "prologue", 10);
			run.playAll("swipe 250 200 100 200, swipe 250 200 100 200, swipe 250 200 100 200, swipe 250 200 100 200");
			reach(run, 32, "prologue", 5);
			// The choice page shows the choice as it was taken, the garden.
			assertTrue(player.scene.text, player.scene.text.indexOf("The garden") >= 0);
			// A swipe to the right steps forward one entry.
			run.play("swipe 100 200 250 200");
			reach(run, 32, "prologue", 6);
			// A tap closes the log and returns to the page it was opened on.
			run.play("tap 160 300");
			reach(run, 23, "night", 1);

			// a later Start asks before it overwrites the autosave
			press(run, 22, 0);
			press(run, 11, 0);
			run.playAll("tap 110 372, wait 11, tap 160 226");
			assertEquals(UiStrings.dialogSubjectLocalDataInit, ChoiceMenu.topTexts[0]);
			// Confirming the question starts over at prologue 0.
			run.playAll("tap 110 372, wait 23");
			page(run, "prologue", 0);

			// skip: with e_a_s_l 2 auto skips read pages, up to the name input; the menu's Skip up
			// to the choice; a long press skips, sp:stop_skip stops it, and so does the first
			// unread page (in auto only after auto's own skip)
			data.settings.putInt("e_s_o_p", 1);
			data.settings.putInt("e_a_s_l", 2);
			press(run, 32, 0);
			// State 82 is the name input, where auto's skip stops at page 2.
			assertTrue(cycle(run, 82));
			assertEquals(2, player.index);
			// Set back to 0 so auto does not skip read pages in the checks that follow.
			data.settings.putInt("e_a_s_l", 0);
			run.playAll("type Mika, tap 110 372, wait 23");
			press(run, 22, 0);
			press(run, 31, 0);
			reach(run, 23, "prologue", 5);
			assertEquals(0, run.loop.stateMachine.getInputMode());
			press(run, 40, 0);
			// A hold of 1700 ms is the long press that starts skipping.
			run.playAll("wait 23, hold 160 300 1700");
			reach(run, 23, "night", 0);
			assertEquals(0, run.loop.stateMachine.getInputMode());
			run.play("hold 160 300 1700");
			reach(run, 23, "night", 3);
			assertEquals(0, run.loop.stateMachine.getInputMode());
			// skip-all goes on past unread pages, up to the chapter list
			run.playAll(NEXT + ", wait 23");
			press(run, 40, 0);
			reach(run, 23, "night", 5);
			// Reading night 5 starts a web page; getNextStartedActivity also consumes it.
			Intent web = shadowOf(run.activity).getNextStartedActivity();
			assertEquals("http://127.0.0.1/web/stars.html", web.getDataString());
			data.settings.putInt("t_s_a", 1);
			run.play("hold 160 300 1700");
			// State 80 is the chapter list, where skip-all stops.
			reach(run, 80, "night", 6);

			// the list closed, the last page, the credits: the script's end returns to the title
			run.play("tap 160 372");
			reach(run, 23, "night", 7);
			run.play(NEXT);
			// The credits run before the title returns, hence the longer wait.
			assertTrue(run.awaitCycle(11, 90000));
		} finally {
			run.stop();
		}
	}
}
