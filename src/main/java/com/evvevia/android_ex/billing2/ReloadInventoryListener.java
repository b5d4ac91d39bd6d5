/*
 * On the positive button, dismisses the dialog, disposes the shared billing helper and then runs
 * setup again on the owning TicketStore.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;

class ReloadInventoryListener implements DialogInterface.OnClickListener {
	final TicketStore owner;

	ReloadInventoryListener(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();

			TicketStore.billingHelper.dispose();
			this.owner.setupBilling();
		}
	}
}
