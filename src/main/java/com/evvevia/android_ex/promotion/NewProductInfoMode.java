/*
 * Dialog screen that shows a single promoted product. onCreate builds the layout and then starts
 * ProductLoadTask, which decides on the UI thread whether to load the product page into webView or
 * finish this screen. The static alwaysOpen flag is set by PromotionWorker.onOpen and read by that
 * task.
 */
package com.evvevia.android_ex.promotion;

import android.os.Bundle;
import android.view.View;

import com.cyrodor.android.screen.Counter;
import com.evvevia.android_ex.ui.ExDialogWorker;

public class NewProductInfoMode extends ExDialogWorker {
	//==========================================================================
	public static boolean alwaysOpen = false;

	//==========================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(Counter.count);
		bindViews();
		updateLayout();
		
		// productName is the task's only parameter; when it is empty the task fetches the name
		// from productUrl instead.
		new ProductLoadTask(this, this).execute(new String[]{productName});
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
		topLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
		
		// Each tag holds the same key used to look up the button's text.
		leftButton.setTag("dialog_button_install");
		middleButton.setTag("dialog_button_close");
		
		leftButton.setText(lang.get("dialog_button_install"));
		middleButton.setText(lang.get("dialog_button_close"));
	}
}
