/*
 * Background job that queries the inventory through the billing helper and ends the helper's
 * operation. It then posts the result to the given handler, which delivers it to the listener on
 * the handler's thread.
 */
package com.evvevia.android_ex.billing2;

import android.os.Handler;

import java.util.List;

class InventoryRefreshTask implements Runnable {
	final BillingHelper helper;

	private final boolean forceRefresh;

	private final List skus;

	private final InventoryListener listener;

	private final Handler handler;

	InventoryRefreshTask(BillingHelper billing, boolean force, List skuList,
			InventoryListener resultListener, Handler resultHandler) {
		this.helper = billing;
		this.forceRefresh = force;
		this.skus = skuList;
		this.listener = resultListener;
		this.handler = resultHandler;
	}

	public void run() {
		// Starts as success code 0; a query exception replaces it with the exception's result and
		// leaves inventory null.
		BillingResult result = new BillingResult(0, "Inventory refresh successful.");
		Inventory inventory = null;
		try {
			inventory = helper.queryInventory(this.forceRefresh, this.skus);
		} catch (InventoryQueryException ex) {
			result = ex.getResult();
		}

		helper.endOperation();
		// Nothing is posted once the helper is disposed or when no listener was given.
		if ((!this.helper.disposed) && (this.listener != null))
			this.handler.post(new InventoryResultPoster(this, this.listener, result, inventory));
	}
}
