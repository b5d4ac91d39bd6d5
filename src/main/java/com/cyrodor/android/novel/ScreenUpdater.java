/*
 * Turns the current Scene of a NovelStateMachine into board slots, view drawing, animator tweens
 * and sound changes. update() is the per-step entry point: it picks the next state from the input
 * mode, runs side effects such as vibration, a flash or the credits, then runs updateSounds,
 * updateImages and updateText in that order and commits the scene. renderForFade runs the same
 * three steps without transitions. Several steps block on stateMachine.waitForTimer() in the
 * middle of drawing. The running and waiting flags are shared between playCredits, waitOrSkip and
 * isCreditsSkippable.
 */
package com.cyrodor.android.novel;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.graphics.Animation;
import com.cyrodor.android.graphics.AnimationManager;
import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.database.condition.SaveSlot;
import com.cyrodor.android.novel.database.condition.Scene;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.novel.database.model.ConfigTable;
import com.cyrodor.android.novel.layout.NovelView;
import com.cyrodor.android.novel.layout.PositionCalculator;
import com.cyrodor.android.novel.sound.SoundPlayer;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.text.LineCursor;
import com.cyrodor.util.CursorIndex;

public final class ScreenUpdater {
	/**
	 * Set false when the credits start and true once the first credit entry is drawn; read only by
	 * isCreditsSkippable.
	 */
	private boolean running = false;
	/**
	 * When true, waitOrSkip jumps each credit animation to its end instead of blocking;
	 * playCredits clears it on entry.
	 */
	boolean waiting = false;
	
	/**
	 * The state machine this updater draws for.
	 */
	NovelStateMachine stateMachine;
	
	NovelView view;
	AnimationManager animator;
	SoundPlayer soundPlayer;
	ConfigTable settings;
	ScriptPlayer player;
	Scene scene;
	Board board;
	
	
	/**
	 * Copies the collaborators from the state machine once, so they must already be set on it;
	 * later reassignment there is not seen here.
	 */
	ScreenUpdater(NovelStateMachine stateMachine) {
		this.stateMachine = stateMachine;
		
		view = stateMachine.view;
		animator = stateMachine.animator;
		soundPlayer = stateMachine.sound;
		settings = stateMachine.settings;
		player = stateMachine.player;
		scene = stateMachine.scene;
		board = stateMachine.board;
	}
	
