package com.cyrodor.android.novel;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.graphics.Animation;
import com.cyrodor.android.graphics.AnimationManager;
import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.database.condition.SaveSlot;
import com.cyrodor.android.novel.database.condition.Scene;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.novel.database.model.Settings2;
import com.cyrodor.android.novel.layout.NovelView;
import com.cyrodor.android.novel.layout.PositionCalculator;
import com.cyrodor.android.novel.sound.SoundPlayer;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.text.LineCursor;
import com.cyrodor.util.CursorIndex;

public final class ScreenUpdater {
	private boolean running = false;
	boolean waiting = false;
	
	/**
	 * The engine instance.
	 */
	NovelStateMachine engine;
	
	NovelView textLayer;
	AnimationManager effectPlayer;
	SoundPlayer soundPlayer;
	Settings2 settings;
	ScriptPlayer options;
	Scene scriptState;
	Board spriteLayer;
	
	
	ScreenUpdater(NovelStateMachine eng) {
		engine = eng;
		
		textLayer = engine.view;
		effectPlayer = engine.animator;
		soundPlayer = engine.sound;
		settings = engine.settings;
		options = engine.player;
		scriptState = engine.scene;
		spriteLayer = engine.board;
	}
	
	private final void updateText(boolean forFade, boolean dontWait) {
		try {
			textLayer.pauseRender();
			
			// Check for the conditions to show the text and its background.
			boolean validSelection = scriptState.isTextOnly();
			boolean validTextBG = scriptState.isAutoPlayable();
			
			// Show the text background unless we are only preparing a fade.
			if (!forFade && validTextBG) textLayer.showTextBackground();

			textLayer.setControlsVisible(validSelection, validTextBG);
			
			// If the text is not visible, show whatever is on the screen.
			if (!validSelection) {
				if (scriptState.waitType < 0) textLayer.drawView();
				return;
			}
			
			// The text speed.
			int textSpeed = settings.getInt("t_s");
			// Continued text always uses speed 1, and a page's own speed overrides both that and
			// the user setting.
			if (scriptState.hasVoiceFlag()) {
				textSpeed = 1;
			}
			if (scriptState.isTransitionValid()) {
				textSpeed = scriptState.transition;
			}
			
			// Only lay out the page when preparing a fade or skipping.
			if (forFade || engine.isSkipping()) {
				textLayer.layoutPage(scriptState.textName, scriptState.text, scriptState.textSub, scriptState.textColor, scriptState.hasTextFlag(), scriptState.hasVoiceFlag(), scriptState.getTextSize(), scriptState.textScale, textSpeed, true);
				
				// Fast skipping needs a text speed below 5 and both "e_s_a" and "e_m_a" turned on.
				boolean enableFastSkipping = settings.getInt("t_s") < 5;
				if (!settings.isTrue("e_s_a") || !settings.isTrue("e_m_a")) enableFastSkipping = false;

				if (!dontWait) {
					if (enableFastSkipping && !engine.isSkipping()) {
						textLayer.showMenu();
						
						if (options.rewinding) {
							effectPlayer.startTween(8, -3);
						} else {
							effectPlayer.startTween(8, -1);
						}
					
						engine.waitForTimer();
					} else {
						textLayer.drawView();
					}
				}
				
				return;
			}
			
			if (scriptState.imagePath == null) textLayer.showMenu();
			
			if (scriptState.hasVoiceFlag()) {
				// Draw the text shown before the added part first.
				if (scriptState.textSub != null) {
					// Continued page: lay out only the earlier part first, text minus the
					// trailing textSub, so the old text is already on screen before the new part
					// types in. Example: text "Hello there" with textSub " there" draws
					// "Hello". This needs textSub to be a suffix of text no longer than it,
					// or substring throws and the catch skips the rest of the page.
					textLayer.layoutPage(scriptState.textName, scriptState.text.substring(0, scriptState.text.length() - scriptState.textSub.length()), null, scriptState.textColor, scriptState.hasTextFlag(), scriptState.hasVoiceFlag(), scriptState.getTextSize(), scriptState.textScale, textSpeed, scriptState.hasVoiceFlag());
				}
				textLayer.showHistory();
			}

			final int highlight = textLayer.layoutPage(scriptState.textName, scriptState.text, scriptState.textSub, scriptState.textColor, scriptState.hasTextFlag(), scriptState.hasVoiceFlag(), scriptState.getTextSize(), scriptState.textScale, textSpeed, scriptState.hasVoiceFlag());
			
			if (highlight > 0) {
				if (scriptState.hasVoiceFlag()) {
					textLayer.setHighlight(1, highlight);
				}
				engine.waitForTimer();
			} else {
				textLayer.resetHighlight();
				textLayer.drawView();

				if (effectPlayer.isPending()) {
					engine.waitForTimer();
				}
			}
		} catch (Exception e) {
			DebugLog.logExceptionDetail("SCRIPT", "texts", e);
		}
	}

