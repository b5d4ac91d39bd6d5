/*
 * Checked exception with a no-argument form and a message-carrying form.
 */
package com.evvevia.android_ex.billing2;

public class BillingException extends Exception {
	public BillingException() {
	}

	public BillingException(String msg) {
		super(msg);
	}
}
