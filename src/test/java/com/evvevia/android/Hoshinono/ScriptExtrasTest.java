package com.evvevia.android.Hoshinono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.cyrodor.android.debug.ThemeCycle;
import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.graphics.PageProbe;
import com.cyrodor.android.graphics.Bounds;
import com.cyrodor.android.graphics.Row;
import com.cyrodor.android.novel.UiStrings;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.android.novel.ui.InputDialogWorker;
import com.cyrodor.android.sound.SoundManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LaunchAuthServer;

/**
 * The script's extras as a player meets them: text input, tips, web links, chapter list, credits,
 * album; the debug overlay and silent mode; the launch authentication that ends a refused boot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptExtrasTest {
	static final String TO_PAGE_0 = "tap 160 226, tap 210 372, tap 210 372, tap 210 372, tap 210 372, tap 160 372, wait 23";

	/**
	 * Reads a private field by reflection. Only fields declared on the object's own class are
	 * found, not inherited ones, so a missing name throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps the laid-out button that posts the event code (and index, if not -1). */
	static void press(EngineRun run, int code, int index) {
		// find has already tapped when it returns null. A non-null result is the list of buttons
		// on screen, put into the failure message.
		String seen = find(run, code, index);
		if (seen != null) {
			fail("no button " + code + "/" + index + " in state " + run.loop.getCycle() + ":" + seen);
		}
	}

	/** Taps the button; null if there was one, else the buttons there are. */
	static String find(EngineRun run, int code, int index) {
		// Rows are scanned in index order, and the first active row with the code (and the index,
		// unless index is negative) is tapped.
		Board board = run.loop.novelView.layers;
		String seen = "";
		for (int i = 0; i < board.rowCount; i++) {
			Row row = board.getRow(i);
			if (row.element != null && row.element.active && row.element.target.state == code && (index < 0 || row.element.target.index == index)) {
				Bounds r = PageProbe.boundsOf(row);
				// Taps the centre of the row's bounds, using integer division. Bounds of 100..140
				// by 200..230 give a tap at 120 215.
				int x = (r.left + r.right) / 2, y = (r.top + r.bottom) / 2;
				run.play("tap " + x + " " + y);
				return null;
			}
			// Every row with an element is listed as " state/index". A trailing "-" marks a button
			// that takes no input. Only rows before the match are listed.
			if (row.element != null) {
				seen += " " + row.element.target.state + "/" + row.element.target.index + (row.element.active ? "" : "-");
			}
		}
		return seen;
	}

	/**
	 * Both branches wait up to 60 s. The assertion message names the awaited state and the one
	 * reached.
	 */
	static void await(final EngineRun run, final int state) {
		// the input dialog's state takes no taps on the game's buttons
		assertTrue("state " + state + ", not " + run.loop.getCycle(), state == 82 ? EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				return run.loop.getCycle() == 82;
			}
		}, 60000) : run.awaitCycle(state, 60000));
	}

	/** Opens the input dialog the engine started, checks what it offers, answers and decides. */
	static void answer(EngineRun run, String title, String initial, String text) {
		// getNextStartedActivity removes the intent from the shadow's queue, so the dialog's
		// intent must be the next one the game started.
		Robolectric.buildActivity(InputDialogWorker.class, shadowOf(run.activity).getNextStartedActivity()).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		// The dialog title starts with the prompt followed by a newline, so only its first line is
		// compared.
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith(title + "\n"));
		assertEquals(initial, edit.getText().toString());
		edit.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pauses and resumes the game as the dialog's closing would. The run then plays a zero
		// sleep before the caller awaits the next state.
		run.controller.pause().resume();
		run.play("sleep 0");
	}

	static String browsed(EngineRun run) {
		// Takes the next started intent off the queue, so each call checks the next link opened.
		// If nothing was started, the intent is null and getAction throws.
		Intent intent = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** The sample settings with another value for a key. */
	static byte[] settings(String key, String value) {
		// Replaces the whole line "key<TAB>anything" in the sample settings. settings("debug",
		// "1") turns the debug line into "debug<TAB>1". If no line has the key, the bytes come
		// back unchanged. key is read as a regex and value as a replacement, so "$" or "\" in
		// either is interpreted.
		return new String(EngineRun.readSettings()).replaceAll("(?m)^" + key + "\t.*$", key + "\t" + value).getBytes();
	}

	@Test
	public void storyExtrasFromInputToAlbum() throws Exception {
		EngineRun run = EngineRun.start();
		try {
			await(run, 11);
			run.playAll(TO_PAGE_0 + ", tap 160 300, tap 160 300");
			// text input: prompt and default; an empty answer is refused, then trimmed and cut to 8
			await(run, 82);
			// An empty answer gets the failure message; closing it (70/0) brings the input back
			// with the same default.
			answer(run, "Your name?", "Sora", "");
			await(run, 80);
			assertEquals(UiStrings.dialogMessageUIInputFail, ChoiceMenu.bottomTexts[0]);
			press(run, 70, 0);
			await(run, 82);
			// The 13-character answer is trimmed to "Mikamikamika" (12 characters), then cut to
			// its first 8, "Mikamika".
			answer(run, "Your name?", "Sora", "  Mikamikamika  ");
			await(run, 80);
			assertEquals("\"Mikamika\" - is this right?", ChoiceMenu.bottomTexts[0]);
			press(run, 72, 0);
			await(run, 23);
			assertEquals("Mikamika", run.loop.dataStore.global.getString("NAME"));
			// The answer reaches both the global NAME variable and the text being shown.
			assertEquals("Mikamika", field(field(run.loop.novelView, "lineBuffer"), "text"));
			run.playAll("tap 160 300, tap 160 300");
			press(run, 40, 0);
			// tips: the tips button (event 9) opens the page's tips, a dialog page each
			run.playAll("tap 160 300, tap 160 300, sleep 1500");
			press(run, 9, 0);
			await(run, 80);
			assertEquals("Choices", ChoiceMenu.topTexts[0]);
			assertEquals("Your name", ChoiceMenu.topTexts[1]);
			press(run, 74, 0);
			press(run, 70, 0);
			await(run, 23);
			run.playAll("tap 160 300, tap 160 300, tap 160 300, tap 160 300");
			assertEquals("night", run.loop.dataStore.player.scriptName);
			press(run, 40, 0);
			await(run, 23);
			// the script's web command opens the browser
			assertEquals("http://127.0.0.1/web/stars.html", browsed(run));
			// chapter list: chapters read show their titles, the others are hidden
			run.play("tap 160 300");
			await(run, 80);
			assertEquals(UiStrings.dialogSubjectChapterList, ChoiceMenu.topTexts[0]);
			String list = ChoiceMenu.bottomTexts[0];
			// Read chapters show their numbered titles, an unread one shows the " -- ? ? ? --"
			// placeholder, and "Bonus" must not appear at all.
			assertTrue(list, list.indexOf("1. Morning") >= 0 && list.indexOf("2. Night") >= 0 && list.indexOf(" -- ? ? ? --") >= 0 && list.indexOf("Bonus") < 0);
			press(run, 70, 0);
			// credits: a tap does not skip them until they were seen to the end once
			run.play("tap 160 300");
			// Times the first credits, where the tap after the 5 s sleep must not end them. This
			// time is compared with the second roll below.
			long roll = System.currentTimeMillis();
			run.playAll("tap 160 300, sleep 5000, tap 160 240");
			await(run, 11);
			roll = System.currentTimeMillis() - roll;
			// _SCRS is set once the credits have been seen to the end, and it is what later lets a
			// tap skip them.
			assertTrue(run.loop.dataStore.global.isTrue("_SCRS"));

			// the title's website button; the album: the title's Extra after a clear
			press(run, 13, -1);
			press(run, 7, -1);
			assertEquals("http://127.0.0.1/web/", browsed(run));
			press(run, 6, -1);
			await(run, 61);
			// one page of entries; the one whose script was never read is locked
			assertEquals(" 48/0 48/1 48/2- 48/3- 10/0", find(run, 99, 0));
			press(run, 48, 0);
			await(run, 62);
			// the entry shows its images in turn, with its music
			Row row = run.loop.novelView.layers.getRow(0);
			// The row's text starts with its image paths, so the second image appears only after
			// the tap.
			assertTrue(row.toString(), row.toString().startsWith("cg/stars.tcj, ,"));
			assertEquals("bgm/night.ogg", field(run.loop.soundPlayer, "currentSound"));
			run.play("tap 160 240");
			assertTrue(row.toString(), row.toString().startsWith("cg/stars.tcj, cg/stars_2.tcj,"));
			run.play("tap 160 240");
			await(run, 61);
			press(run, 10, 0);
			await(run, 23);
			assertEquals("afterword", run.loop.dataStore.player.scriptName);
			// the page after the album draws its background again
			assertTrue(row.toString(), row.toString().startsWith("bg/night.tcj,"));
			long skipped = System.currentTimeMillis();
			run.playAll("tap 160 300, sleep 5000, tap 160 240");
			await(run, 11);
			skipped = System.currentTimeMillis() - skipped;
			// The skipped roll must finish at least 8 s sooner than the watched one. With a 20 000
			// ms watched roll, the skipped one must stay under 12 000 ms.
			assertTrue(roll + " ms, skipped " + skipped + " ms", skipped < roll - 8000);
		} finally {
			run.stop();
		}
	}

	@Test
	public void debugOverlayPagesAndSilentMode() throws Exception {
		EngineRun run = EngineRun.start(settings("debug", "1"));
		try {
			await(run, 11);
			// each tap in the top-left corner shows the next page of the overlay, then hides it
			String[] pages = { "[SYSTEM]", "[LOCAL DATA]", "[SCRIPT]", "[LAYERS]", "[CACHES] Bitmap", "[CACHES] File", "[ERRORS]" };
			// Seven taps show the seven pages in this order, each starting with its heading.
			for (int i = 0; i < pages.length; i++) {
				run.play("tap 30 8");
				String text = (String) field(field(run.loop.novelView, "debugPage"), "text");
				assertTrue(text, text.startsWith(pages[i]));
			}
			// An eighth tap hides the overlay, and the colour index is back at 0.
			run.play("tap 30 8");
			assertEquals(0, ThemeCycle.colorIndex);
			// silent mode: the ringer on vibrate mutes the music while e_m_o_m is on
			SoundManager sound = (SoundManager) field(run.loop.soundPlayer, "engine");
			// With e_m_o_m still off, vibrate mode leaves the music audible.
			run.play("ringer 1");
			assertTrue(sound.calculateMusicVolume() > 0f);
			run.loop.dataStore.settings.putInt("e_m_o_m", 1);
			run.play("ringer 1");
			// With e_m_o_m at 1, vibrate (1) and silent (0) both mute the music; only normal (2)
			// restores it.
			assertEquals(0f, sound.calculateMusicVolume(), 0f);
			run.play("ringer 2");
			assertTrue(sound.calculateMusicVolume() > 0f);
			run.play("ringer 0");
			assertEquals(0f, sound.calculateMusicVolume(), 0f);
			run.play("ringer 2");
			assertTrue(sound.calculateMusicVolume() > 0f);
		} finally {
			run.stop();
		}
	}

	/** Boots with the launch-authentication URL in `debug`: the error dialog shows, then the app ends. */
	static void bootRefused(String url, boolean expired) {
		EngineRun run = EngineRun.start(settings("debug", url));
		try {
			await(run, 80);
			// A server that answers with not-found gives the file-not-found message. A host that
			// cannot be resolved gives the unknown-host message.
			assertEquals(expired ? UiStrings.dialogMessageFileNotFoundError : UiStrings.dialogMessageUnknownHostError, ChoiceMenu.bottomTexts[0]);
			press(run, 70, 0);
			// Closing the error dialog finishes the activity, so a refused boot never reaches the
			// title.
			assertTrue(run.activity.isFinishing());
		} finally {
			run.stop();
			// a new process starts without it
			ThemeCycle.title = null;
		}
	}

	@Test
	public void launchAuthenticationRefusedOrUnreachableEndsTheApp() throws Exception {
		LaunchAuthServer server = new LaunchAuthServer();
		try {
			bootRefused(server.url("/auth/check"), true);
			// Exactly one check request per boot.
			assertEquals(1, server.requests);
		} finally {
			server.stop();
		}
		// A host under ".invalid" never resolves, so this boot reaches the unknown-host branch.
		bootRefused("http://launch-auth.invalid/check", false);
	}
}