	/**
	 * Rendering is paused first and resumed by the drawing calls below. forFade lays out the page
	 * without transitions, and dontWait also suppresses the tween or draw that follows. Any
	 * exception is logged and swallowed, which can leave the page partly drawn.
	 */
	private final void updateText(boolean forFade, boolean dontWait) {
		try {
			view.pauseRender();
			
			// Check for the conditions to show the text and its background.
			boolean textVisible = scene.isTextOnly();
			boolean backgroundVisible = scene.isAutoPlayable();
			
			// Show the text background unless we are only preparing a fade.
			if (!forFade && backgroundVisible) view.showTextBackground();

			view.setControlsVisible(textVisible, backgroundVisible);
			
			// If the text is not visible, show whatever is on the screen.
			if (!textVisible) {
				// Only a negative waitType redraws here; otherwise the screen stays as it is.
				if (scene.waitType < 0) view.drawView();
				return;
			}
			
			// The text speed.
			int textSpeed = settings.getInt("t_s");
			if (scene.hasVoiceFlag()) {
				textSpeed = 1;
			}
			if (scene.isTransitionValid()) {
				textSpeed = scene.transition;
			}
			
			// Only lay out the page when preparing a fade or skipping.
			if (forFade || stateMachine.isSkipping()) {
				view.layoutPage(scene.textName, scene.text, scene.textSub, scene.textColor, scene.hasTextFlag(), scene.hasVoiceFlag(), scene.getTextSize(), scene.textScale, textSpeed, true);
				
				// Fast skipping needs t_s below 5 and both e_s_a and e_m_a on. Example: t_s 4 with
				// both on enables it; t_s 5 never does.
				boolean enableFastSkipping = settings.getInt("t_s") < 5;
				if (!settings.isTrue("e_s_a") || !settings.isTrue("e_m_a")) enableFastSkipping = false;

				if (!dontWait) {
					// Inside this branch, not skipping means the fade path, so only a fade runs
					// tween 8: argument -3 while rewinding, otherwise -1, then it blocks until the
					// tween ends.
					if (enableFastSkipping && !stateMachine.isSkipping()) {
						view.showMenu();
						
						if (player.rewinding) {
							animator.startTween(8, -3);
						} else {
							animator.startTween(8, -1);
						}
					
						stateMachine.waitForTimer();
					} else {
						view.drawView();
					}
				}
				
				return;
			}
			
			// The menu is shown here only for pages without an image.
			if (scene.imagePath == null) view.showMenu();
			
			if (scene.hasVoiceFlag()) {
				// Draw the text shown before the added part first.
				if (scene.textSub != null) {
					// Continued page: lay out only the earlier part first, text minus the
					// trailing textSub, so the old text is already on screen before the new part
					// types in. Example: text "Hello there" with textSub " there" draws
					// "Hello". This needs textSub to be a suffix of text no longer than it,
					// or substring throws and the catch skips the rest of the page.
					view.layoutPage(scene.textName, scene.text.substring(0, scene.text.length() - scene.textSub.length()), null, scene.textColor, scene.hasTextFlag(), scene.hasVoiceFlag(), scene.getTextSize(), scene.textScale, textSpeed, scene.hasVoiceFlag());
				}
				view.showHistory();
			}

			// A positive result sets a highlight (voice pages only) and blocks. Otherwise the page
			// is drawn at once, and the code waits only if the animator still has something
			// pending.
			final int highlight = view.layoutPage(scene.textName, scene.text, scene.textSub, scene.textColor, scene.hasTextFlag(), scene.hasVoiceFlag(), scene.getTextSize(), scene.textScale, textSpeed, scene.hasVoiceFlag());
			
			if (highlight > 0) {
				if (scene.hasVoiceFlag()) {
					view.setHighlight(1, highlight);
				}
				stateMachine.waitForTimer();
			} else {
				view.resetHighlight();
				view.drawView();

				if (animator.isPending()) {
					stateMachine.waitForTimer();
				}
			}
		} catch (Exception e) {
			DebugLog.logExceptionDetail("SCRIPT", "texts", e);
		}
	}

	private final void updateSounds(boolean forFade) {
		try {
			// Returns early unless the BGM or SE changed or a save is being resumed.
			boolean needBGM = scene.isBgmChanged();
			boolean needSE = scene.isSeChanged();
			
			if (!stateMachine.resumingSave && !needBGM && !needSE) return;
			
			if (needBGM) {
				if (scene.bgmPath == null) {
					// A null BGM fades out; while skipping the fade time is 0, so the music stops
					// at once.
					soundPlayer.fadeOut(stateMachine.isSkipping() ? 0 : scene.getTimeLimit());
				} else {
					soundPlayer.setMusic(scene.bgmPath);
				}
			}
			if (needSE) {
				if (scene.sePath == null) {
					// The SE uses the voice channel: null stops it, otherwise it plays with
					// seLoop.
					soundPlayer.stopVoice();
				} else {
					soundPlayer.playVoice(scene.sePath, scene.seLoop);
				}
			}
		} catch (Exception e) {
			DebugLog.logExceptionDetail("SCRIPT", "sounds", e);
		}
	}