	private final void updateSounds(boolean forFade) {
		try {
			boolean needBGM = scriptState.isBgmChanged();
			boolean needSE = scriptState.isSeChanged();
			
			// A forced redraw gets past the early return even when nothing changed. In that case
			// both flags are false, so nothing is actually replayed.
			if (!engine.resumingSave && !needBGM && !needSE) return;
			
			if (needBGM) {
				if (scriptState.bgmPath == null) {
					// While skipping, the music stops with no fade.
					soundPlayer.fadeOut(engine.isSkipping() ? 0 : scriptState.getTimeLimit());
				} else {
					soundPlayer.setMusic(scriptState.bgmPath);
				}
			}
			if (needSE) {
				if (scriptState.sePath == null) {
					soundPlayer.stopVoice();
				} else {
					soundPlayer.playVoice(scriptState.sePath, scriptState.seLoop);
				}
			}
		} catch (Exception e) {
			DebugLog.logExceptionDetail("SCRIPT", "sounds", e);
		}
	}

	private final void updateImages(boolean forFade) {
		try {
			textLayer.pauseRender();
			textLayer.clearText();
			if (engine.resumingSave) {
				textLayer.reset();
			}
			
			final boolean switchScene = settings.isTrue("o_c_v");
			final boolean isNewBG = scriptState.isBgChanged();
			final int effectBG = isNewBG ? scriptState.resultCode : 0;
			boolean hasWebView = scriptState.hasOffset();
			boolean lightWebView = scriptState.hasImage();
			
			// Set the graphics.
			textLayer.setControlsVisible(false, !isNewBG && scriptState.isAutoPlayable());
			if (!forFade && !engine.isSkipping()) textLayer.showHistory();
			textLayer.refreshScreen();
			
			if (isNewBG) {
				if (scriptState.bgPath == null) {
					spriteLayer.clearSlot(0, 0);
				} else {
					spriteLayer.setSlotText(0, 0, 1, scriptState.bgPath);
				}
				// Only an overlay marked as behind sits on row 0 with the background. An overlay
				// in front is handled below on row 4.
				if (scriptState.effectIsBackground && scriptState.effectPath != null) {
					spriteLayer.setSlotText(0, 1, 1, scriptState.effectPath);
				} else {
					spriteLayer.clearSlot(0, 1);
				}
			}
			
			String[][] f = scriptState.selectionTable;
			
			// Characters use a 3 by 3 grid of slots placed on board rows 1 and up. Row 0 holds the
			// background, and row 4 holds the overlay drawn in front.
			for (int l = 0; l < 3; l++) {
				for (int r = 0; r < 3; r++) {
					int y = 1 + scriptState.getSlot(l);
					if (f[l][r] == null) {
						spriteLayer.clearSlot(y, r);
					} else {
						int sX = Scene.slotToType(l);
						spriteLayer.setSlotText(y, r, sX, f[l][r]);
					}
				}
			}
			
			// needsRefresh forces the front overlay to be set again even when the overlay did not
			// change. It is cleared once handled.
			if (scriptState.isEffectChanged() || textLayer.needsRefresh) {
				if (scriptState.effectPath != null && !scriptState.effectIsBackground) {
					spriteLayer.setSlotText(4, 0, 5, scriptState.effectPath);
				} else {
					spriteLayer.clearSlot(4, 0);
				}
				textLayer.needsRefresh = false;
			}

			if (scriptState.isImageChanged()) effectPlayer.cancelHold();
			textLayer.setCurtain(switchScene);
			
			// The transitions only run for a shown page.
			if (forFade || engine.isSkipping()) {
				return;
			}
			
			int highlightStart = 0;
			int highlightDuration = 1440;
			final boolean waitForClick;
			// A background change always waits for a click. Effect 1 uses fade start 2, and effect
			// 2 or a page marked to fade uses start 1.
			if (isNewBG) {
				switch (effectBG) {
				case 1: highlightStart = 2; break;
				case 2: highlightStart = 1; break;
				default:
					if (scriptState.effectIsBackground || options.baseLog.effectIsBackground) {
						highlightStart = 1;
						highlightDuration = 128;
					}
					break;
				}
				waitForClick = true;
			} else {
				waitForClick = false;
			}

			// With no background change, a scene switch that changes characters or the overlay
			// still gets a short fade with duration 128, unless an effect is about to play.
			if (!waitForClick && switchScene && (scriptState.isTableChanged() || scriptState.isEffectChanged()) && !hasWebView && !lightWebView) {
				highlightDuration = 128;
				highlightStart = 1;
			}
			
			// Turning off "e_s_a" cancels every transition and effect chosen above. This runs
			// after them so it always wins.
			if (!settings.isTrue("e_s_a")) {
				highlightStart = 0;
				hasWebView = false;
				lightWebView = false;
			}
			
			if (waitForClick) {
				textLayer.showMenu();
				textLayer.setHighlight(highlightStart, highlightDuration);
				engine.waitForTimer();
				// The fade already ran while waiting for the click, so it is cleared here and not
				// repeated in the branches below.
				highlightStart = 0;
			}

			if (switchScene && hasWebView) {
				textLayer.flushScreen();
				int animationToBegin = 5;
				switch (scriptState.offsetY) {
				case 0:
					animationToBegin = 5;
					break;
				case 1:
				case 2:
				case 3:
					animationToBegin = scriptState.getOtherSlot(scriptState.offsetY) + 1;
					break;
				case 4:
					animationToBegin = 4;
					break;
				case 5:
					animationToBegin = 6;
					break;
				case 6:
					textLayer.showMenu();
					animationToBegin = 7;
					break;
				default:
					break;
				}
				effectPlayer.startTween(animationToBegin, scriptState.offsetX);
				engine.waitForTimer();
			} else if (!waitForClick && (!switchScene || !lightWebView)) {
				if (highlightStart == 0) {
					textLayer.flushScreen();
					if (scriptState.textSub == null) textLayer.drawView();
				} else {
					textLayer.showMenu();
					textLayer.setHighlight(highlightStart, highlightDuration);
					engine.waitForTimer();
				}
			}

			if (!lightWebView) {
				textLayer.pauseRender();
			}
			
			showCharacterImage(true);
		} catch (Exception e) {
			DebugLog.logExceptionDetail("SCRIPT", "images", e);
		}
	}

