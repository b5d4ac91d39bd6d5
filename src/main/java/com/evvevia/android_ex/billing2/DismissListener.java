/*
 * Dismisses a NetworkErrorActivity dialog on the negative button; any other button leaves it
 * showing.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final NetworkErrorActivity owner;

	DismissListener(NetworkErrorActivity activity) {
		this.owner = activity;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		if (whichButton == DialogInterface.BUTTON_NEGATIVE)
			dialog.dismiss();
	}
}
