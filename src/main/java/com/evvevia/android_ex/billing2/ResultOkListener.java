/*
 * On the positive button, sets result -1 (Activity.RESULT_OK) with an empty intent, reports
 * onStoreFinished(false) and finishes, so the calling activity receives RESULT_OK.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;
import android.content.Intent;

import com.evvevia.android_ex.ui.ExDialogWorker;

class ResultOkListener implements DialogInterface.OnClickListener {
	final TicketStore owner;

	ResultOkListener(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
			this.owner.setResult(-1, new Intent());
			ExDialogWorker.rewardSdk.onStoreFinished(false);
			this.owner.finish();
		}
	}
}
