/*
 * Decides whether menu input animates, and reacts to touch, cancel, confirm, dismiss and skip
 * events for a NovelStateMachine. Call updateState on each state change so that it sets the active
 * flag from the controller's current and previous state. Each event handler then checks that flag.
 * When input is active it starts a tween on the shared AnimationManager and blocks on the
 * controller's timer; otherwise it just flushes and redraws the NovelView.
 */
package com.cyrodor.android.novel;

import com.cyrodor.android.graphics.AnimationManager;
import com.cyrodor.android.novel.layout.NovelView;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.util.CursorIndex;

public final class InputHandler {

	private NovelStateMachine controller;
	private NovelView view;
	private AnimationManager animator;

	/**
	 * Only updateState sets this; while it is false, every handler falls back to a plain redraw.
	 */
	boolean active = false;

	// ----------------------------------------------------
	// Constructors
	// ----------------------------------------------------
	InputHandler(NovelStateMachine parent) {
		// The parent's view and animator are read once here, so they must already be set when this
		// handler is built.
		controller = parent;
		view = parent.view;
		animator = parent.animator;
	}

	// ----------------------------------------------------
	// Methods
	// ----------------------------------------------------
	final void handleTouch(CursorIndex cursor) {
		int index = cursor.getIndex(); // current info
		int previous = cursor.getPrevious(); // old info
		// -1 is the default tween argument; -3 marks a downward move, as traced below.
		int skipCall = -1;
		int lastIndex = cursor.getCount() -1;

		if (active) {
			if (index != previous) {
				view.showMenu();
				view.resetHighlight();
				if (view.isPortrait()) {
					// Example with 4 items (lastIndex 3): moves 1→2 and 3→0 give -3, while 0→3 and
					// 2→1 keep -1; with 2 or fewer items the wrap tests are off, so only index >
					// previous counts.
					if (index >= 0 &&    // 0以上
				          index <= lastIndex &&     // 最大以内
					   !(lastIndex > 1 && index == lastIndex && previous == 0) &&    // 先頭から末尾への折り返しは除く
					   (index > previous ||
					   (lastIndex > 1 && index == 0 && previous == lastIndex))) {	// 下へ移動、または末尾から先頭への折り返し
						skipCall = -3;
					}
				} else if (!controller.settings.isTrue("u_r")) {
					skipCall = -3;
				}
				animator.startTween(10, skipCall);
				controller.waitForTimer();
			} else {
				// A touch that stays on the same index only redraws the screen.
				view.flushScreen();
				view.drawView();
			}
		} else {
			view.flushScreen();
			view.drawView();
		}

	}

	/**
	 * Resets active on every call, then sets it from the current state and the previous one.
	 * Inside the sameState branch, listed menus return at once and skip the previous-state
	 * checks.
	 */
	final void updateState(boolean sameState) {
		// 現在と直前のステートからボタン操作の有効・無効を決める
		active = false;
		switch (controller.state) {
		case 21: // SCENE_START
			view.showHistory();
			break;
		case 60: // GALLERY_START
		case 61: // GALLERY_MENU
		case 62: // GALLERY_WAIT
		case 63: // GALLERY_END
			view.showHistory();
			active = true;
			break;
		case 80: // DIALOG
			active = true;
			break;
		case 81: // DIALOG_INPUT_START
		case 82: // DIALOG_INPUT_WAIT
		case 83: // DIALOG_INPUT_END
			break;
		default:
			if (sameState) {
				switch (controller.state) {
				case 50:  // LOAD_MENU
				case 51:  // HISTORY_MENU
				case 70:  // CONFIG_MENU
				case 72:  // CONFIG_EX_MENU
				case 100: // HELP_MENU
					active = true;
					return;

				}

			}
			// Otherwise activation depends on the state the machine came from; a previous state
			// not listed here leaves active false.
			switch (controller.previousState) {
			case 11: // TITLE_MENU
			case 12: // TITLE_MENU_2
				switch (controller.state) {
				case 50:  // LOAD_MENU
				case 51:  // HISTORY_MENU
				case 70:  // CONFIG_MENU
				case 100: // HELP_MENU
					active = true;
				}
				break;
			case 23: // SCENE_WAIT
				switch (controller.state) {
				case 40: // SCENE_MENU
					active = true;
				}
				break;
			case 40: // SCENE_MENU
				switch (controller.state) {
				case 23: // SCENE_WAIT
				case 24: // SCENE_HIDE
				case 80: // DIALOG
					// This case falls through: SCENE_WAIT, SCENE_HIDE and DIALOG also show the
					// history, and every state entered from SCENE_MENU becomes active.
					view.showHistory();
				default:
					active = true;
				}
				break;
			case 80: // DIALOG
				switch (controller.state) {
				case 23: // SCENE_WAIT
					view.showHistory();
					active = true;
				}
				break;
			case 72: // CONFIG_EX_MENU
				active = true;
				break;
			case 70: // CONFIG_MENU
				// Leaving CONFIG_MENU is always active; the history is shown only when the next
				// state is TITLE_MENU_2 or SCENE_MENU.
				switch (controller.state) {
				case 12: // TITLE_MENU_2
				case 40: // SCENE_MENU
					view.showHistory();
				}
				active = true;
				break;
			case 50: // LOAD_MENU
			case 51: // HISTORY_MENU
				switch (controller.state) {
				case 11: // TITLE_MENU
				case 40: // SCENE_MENU
					view.showHistory();
				}
				active = true;
				break;
			case 100: // HELP_MENU
				switch (controller.state) {
				case 11: // TITLE_MENU
				case 12: // TITLE_MENU_2
					view.showHistory();
				}
				active = true;
				break;
			}
		}
	}

	final void onCancel(boolean backEnabled) {
		if (active && backEnabled) {
			view.showMenu();
			view.resetHighlight();
			// Cancel plays tween 9 with -1, while onDismiss plays the same tween with -3.
			animator.startTween(9, -1);
			controller.waitForTimer();
		} else {
			view.flushScreen();
			view.drawView();
		}

	}

	final void onConfirm(boolean backEnabled) {
		if (active && backEnabled) {
			view.showMenu();
			// Confirm highlights entry 1 with 200 instead of tweening, waits for the timer, then
			// refreshes the screen.
			view.setHighlight(1, 200);
			controller.waitForTimer();
			view.refreshScreen();
		} else {
			view.flushScreen();
			view.drawView();
		}
	}

	final void onDismiss(boolean backEnabled) {
		if (active && backEnabled) {
			view.showMenu();
			view.resetHighlight();
			animator.startTween(9, -3);
			controller.waitForTimer();
		} else {
			view.flushScreen();
			view.drawView();
		}
	}

	final void onSkip(boolean backEnabled) {
		if (active && backEnabled) {
			view.showMenu();
			view.resetHighlight();
			// The skip tween's argument follows ChoiceMenu's direction: -3 when forward, -1
			// otherwise.
			if (ChoiceMenu.isForward()) {
				animator.startTween(11, -3);
			} else {
				animator.startTween(11, -1);
			}
			controller.waitForTimer();
		} else {
			view.flushScreen();
			view.drawView();
		}
	}

}
