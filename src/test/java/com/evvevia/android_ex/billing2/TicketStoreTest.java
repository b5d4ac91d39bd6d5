package com.evvevia.android_ex.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.billing.InAppBillingService;
import com.cyrodor.android.novel.ui.StyleKeys;
import com.evvevia.android.Hoshinono.EngineRun;
import com.evvevia.android_ex.ui.ExDialogWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The ticket store over billing v3 and the network-error screen, started by the host with their extras. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketStoreTest {
	static final String PAGE = "product_url=file:///android_asset/ex/bll/ticket_01.html";
	/**
	 * A start command with the activity's class and its extras as key=value pairs.
	 */
	static final String STORE = "start com.evvevia.android_ex.billing2.TicketStore purchase_item=ticket_01 " + PAGE;
	static final String ERROR = "start com.evvevia.android_ex.billing2.NetworkErrorActivity " + PAGE;

	/** Waits until a dialog with that message shows. */
	static void assertDialog(final String message) {
		assertTrue(message, EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				// Null until a dialog has shown, and a dismissed one no longer counts.
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}, 10000));
	}

	static boolean bought(Context context, String sku) {
		PurchaseTracker tracker = new PurchaseTracker(context);
		boolean bought = tracker.isPurchased(sku);
		// The tracker is closed after each question to release its database.
		tracker.close();
		return bought;
	}

	static void setRewardFlag(Context context, int flag) {
		// commit() writes synchronously, so the next read sees the flag.
		context.getSharedPreferences("REWARD", 0).edit().putInt("Reward_Flag", flag).commit();
	}

	@Test
	public void ticketStoreSetsUpAndBuys() throws Exception {
		// The billing service's state is static and kept between tests, so each test clears it
		// first.
		InAppBillingService.reset();
		EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			// opening: BillingHelper sets up against the stand-in, which enables Buy
			run.play(STORE);
			final TicketStore store = (TicketStore) run.top();
			// Setup is asynchronous, so the test waits for both the enabled Buy and setupDone.
			assertTrue(EngineRun.await(new EngineRun.Condition() {
				public boolean holds() {
					return store.leftButton.isEnabled() && TicketStore.billingHelper.setupDone;
				}
			}, 10000));
			assertEquals("Buy", store.leftButton.getText().toString());

			// unpaid: the buy page ends it, nothing is recorded, billing is set up again
			BillingHelper first = TicketStore.billingHelper;
			run.playAll("press Buy, open");
			assertSame(store, run.top());
			assertFalse(bought(store, "ticket_01"));
			assertTrue(first.disposed);
			assertNotSame(first, TicketStore.billingHelper);
			assertTrue(TicketStore.billingHelper.setupDone);

			// paid, by the test's own call in place of the buy page: recorded under the sku, 102, OK gives RESULT_OK
			run.play("press Buy");
			// The request code must match the store's for the result to be taken as a purchase.
			shadowOf(store).callOnActivityResult(TicketStore.PURCHASE_REQUEST_CODE, Activity.RESULT_OK,
					new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
							"{\"orderId\":\"order-1\",\"productId\":\"ticket_01\",\"purchaseTime\":1}"));
			assertTrue(bought(store, "ticket_01"));
			// The purchase is recorded under its productId, not its orderId.
			assertFalse(bought(store, "order-1"));
			assertDialog("Thank you for your purchase.");
			run.play("press OK");
			assertTrue(run.screens.isEmpty());
			assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
			// TYPE_20 is the reward state after a purchase screen closes without being cancelled.
			assertEquals(StyleKeys.TYPE_20, ExDialogWorker.rewardSdk.currentState());
		} finally {
			run.stop();
		}
	}

	@Test
	public void restoreErrorsAndTheRewardOffer() throws Exception {
		InAppBillingService.reset();
		EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			Context context = run.activity;
			// the ticket is owned: every owned item is recorded and listed in 109
			InAppBillingService.markPaid(context.getPackageName(), "ticket_01");
			InAppBillingService.markPaid(context.getPackageName(), "ticket_02");
			run.play(STORE);
			assertDialog("【ticket_01】【ticket_02】\nThank you for your purchase.");
			assertTrue(bought(context, "ticket_01") && bought(context, "ticket_02"));
			run.play("press OK");
			assertTrue(run.screens.isEmpty());

			// a query error: 103 with its code's message
			InAppBillingService.queryResponse = 4;
			run.play(STORE);
			assertDialog("This item is not available.");
			run.play("press OK");

			// back with the reward flag set: the offer of the reward (108) instead of closing
			setRewardFlag(context, 1);
			run.playAll("key back, press Yes");
			assertDialog("Points can also be earned from the offers.");
			assertFalse(run.top().isFinishing());
			// Showing the offer moves the flag from 1 to 2.
			assertEquals(2, context.getSharedPreferences("REWARD", 0).getInt("Reward_Flag", 0));
			run.play("press Yes");
			assertTrue(run.screens.isEmpty());

			// setup fails without a network: 110, and Buy stays disabled
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Kept so the network can be given back later in the test.
			NetworkInfo network = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			run.play(STORE);
			assertDialog("Purchases are not available.");
			assertFalse(((TicketStore) run.top()).leftButton.isEnabled());
			run.play("press OK");
			assertTrue(run.screens.isEmpty());

			// the network-error screen: Retry without a network shows 1, with one it closes (not cancelled)
			run.playAll(ERROR + ", press Retry");
			assertDialog("Could not connect.\nCheck the network and try again.");
			shadowOf(cm).setActiveNetworkInfo(network);
			run.playAll("press OK, press Retry");
			assertTrue(run.screens.isEmpty());
			// Closing after a successful Retry leaves the state TYPE_20, the same as after a
			// purchase.
			assertEquals(StyleKeys.TYPE_20, ExDialogWorker.rewardSdk.currentState());
			// Cancel, Yes with the reward flag set: the flag goes to 2 and 108 offers the reward; Yes closes as cancelled
			setRewardFlag(context, 1);
			run.playAll(ERROR + ", press Cancel, press Yes");
			assertDialog("Points can also be earned from the offers.");
			assertEquals(2, context.getSharedPreferences("REWARD", 0).getInt("Reward_Flag", 0));
			run.play("press Yes");
			assertTrue(run.screens.isEmpty());
			// Closing as cancelled leaves TYPE_10 instead.
			assertEquals(StyleKeys.TYPE_10, ExDialogWorker.rewardSdk.currentState());
		} finally {
			run.stop();
		}
	}
}
