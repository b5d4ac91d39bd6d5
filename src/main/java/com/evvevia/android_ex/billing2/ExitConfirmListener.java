package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;

import com.evvevia.android_ex.ui.ExDialogWorker;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	final NetworkErrorActivity owner;

	ExitConfirmListener(NetworkErrorActivity activity) {
		this.owner = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == -1) {
			if (which == -1) {
				dialog.dismiss();
				ExDialogWorker.rewardSdk.createNetworkErrorDialog(true);
				this.owner.finish();
			}
		}
	}
}
