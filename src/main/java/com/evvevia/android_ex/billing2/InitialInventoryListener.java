/*
 * Handles the first inventory result. On success with the ticket product owned, it records every
 * owned in-app purchase as PURCHASED and shows dialog 109 with their titles. On success without
 * that product it releases billing. On failure it shows dialog 103 with the response code, then
 * releases billing. Every path ends by clearing TicketStore.initialQueryPending.
 */
package com.evvevia.android_ex.billing2;

import android.os.Bundle;

import com.evvevia.android_ex.billing.PurchaseState;

import java.util.List;

class InitialInventoryListener implements InventoryListener {
	public void onInventoryReceived(BillingResult result, Inventory inventory) {
		if (result.isSuccess()) {
			if (inventory.hasPurchase(TicketStore.ticketProductId)) {
				String restoreItem = "";

				// Titles are cut at their first space and wrapped in brackets; for example, titles
				// "Ticket A (App)" and "Bonus" build "【Ticket】【Bonus】".
				for (String sku : (List<String>) inventory.getSkusOfType("inapp")) {
					TicketStore.recordPurchase(sku, inventory.getPurchase(sku).getOrderId(), PurchaseState.PURCHASED,
							inventory.getPurchase(sku).getTime(), inventory
									.getPurchase(sku).getPayload());
					// Only the part of the title before the first space is shown
					if (inventory.getSkuDetails(sku).getTitle().indexOf(" ") >= 0) {
						restoreItem = restoreItem + "【"
								+ inventory.getSkuDetails(sku).getTitle().substring(0,
										inventory.getSkuDetails(sku).getTitle().indexOf(" ")) + "】";
					}

					else {
						restoreItem = restoreItem + "【"
								+ inventory.getSkuDetails(sku).getTitle() + "】";
					}
				}
				

				if ((restoreItem != null)) {
					Bundle restoreInfo = new Bundle();
					restoreInfo.putString("restoreItem", restoreItem);
					TicketStore.activity.showDialog(109, restoreInfo);

				}

			} else {
				TicketStore.releaseBilling();
			}
		} else {
			Bundle codeInfo = new Bundle();
			codeInfo.putInt("code", result.getResponseCode());
			TicketStore.activity.showDialog(103, codeInfo);

			TicketStore.releaseBilling();
		}
		// Cleared on every path, including failure, so a later setup callback does not start
		// another initial query.
		TicketStore.initialQueryPending = false;
		DebugLog.logInfo("BillingMode",
				"Initial inventory query finished; enabling main UI.");
	}
}
