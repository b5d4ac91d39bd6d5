/*
 * Dismisses the dialog on the positive button and does nothing else; unlike the
 * dialogOpen-clearing listeners, it leaves the owner's state untouched.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;

class SimpleDismissListener implements DialogInterface.OnClickListener {
	final TicketStore owner;

	SimpleDismissListener(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
			}
		}
	}
}
