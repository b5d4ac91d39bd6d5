/*
 * Carries the failed BillingResult as an exception whose message is that result's message; the
 * code-and-message constructor builds the result first.
 */
package com.evvevia.android_ex.billing2;

/**
 * Thrown by BillingHelper.queryInventory; carries the failed BillingResult.
 */
public class InventoryQueryException extends BillingException {
	BillingResult result;

	public InventoryQueryException(BillingResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public InventoryQueryException(int response, String message) {
		this(new BillingResult(response, message));
	}

	public BillingResult getResult() {
		return this.result;
	}
}
