/*
 * Dialog click handler that dismisses the dialog only for the negative button; any other button
 * leaves it open.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;

class CancelDismissListener implements DialogInterface.OnClickListener {
	final TicketStore owner;

	CancelDismissListener(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE)
			dialog.dismiss();
	}
}
