/*
 * A failed setup shows dialog 100 and clears billingReady. A successful setup queries the
 * inventory only while the initial query is still pending.
 */
package com.evvevia.android_ex.billing2;

class SetupFinishedListener implements SetupListener {
	final TicketStore owner;

	SetupFinishedListener(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public void onSetupFinished(BillingResult result) {
		if (!result.isSuccess()) {
			this.owner.showDialog(100);
			TicketStore.billingReady = false;
		} else if (TicketStore.initialQueryPending) {
			this.owner.queryInventory();
		}
	}
}
