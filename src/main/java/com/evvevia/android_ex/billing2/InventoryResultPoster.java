/*
 * Runnable posted by the refresh task, so the listener receives the stored result and inventory on
 * the handler's thread rather than on the background thread.
 */
package com.evvevia.android_ex.billing2;

class InventoryResultPoster implements Runnable {
	final InventoryRefreshTask task;

	private final InventoryListener listener;

	private final BillingResult result;

	private final Inventory inventory;

	InventoryResultPoster(InventoryRefreshTask refreshTask, InventoryListener resultListener,
			BillingResult billingResult, Inventory loadedInventory) {
		this.task = refreshTask;
		this.listener = resultListener;
		this.result = billingResult;
		this.inventory = loadedInventory;
	}

	public void run() {
		this.listener.onInventoryReceived(this.result, this.inventory);
	}
}
