/*
 * Carries one purchase result to a background thread. When the thread runs, it reads
 * BillingHandler.observer and hands the values on through postPurchaseStateChange.
 */
package com.evvevia.android_ex.billing;

class PurchaseStateRunnable implements Runnable
{
	private final PurchaseState purchaseState;
	private final String productId;
	private final long purchaseTime;
	private final String developerPayload;

	PurchaseStateRunnable(PurchaseState purchasestate, String productid, long time, String developerpayload)
	{
		purchaseState = purchasestate;
		productId = productid;
		purchaseTime = time;
		developerPayload = developerpayload;
	}

	public void run()
	{
		BillingLog.info("BillingHandler", "sBillingObserver null? = " + (BillingHandler.observer == null));
		
		if (BillingHandler.observer != null)
		{
			BillingLog.info("BillingHandler", "sBillingObserver.postPurchaseStateChange()");
			// Quantity is always passed as 0, and with no observer registered the result is
			// dropped.
			BillingHandler.observer.postPurchaseStateChange(purchaseState, productId, 0, purchaseTime, developerPayload);
		}
	}
}
