/*
 * SQLite helper for database evvevia.db, version 1, with one table mapping a product id (primary
 * key) to a state string.
 */
package com.evvevia.android_ex.billing2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PurchaseDatabaseHelper extends SQLiteOpenHelper {
	final PurchaseTracker store;

	public PurchaseDatabaseHelper(PurchaseTracker purchase, Context context) {
		super(context, "evvevia.db", null, 1);
		this.store = purchase;
	}

	private void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE purchased_items(_id TEXT PRIMARY KEY, state TEXT)");
	}

	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade to version 1 keeps the table; any other target version drops and recreates
		// it, discarding the stored rows.
		if (newVersion == 1)
			return;
		db.execSQL("DROP TABLE IF EXISTS purchased_items");
		createTable(db);
	}
}
