package com.evvevia.android_ex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Button;

import com.android.vending.billing.MarketBillingService;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.screen.DialogIds;
import com.evvevia.android.Hoshinono.EngineRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The locked script `paid` (the settings' ticket entry, key ticket_01), reached from the start by
 * the night script's "Read the bonus" choice, against the billing v2 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
	/** New game, a name, the garden, the night script to its choice; then "Read the bonus". */
	static final String TO_BONUS = "tap 160 226, tap 210 372, tap 210 372, tap 210 372, tap 210 372, tap 160 372, wait 23,"
			+ " tap 160 300, tap 160 300, type Mika, tap 110 372, tap 160 300, tap 160 300, tap 160 300, tap 160 166,"
			+ " tap 160 300, tap 160 300, tap 160 300, tap 160 300, tap 160 300, tap 160 300, tap 244 190, open";
	/** Continue from the title: the game resumes in the locked script. */
	static final String AGAIN = "tap 160 265, open";

	/**
	 * Reads the state machine's private field player by name; renaming that field fails here at
	 * run time.
	 */
	static String script(EngineRun run) {
		return ((ScriptPlayer) ReflectionHelpers.getField(run.loop.stateMachine, "player")).scriptName;
	}

	static String message() {
		// Reads the last alert dialog shown; with none shown this throws.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void lockedScriptOpensThePurchaseScreenAndGoesOnOnlyWhenPaid() {
		// The billing service's state is static and kept between tests, so each test clears it
		// first.
		MarketBillingService.reset();
		EngineRun run = EngineRun.start();
		assertTrue(run.awaitCycle(11, 60000));
		run.playAll(TO_BONUS);
		BillingActivity page = (BillingActivity) run.top();
		assertEquals("ticket_01", page.getIntent().getStringExtra("purchase_item"));
		assertEquals("file:///android_asset/ex/bll/ticket_01.html", shadowOf(page.webView).getLastLoadedUrl());
		assertEquals("Buy", page.leftButton.getText().toString());
		assertEquals("Cancel", ((Button) page.findViewById(DialogIds.buttonNegative)).getText().toString());

		// unpaid: the buy page answers "user canceled" (dialog 103), the script stays locked
		run.playAll("press Buy, open");
		assertEquals("The purchase was cancelled.", message());
		assertFalse(BillingUtils.isItemPurchased(page, "ticket_01"));
		run.playAll("press OK, press Cancel");
		assertEquals("Go back?", message());
		run.play("press Yes");
		assertTrue("back to the game's title", run.awaitCycle(11, 30000));

		// paid by the test's call: recorded with its state encrypted, dialog 102, into the script
		run.playAll(AGAIN);
		// Marking paid only queues the answer; runServices() delivers it before the database is
		// read.
		MarketBillingService.markPaid(run.activity, run.activity.getPackageName(), "ticket_01");
		run.runServices();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(run.activity.getDatabasePath("evvevia.db").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT state FROM purchased_items WHERE _id = ?", new String[] { "ticket_01" });
		assertTrue(c.moveToNext());
		// The stored state is decrypted with the device's ANDROID_ID.
		String androidId = Settings.Secure.getString(run.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The stored value is never the plain word, only its encrypted form.
		assertNotEquals("PURCHASED", c.getString(0));
		assertEquals("PURCHASED", BillingSecurity.decrypt(c.getString(0), androidId));
		c.close();
		db.close();
		run.playAll("press Buy, open");
		assertEquals("Thank you for your purchase.", message());
		run.playAll("press OK, wait 23");
		assertEquals("paid", script(run));
		// what a later boot asks at the locked script: the page handler finds it bought
		assertTrue(run.loop.stateMachine.service.pageHandler.isPageAllowed("ticket_01"));
		run.stop();
	}

	@Test
	public void purchaseScreenWithoutBillingOrNetworkAndRestoringAnOwnedItem() {
		MarketBillingService.reset();
		EngineRun run = EngineRun.start();
		assertTrue(run.awaitCycle(11, 60000));
		// billing not supported (the stand-in says so at the test's call): dialog 100
		MarketBillingService.setBillingSupported(false);
		run.playAll(TO_BONUS);
		assertEquals("Purchases are not supported on this device.", message());
		run.playAll("press OK, press Cancel, press Yes, wait 11");

		// no network: dialog 1, and Buy is off
		MarketBillingService.setBillingSupported(true);
		ConnectivityManager cm = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be given back later in the test.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network means no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		run.playAll(AGAIN);
		assertEquals("Could not connect.\nCheck the network and try again.", message());
		assertFalse(((BillingActivity) run.top()).leftButton.isEnabled());
		run.playAll("press OK, press Cancel, press Yes, wait 11");

		// restore on opening: an item already owned is found, dialog 102, and the game goes on
		shadowOf(cm).setActiveNetworkInfo(network);
		// Marked paid before Continue, so the purchase screen finds the item owned when it opens.
		MarketBillingService.markPaid(run.activity, run.activity.getPackageName(), "ticket_01");
		run.playAll(AGAIN);
		assertEquals("Thank you for your purchase.", message());
		run.playAll("press OK, wait 23");
		assertEquals("paid", script(run));
		run.stop();
	}
}
