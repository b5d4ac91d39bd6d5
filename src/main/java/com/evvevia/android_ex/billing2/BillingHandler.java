/*
 * Reacts to string-tagged messages on the handler's looper thread. "SetupBilling" clears the
 * owner's setupRunning flag, refreshes state and attempts setup. On success it enables whichever
 * purchase button matches the display mode; on failure it disables that button. "ResetupBilling"
 * only retries setup.
 */
package com.evvevia.android_ex.billing2;

import android.os.Handler;
import android.os.Message;

class BillingHandler extends Handler {
	final TicketStore owner;

	BillingHandler(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public void handleMessage(Message msg) {
		if (msg.obj.equals("SetupBilling")) {
			this.owner.setupRunning = false;
			this.owner.refreshState();

			if (this.owner.setupBilling()) {
				this.owner.setupSucceeded = true;
				if (this.owner.displayMode == 1)
					TicketStore.purchaseButton.setEnabled(true);
				else {
					this.owner.buyButton.setEnabled(true);
				}
			} else {
				// On failure the button matching the display mode is disabled, dialog 110 is shown
				// and billing is released.
				if (this.owner.displayMode == 1)
					TicketStore.purchaseButton.setEnabled(false);
				else {
					this.owner.buyButton.setEnabled(false);
				}
				this.owner.showDialog(110);
				TicketStore.releaseBilling();
			}
		} else if (msg.obj.equals("ResetupBilling"))
			this.owner.setupBilling();
	}
}
