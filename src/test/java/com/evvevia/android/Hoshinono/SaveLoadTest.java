package com.evvevia.android.Hoshinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.cyrodor.android.graphics.PageProbe;
import com.cyrodor.android.graphics.Bounds;
import com.cyrodor.android.graphics.Row;
import com.cyrodor.android.input.Element;
import com.cyrodor.android.novel.UiStrings;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.sound.SoundPlayer;
import com.cyrodor.android.novel.ui.ChoiceMenu;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The in-game menu, bookmarks (save and load) and the choice history, played as a player does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	/**
	 * Screen coordinates from the title to the first page; a layout change moves these taps off
	 * their buttons.
	 */
	static final String TO_FIRST_PAGE = "tap 160 226, tap 210 372, tap 210 372, tap 210 372, tap 210 372, tap 160 372, wait 23";
	/** Menu button, then the menu's Load, Save, History and Reset; OK, Yes, No; the first slot. */
	static final String MENU = "tap 42 447", LOAD = "tap 80 88", SAVE = "tap 238 88", HISTORY = "tap 80 226",
			RESET = "tap 52 450", OK = "tap 160 372", YES = "tap 110 372", NO = "tap 210 372", SLOT = "tap 160 188";

	/** The element of the shown button that posts the code (and index, for slots), or null. */
	static Element button(EngineRun run, int code, int index) {
		// Same row range as the title screen's buttons; slots are matched by both code and index.
		for (int i = 12; i <= 27; i++) {
			Row row = run.loop.novelView.layers.getRow(i);
			if (row.element != null && row.element.target.state == code && row.element.target.index == index) {
				return row.element;
			}
		}
		return null;
	}

	static boolean enabled(EngineRun run, int code) {
		// A missing button throws here instead of reading as disabled.
		return button(run, code, 0).active;
	}

	/** The background shows the garden (green) rather than the room (brown). */
	static boolean garden(EngineRun run) {
		// One pixel at (10, 60) tells the two backgrounds apart: green above red means the garden.
		int c = run.screen.getPixel(10, 60);
		return Color.green(c) > Color.red(c);
	}

	/** The music the sound player was last told to play. */
	static String music(EngineRun run) throws Exception {
		// currentSound is private, so it is read by reflection.
		Field f = SoundPlayer.class.getDeclaredField("currentSound");
		f.setAccessible(true);
		return (String) f.get(run.loop.soundPlayer);
	}

	@Test
	public void savesAndLoadsBookmarksAndChoiceHistory() throws Exception {
		EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			DataStore session = run.loop.dataStore;
			run.playAll(TO_FIRST_PAGE + ", swipe 160 400 160 100");
			// the menu (a swipe up): nothing saved yet, so Load and History are off; Save is on
			assertEquals(40, run.loop.getCycle());
			assertTrue(enabled(run, 33));
			assertTrue(!enabled(run, 3) && !enabled(run, 34));
			// name input, then the choice page saves a choice-history row; the garden sets TRUST
			run.playAll("tap 270 450, tap 160 300, tap 160 300, type Mika, " + YES
					+ ", tap 160 300, tap 160 300, tap 160 300, tap 160 166");
			// Page index 6 is the garden page after the choice.
			assertEquals(6, session.player.index);
			assertEquals(2, session.local.getInt("TRUST"));
			assertTrue(garden(run));
			// save: a quick save to the oldest slot and its result dialog
			run.playAll(MENU + ", " + SAVE);
			assertEquals(80, run.loop.getCycle());
			// With free slots, Save appends without asking for a slot.
			assertEquals(UiStrings.dialogSubjectSaveAppend, ChoiceMenu.topTexts[0]);
			run.playAll(OK + ", " + MENU);
			// this page is saved: Save is off until the next page
			assertTrue(enabled(run, 3) && enabled(run, 34) && !enabled(run, 33));
			// the choice history resumes the choice page, before TRUST was set
			run.playAll(HISTORY + ", " + SLOT + ", " + YES);
			// Index 5 is the choice page, one before the garden; TRUST is back to 0 there.
			assertEquals(23, run.loop.getCycle());
			assertEquals(5, session.player.index);
			assertTrue(session.player.scene.hasSelections());
			assertEquals(0, session.local.getInt("TRUST"));
			assertTrue(!garden(run));
			// the bookmark shows its caption and thumbnail, and its confirm shows the caption
			run.playAll(MENU + ", " + LOAD);
			// Cycle 50 is the Load screen; code 41 with index 0 is the first slot.
			assertEquals(50, run.loop.getCycle());
			Element slot = button(run, 41, 0);
			assertNotNull(slot);
			assertTrue(slot.style.text, slot.style.text.startsWith("1. Morning\nThe garden still smells"));
			Bitmap thumb = BitmapFactory.decodeByteArray(slot.iconData, 0, slot.iconData.length);
			// The thumbnail is stored as encoded bytes and decodes to 60 by 60.
			assertEquals(60, thumb.getWidth());
			assertEquals(60, thumb.getHeight());
			run.play(SLOT);
			assertTrue(ChoiceMenu.bottomTexts[0], ChoiceMenu.bottomTexts[0].startsWith("1. Morning\nThe garden"));
			run.play(YES);
			assertEquals(23, run.loop.getCycle());
			assertEquals(6, session.player.index);
			assertEquals(2, session.local.getInt("TRUST"));
			assertTrue(garden(run));
			// from the title: Reset, confirm, then the title's Load
			run.playAll(MENU + ", " + RESET + ", " + YES + ", wait 11, tap 160 304, " + SLOT + ", " + YES);
			assertEquals(23, run.loop.getCycle());
			assertEquals("prologue", session.player.scriptName);
			assertEquals(6, session.player.index);
			assertTrue(garden(run));
			assertTrue(music(run), music(run).endsWith("bgm/day.ogg"));
			// saving the loaded page again replaces its bookmark rather than adding one
			run.playAll(MENU + ", " + SAVE + ", " + OK);
			// Only one bookmark row exists after saving the same page twice.
			assertEquals(1, session.countRows(1));
		} finally {
			run.stop();
		}
	}

	/** Taps the middle of the shown button that posts the code and index. */
	static void tap(EngineRun run, int code, int index) {
		for (int i = 12; i <= 27; i++) {
			Row row = run.loop.novelView.layers.getRow(i);
			if (row.element != null && row.element.target.state == code && row.element.target.index == index) {
				Bounds b = PageProbe.boundsOf(row);
				// Integer midpoint, e.g. left 100 and right 221 give x 160.
				run.play("tap " + (b.left + b.right) / 2 + " " + (b.top + b.bottom) / 2);
				return;
			}
		}
		throw new AssertionError("no button " + code + "/" + index);
	}

	@Test
	public void fullBookmarksOfferToChooseSlotsAndOverwriteOne() {
		EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			DataStore session = run.loop.dataStore;
			run.playAll(TO_FIRST_PAGE + ", tap 160 300");
			// 40 bookmarks at other pages fill the column
			for (int i = 0; i < 40; i++) {
				session.local.putInt("_scpg", 100 + i);
				session.saveNew(1, null);
			}
			// Writes the player's real page back over the last fake _scpg; the overwrite below
			// then records page 1.
			session.local.savePage(session.player);
			// the one-time warning, then the offer to choose slots
			run.playAll(MENU + ", " + SAVE);
			assertEquals(UiStrings.dialogSubjectSaveConfirm, ChoiceMenu.topTexts[0]);
			// _GSVT marks the warning as shown, so it is not shown on the next save.
			assertEquals(1, session.global.getInt("_GSVT"));
			run.play(NO);
			assertEquals(UiStrings.dialogSubjectSaveConfirm2, ChoiceMenu.topTexts[0]);
			run.play(YES);
			// Cycle 53 is the slot choice, now remembered in the e_s_t setting.
			assertEquals(53, run.loop.getCycle());
			assertEquals(1, session.settings.getInt("e_s_t"));
			assertEquals(1, session.global.getInt("_GSVT"));
			// ten slot pages: a swipe turns one, a tab picks one
			assertNotNull(button(run, 60, 9));
			// A right-to-left swipe moves to the next page.
			run.play("swipe 300 240 100 240");
			assertEquals(1, run.loop.uiController.mainCursor.getIndex());
			tap(run, 60, 0);
			assertEquals(0, run.loop.uiController.mainCursor.getIndex());
			// a used slot asks to be overwritten, then the result dialog
			tap(run, 41, 0);
			assertEquals(UiStrings.dialogSubjectSaveConfirm3, ChoiceMenu.topTexts[0]);
			run.play(YES);
			assertEquals(UiStrings.dialogSubjectSaveAppend, ChoiceMenu.topTexts[0]);
			run.playAll(OK + ", " + MENU + ", " + LOAD);
			assertEquals(1, session.slotAt(0).getSlot());
			assertEquals(1, session.slotAt(0).getInt("_scpg"));
		} finally {
			run.stop();
		}
	}
}
