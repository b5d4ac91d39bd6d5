/*
 * Dialog button listener that dismisses the dialog for any button; showErrorDialog uses it as its
 * only button.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
	//==========================================================================
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
