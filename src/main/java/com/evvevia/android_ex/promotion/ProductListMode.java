/*
 * Dialog screen that shows the product list page in webView with only the top bar. Clicks on the
 * page call back into JavascriptInterface, which opens ProductInfoMode.
 */
package com.evvevia.android_ex.promotion;

import android.os.Bundle;
import android.view.View;

import com.cyrodor.android.screen.Counter;
import com.evvevia.android_ex.ui.ExDialogWorker;

public class ProductListMode extends ExDialogWorker {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(Counter.count);
		bindViews();
		updateLayout();
		
		// The object is registered before loadUrl because a WebView exposes added objects only to
		// pages loaded afterwards; the page reaches it as android.
		webView.addJavascriptInterface(new JavascriptInterface(this), "android");
		webView.loadUrl(productUrl);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	//==========================================================================
	private void updateLayout() {
		topLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.GONE);
		
		// Only the right button is set up, since the bottom bar holding the other buttons is
		// hidden.
		rightButton.setTag("dialog_button_close");
		rightButton.setText(lang.get("dialog_button_close"));
	}
}
