/*
 * Parses a product JSON string into fields, keeping the raw JSON, which toString returns after a
 * prefix.
 */
package com.evvevia.android_ex.billing2;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String itemType;
	String type;
	String price;
	String title;
	String description;
	String json;
	String productId;

	public SkuDetails(String itemType, String itemJson) throws JSONException {
		this.itemType = itemType;
		this.json = itemJson;
		// Malformed JSON makes the constructor throw JSONException; absent keys become empty
		// strings through optString instead of failing.
		JSONObject o = new JSONObject(this.json);
		this.productId = o.optString("productId");
		this.type = o.optString("type");
		this.price = o.optString("price");
		this.title = o.optString("title");
		this.description = o.optString("description");
	}

	public String getProductId() {
		return this.productId;
	}

	public String getTitle() {
		return this.title;
	}

	public String toString() {
		return "SkuDetails:" + this.json;
	}
}