	/**
	 * While credits are being skipped, the current effect is finished at once instead of waiting
	 * for input.
	 */
	private final void waitOrSkip() {
		if (waiting) {
			effectPlayer.finish();
			effectPlayer.apply();
		} else {
			engine.waitForTimer();
		}
	}
	
	/**
	 * Plays the whole credit roll in one blocking call, one entry per cursor step, and then
	 * returns to mode 0. running and waiting start cleared, and running turns on after the first
	 * entry's background is shown.
	 */
	private final void playCredits() {
		running = false;
		waiting = false;
		
		engine.setInputMode(4);
		
		textLayer.pauseRender();
		textLayer.refreshScreen();
		
		textLayer.showHistory();
		spriteLayer.resetAll();
		textLayer.setHighlight(1, 1600);
		engine.waitForTimer();
		
		textLayer.reloadSettings(false);
		if (settings.getInt("u_o") == 0) textLayer.applyUserOption();

		textLayer.showHistory();
		spriteLayer.setSlotText(1, 0, 60, "res/@credit/filter.tcp");

		int lastIcon = 0;
		spriteLayer.setSlotText(3, 0, 60, "res/@credit/frame.tcp");
		
		final CursorIndex cursor = scriptState.branchCursor;
		cursor.reset();
			
		do {
			// Get the next credit entry.
			SaveSlot saveSlot = scriptState.currentBranch();
			// The entry image slot is cleared before each entry so the previous entry never shows
			// through a background change.
			spriteLayer.clearSlot(2, 0);
			
			// Change the background when the entry group changes.
			if (saveSlot.slotNumber != lastIcon) {
				PositionCalculator.select(saveSlot.slotNumber);
	
				spriteLayer.setSlotText(0, 0, 1, saveSlot.key);
				textLayer.setHighlight(1, 1600);
				waitOrSkip();
	
				lastIcon = saveSlot.slotNumber;
			}
			running = true;
			
			textLayer.pauseRender();
			textLayer.showHistory();
			spriteLayer.setSlotText(2, 0, 60, saveSlot.fileName);
			
			switch (saveSlot.kind) {
			case 0: {
				textLayer.setHighlight(1, 1600);
				waitOrSkip();
				effectPlayer.restart(3200, false);
				waitOrSkip();

				textLayer.showHistory();
				spriteLayer.clearSlot(2, 0);
				textLayer.setHighlight(1, 1600);
				waitOrSkip();
				
				break;
			}
			
			case 1:
			case 2: {
				final int finalTop = spriteLayer.getSlotY(2, 0) + spriteLayer.getSlotHeight(2, 0);
				int startTop;
				
				final boolean startVisible;
				if (saveSlot.kind == 2) {
					startVisible = false;
					startTop = 0;
				} else {
					startVisible = true;
					startTop = -finalTop;
				}

				// Slides credit slot (2,0) from startTop to finalTop over 16 units per pixel of
				// travel. Type 1 starts one full height above its resting place, so a finalTop of
				// 300 gives startTop -300 and a duration of 16 * 600 = 9600. Type 2 starts at 0
				// and begins hidden.
				effectPlayer.startCustomTween(2, 0, finalTop, 0, startTop, 16 * Math.abs(startTop - finalTop), startVisible);

				textLayer.resetHighlight();
				waitOrSkip();

				// Clear the credit screen.
				if (saveSlot.kind == 2) {
					effectPlayer.restart(1600, false);
					waitOrSkip();
					
					textLayer.showHistory();
					spriteLayer.clearSlot(0, 0);
					spriteLayer.clearSlot(1, 0);
					spriteLayer.clearSlot(3, 0);
					textLayer.setHighlight(1, 1600);
					waitOrSkip();
					
					effectPlayer.restart(1600, false);
					waitOrSkip();
				}
				break;
			}
			}

			textLayer.showHistory();
		} while (cursor.advance());

		spriteLayer.resetAll();
		textLayer.setHighlight(1, 1600);
		engine.waitForTimer();
		scriptState.discard();
		
		textLayer.reloadSettings(true);
		if (settings.getInt("u_o") == 0) textLayer.applyOptions();
		
		// The first full viewing, done without skipping, records "_SCRS" so later credit rolls can
		// be skipped. Flow is paused once for that first viewing.
		if (!waiting && !engine.globals.isTrue("_SCRS")) {
			engine.globals.putInt("_SCRS", 1);
			engine.session.flush();
		}
		engine.setInputMode(0);
	}
	
