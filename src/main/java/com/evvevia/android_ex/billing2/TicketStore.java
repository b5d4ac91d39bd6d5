/*
 * Activity that sells one ticket item over in-app billing v3. onCreate lays out the page, shows a
 * progress dialog that cannot be cancelled, and posts a "SetupBilling" message to the handler;
 * setupBilling then makes a BillingHelper, whose outcome reaches SetupFinishedListener, and
 * queryInventory asks for the owned items plus the ticket's details. The Purchase button starts
 * the purchase flow with PURCHASE_REQUEST_CODE, and onActivityResult must hand results back to the
 * helper. State the listeners read, such as the helper, the activity and the flags, is kept in
 * static fields. Purchases are written through recordPurchase, and numbered dialogs show errors,
 * confirmations and results.
 */
package com.evvevia.android_ex.billing2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.cyrodor.android.screen.Counter;
import com.evvevia.android_ex.billing.PurchaseState;
import com.evvevia.android_ex.billing.ResponseCode;
import com.evvevia.android_ex.ui.ExDialogWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticket purchase screen over Google Play's in-app billing v3. Shows the ticket page
 * (extras purchase_item, product_url) with Purchase/Cancel; on start it sets up billing and
 * restores the owned items, and it records each purchase in the purchase database.
 */
public class TicketStore extends ExDialogWorker {
	/**
	 * The buy page's result comes back with this code, and handleActivityResult claims only that
	 * code.
	 */
	static final int PURCHASE_REQUEST_CODE = 10001;

	/**
	 * These statics are set in onCreate and read by the static helpers, so they refer to the
	 * newest instance.
	 */
	static Activity activity;
	static String ticketProductId;
	static String ticketInfo;
	static BillingHelper billingHelper;
	static Handler handler;
	static boolean purchasePending = false;
	static boolean initialQueryPending = true;
	/**
	 * billingReady turns true as soon as a helper exists, before its setup has finished; a
	 * purchase started then is answered by launchPurchaseFlow with RESULT_NOT_SET_UP.
	 */
	static boolean billingReady = false;
	static Button purchaseButton;
	// Password of Crypto; a placeholder like Crypto's salt.
	static String password = "";

	// Texts of the error dialog that RewardListDialog shows.
	public static String title;
	/**
	 * These stay null until lang is available, either when the class loads or in onCreate.
	 */
	public static String message;
	public static String positiveButton;

	/**
	 * Shown in onCreate and cleared by releaseBilling.
	 */
	private static ProgressDialog progressDialog;

	boolean setupRunning = false;
	boolean setupSucceeded = false;
	int displayMode;
	Button buyButton;
	boolean dialogOpen = false;

	static {
		// Runs once when the class loads; if lang is still null then, onCreate loads the strings
		// instead.
		if (lang != null)
			loadStrings();
	}

	static void loadStrings() {
		title = lang.get("dialog_title_error");
		message = lang.get("message_result_error");
		positiveButton = lang.get("dialog_button_ok");
	}

	/**
	 * Records an item as bought in the purchase database.
	 */
	static void recordPurchase(String sku, String orderId, PurchaseState state, long time,
			String payload) {
		// A tracker is opened and closed for each record, and it needs the static activity that
		// onCreate sets.
		PurchaseTracker tracker = new PurchaseTracker(activity);
		tracker.updatePurchase3(orderId, sku, state, time, payload);
		tracker.close();
	}

