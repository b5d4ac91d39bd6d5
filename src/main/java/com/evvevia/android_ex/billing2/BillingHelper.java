/*
 * Binds Google Play's v3 billing service and runs its calls for "inapp" items, reporting each
 * outcome as a BillingResult. startSetup binds, asks isBillingSupported, and sets setupDone only
 * when the answer is 0; launchPurchaseFlow and queryInventory refuse to run until then. A purchase
 * is split across two calls: launchPurchaseFlow stores the request code, listener and item type
 * and opens the buy page, and the activity's onActivityResult must pass the result to
 * handleActivityResult, which matches the code and builds the Purchase. queryInventory pages
 * through getPurchases by continuation token and then calls getSkuDetails for the owned items plus
 * any extra skus. dispose unbinds and marks the helper as disposed.
 */
package com.evvevia.android_ex.billing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing v3 service (IInAppBillingService): binds it, checks that
 * billing is supported, queries the owned items and their details, and runs the purchase flow.
 * Items are of type "inapp".
 */
public class BillingHelper {
	/**
	 * Sent as the API version on every call to the service.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	// own result codes, below Play's
	static final int RESULT_REMOTE_EXCEPTION = -1001;
	static final int RESULT_BAD_RESPONSE = -1002;
	static final int RESULT_SEND_INTENT_FAILED = -1004;
	static final int RESULT_USER_CANCELLED = -1005;
	static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int RESULT_NOT_SET_UP = -1008;

	/**
	 * True only after isBillingSupported returned 0; dispose clears it again.
	 */
	boolean setupDone = false;
	/**
	 * Once set, a connection that arrives late is ignored, so a disposed helper never becomes set
	 * up.
	 */
	boolean disposed = false;
	/**
	 * startOperation and endOperation set and clear this pair; the purchase flow leaves it set
	 * until handleActivityResult.
	 */
	boolean asyncInProgress = false;
	String asyncOperation = "";

	Context context;
	IInAppBillingService service;
	ServiceConnection serviceConn;

	/**
	 * Request code of the last purchase flow that opened a buy page; it stays 0 until the first
	 * one.
	 */
	int requestCode;
	String purchasingItemType;
	PurchaseListener purchaseListener;

	public BillingHelper(Context ctx) {
		// Keeps the application context, so the binding is not tied to the calling activity's
		// lifetime.
		this.context = ctx.getApplicationContext();
	}

