/*
 * Callback receiving the result of billing setup.
 */
package com.evvevia.android_ex.billing2;

public abstract interface SetupListener {
	public abstract void onSetupFinished(BillingResult result);
}
