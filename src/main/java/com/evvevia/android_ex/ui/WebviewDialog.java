/*
 * Activity that shows the page at productUrl in the base WebView with one OK button. onCreate sets
 * the content view, binds the standard views, loads its own language strings, tags the right
 * button as OK, and then loads the URL. OK and the back key both finish the activity; other
 * right-button tags go to the base handler.
 */
package com.evvevia.android_ex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.screen.Counter;
import com.cyrodor.text.KeyValueStore;
import com.evvevia.android_ex.billing.BillingLog;

public class WebviewDialog extends ExDialogWorker {
	/**
	 * Loaded by sdmInit and read by setupOkButton, so sdmInit must run first.
	 */
	private static KeyValueStore lang2;

	/**
	 * Static; onCreate assigns it the newest instance.
	 */
	static Activity activity;

	/**
	 * OKボタンを設定する
	 */
	private void setupOkButton() {
		middleLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.GONE);
		rightButton.setTag("dialog_button_ok");
		rightButton.setText(lang2.get("dialog_button_ok"));
	}

	/**
	 * 言語データを読み込む
	 */
	void sdmInit() {
		BillingLog.info("WebviewMode", "sdmInit()");

		AssetDatabase.setActivity(this);

		lang2 = new KeyValueStore();
		lang2.load(AssetDatabase.readAssetText("ex/dlg.lang"));
	}

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		if (v.equals(rightButton)) {
			final String tag = (String) v.getTag();
			if (TextUtils.isEmpty(tag)) {
				return;
			}

			if (tag.equals("dialog_button_ok")) {
				finish();
			} else {
				// Other tags fall back to ExDialogWorker's tag handling; left and middle button
				// clicks are ignored by this override.
				super.onClick(v);
			}
		}
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set before bindViews, whose findViewById calls search it.
		setContentView(Counter.count);

		/* Bindの処理(XMLLayout結合) */
		bindViews();

		sdmInit();

		/* OKボタンの設定 */
		setupOkButton();

		activity = this;

		/* 開始時のwebVIewの呼び出し時にURL表示 */
		webView.loadUrl(productUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back finishes the activity and returns false, reporting the key as not consumed; other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
