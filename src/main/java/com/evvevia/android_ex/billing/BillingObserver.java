/*
 * Turns billing results into activity UI: dialogs shown by numeric id, a progress dialog while
 * transactions are restored, and the buy page launch. BillingHandler calls it. Once billing
 * support is confirmed it starts a restore through BillingService, and it dismisses the progress
 * dialog when the restore response arrives. Purchase state changes are posted to the given
 * Handler, so PurchaseStateChangeTask runs on that Handler's thread. Dialog texts come from the
 * ex/dlg.lang asset, loaded into a KeyValueStore.
 */
package com.evvevia.android_ex.billing;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;

import com.cyrodor.text.KeyValueStore;
import com.cyrodor.android.database.AssetDatabase;

import java.lang.reflect.Method;

public class BillingObserver
{
	private static final String TAG = "PurchaseObserver";
	/**
	 * Parameter types of Activity.startIntentSender, in order: IntentSender, fill-in Intent, flags
	 * mask, flag values and extra flags.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] { IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE };
	BillingActivity mActivity;
	private Handler mHandler;
	private Method mStartIntentSender;
	/**
	 * Reused for every buy page launch and filled in the same order as START_INTENT_SENDER_SIG.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];
	private BillingService mBillingService;
	
	ProgressDialog mProgressDialog;
	private KeyValueStore strings;

	public BillingObserver(BillingActivity activity, Handler handler, BillingService billingService)
	{
		BillingLog.info(TAG, "BillingObserver()");
		mActivity = activity;
		mBillingService = billingService;
		// Must run after mActivity is set, because it reflects on the activity's class.
		initCompatibilityLayer();
		mHandler = handler;
		
		strings = new KeyValueStore();
		strings.load(AssetDatabase.readAssetText("ex/dlg.lang"));
	}
	
	private void initCompatibilityLayer()
	{
		BillingLog.info(TAG, "initCompatibilityLayer()");
		try
		{
			// getMethod finds only public methods; when none matches, the field stays null and
			// startBuyPageActivity falls back to PendingIntent.send.
			mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		}
		catch (SecurityException e)
		{
			BillingLog.error(TAG, "SecurityException e=" + e);
			mStartIntentSender = null;
		}
		catch (NoSuchMethodException e)
		{
			BillingLog.error(TAG, "NoSuchMethodException e=" + e);
			mStartIntentSender = null;
		}
	}

	private void restoreBilling()
	{
		BillingLog.info(TAG, "restoreBilling()");
		// Not cancelable, so it stays on screen until onRestoreTransactionsResponse dismisses it.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(strings.get("message_billing_restore"));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		mBillingService.restoreTransactions();
	}
	
	public void onBillingSupported(boolean supported)
	{
		BillingLog.info(TAG, "onBillingSupported() supported=" + supported);
		
		if (supported)
		{
			restoreBilling();
		}
		else
		{
			mActivity.showDialog(100);
		}
	}
	
	public void onRequestPurchaseResponse(PurchaseRequest request, ResponseCode responseCode)
	{
		BillingLog.info("BillingObserver", "onRequestPurchaseResponse()");
		
		if (responseCode == ResponseCode.RESULT_OK)
		{
			mActivity.showDialog(102);
		}
		else
		{
			Bundle args = new Bundle();
			args.putString("code", responseCode.toString());
			// The dialog receives the response code's text under the key "code".
			mActivity.showDialog(103, args);
		}
	}
	
	public void onRestoreTransactionsResponse(RestoreRequest request, ResponseCode responseCode)
	{
		BillingLog.info(TAG, "onRestoreTransactionsResponse()");
		
		// The null check covers a restore response that arrives when no restore was started here,
		// and a second response.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		// The restore flag is set only on RESULT_OK; for other codes the dialog is closed and
		// nothing else happens.
		if (responseCode == ResponseCode.RESULT_OK)
		{
			mActivity.setRestoreInitialized(true);
			
			if (BillingUtils.isItemPurchased(mActivity, mActivity.getPurchaseItemID()))
			{
				mActivity.showDialog(102);
			}
		}
	}
	
	void postPurchaseStateChange(PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload)
	{
		BillingLog.info(TAG, "postPurchaseStateChange() item=" + productId);

		// Posting moves the work from the PurchaseStateRunnable thread to the Handler's thread;
		// quantity is not passed to the task.
		mHandler.post(new PurchaseStateChangeTask(BillingObserver.this, purchaseState, productId, purchaseTime, developerPayload));
	}

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		BillingLog.info(TAG, "startBuyPageActivity()");
		
		if (mStartIntentSender != null)
		{
			try
			{
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				// All three flag arguments are 0, so no intent flags are changed.
				mStartIntentSenderArgs[2] = Integer.valueOf(0);
				mStartIntentSenderArgs[3] = Integer.valueOf(0);
				mStartIntentSenderArgs[4] = Integer.valueOf(0);
				mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
			}
			catch (Exception e)
			{
				// Failures are only logged, and BillingLog discards them, so a failed launch shows
				// nothing.
				BillingLog.error(TAG, "Exception e=" + e);
			}
		}
		else
		{
			try
			{
				pendingIntent.send(mActivity, 0, intent);
			}
			catch (PendingIntent.CanceledException e)
			{
				BillingLog.error(TAG, "CanceledException e=" + e);
			}
		}
	}
}
