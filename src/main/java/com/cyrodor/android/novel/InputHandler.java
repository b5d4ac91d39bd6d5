package com.cyrodor.android.novel;

import com.cyrodor.android.graphics.AnimationManager;
import com.cyrodor.android.novel.layout.NovelView;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.util.CursorIndex;

public final class InputHandler {

	private NovelStateMachine controller;
	private NovelView screen;
	private AnimationManager sender;

	boolean active = false;

	// ----------------------------------------------------
	// Constructors
	// ----------------------------------------------------
	InputHandler(NovelStateMachine parent) {
		controller = parent;
		screen = parent.view;
		sender = parent.animator;
	}

	// ----------------------------------------------------
	// Methods
	// ----------------------------------------------------
	final void handleTouch(CursorIndex cursor) {
		int i = cursor.getIndex(); // current info
		int i0 = cursor.getPrevious(); // old info
		// -1 is the default skip value for the tween; -3 is used when moving down or wrapping from
		// last to first.
		int skipCall = -1;
		int highlightMax = cursor.getCount() -1;

		if (active) {
			if (i != i0) {
				screen.showMenu();
				screen.resetHighlight();
				if (screen.isIdle()) {
					// With more than two items, a jump from 0 to the last item counts as an upward
					// wrap. A jump from the last item to 0 counts as a downward wrap.
					if (i >= 0 &&    // 0以上
				          i <= highlightMax &&     // 最大以内
					   !(highlightMax > 1 && i == highlightMax && i0 == 0) &&    // 先頭から末尾への折り返しは除く
					   (i > i0 ||
					   (highlightMax > 1 && i == 0 && i0 == highlightMax))) {	// 下へ移動、または末尾から先頭への折り返し
						skipCall = -3;
					}
				} else if (!controller.settings.isTrue("u_r")) {
					skipCall = -3;
				}
				sender.startTween(10, skipCall);
				controller.waitForTimer();
			} else {
				screen.flushScreen();
				screen.drawView();
			}
		} else {
			screen.flushScreen();
			screen.drawView();
		}

	}

	/**
	 * Resets active on every call, then sets it from the current state and the previous one.
	 * Inside the backEnabled branch, listed menus return at once and skip the previous-state
	 * checks.
	 */
	final void updateState(boolean backEnabled) {
		// 現在と直前のステートからボタン操作の有効・無効を決める
		active = false;
		switch (controller.state) {
		case 21: // SCENE_START
			screen.showHistory();
			break;
		case 60: // GALLERY_START
		case 61: // GALLERY_MENU
		case 62: // GALLERY_WAIT
		case 63: // GALLERY_END
			screen.showHistory();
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
			if (backEnabled) {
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
					// There is no break here, so these cases also fall through to set active.
					screen.showHistory();
				default:
					active = true;
				}
				break;
			case 80: // DIALOG
				switch (controller.state) {
				case 23: // SCENE_WAIT
					screen.showHistory();
					active = true;
				}
				break;
			case 72: // CONFIG_EX_MENU
				active = true;
				break;
			case 70: // CONFIG_MENU
				switch (controller.state) {
				case 12: // TITLE_MENU_2
				case 40: // SCENE_MENU
					screen.showHistory();
				}
				// Returning from CONFIG_MENU always sets active, whatever the current state.
				active = true;
				break;
			case 50: // LOAD_MENU
			case 51: // HISTORY_MENU
				switch (controller.state) {
				case 11: // TITLE_MENU
				case 40: // SCENE_MENU
					screen.showHistory();
				}
				active = true;
				break;
			case 100: // HELP_MENU
				switch (controller.state) {
				case 11: // TITLE_MENU
				case 12: // TITLE_MENU_2
					screen.showHistory();
				}
				active = true;
				break;
			}
		}
	}

	final void onCancel(boolean backEnabled) {
		if (active && backEnabled) {
			screen.showMenu();
			screen.resetHighlight();
			sender.startTween(9, -1);
			controller.waitForTimer();
		} else {
			screen.flushScreen();
			screen.drawView();
		}

	}

	final void onConfirm(boolean backEnabled) {
		if (active && backEnabled) {
			screen.showMenu();
			screen.setHighlight(1, 200);
			controller.waitForTimer();
			screen.refreshScreen();
		} else {
			screen.flushScreen();
			screen.drawView();
		}
	}

	/**
	 * The same as onCancel, but with skip value -3 instead of -1.
	 */
	final void onDismiss(boolean backEnabled) {
		int skipCall = -3;
		if (active && backEnabled) {
			screen.showMenu();
			screen.resetHighlight();
			sender.startTween(9, skipCall);
			controller.waitForTimer();
		} else {
			screen.flushScreen();
			screen.drawView();
		}
	}

	final void onSkip(boolean backEnabled) {
		if (active && backEnabled) {
			screen.showMenu();
			screen.resetHighlight();
			// The forward direction uses skip -3, the backward direction -1.
			if (ChoiceMenu.isForward()) {
				sender.startTween(11, -3);
			} else {
				sender.startTween(11, -1);
			}
			controller.waitForTimer();
		} else {
			screen.flushScreen();
			screen.drawView();
		}
	}

}