	private final void flashScreen() {
		if (settings.isTrue("e_s_a")) {
			textLayer.pauseRender();
			textLayer.flushScreen();
			textLayer.setControlsVisible(false, false);
			spriteLayer.setSlotAlpha(28, 0, scriptState.fadeColor, 255);
			textLayer.drawView();
			// Holds the full screen flash for about 64 ms on the calling thread. An interrupt only
			// shortens the flash.
			try { Thread.sleep(64); } catch (InterruptedException e) {}
			spriteLayer.clearSlot(28, 0);
			textLayer.pauseRender();
		}
	}
	
	final int showChoiceMenu(int newCursor) {
		// create 2 StringCursor
		final LineCursor cursorHeader = new LineCursor();
		final LineCursor cursorEntry = new LineCursor();
		
		// The choice text splits into entries on "\t\t", and each entry splits on "\t" into a
		// label and then its value. The first entry opens the menu, and the rest are added to it.
		cursorHeader.setTextWithSeparator(GameData.getString(9, scriptState.extraFlags), "\t\t");
		
		// branches		
		boolean first = true;
		do {
			String label;
			cursorEntry.setTextWithSeparator(cursorHeader.getLine(), "\t");

			label = cursorEntry.getLine();
			cursorEntry.moveToNextLine();
			if (first) {
				ChoiceMenu.show(3, 0, label, cursorEntry.getLine());
				first = false;
			} else {
				ChoiceMenu.addItem(label, cursorEntry.getLine());
			}
		} while (cursorHeader.moveToNextLine());

		return engine.showDialog(newCursor, newCursor);
	}
	
