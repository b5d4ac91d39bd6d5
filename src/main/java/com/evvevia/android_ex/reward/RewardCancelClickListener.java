/*
 * Dialog button listener that dismisses the dialog when the negative button is pressed and ignores
 * other buttons. Unlike ConditionalCancelListener with closeOnCancel set, it leaves the reward
 * flow running.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;

class RewardCancelClickListener implements DialogInterface.OnClickListener {
	//==========================================================================
	final RewardMode mode;

	//==========================================================================
	RewardCancelClickListener(RewardMode mode) {
		this.mode = mode;
	}

	//==========================================================================
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
		}
	}
}
