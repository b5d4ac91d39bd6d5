/*
 * On failure, disposes the billing helper and sends "ResetupBilling" to the shared handler so
 * setup is retried. On success, sets purchasePending, records the purchase as PURCHASED and shows
 * dialog 102.
 */
package com.evvevia.android_ex.billing2;

import android.os.Message;

import com.evvevia.android_ex.billing.PurchaseState;

class PurchaseFinishedHandler implements PurchaseListener {
	public void onPurchaseFinished(BillingResult result, Purchase purchase) {
		DebugLog.logInfo("BillingMode", "Purchase finished: " + result + ", purchase: "
				+ purchase);
		if (result.isFailure()) {
			TicketStore.billingHelper.dispose();
			Message msg = Message.obtain();
			msg.obj = "ResetupBilling";
			TicketStore.handler.sendMessage(msg);
			return;
		}
		TicketStore.purchasePending = true;
		TicketStore.recordPurchase(purchase.getSku(), purchase.getOrderId(),
				PurchaseState.PURCHASED, purchase.getTime(), purchase.getPayload());

		TicketStore.activity.showDialog(102);
	}
}
