package com.evvevia.android_ex.billing;

/**
 * Starts the purchase of one item through the billing service of the open BillingActivity.
 */
public class PurchaseLauncher
{
	public static void purchase(String itemId)
	{
		BillingLog.info("PurchaseLauncher", "purchase() itemId=" + itemId);

		// False means the market service could not be bound.
		if (!BillingUtils.billingService.requestPurchase(itemId, null))
		{
			BillingUtils.activity.showDialog(100);
		}
	}
}
