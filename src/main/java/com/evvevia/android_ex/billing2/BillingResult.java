package com.evvevia.android_ex.billing2;

/**
 * Result of an in-app billing v3 operation: the response code (0 = success, the Play codes 1-8,
 * or BillingHelper's own negative codes) and a message.
 */
public class BillingResult {
	int response;
	String message;

	public BillingResult(int response, String message) {
		this.response = response;
		// A null or blank message gives the code alone, e.g. 6 gives "response: 6"; otherwise the
		// code is appended, as in "msg (response: 6)".
		if (message == null || message.trim().length() == 0)
			this.message = "response: " + response;
		else
			this.message = message + " (response: " + response + ")";
	}

	public int getResponseCode() {
		return this.response;
	}

	public String getMessage() {
		return this.message;
	}

	public boolean isSuccess() {
		return this.response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "BillingResult: " + this.message;
	}
}
