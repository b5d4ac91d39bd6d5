/*
 * Creates and opens evvevia.db at schema version 1 with one table, purchased_items, which holds a
 * text _id primary key and a text state for BillingDatabase.
 */
package com.evvevia.android_ex.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class BillingDatabaseHelper extends SQLiteOpenHelper
{
	final BillingDatabase owner;

	public BillingDatabaseHelper(BillingDatabase billingpurchasedb, Context context)
	{
		super(context, "evvevia.db", null, 1);
		owner = billingpurchasedb;
	}

	private void createTables(SQLiteDatabase db)
	{
		// Builds "CREATE TABLE purchased_items(_id TEXT PRIMARY KEY, state TEXT)".
		StringBuilder query = (new StringBuilder()).append(
				"CREATE TABLE ").append("purchased_items").append(
				"(").append("_id").append(
				" TEXT PRIMARY KEY, ").append("state").append(
				" TEXT" + ")");
		db.execSQL(query.toString());
	}

	public void onCreate(SQLiteDatabase db)
	{
		createTables(db);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// When newVersion is not 1, the upgrade drops the table and recreates it empty, discarding
		// every stored state.
		if (newVersion != 1)
		{
			db.execSQL("DROP TABLE IF EXISTS purchased_items");
			createTables(db);
		}
	}
}
