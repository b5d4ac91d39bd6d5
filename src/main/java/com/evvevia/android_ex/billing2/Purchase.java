/*
 * Parses one purchase JSON into its order id, product id, purchase time and developer payload, and
 * keeps the raw JSON and its signature with them.
 */
package com.evvevia.android_ex.billing2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as in-app billing v3 reports it: the purchase JSON and its signature.
 */
public class Purchase {
	String itemType;
	String orderId;
	String sku;
	long purchaseTime;
	String developerPayload;
	String originalJson;
	String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		// Only malformed JSON throws; for missing keys optString gives an empty string and optLong
		// gives 0.
		JSONObject o = new JSONObject(this.originalJson);
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		this.purchaseTime = o.optLong("purchaseTime");
		this.developerPayload = o.optString("developerPayload");
		// The signature may be null, as queryPurchases passes when Play gives none.
		this.signature = signature;
	}

	public String getItemType() {
		return this.itemType;
	}

	public String getOrderId() {
		return this.orderId;
	}

	public String getSku() {
		return this.sku;
	}

	public long getTime() {
		return this.purchaseTime;
	}

	public String getPayload() {
		return this.developerPayload;
	}

	public String toString() {
		return "PurchaseInfo(type:" + this.itemType + "):" + this.originalJson;
	}
}
