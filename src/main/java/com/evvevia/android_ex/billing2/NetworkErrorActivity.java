/*
 * Shows a web view with two bottom buttons, retry and cancel, whose labels come from the language
 * file. onCreate binds the views, loads the static strings, configures the buttons and loads
 * productUrl. Button clicks are routed by their view tags. Retry leaves the screen through the
 * reward SDK when the network is connected, otherwise it shows dialog 1. Cancel and the back key
 * both open the back-confirm dialog 101, whose yes button may lead on to dialog 108.
 */
package com.evvevia.android_ex.billing2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.evvevia.android.Hoshinono.R;
import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.text.KeyValueStore;
import com.evvevia.android_ex.ui.ExDialogWorker;

public class NetworkErrorActivity extends ExDialogWorker {

	private static KeyValueStore langStrings;

	private static String titleConfirm;

	private static String titleInfo;

	private static String titleBack;
	private static String addButtonMessage;
	private static String yesLabel;
	private static String noLabel;
	Activity activity;

	/**
	 * The tags set here are what onClick matches, so changing a tag means changing it in both
	 * places.
	 */
	private void configureButtons() {
		this.topLayout.setVisibility(View.GONE);
		this.bottomLayout.setVisibility(View.VISIBLE);
		this.leftButton.setTag("dialog_button_retry");
		this.middleButton.setTag("dialog_button_cancel");

		this.leftButton.setText(langStrings.get("reward:dialog_button_retry"));
		this.middleButton.setText(langStrings.get("dialog_button_cancel"));
	}

	/**
	 * Must run before any dialog is built, because the dialog builders read these static fields.
	 * The strings come from ex/dlg.lang through AssetDatabase, which is first pointed at this
	 * activity.
	 */
	void loadStrings() {
		DebugLog.logInfo("NetworkErrorMode", "NetworkErrorInit()");
		AssetDatabase.setActivity(this);
		langStrings = new KeyValueStore();
		langStrings.load(AssetDatabase.readAssetText("ex/dlg.lang"));
		titleConfirm = langStrings.get("dialog_title_confirm");
		titleInfo = langStrings.get("reward:dialog_title_info");

		titleBack = langStrings.get("dialog_msg_back_title");
		addButtonMessage = langStrings.get("reward:dialog_message_add_button");
		yesLabel = langStrings.get("dialog_button_yes");
		noLabel = langStrings.get("dialog_button_no");
	}

	Dialog createBackConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleConfirm);
		builder.setMessage(titleBack);
		builder.setPositiveButton(yesLabel, new RetryConfirmListener(this));
		builder.setNegativeButton(noLabel, new DismissListener(this));
		return builder.create();
	}

	Dialog createAddDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleInfo);
		builder.setMessage(addButtonMessage);
		builder.setCancelable(false);
		builder.setPositiveButton(yesLabel, new ExitConfirmListener(this));
		return builder.create();
	}

	@Override
	public void onClick(View view) {
		if (view==null)
			return;
		// Only the three bottom buttons are handled. Clicks on any other view are ignored, and a
		// null or empty tag does nothing.
		if (view.equals(this.leftButton) || view.equals(this.middleButton)
				|| view.equals(this.rightButton)) {
			String tag = (String) view.getTag();
			if (!TextUtils.isEmpty(tag)) {
				if (tag.equals("dialog_button_retry")) {
					// When connected, retry ends with onStoreFinished(false). When offline, dialog
					// 1 must come from the superclass, since onCreateDialog here only builds 101
					// and 108.
					if (isNetworkConnected(this)) {
						ExDialogWorker.rewardSdk.onStoreFinished(false);
						finish();
					} else {
						showDialog(1);
					}
				} else if (tag.equals("dialog_button_cancel")) {
					showDialog(101);
				} else {
					super.onClick(view);
				}
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// bindViews must follow setContentView and come before configureButtons, which uses the
		// bound buttons and layouts.
		setContentView(R.layout.webview_dialog);
		bindViews();
		loadStrings();
		configureButtons();

		this.webView.loadUrl(productUrl);
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 101:
			return createBackConfirmDialog();
		case 108:
			return createAddDialog();
		}
		return super.onCreateDialog(id);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(101);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}
}