	/**
	 * Order: clear the text, reset the view on resume, fill the board slots, then run transitions
	 * (shown pages only), then the character image.
	 */
	private final void updateImages(boolean forFade) {
		try {
			view.pauseRender();
			view.clearText();
			if (stateMachine.resumingSave) {
				view.reset();
			}
			
			final boolean switchScene = settings.isTrue("o_c_v");
			final boolean isNewBG = scene.isBgChanged();
			// The background effect code only matters for a new background and is 0 otherwise.
			final int effectBG = isNewBG ? scene.resultCode : 0;
			boolean hasTween = scene.hasOffset();
			boolean hasAnimation = scene.hasImage();
			
			// Set the graphics.
			view.setControlsVisible(false, !isNewBG && scene.isAutoPlayable());
			if (!forFade && !stateMachine.isSkipping()) view.showHistory();
			view.refreshScreen();
			
			// Row 0 holds the background in slot 0 and a background-type effect in slot 1. Each
			// slot is cleared when it does not apply, so stale images do not linger.
			if (isNewBG) {
				if (scene.bgPath == null) {
					board.clearSlot(0, 0);
				} else {
					board.setSlotText(0, 0, 1, scene.bgPath);
				}
				if (scene.effectIsBackground && scene.effectPath != null) {
					board.setSlotText(0, 1, 1, scene.effectPath);
				} else {
					board.clearSlot(0, 1);
				}
			}
			
			String[][] characters = scene.characterTable;
			
			// Each of three positions has three slots, placed on board row 1 +
			// scene.getSlot(position). Null entries clear their slot so removed characters vanish.
			// The table must be at least 3 by 3.
			for (int position = 0; position < 3; position++) {
				for (int slot = 0; slot < 3; slot++) {
					int row = 1 + scene.getSlot(position);
					if (characters[position][slot] == null) {
						board.clearSlot(row, slot);
					} else {
						int type = Scene.slotToType(position);
						board.setSlotText(row, slot, type, characters[position][slot]);
					}
				}
			}
			
			// The foreground effect lives in row 4 slot 0 as type 5. It is rewritten when it
			// changed or the view asked for a refresh, and the request is then cleared.
			if (scene.isEffectChanged() || view.needsRefresh) {
				if (scene.effectPath != null && !scene.effectIsBackground) {
					board.setSlotText(4, 0, 5, scene.effectPath);
				} else {
					board.clearSlot(4, 0);
				}
				view.needsRefresh = false;
			}

			if (scene.isImageChanged()) animator.cancelHold();
			view.setCurtain(switchScene);
			
			// The transitions only run for a shown page.
			if (forFade || stateMachine.isSkipping()) {
				return;
			}
			
			// A new background always waits. Effect 1 gives start 2 and effect 2 gives start 1.
			// Otherwise, if this or the previous scene has a background-type effect, it uses start
			// 1 for 128; if not, start stays 0 (no highlight) with 1440.
			int highlightStart = 0;
			int highlightDuration = 1440;
			final boolean waitForClick;
			if (isNewBG) {
				switch (effectBG) {
				case 1: highlightStart = 2; break;
				case 2: highlightStart = 1; break;
				default:
					if (scene.effectIsBackground || player.previousScene.effectIsBackground) {
						highlightStart = 1;
						highlightDuration = 128;
					}
					break;
				}
				waitForClick = true;
			} else {
				waitForClick = false;
			}

			// Same background, curtain on, and the table or effect changed with no tween or
			// animation: a short 128 highlight with start 1.
			if (!waitForClick && switchScene && (scene.isTableChanged() || scene.isEffectChanged()) && !hasTween && !hasAnimation) {
				highlightDuration = 128;
				highlightStart = 1;
			}
			
			// With e_s_a off, the highlight, tween and animation are all dropped.
			if (!settings.isTrue("e_s_a")) {
				highlightStart = 0;
				hasTween = false;
				hasAnimation = false;
			}
			
			// A new background shows the menu and blocks until the highlight transition finishes.
			if (waitForClick) {
				view.showMenu();
				view.setHighlight(highlightStart, highlightDuration);
				stateMachine.waitForTimer();
				highlightStart = 0;
			}

			if (switchScene && hasTween) {
				view.flushScreen();
				int animationToBegin = 5;
				// Maps offsetY to a tween id: 0 gives 5; 1 to 3 give getOtherSlot(offsetY)+1; 4
				// gives 4; 5 gives 6; 6 gives 7 and also shows the menu. Other values keep 5.
				// offsetX is passed as the tween argument.
				switch (scene.offsetY) {
				case 0:
					animationToBegin = 5;
					break;
				case 1:
				case 2:
				case 3:
					animationToBegin = scene.getOtherSlot(scene.offsetY) + 1;
					break;
				case 4:
					animationToBegin = 4;
					break;
				case 5:
					animationToBegin = 6;
					break;
				case 6:
					view.showMenu();
					animationToBegin = 7;
					break;
				default:
					break;
				}
				animator.startTween(animationToBegin, scene.offsetX);
				stateMachine.waitForTimer();
			} else if (!waitForClick && (!switchScene || !hasAnimation)) {
				if (highlightStart == 0) {
					view.flushScreen();
					if (scene.textSub == null) view.drawView();
				} else {
					view.showMenu();
					view.setHighlight(highlightStart, highlightDuration);
					stateMachine.waitForTimer();
				}
			}

			// Without an animation, rendering stays paused until a later draw.
			if (!hasAnimation) {
				view.pauseRender();
			}
			
			showCharacterImage(true);
		} catch (Exception e) {
			DebugLog.logExceptionDetail("SCRIPT", "images", e);
		}
	}

