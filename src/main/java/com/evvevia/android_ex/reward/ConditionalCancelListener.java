/*
 * Dialog button listener that acts only on the negative button. It dismisses the dialog and, when
 * built with closeOnCancel true, also calls finishReward on the mode; other buttons do nothing.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;

class ConditionalCancelListener implements DialogInterface.OnClickListener {
	//======================================================================
	final RewardMode mode;
	private final boolean closeOnCancel;
	
	//======================================================================
	ConditionalCancelListener(RewardMode mode, boolean closeOnCancel) {
		this.mode = mode;
		this.closeOnCancel = closeOnCancel;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
			if (closeOnCancel) {
				mode.finishReward();
			}
		}
	}
}
