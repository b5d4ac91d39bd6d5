/*
 * On the positive button, dismisses the dialog, reports onStoreFinished(false) to the reward SDK,
 * then finishes the owning TicketStore. Negative and neutral buttons do nothing.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;

import com.evvevia.android_ex.ui.ExDialogWorker;

class FinishOkListener implements DialogInterface.OnClickListener {
	final TicketStore owner;

	FinishOkListener(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
			ExDialogWorker.rewardSdk.onStoreFinished(false);
			this.owner.finish();
		}
	}
}