	/**
	 * Lets the credits run without blocking when waiting is set: the animator is jumped to its end
	 * and applied.
	 */
	private final void waitOrSkip() {
		if (waiting) {
			animator.finish();
			animator.apply();
		} else {
			stateMachine.waitForTimer();
		}
	}
	
	/**
	 * Runs the whole credits roll synchronously with input mode 4, then restores mode 0. Row 0
	 * holds the group background, row 1 the filter, row 2 the current entry and row 3 the frame.
	 */
	private final void playCredits() {
		running = false;
		waiting = false;
		
		stateMachine.setInputMode(4);
		
		view.pauseRender();
		view.refreshScreen();
		
		view.showHistory();
		board.resetAll();
		view.setHighlight(1, 1600);
		stateMachine.waitForTimer();
		
		view.reloadSettings(false);
		if (settings.getInt("u_o") == 0) view.applyUserOption();

		view.showHistory();
		board.setSlotText(1, 0, 60, "res/@credit/filter.tcp");

		int lastGroup = 0;
		board.setSlotText(3, 0, 60, "res/@credit/frame.tcp");
		
		// The cursor is reset and the do-while draws the current entry before each advance, so at
		// least one entry is always shown.
		final CursorIndex cursor = scene.branchCursor;
		cursor.reset();
			
		do {
			// Get the next credit entry.
			SaveSlot entry = scene.currentBranch();
			board.clearSlot(2, 0);
			
			// Change the background when the entry group changes.
			if (entry.slotNumber != lastGroup) {
				PositionCalculator.select(entry.slotNumber);
	
				board.setSlotText(0, 0, 1, entry.key);
				view.setHighlight(1, 1600);
				waitOrSkip();
	
				lastGroup = entry.slotNumber;
			}
			running = true;
			
			view.pauseRender();
			view.showHistory();
			board.setSlotText(2, 0, 60, entry.fileName);
			
			// Kind 0 fades the entry in, holds it for 3200, then fades it out. Kinds 1 and 2
			// scroll. Any other kind only draws the entry.
			switch (entry.kind) {
			case 0: {
				view.setHighlight(1, 1600);
				waitOrSkip();
				animator.restart(3200, false);
				waitOrSkip();

				view.showHistory();
				board.clearSlot(2, 0);
				view.setHighlight(1, 1600);
				waitOrSkip();
				
				break;
			}
			
			case 1:
			case 2: {
				// finalTop is the bottom edge of row 2. Kind 1 starts visible at -finalTop; kind 2
				// starts hidden at 0. The duration is 16 per unit of travel: with y 100 and height
				// 300, finalTop is 400, so kind 1 takes 12800 and kind 2 takes 6400.
				final int finalTop = board.getSlotY(2, 0) + board.getSlotHeight(2, 0);
				int startTop;
				
				final boolean startVisible;
				if (entry.kind == 2) {
					startVisible = false;
					startTop = 0;
				} else {
					startVisible = true;
					startTop = -finalTop;
				}

				animator.startCustomTween(2, 0, finalTop, 0, startTop, 16 * Math.abs(startTop - finalTop), startVisible);

				view.resetHighlight();
				waitOrSkip();

				// Clear the credit screen.
				if (entry.kind == 2) {
					animator.restart(1600, false);
					waitOrSkip();
					
					view.showHistory();
					board.clearSlot(0, 0);
					board.clearSlot(1, 0);
					board.clearSlot(3, 0);
					view.setHighlight(1, 1600);
					waitOrSkip();
					
					animator.restart(1600, false);
					waitOrSkip();
				}
				break;
			}
			}

			view.showHistory();
		} while (cursor.advance());

		board.resetAll();
		view.setHighlight(1, 1600);
		stateMachine.waitForTimer();
		scene.discard();
		
		view.reloadSettings(true);
		if (settings.getInt("u_o") == 0) view.applyOptions();
		
		// The _SCRS flag is set only when the roll ended with waiting off, and it is flushed so
		// that isCreditsSkippable allows skipping on later rolls.
		if (!waiting && !stateMachine.globals.isTrue("_SCRS")) {
			stateMachine.globals.putInt("_SCRS", 1);
			stateMachine.session.flush();
		}
		stateMachine.setInputMode(0);
	}
	
