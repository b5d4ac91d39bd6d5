/*
 * Callback receiving the outcome and the loaded inventory, which is null when the query failed.
 */
package com.evvevia.android_ex.billing2;

public abstract interface InventoryListener {
	public abstract void onInventoryReceived(BillingResult result, Inventory inventory);
}
