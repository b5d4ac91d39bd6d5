/*
 * Holds two maps keyed by sku: product details keyed by productId and purchases keyed by their
 * sku. Both are filled through the package-private add methods, and adding a second entry with the
 * same key replaces the first.
 */
package com.evvevia.android_ex.billing2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map skuDetailsMap;
	Map purchaseMap;

	Inventory() {
		this.skuDetailsMap = new HashMap();
		this.purchaseMap = new HashMap();
	}

	public SkuDetails getSkuDetails(String sku) {
		return ((SkuDetails) this.skuDetailsMap.get(sku));
	}

	void addPurchase(Purchase purchase) {
		this.purchaseMap.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		this.skuDetailsMap.put(details.getProductId(), details);
	}

	public Purchase getPurchase(String sku) {
		return ((Purchase) this.purchaseMap.get(sku));
	}

	public boolean hasPurchase(String sku) {
		return this.purchaseMap.containsKey(sku);
	}

	/**
	 * Scans purchases only, so a sku with details but no purchase is never listed; the order
	 * follows HashMap iteration and is unspecified.
	 */
	List getSkusOfType(String itemType) {
		List results = new ArrayList();
		for (Purchase r : (Collection<Purchase>) this.purchaseMap.values()) {
			if (r.getItemType().equals(itemType)) results.add(r.getSku())
					;
		}
		return results;
	}
}
