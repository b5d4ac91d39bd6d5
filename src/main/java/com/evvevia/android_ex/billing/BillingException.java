/*
 * Checked exception for billing errors, with an optional detail message.
 */
package com.evvevia.android_ex.billing;

public class BillingException extends java.lang.Exception
{
	// constructors

	public BillingException()
	{
		super();
	}

	public BillingException(String detailMessage)
	{
		super(detailMessage);
	}
}