	/**
	 * Ends the wait for the billing setup and the first inventory query.
	 */
	static void releaseBilling() {
		// The null check and reset let this run more than once, as onDestroy calls it too.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Key of the purchase states in the purchase database: the device's ANDROID_ID, the key
	 * BillingDatabase uses for the same table.
	 */
	static String getKey(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Brings the screen to its state before a billing setup.
	 */
	void refreshState() {
		// refreshState resets the flags but not the helper.
		initialQueryPending = true;
		purchasePending = false;
		billingReady = false;
		this.setupSucceeded = false;
	}

	/**
	 * Makes a new BillingHelper and starts its setup; SetupFinishedListener gets the result.
	 * @return false when there is no network
	 */
	boolean setupBilling() {
		// Without a network no helper is made and billingReady is left unchanged.
		if (!isNetworkConnected(this))
			return false;
		// Each call replaces the static helper with a new one.
		billingHelper = new BillingHelper(this);
		billingReady = true;
		billingHelper.startSetup(new SetupFinishedListener(this));
		return true;
	}

	void queryInventory() {
		List skus = new ArrayList();
		// The ticket id is passed as an extra sku, so its details are asked for even when it is
		// not owned.
		skus.add(ticketProductId);
		// Must run on the main thread, since queryInventoryAsync ties its result Handler to the
		// calling thread.
		billingHelper.queryInventoryAsync(true, skus, new InitialInventoryListener());
	}

	void resetPurchase() {
		SharedPreferences prefs = getSharedPreferences("REWARD", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes to the "REWARD" preferences synchronously.
		editor.putInt("Reward_Flag", 2);
		editor.commit();
	}

	private void setLayout() {
		this.topLayout.setVisibility(View.GONE);
		this.bottomLayout.setVisibility(View.VISIBLE);

		// onClick dispatches on these tags, not on the button objects.
		this.leftButton.setTag("dialog_button_purchase");
		this.middleButton.setTag("dialog_button_cancel");

		this.leftButton.setText(lang.get("dialog_button_purchase"));
		this.middleButton.setText(lang.get("dialog_button_cancel"));
		// The purchase button starts disabled.
		this.leftButton.setEnabled(false);

		this.webView.loadUrl(productUrl);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		ticketProductId = purchaseItem;

		setContentView(Counter.count);
		bindViews();
		loadStrings();
		this.displayMode = layoutMode;
		this.buyButton = this.leftButton;
		purchaseButton = reYesButton;
		setLayout();

		// Made on the main thread, so its messages run there.
		handler = new BillingHandler(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(lang.get("message_billing_restore"));
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The setup is posted as a message, so it runs only after onCreate returns.
		this.setupRunning = true;
		Message msg = Message.obtain();
		msg.obj = "SetupBilling";
		handler.sendMessage(msg);
	}

	protected void onDestroy() {
		super.onDestroy();
		releaseBilling();
		if (billingHelper != null)
			billingHelper.dispose();
		// Clearing the static stops later calls from reaching a disposed helper.
		billingHelper = null;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to super when there is no helper or when the helper does not claim them.
		if (billingHelper == null
				|| !billingHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View view) {
		if (view == null)
			return;
		if (view.equals(this.leftButton) || view.equals(this.middleButton)
				|| view.equals(this.rightButton)) {
			String tag = (String) view.getTag();
			if (TextUtils.isEmpty(tag))
				return;
			if (tag.equals("dialog_button_purchase")) {
				// Without a network dialog 1 is shown, without a helper dialog 100, and otherwise
				// the purchase flow starts with an empty extra-data string.
				if (!isNetworkConnected(this))
					showDialog(1);
				else if (!billingReady)
					showDialog(100);
				else
					billingHelper.launchPurchaseFlow(this, ticketProductId,
							PURCHASE_REQUEST_CODE, new PurchaseFinishedHandler(), "");
			} else if (tag.equals("dialog_button_cancel")) {
				showDialog(101);
			} else {
				super.onClick(view);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back shows the same leave-confirmation dialog as Cancel instead of going to super.
			showDialog(101);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private AlertDialog.Builder createBuilder(String dialogTitle, String dialogMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dialogTitle);
		builder.setMessage(dialogMessage);
		// Not cancellable, so these dialogs close only through their buttons.
		builder.setCancelable(false);
		return builder;
	}

	/**
	 * Message for a v3 response code; codes 0-6 are those of the v2 ResponseCode.
	 */
	private String getResultMessage(int code) {
		// The v3 code is read as a v2 ResponseCode ordinal; for example, code 1 gives the
		// user-cancelled text. Any code whose constant has no case here, 0 included, gives the
		// generic error text.
		switch (ResponseCode.fromOrdinal(code)) {
		case RESULT_USER_CANCELED:
			return lang.get("message_result_user_canceled");
		case RESULT_SERVICE_UNAVAILABLE:
			return lang.get("message_result_service_unavailable");
		case RESULT_BILLING_UNAVAILABLE:
			return lang.get("message_result_billing_unavailable");
		case RESULT_ITEM_UNAVAILABLE:
			return lang.get("message_result_item_unavailable");
		case RESULT_DEVELOPER_ERROR:
			return lang.get("message_result_developer_error");
		default:
			return lang.get("message_result_error");
		}
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case 100:
			builder = createBuilder(lang.get("dialog_title_error"),
					lang.get("message_not_support"));
			builder.setPositiveButton(lang.get("dialog_button_ok"), new FinishOkListener(this));
			return builder.create();
		case 101:
			builder = createBuilder(lang.get("dialog_title_confirm"),
					lang.get("dialog_msg_back_title"));
			builder.setPositiveButton(lang.get("dialog_button_yes"), new RewardConfirmListener(this));
			builder.setNegativeButton(lang.get("dialog_button_no"), new CancelDismissListener(this));
			return builder.create();
		case 102:
			builder = createBuilder(lang.get("dialog_title_confirm"),
					lang.get("dialog_msg_purchase_success"));
			builder.setPositiveButton(lang.get("dialog_button_ok"), new ResultOkListener(this));
			return builder.create();
		case 108:
			builder = createBuilder(lang.get("reward:dialog_title_info"),
					lang.get("reward:dialog_message_add_button"));
			builder.setPositiveButton(lang.get("dialog_button_yes"), new FinishOkListener(this));
			return builder.create();
		case 110:
			builder = createBuilder(lang.get("dialog_title_error"),
					lang.get("message_result_billing_unavailable"));
			builder.setPositiveButton(lang.get("dialog_button_ok"), new FinishDialogListener(this));
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder;
		switch (id) {
		case 103:
			// The message is built from args here and set again from args in onPrepareDialog.
			builder = createBuilder(lang.get("dialog_title_error"),
					getResultMessage(args.getInt("code")));
			builder.setPositiveButton(lang.get("dialog_button_ok"), new DismissClearListener(this));
			return builder.create();
		case 109:
			builder = createBuilder(lang.get("dialog_title_confirm"),
					args.getString("restoreItem") + "\n" + lang.get("dialog_msg_purchase_success"));
			builder.setPositiveButton(lang.get("dialog_button_ok"), new ResultOkListener(this));
			return builder.create();
		}
		// Ids without args fall back to the one-argument version.
		return onCreateDialog(id);
	}

	/**
	 * Dialogs 103 and 109 are built once; their text is set again from each call's Bundle.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case 103:
			// dialogOpen is set each time dialog 103 or 109 is shown.
			this.dialogOpen = true;
			((AlertDialog) dialog).setMessage(getResultMessage(args.getInt("code")));
			break;
		case 109:
			this.dialogOpen = true;
			((AlertDialog) dialog).setMessage(args.getString("restoreItem") + "\n"
					+ lang.get("dialog_msg_purchase_success"));
			break;
		}
	}
}
