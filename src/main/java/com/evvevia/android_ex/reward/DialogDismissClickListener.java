/*
 * View click listener that dismisses the RewardListDialog it was built with. RewardListDialog
 * attaches it to its cancel button, so that button closes the list without starting anything.
 */
package com.evvevia.android_ex.reward;

import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {
	//==========================================================================
	final RewardListDialog dialog;

	//==========================================================================
	DialogDismissClickListener(RewardListDialog dialog) {
		this.dialog = dialog;
	}

	//==========================================================================
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
