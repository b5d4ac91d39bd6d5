/*
 * Keeps, per product id, an encrypted purchase state in the local purchased_items table and
 * answers whether a product counts as purchased. The constructor opens the database through
 * BillingDatabaseHelper. updatePurchase2 encrypts the state name with the device's ANDROID_ID and
 * writes it, and queryPurchase2 decrypts the stored value with the same ANDROID_ID and compares it
 * with PURCHASED. close must come last, because every other method uses the database opened in the
 * constructor.
 */
package com.evvevia.android_ex.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

public class BillingDatabase
{
	/**
	 * Column order matters: queryPurchase2 reads index 0 as the id and index 1 as the state.
	 */
	private static final String[] PROJECTION =
	{ "_id", "state" };
	private Context context;
	private BillingDatabaseHelper helper;
	private SQLiteDatabase database;

	public BillingDatabase(Context context)
	{
		this.context = context;
		helper = new BillingDatabaseHelper(this, context);
		database = helper.getReadableDatabase();
	}

	/**
	 * replace inserts a new row or overwrites the row with the same _id primary key, so each
	 * product keeps at most one state; ret is the row id, or -1 on failure.
	 */
	private void updatePurchasedItem2(String productId, String state)
	{
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		values.put("state", state);
		
		long ret = database.replace("purchased_items", null, values);
		BillingLog.info("BillingDatabase", "updatePurchasedItem() productId=" + productId + " state=" + state + " ret=" + ret);
	}

	/**
	 * Only productId and purchaseState reach the table, and the result is always 0.
	 */
	public synchronized int updatePurchase2(String orderId, String productId,
			PurchaseState purchaseState, long purchaseTime,
			String developerPayload)
	{
		BillingLog.info("BillingDatabase", "updatePurchase() productId="
				+ productId);
		

		// android_id를 가져온다
		String androidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		// The stored value is the enum name, such as "PURCHASED", encrypted with ANDROID_ID as the
		// key, so reads must use the same key.
		String state = BillingSecurity.encrypt(purchaseState.name(), androidID);
		
		updatePurchasedItem2(productId, state);
		
		return 0;
	}

	public void close()
	{
		helper.close();
	}

	public void deletePurchase2(String productId)
	{
		// ret is the number of rows removed: 0 if the product had no row, and at most 1 because
		// _id is the primary key.
		long ret = database.delete("purchased_items", "_id=?", new String[]
		{ productId });

		BillingLog.info("BillingDatabase", "deletePurchase() productId="
				+ productId + " ret=" + ret);
	}

	/**
	 * Returns true only when a row exists for id and its decrypted state equals the name of
	 * PURCHASED; a missing row or any other state gives false.
	 */
	public boolean queryPurchase2(String id)
	{
		Cursor c = database.query("purchased_items", PROJECTION, "_id=?", new String[]
				{ id }, null, null, null, null);
		boolean ret = false;
		
		if (c != null)
		{
			BillingLog.info("BillingDatabase", "queryPurchase()");
			// _id is unique, so at most one row can match and only the first row is read.
			if (c.moveToNext())
			{
				String retId = c.getString(0);
				
				// android_id를 가져온다
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				String state = c.getString(1);
				String decodeState = BillingSecurity.decrypt(state, androidId);
				
				BillingLog.info("BillingDatabase", "id=" + retId + " state="  + state + " decodeState=" + decodeState + " PurchaseState=" + PurchaseState.PURCHASED.name());
				
				if (decodeState.equals(PurchaseState.PURCHASED.name()))
				{
					ret = true;
				}
				else
				{
					ret = false;
				}
			}
			else 
			{
				ret = false;
			}
			
			c.close();
			
			BillingLog.info("BillingDatabase", "queryPurchase() id=" + id + " ret=" + ret);
		}
		
		return ret;
	}
}
