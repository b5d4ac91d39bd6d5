package com.evvevia.android.Hoshinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.input.Element;
import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.UiAssetPaths;
import com.cyrodor.android.novel.database.model.ConfigTable;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.android.novel.ui.NovelUiController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Settings (70), restoring defaults (71), the control-type question (15-17), the guides, detailed
 * settings (72) and help (100), played from the title and from the in-game menu.
 * Screen places: settings tabs y 66 (text 42, sound 120, ui 200, other 275), rows y 176/215/254/293,
 * More 50 450, Back 270 450; dialog buttons y 372 (yes 110, no/next 210, single 160).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	static final String TO_FIRST_PAGE = "tap 160 226, tap 210 372, tap 210 372, tap 210 372, tap 210 372, tap 160 372, wait 23";

	/** The button of a settings row, by its key. */
	static Element row(EngineRun run, String key) {
		Board board = run.loop.novelView.layers;
		for (int i = 12; i <= 27; i++) {
			Element e = board.getRow(i).element;
			// Rows are matched by their setting key, which is held in the target's label. Only
			// rows 12 to 27 are searched.
			if (e != null && key.equals(e.target.label)) {
				return e;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Errors the engine logged. */
	static List errors() {
		List list = new ArrayList();
		List logs = ShadowLog.getLogs();
		for (int i = 0; i < logs.size(); i++) {
			ShadowLog.LogItem item = (ShadowLog.LogItem) logs.get(i);
			// Keeps entries of level ERROR and above that carry a tag. Each is formatted "tag:
			// message".
			if (item.type >= android.util.Log.ERROR && item.tag != null) {
				list.add(item.tag + ": " + item.msg);
			}
		}
		return list;
	}

	/** Boots; the sound players made go to the list. */
	static EngineRun start(final List players) {
		// Registered before the start, so the first player created, players.get(0), is the title's
		// music player.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		EngineRun run = EngineRun.start();
		assertTrue(run.awaitCycle(11, 60000));
		return run;
	}

	@Test
	public void settingsDefaultsControlTypeGuidesDetailsAndHelpFromTheTitle() {
		final List players = new ArrayList();
		EngineRun run = start(players);
		try {
			NovelUiController ui = run.loop.uiController;
			ConfigTable settings = run.loop.dataStore.settings;
			ShadowMediaPlayer music = (ShadowMediaPlayer) players.get(0);

			// settings: tabs by button and by swipe; a gauge steps down on its left half, up on
			// its right; value images follow; volume, orientation take effect at once
			run.play("swipe 160 300 160 100");
			// Read after the swipe and before the settings open, to check later that the title
			// comes back unchanged.
			int titleColor = run.screen.getPixel(10, 400);
			run.play("tap 160 257");
			assertEquals(70, run.loop.getCycle());
			run.playAll("tap 250 176, tap 50 215");
			// t_s goes up one from the default 3 to 4 with a right-half tap; t_a_s goes down one
			// to 2. The row's image path carries the new value.
			assertEquals(4, settings.getInt("t_s"));
			assertEquals(2, settings.getInt("t_a_s"));
			assertEquals("ui/config/gauge/2.tcp", row(run, "t_a_s").hint);
			run.playAll("tap 120 66, tap 50 176");
			assertEquals(1, ui.modeCursor.getIndex());
			assertEquals(2, settings.getInt("s_m_v"));
			// The music volume follows s_m_v at 0.2 a step here: 2 gives 0.4, and after the
			// restore, 3 gives 0.6.
			assertEquals(0.4f, music.getLeftVolume(), 0.001f);
			run.playAll("swipe 250 250 60 250, tap 250 293, tap 250 293");
			assertEquals(2, ui.modeCursor.getIndex());
			assertEquals(2, settings.getInt("u_o"));
			assertTrue(row(run, "u_o").hint.endsWith("ui_orientation_2.tcp"));
			// u_o 2 requests landscape at once, without a restart.
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, run.activity.getRequestedOrientation());
			run.playAll("tap 275 66, tap 160 215");
			assertEquals(3, ui.modeCursor.getIndex());
			assertEquals(0, settings.getInt("o_v"));
			assertEquals("ui/config/check/0.tcp", row(run, "o_v").hint);

			// restore defaults: the init row asks (preset 10), yes restores every key (71 -> 70)
			run.play("tap 160 293");
			assertEquals(80, run.loop.getCycle());
			run.playAll("tap 110 372, wait 70");
			// Yes on the restore dialog brings back every key: t_s 3, s_m_v 3, o_v 1, u_o 0.
			assertEquals(3, settings.getInt("t_s"));
			assertEquals(3, settings.getInt("s_m_v"));
			assertEquals(1, settings.getInt("o_v"));
			assertEquals(0, settings.getInt("u_o"));
			assertEquals(0.6f, music.getLeftVolume(), 0.001f);

			// control type: the slides (15), the direction (16), then the guide of the new type (17)
			run.playAll("tap 200 66, tap 160 176, tap 218 323, tap 218 382, tap 218 382");
			assertEquals(1, settings.getInt("u_t_t"));
			assertEquals(UiAssetPaths.caseTouchType1Image, ChoiceMenu.hints[1]);
			run.playAll("tap 160 372, tap 160 372, tap 160 372, tap 210 372, wait 70");
			assertTrue(row(run, "u_t_t").hint.endsWith("ui_touch_type_1.tcp"));
			// guides: the help row shows the guide of the type in use (preset 51)
			run.play("tap 160 215");
			assertEquals(80, run.loop.getCycle());
			assertEquals(UiAssetPaths.caseTouchType1Image, ChoiceMenu.hints[1]);
			run.playAll("tap 210 372, tap 210 372, tap 210 372, tap 210 372, wait 70");

			// detailed settings: three tabs by button and swipe, each row steps or toggles; the
			// last tab of each screen is kept (globals _SLCC, _SLCE, written to the save database)
			run.playAll("tap 50 450, tap 160 176");
			assertEquals(72, run.loop.getCycle());
			assertEquals(0, settings.getInt("e_q_b"));
			run.playAll("tap 97 52, tap 250 215");
			assertEquals(1, ui.configCursor.getIndex());
			assertEquals(1, settings.getInt("e_a_s_l"));
			run.playAll("swipe 250 250 60 250, tap 50 293");
			assertEquals(2, ui.configCursor.getIndex());
			assertEquals(1, settings.getInt("e_m_k"));
			assertTrue(row(run, "e_m_k").hint.endsWith("ex_menu_key_1.tcp"));
			// Back twice: detailed settings return to settings (70), then settings return to the
			// title (12).
			run.playAll("tap 270 450, wait 70, tap 270 450, wait 12");
			// the title comes back as it was, without the settings' top bar
			assertEquals(titleColor, run.screen.getPixel(10, 400));
			// Opened read-only. Both globals hold the index of the last tab used on their screen,
			// 2 in each case here.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(run.activity.getDatabasePath("ply.db").getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("SELECT _SLCC, _SLCE FROM global", null);
			assertTrue(c.moveToFirst());
			assertEquals(2, c.getInt(0));
			assertEquals(2, c.getInt(1));
			c.close();
			db.close();

			// help: three pages by tab and swipe; each entry opens its help dialog (70-78)
			run.play("tap 280 443");
			assertEquals(100, run.loop.getCycle());
			run.playAll("tap 160 217");
			assertEquals(UiAssetPaths.caseMainNextCompImg, ChoiceMenu.hint);
			run.playAll("tap 160 372, tap 158 86, swipe 250 250 60 250, tap 160 260");
			assertEquals(2, ui.helpCursor.getIndex());
			assertEquals(UiAssetPaths.caseConfigChangeNoneImg, ChoiceMenu.hint);
			// with a help URL set, the help button opens it in the browser
			run.playAll("tap 110 372, tap 270 450, wait 12");
			ConfigStore.set("help", "http://127.0.0.1/help/");
			// Cleared so the next started intent is the help link and not one queued earlier.
			shadowOf(run.activity).clearNextStartedActivities();
			run.play("tap 280 443");
			Intent intent = shadowOf(run.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://127.0.0.1/help/", intent.getDataString());
			// Opening the help URL leaves the state on the title page instead of entering the help
			// screen.
			assertEquals(12, run.loop.getCycle());
			// Any error the engine logged during the whole run fails the test, with the messages
			// shown.
			assertEquals("[]", errors().toString());
		} finally {
			run.stop();
		}
	}

	@Test
	public void settingsFromTheInGameMenuTakeEffectOnThePage() {
		EngineRun run = start(new ArrayList());
		try {
			ConfigTable settings = run.loop.dataStore.settings;
			run.playAll(TO_FIRST_PAGE);
			int windowColor = run.screen.getPixel(250, 400);
			// menu -> settings: text speed slowest, text window clear, characters hidden, no
			// vibration, no confirm dialogs; back to the menu, back to the page
			run.playAll("key menu, tap 238 226");
			assertEquals(70, run.loop.getCycle());
			// Three left-half taps take t_s from 3 down to 0, its lowest value.
			run.playAll("tap 50 176, tap 50 176, tap 50 176, tap 50 254, tap 50 254, tap 50 254");
			run.playAll("tap 275 66, tap 160 176, tap 160 215, tap 160 254, tap 270 450");
			assertEquals(40, run.loop.getCycle());
			run.play("tap 270 450");
			assertEquals(23, run.loop.getCycle());
			assertEquals(0, settings.getInt("t_s"));
			assertNotEquals(windowColor, run.screen.getPixel(250, 400));

			// the next page (a character, a vibration) types at the new speed
			EngineRun.touch(MotionEvent.ACTION_DOWN, "160", "300");
			EngineRun.touch(MotionEvent.ACTION_UP, "160", "300");
			long start = System.currentTimeMillis();
			final EngineRun r = run;
			assertTrue(EngineRun.await(new EngineRun.Condition() {
				public boolean holds() {
					return r.loop.getCycle() == 22;
				}
			}, 5000));
			assertTrue(run.awaitCycle(23, 20000));
			// At the slowest speed the next page takes at least 1 s from the tap to the end of
			// typing (state 23).
			assertTrue("typed slowly", System.currentTimeMillis() - start >= 1000);
			Vibrator vibrator = (Vibrator) run.activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
			assertFalse(shadowOf(vibrator).getMilliseconds() + " " + errors(), shadowOf(vibrator).isVibrating());
			// the character's colour (chara/aoi.tcp)
			int pink = 0;
			// Samples every fourth pixel in both directions and counts those within 23 of the
			// character's colour in each channel. Any match means the character was drawn.
			for (int y = 0; y < run.screen.getHeight(); y += 4) {
				for (int x = 0; x < run.screen.getWidth(); x += 4) {
					int c = run.screen.getPixel(x, y);
					if (Math.abs(Color.red(c) - 0xd9) < 24 && Math.abs(Color.green(c) - 0x73) < 24
							&& Math.abs(Color.blue(c) - 0x9b) < 24) {
						pink++;
					}
				}
			}
			assertEquals("no character drawn", 0, pink);
			// to the title without the confirm dialog
			run.playAll("key menu, tap 50 450, wait 11");
			assertEquals("[]", errors().toString());
		} finally {
			run.stop();
		}
	}
}
