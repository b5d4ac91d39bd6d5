/*
 * Static dispatch point that forwards billing callbacks to the single registered BillingObserver.
 * While no observer is registered, each callback is dropped silently. Purchase results take a
 * different path: they go to a new thread running PurchaseStateRunnable, which looks up the
 * observer when it runs and posts the change through the observer's Handler.
 */
package com.evvevia.android_ex.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class BillingHandler
{
	/**
	 * Shared by all the static methods here, and read directly by PurchaseStateRunnable.
	 */
	static BillingObserver observer;

	public static void onBuyPageIntent(PendingIntent pendingintent, Intent intent)
	{
		BillingLog.info("BillingHandler", "buyPageIntentResponse()");
		if (observer != null)
		{
			observer.startBuyPageActivity(pendingintent, intent);
		}
	}

	public static void onRequestPurchaseResponse(Context activity, PurchaseRequest request, ResponseCode response)
	{
		BillingLog.info("BillingHandler", "responseCodeReceived()");
		if (observer != null)
		{
			observer.onRequestPurchaseResponse(request, response);
		}
	}
	
	public static void onRestoreTransactionsResponse(Context activity, RestoreRequest request, ResponseCode responseCode)
	{
		BillingLog.info("BillingHandler", "responseCodeReceived()");
		
		if (observer != null)
		{
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	public static void onPurchaseResponse(Context activity, PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload)
	{
		BillingLog.info("BillingHandler", "purchaseResponse()" + " purchaseState=" + purchaseState + " productId=" + productId + " orderId=" + orderId + " developerPayload=" + developerPayload);
		
		// orderId is logged but not passed on; the runnable gets only the state, product id, time
		// and payload.
		Thread thread = new Thread(new PurchaseStateRunnable(purchaseState, productId, purchaseTime, developerPayload));
		thread.start();
	}
	
	public static synchronized void register(BillingObserver billingObserver)
	{
		BillingLog.info("BillingHandler", "register()");
		// A later register replaces the earlier observer.
		observer = billingObserver;
	}

	public static void onBillingSupported(boolean supported)
	{
		BillingLog.info("BillingHandler", "checkBillingSupportedResponse()");
		if (observer != null)
		{
			observer.onBillingSupported(supported);
		}
	}

	public static synchronized void unregister(BillingObserver billingObserver)
	{
		BillingLog.info("BillingHandler", "unregister()");
		// Clears the observer whatever argument is passed.
		observer = null;
	}
}
