/*
 * On the positive button, dismisses the dialog, reports onStoreFinished(true) to the shared reward
 * SDK and then finishes the NetworkErrorActivity. The SDK is notified before finish() is called.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;

import com.evvevia.android_ex.ui.ExDialogWorker;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	final NetworkErrorActivity owner;

	ExitConfirmListener(NetworkErrorActivity activity) {
		this.owner = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				ExDialogWorker.rewardSdk.onStoreFinished(true);
				this.owner.finish();
			}
		}
	}
}