	/**
	 * Only with e_s_a on: fills row 28 with fadeColor at full alpha, draws it, sleeps 64 ms, then
	 * clears it. An interrupt during the sleep is ignored.
	 */
	private final void flashScreen() {
		if (settings.isTrue("e_s_a")) {
			view.pauseRender();
			view.flushScreen();
			view.setControlsVisible(false, false);
			board.setSlotAlpha(28, 0, scene.fadeColor, 255);
			view.drawView();
			try { Thread.sleep(64); } catch (InterruptedException e) {}
			board.clearSlot(28, 0);
			view.pauseRender();
		}
	}
	
	/**
	 * GameData string 9 (chosen by extraFlags) is split into entries on a double tab, and each
	 * entry into a label and a value on a single tab. Example "A\tx\t\tB\ty" gives (A,x) and
	 * (B,y). The first entry opens menu style 3; the rest are appended.
	 */
	final int showChoiceMenu(int returnState) {
		// create 2 LineCursor
		final LineCursor cursorHeader = new LineCursor();
		final LineCursor cursorEntry = new LineCursor();
		
		cursorHeader.setTextWithSeparator(GameData.getString(9, scene.extraFlags), "\t\t");
		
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

		return stateMachine.showDialog(returnState, returnState);
	}
	
	/**
	 * Renders the current page without transitions.
	 */
	final int renderForFade(boolean isForSceneChange) {
		// Each update step catches its own exceptions, so commit runs even after a failed step.
		// The result is always 32.
		try {
			updateSounds(true);
			updateImages(true);
			updateText(true, isForSceneChange);
			
			scene.commit();
		} catch (Exception ex) {
			DebugLog.logException("SCRIPT", ex);
		}
		return 32;
	}

	/**
	 * Back to the title screen.
	 */
	final void showTitle() {
		soundPlayer.stopVoice();
		soundPlayer.stop();
		view.showHistory();
		board.resetAll();
		view.setHighlight(1, 500);
		stateMachine.waitForTimer();
		
		// These values index the two-entry asset arrays; anything outside 0..1 falls back to 0, so
		// 2 becomes 0.
		int clearBg = stateMachine.globals.getInt("CLEARBG");
		if (clearBg < 0 || clearBg > 1) clearBg = 0;
		
		int clearBgm = stateMachine.globals.getInt("CLEARBGM");
		if (clearBgm < 0 || clearBgm > 1) clearBgm = 0;
		soundPlayer.setMusic(UiAssetPaths.getTitleBgm(clearBgm));
		
		// When u_r is on, the horizontal row uses the left-side assets. Row 0 gets the vertical
		// layout with phase 0, and row 1 the horizontal layout with phase 1.
		final boolean swapTitleColumns = settings.isTrue("u_r");
		
		view.showHistory();
		board.setSlotText(0, 0, 30, UiAssetPaths.verticalBgPaths[clearBg]);
		board.setRowPhase(0, 0);

		board.setSlotText(1, 0, 30, swapTitleColumns ? UiAssetPaths.leftBgPaths[clearBg] : UiAssetPaths.rightBgPaths[clearBg]);
		board.setRowPhase(1, 1);
		
		view.clearText();
		view.setHighlight(1, 1000);
		stateMachine.waitForTimer();
		
		view.showHistory();
		board.setSlotText(0, 1, 30, "res/@title/v/logo.tcp");
		board.setSlotText(1, 1, 30, swapTitleColumns ? "res/@title/h/l/logo.tcp" : "res/@title/h/r/logo.tcp");
		
		view.clearText();
		view.setHighlight(1, 500);
		stateMachine.waitForTimer();
	}