	/**
	 * Renders the current page without transitions.
	 */
	final int renderForFade(boolean isForSceneChange) {
		try {
			updateSounds(true);
			updateImages(true);
			updateText(true, isForSceneChange);
			
			scriptState.commit();
		} catch (Exception ex) {
			DebugLog.logException("SCRIPT", ex);
		}
		// Always returns 32, even when rendering threw.
		return 32;
	}

	/**
	 * Back to the title screen.
	 */
	final void showTitle() {
		soundPlayer.stopVoice();
		soundPlayer.stop();
		textLayer.showHistory();
		spriteLayer.resetAll();
		textLayer.setHighlight(1, 500);
		engine.waitForTimer();
		
		int title = engine.globals.getInt("CLEARBG");
		// Values outside 0 to 1 fall back to 0 so the asset path arrays are never indexed out of
		// range.
		if (title < 0 || title > 1) title = 0;
		
		int clearBg = engine.globals.getInt("CLEARBGM");
		if (clearBg < 0 || clearBg > 1) clearBg = 0;
		soundPlayer.setMusic(UiAssetPaths.getTitleBgm(clearBg));
		
		final boolean swapTitleColumns = settings.isTrue("u_r");
		
		textLayer.showHistory();
		spriteLayer.setSlotText(0, 0, 30, UiAssetPaths.verticalBgPaths[title]);
		spriteLayer.setRowPhase(0, 0);

		// "u_r" swaps which side column art is used. updateTitleLayout must pick the same art.
		spriteLayer.setSlotText(1, 0, 30, swapTitleColumns ? UiAssetPaths.leftBgPaths[title] : UiAssetPaths.rightBgPaths[title]);
		spriteLayer.setRowPhase(1, 1);
		
		textLayer.clearText();
		textLayer.setHighlight(1, 1000);
		engine.waitForTimer();
		
		textLayer.showHistory();
		spriteLayer.setSlotText(0, 1, 30, "res/@title/v/logo.tcp");
		spriteLayer.setSlotText(1, 1, 30, swapTitleColumns ? "res/@title/h/l/logo.tcp" : "res/@title/h/r/logo.tcp");
		
		textLayer.clearText();
		textLayer.setHighlight(1, 500);
		engine.waitForTimer();
	}

