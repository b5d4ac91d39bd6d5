/*
 * Keeps per-product purchase state in the purchased_items table, one row per product id.
 * updatePurchase3 encrypts the state name with the key from TicketStore.getKey and writes it.
 * isPurchased reads the row back, decrypts it unless it holds the plain name, and compares the
 * result with PURCHASED. The database is opened in the constructor and released by close.
 */
package com.evvevia.android_ex.billing2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvevia.android_ex.billing.BillingSecurity;
import com.evvevia.android_ex.billing.PurchaseState;

public class PurchaseTracker {
	private static final String[] purchaseColumns = { "_id", "state" };
	private Context context;
	private SQLiteDatabase database;
	private PurchaseDatabaseHelper dbHelper;

	public PurchaseTracker(Context context) {
		this.context = context;
		this.dbHelper = new PurchaseDatabaseHelper(this, context);

		// writePurchaseState writes through this same handle. getReadableDatabase normally returns
		// a writable database unless storage forces read-only mode.
		this.database = this.dbHelper.getReadableDatabase();
	}

	private void writePurchaseState(String productId, String encrSignatureData) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		values.put("state", encrSignatureData);
		// replace inserts or overwrites on the _id primary key, so each product keeps only its
		// latest state; ret is the row id, or -1 on error.
		long ret = this.database.replace("purchased_items", null, values);
		DebugLog.logInfo("BillingDatabase", "updatePurchasedItem() productId="
				+ productId + " state=" + encrSignatureData + " ret=" + ret);
	}

	public synchronized int updatePurchase3(String orderId, String productId,
			PurchaseState purchaseState, long purchaseTime, String developerPayload) {
		DebugLog.logInfo("BillingDatabase", "updatePurchase() productId=" + productId);

		String password = TicketStore.getKey(this.context);

		String stateStr = purchaseState.name();
		stateStr = BillingSecurity.encrypt(stateStr, password);

		writePurchaseState(productId, stateStr);
		// Returns 0 whatever the write outcome; orderId, purchaseTime and developerPayload are not
		// stored.
		return 0;
	}

	public void close() {
		this.dbHelper.close();
	}

	public boolean isPurchased(String productId) {
		boolean itemPurchased = false;

		Cursor cursor = this.database.query("purchased_items",
				purchaseColumns, "_id=?", new String[] { productId }, null, null, null,
				null);
		String id;
		String state;
		String decodeState;
		String password;
		if (cursor != null) {
			DebugLog.logInfo("BillingDatabase", "queryPurchase()");

			// Only the first matching row is read; since _id is the primary key there is at most
			// one.
			if (cursor.moveToNext()) {
				id = cursor.getString(0);
				state = cursor.getString(1);
				password = TicketStore.getKey(this.context);

				// Older rows may still hold the plain state name
				if (state.equals("PURCHASED"))
					decodeState = state;
				else {
					decodeState = BillingSecurity.decrypt(state, password);
				}

				DebugLog.logInfo("BillingDatabase", "id=" + id + " state=" + state
						+ " decodeState=" + decodeState + " PurchaseState="
						+ PurchaseState.PURCHASED.name());

				try {
					if (decodeState.equals(PurchaseState.PURCHASED.name()))
						itemPurchased = true;
					else
						itemPurchased = false;
				} catch (Exception ignored) {
				}
			} else {
				itemPurchased = false;
			}
			cursor.close();

			DebugLog.logInfo("BillingDatabase", "queryPurchase() id=" + productId
					+ " ret=" + itemPurchased);
		}
		return itemPurchased;
	}
}