	/**
	 * Binds the billing service; the listener hears whether v3 billing of "inapp" items is
	 * supported.
	 */
	public void startSetup(final SetupListener listener) {
		DebugLog.logInfo("BillingHelper", "Starting in-app billing setup.");
		this.serviceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				DebugLog.logInfo("BillingHelper", "Billing service disconnected.");
				service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Returning here leaves setupDone false, and the listener is not called.
				if (disposed)
					return;
				DebugLog.logInfo("BillingHelper", "Billing service connected.");
				service = IInAppBillingService.Stub.asInterface(binder);
				String packageName = context.getPackageName();
				try {
					// Any nonzero answer goes to the listener as it is, and setupDone stays false.
					int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != 0) {
						if (listener != null)
							listener.onSetupFinished(new BillingResult(response,
									"Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					if (listener != null)
						listener.onSetupFinished(new BillingResult(RESULT_REMOTE_EXCEPTION,
								"RemoteException while setting up in-app billing."));
					return;
				}
				// Set before the listener runs, so the listener may start a purchase or inventory
				// query right away.
				setupDone = true;
				if (listener != null)
					listener.onSetupFinished(new BillingResult(0, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When the bind is refused, serviceConn is cleared so dispose does not unbind a connection
		// that was never made, and the listener gets Play's billing-unavailable code 3.
		if (!this.context.bindService(serviceIntent, this.serviceConn, Context.BIND_AUTO_CREATE)) {
			this.serviceConn = null;
			if (listener != null)
				listener.onSetupFinished(new BillingResult(3,
						"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the service. The helper cannot be used afterwards.
	 */
	public void dispose() {
		DebugLog.logInfo("BillingHelper", "Disposing.");
		this.setupDone = false;
		// Unbinds only when a bind was accepted and a context exists.
		if (this.serviceConn != null && this.context != null)
			this.context.unbindService(this.serviceConn);
		this.disposed = true;
		this.serviceConn = null;
		this.service = null;
		this.purchaseListener = null;
	}

	/**
	 * Starts the buy page of one item; the result comes through handleActivityResult to the
	 * listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			PurchaseListener listener, String extraData) {
		// Without setup no operation is started, and the listener gets RESULT_NOT_SET_UP with a
		// null purchase.
		if (!this.setupDone) {
			if (listener != null)
				listener.onPurchaseFinished(new BillingResult(RESULT_NOT_SET_UP,
						"Billing is not set up."), null);
			return;
		}
		// Every failure path below calls endOperation; on success the operation stays open until
		// handleActivityResult.
		startOperation("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = this.service.getBuyIntent(API_VERSION,
					this.context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A missing RESPONSE_CODE counts as 0, as getResponseCode returns.
			int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
			if (response != 0) {
				endOperation();
				if (listener != null)
					listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only once a buy page exists, just before it is launched, so
			// handleActivityResult can match the result and reach the listener.
			this.requestCode = requestCode;
			this.purchaseListener = listener;
			this.purchasingItemType = ITEM_TYPE_INAPP;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
					new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			endOperation();
			if (listener != null)
				listener.onPurchaseFinished(new BillingResult(RESULT_SEND_INTENT_FAILED,
						"Failed to send intent."), null);
		} catch (RemoteException e) {
			endOperation();
			if (listener != null)
				listener.onPurchaseFinished(new BillingResult(RESULT_REMOTE_EXCEPTION,
						"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands the buy page's result to the purchase listener.
	 * @return false when the result is not that of the purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code return false so the caller can pass them on;
		// TicketStore then hands them to super.
		if (requestCode != this.requestCode)
			return false;

		endOperation();
		// The listener is taken and cleared first, so a second result with the same code reaches
		// no listener.
		PurchaseListener listener = this.purchaseListener;
		this.purchaseListener = null;

		if (data == null) {
			if (listener != null)
				listener.onPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE,
						"Null data in purchase result"), null);
			return true;
		}

		// A result without extras also reads as code 0.
		int responseCode = getResponseCode(data.getExtras() == null ? null
				: data.getExtras().get("RESPONSE_CODE"));
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// The listener gets a purchase only when both the activity result is RESULT_OK and the
		// response code is 0. Example: RESULT_OK with RESPONSE_CODE 7 gives BillingResult(7) and a
		// null purchase, and RESULT_CANCELED gives RESULT_USER_CANCELLED whatever the code.
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			if (purchaseData == null) {
				if (listener != null)
					listener.onPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE,
							"Null purchase data in purchase result"), null);
				return true;
			}
			Purchase purchase;
			try {
				// The purchase keeps the item type stored by launchPurchaseFlow.
				purchase = new Purchase(this.purchasingItemType, purchaseData, dataSignature);
			} catch (JSONException e) {
				if (listener != null)
					listener.onPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE,
							"Failed to parse purchase data."), null);
				return true;
			}
			if (listener != null)
				listener.onPurchaseFinished(new BillingResult(0, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			if (listener != null)
				listener.onPurchaseFinished(new BillingResult(responseCode,
						"Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (listener != null)
				listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELLED,
						"User canceled."), null);
		} else {
			if (listener != null)
				listener.onPurchaseFinished(new BillingResult(RESULT_UNKNOWN_PURCHASE_RESPONSE,
						"Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Reads the owned "inapp" items and, with querySkuDetails, the details of those items and of
	 * moreSkus. Blocks; InventoryRefreshTask runs it on its own thread.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List moreSkus)
			throws InventoryQueryException {
		// Failures are thrown rather than returned; each carries its BillingResult.
		if (!this.setupDone)
			throw new InventoryQueryException(RESULT_NOT_SET_UP, "Billing is not set up.");
		try {
			Inventory inv = new Inventory();
			int r = queryPurchases(inv, ITEM_TYPE_INAPP);
			if (r != 0)
				throw new InventoryQueryException(r,
						"Error refreshing inventory (querying owned items).");
			// Sku details are asked for only after the owned items were read without error.
			if (querySkuDetails) {
				r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
				if (r != 0)
					throw new InventoryQueryException(r,
							"Error refreshing inventory (querying prices of items).");
			}
			return inv;
		} catch (RemoteException e) {
			throw new InventoryQueryException(RESULT_REMOTE_EXCEPTION,
					"Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new InventoryQueryException(RESULT_BAD_RESPONSE,
					"Error parsing JSON response while refreshing inventory.");
		}
	}

	/**
	 * queryInventory on a new thread; the listener is called on the thread that called this.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List moreSkus,
			InventoryListener listener) {
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one; the listener is posted back there.
		Handler handler = new Handler();
		startOperation("refresh inventory");
		new Thread(new InventoryRefreshTask(this, querySkuDetails, moreSkus, listener, handler))
				.start();
	}

	void startOperation(String operation) {
		this.asyncOperation = operation;
		this.asyncInProgress = true;
		DebugLog.logInfo("BillingHelper", "Starting async operation: " + operation);
	}

	void endOperation() {
		DebugLog.logInfo("BillingHelper", "Ending async operation: " + this.asyncOperation);
		this.asyncOperation = "";
		this.asyncInProgress = false;
	}

	private int queryPurchases(Inventory inv, String itemType) throws JSONException,
			RemoteException {
		// The first page is asked for with a null token, and the loop goes on while Play returns a
		// non-empty token, adding every page to the same inventory.
		String continueToken = null;
		do {
			Bundle ownedItems = this.service.getPurchases(API_VERSION,
					this.context.getPackageName(), itemType, continueToken);
			int response = getResponseCode(ownedItems.get("RESPONSE_CODE"));
			if (response != 0)
				return response;

			ArrayList purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// A missing data list gives RESULT_BAD_RESPONSE, and queryInventory then throws, so
			// the purchases already added are lost with the inventory.
			if (purchaseDataList == null)
				return RESULT_BAD_RESPONSE;

			for (int i = 0; i < purchaseDataList.size(); i++) {
				String signature = null;
				// The signature stays null when the signature list is missing or shorter than the
				// data list.
				if (signatureList != null && i < signatureList.size())
					signature = (String) signatureList.get(i);
				// Malformed purchase JSON throws JSONException, which queryInventory reports as
				// RESULT_BAD_RESPONSE.
				inv.addPurchase(new Purchase(itemType, (String) purchaseDataList.get(i), signature));
			}

			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));

		return 0;
	}

	private int querySkuDetails(String itemType, Inventory inv, List moreSkus)
			throws RemoteException, JSONException {
		ArrayList skuList = new ArrayList();
		// The sku list is the owned skus plus moreSkus without duplicates. Example: owned [a] and
		// moreSkus [a, b] give [a, b].
		skuList.addAll(inv.getSkusOfType(itemType));
		if (moreSkus != null) {
			for (int i = 0; i < moreSkus.size(); i++) {
				Object sku = moreSkus.get(i);
				if (!skuList.contains(sku))
					skuList.add(sku);
			}
		}
		// With no skus there is no remote call, and the result is success.
		if (skuList.size() == 0)
			return 0;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = this.service.getSkuDetails(API_VERSION,
				this.context.getPackageName(), itemType, querySkus);

		// Without DETAILS_LIST a nonzero code is returned as it is, while code 0 or a missing code
		// becomes RESULT_BAD_RESPONSE because details were expected.
		if (!skuDetails.containsKey("DETAILS_LIST")) {
			int response = getResponseCode(skuDetails.get("RESPONSE_CODE"));
			if (response != 0)
				return response;
			return RESULT_BAD_RESPONSE;
		}

		ArrayList responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		for (int i = 0; i < responseList.size(); i++) {
			inv.addSkuDetails(new SkuDetails(itemType, (String) responseList.get(i)));
		}
		return 0;
	}

	/**
	 * Play leaves RESPONSE_CODE out when it is 0, and may send it as an int or a long.
	 */
	static int getResponseCode(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		// A long is cast to int; any other type, such as a String, gives RESULT_BAD_RESPONSE.
		if (o instanceof Long)
			return (int) ((Long) o).longValue();
		return RESULT_BAD_RESPONSE;
	}
}