	final int showListMenu(int newCursor) {
		int totalSize = engine.session.chapters.getCount();
		// Page count rounded up at eight entries per page. Example: 17 entries give 2 + 1 = 3
		// pages, and 0 entries give 0, which still opens a single page below.
		int fillPage = totalSize / 8 + (totalSize % 8 > 0 ? 1 : 0);
		
		// Fill the pages, eight entries each.
		if (fillPage <= 1) {
			ChoiceMenu.show(0, 0, UiStrings.dialogSubjectChapterList, engine.session.chapters.getText(1, 8));
		} else {
			ChoiceMenu.show(0, 3, UiStrings.dialogSubjectChapterList, engine.session.chapters.getText(1, 8));
			
			for (int i = 1; i < fillPage; i++) {
				// Entries are numbered from 1, so page i covers 1 + 8i to 8i + 8. Example: page 2
				// is entries 17 to 24.
				final int from = 1 + i * 8;
				final int to = from + 8 - 1;
				ChoiceMenu.addItem(UiStrings.dialogSubjectChapterList, engine.session.chapters.getText(from, to));
			}
		}
		
		return engine.showDialog(newCursor, newCursor);
	}

	final void updateTitleLayout() {
		int clearBg = engine.globals.getInt("CLEARBG");
		if (clearBg < 0 || clearBg > 1) clearBg = 0;
		if (settings.isTrue("u_r")) {
			spriteLayer.setSlotText(1, 0, 30, UiAssetPaths.leftBgPaths[clearBg]);
			spriteLayer.setSlotText(1, 1, 30, "res/@title/h/l/logo.tcp");
		} else {
			spriteLayer.setSlotText(1, 0, 30, UiAssetPaths.rightBgPaths[clearBg]);
			spriteLayer.setSlotText(1, 1, 30, "res/@title/h/r/logo.tcp");
		}
	}
	
	/**
	 * Starts the page's animation only when the animation changed, an animation is named, and both
	 * "o_c_v" and "e_s_a" are on. When afterAutoSave is set, it waits for the animation and hides
	 * the options for its duration unless animationLoop is -1.
	 */
	final void showCharacterImage(boolean afterAutoSave) {
		if (scriptState.isImageChanged()) {
			effectPlayer.cancelHold();
			if (scriptState.imagePath != null && settings.isTrue("o_c_v") && settings.isTrue("e_s_a")) {
				textLayer.flushScreen();
				int transitionY = 2;
				switch(scriptState.imageMode) {
				case 1: transitionY = 4; break;
				case 2: transitionY = 3; break;
				default: break;
				}
				effectPlayer.setHoldLabel(6, transitionY, scriptState.imagePath, ".tcp", scriptState.imageFlip, Animation.toTiles(scriptState.imageX));
				if (afterAutoSave) {
					if (scriptState.imageY != -1) textLayer.showOptions(false);
					engine.waitForTimer();
					if (scriptState.imageY != -1 && scriptState.waitType != 0) textLayer.showOptions(true);
				}
			}
		}
	}

	/**
	 * Returns 25 after a tap or key outside credits and 23 otherwise. During credits a key press
	 * keeps 23. Skipping bypasses vibration, flash and credits, but the page is still drawn once
	 * it is ready.
	 */
	final int update() {
		int newResult = 23;
		switch (engine.getInputMode()) {
		case 1:
			if (scriptState.hasBranches()) engine.interruptMode();
			newResult = 25;
			break;
		case 2:
		case 3:
			if (scriptState.hasBranches()) {
				engine.stopMode();
				break;
			}
			newResult = 25;
			break;
		default:
			break;
		}

		try {
			if (engine.isSkipping()) {
				textLayer.blinkCursor();
				engine.trackCaption();
			} else {
				if (scriptState.autoAdvance && settings.isTrue("o_v")) engine.activity.vibrate(scriptState.getDelay());
				if (scriptState.hasResult()) flashScreen();
				if (scriptState.hasBranches()) playCredits();
			}
			
			if (engine.isReadyForAdvance()) {
				updateSounds(false);
				updateImages(false);
				updateText(false, false);
				scriptState.commit();
			}
		} catch (Exception ex) {
			DebugLog.logException("SCRIPT", ex);
		}
		
		return newResult;
	}
	
	/**
	 * Credits can be skipped only while the roll is running, not already skipping, and after one
	 * full viewing.
	 */
	final boolean isCreditsSkippable() {
		return running && !waiting && engine.globals.isTrue("_SCRS");
	}
}