	final int showListMenu(int returnState) {
		int totalSize = stateMachine.session.chapters.getCount();
		// Ceiling division: 17 chapters give 2 + 1 = 3 pages. Page i covers 1+8i to 8+8i. A single
		// page uses style 0, several use style 3.
		int pageCount = totalSize / 8 + (totalSize % 8 > 0 ? 1 : 0);
		
		// Fill the pages, eight entries each.
		if (pageCount <= 1) {
			ChoiceMenu.show(0, 0, UiStrings.dialogSubjectChapterList, stateMachine.session.chapters.getText(1, 8));
		} else {
			ChoiceMenu.show(0, 3, UiStrings.dialogSubjectChapterList, stateMachine.session.chapters.getText(1, 8));
			
			for (int i = 1; i < pageCount; i++) {
				final int from = 1 + i * 8;
				final int to = from + 8 - 1;
				ChoiceMenu.addItem(UiStrings.dialogSubjectChapterList, stateMachine.session.chapters.getText(from, to));
			}
		}
		
		return stateMachine.showDialog(returnState, returnState);
	}

	/**
	 * Repeats showTitle's row 1 assignment without transitions, for when u_r changes while the
	 * title is shown.
	 */
	final void updateTitleLayout() {
		int clearBg = stateMachine.globals.getInt("CLEARBG");
		if (clearBg < 0 || clearBg > 1) clearBg = 0;
		if (settings.isTrue("u_r")) {
			board.setSlotText(1, 0, 30, UiAssetPaths.leftBgPaths[clearBg]);
			board.setSlotText(1, 1, 30, "res/@title/h/l/logo.tcp");
		} else {
			board.setSlotText(1, 0, 30, UiAssetPaths.rightBgPaths[clearBg]);
			board.setSlotText(1, 1, 30, "res/@title/h/r/logo.tcp");
		}
	}
	
	/**
	 * Starts the page's animation only when the animation changed, an animation is named, and both
	 * "o_c_v" and "e_s_a" are on. When waitForEnd is set, it waits for the animation and hides
	 * the options for its duration unless animationLoop is -1.
	 */
	final void showCharacterImage(boolean waitForEnd) {
		if (scene.isImageChanged()) {
			animator.cancelHold();
			if (scene.imagePath != null && settings.isTrue("o_c_v") && settings.isTrue("e_s_a")) {
				view.flushScreen();
				int transitionY = 2;
				// imageMode 1 gives transition 4 and 2 gives 3; anything else keeps 2. imageX is
				// converted to frames for the hold.
				switch(scene.imageMode) {
				case 1: transitionY = 4; break;
				case 2: transitionY = 3; break;
				default: break;
				}
				animator.setHoldLabel(6, transitionY, scene.imagePath, ".tcp", scene.imageFlip, Animation.toFrames(scene.imageX));
				if (waitForEnd) {
					if (scene.imageY != -1) view.showOptions(false);
					stateMachine.waitForTimer();
					if (scene.imageY != -1 && scene.waitType != 0) view.showOptions(true);
				}
			}
		}
	}

	final int update() {
		// The default is 23. Input mode 1 gives 25 and interrupts when branches exist. Modes 2 and
		// 3 stop and keep 23 when branches exist; otherwise they give 25.
		int nextState = 23;
		switch (stateMachine.getInputMode()) {
		case 1:
			if (scene.hasBranches()) stateMachine.interruptMode();
			nextState = 25;
			break;
		case 2:
		case 3:
			if (scene.hasBranches()) {
				stateMachine.stopMode();
				break;
			}
			nextState = 25;
			break;
		default:
			break;
		}

		try {
			if (stateMachine.isSkipping()) {
				view.blinkCursor();
				stateMachine.trackCaption();
			} else {
				if (scene.autoAdvance && settings.isTrue("o_v")) stateMachine.activity.vibrate(scene.getDelay());
				if (scene.hasResult()) flashScreen();
				// The credits roll blocks here in full before this page's own update runs.
				if (scene.hasBranches()) playCredits();
			}
			
			// Sounds, images and text are applied and committed only when the state machine is
			// ready to advance.
			if (stateMachine.isReadyForAdvance()) {
				updateSounds(false);
				updateImages(false);
				updateText(false, false);
				scene.commit();
			}
		} catch (Exception ex) {
			DebugLog.logException("SCRIPT", ex);
		}
		
		return nextState;
	}
	
	final boolean isCreditsSkippable() {
		// True only during the roll after the first entry is drawn, with waiting off, and once the
		// credits have been finished before.
		return running && !waiting && stateMachine.globals.isTrue("_SCRS");
	}
}
