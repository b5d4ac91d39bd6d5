/*
 * Bridges clicks on the product list page to native screens. ProductListMode registers an instance
 * under the name "android", and each onClickBanner overload opens ProductInfoMode for the clicked
 * product.
 */
package com.evvevia.android_ex.promotion;

import android.content.Intent;
import android.net.Uri;

// Callbacks invoked by the product list page.
class JavascriptInterface {
	//==========================================================================
	final ProductListMode owner;

	//==========================================================================
	JavascriptInterface(ProductListMode owner) {
		this.owner = owner;
	}

	//==========================================================================
	@android.webkit.JavascriptInterface
	public void onClickBanner(String packageName) {
		// This overload passes only product_name, so ProductInfoMode gets no product_url extra
		// from this call.
		Intent intent = new Intent(owner, ProductInfoMode.class);
		intent.putExtra("product_name", packageName);
		owner.startActivity(intent);
	}
	
	@android.webkit.JavascriptInterface
	public void onClickBanner(String packageName, String productUrl) {
		Uri uri = Uri.parse(productUrl);
		String isNew = uri.getQueryParameter("new");
		
		// Both the name and the full product page url travel to ProductInfoMode as extras.
		Intent intent = new Intent(owner, ProductInfoMode.class);
		intent.putExtra("product_name", packageName);
		intent.putExtra("product_url", productUrl);
		owner.startActivity(intent);
	}
}
