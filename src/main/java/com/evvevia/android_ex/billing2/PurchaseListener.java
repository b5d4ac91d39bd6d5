/*
 * Callback receiving a purchase outcome and the resulting purchase object.
 */
package com.evvevia.android_ex.billing2;

public abstract interface PurchaseListener {
	public abstract void onPurchaseFinished(BillingResult result, Purchase purchase);
}
