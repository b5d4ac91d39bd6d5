/*
 * On the positive button, finishes the store through the reward SDK with onStoreFinished(true)
 * when the reward-opened value is 0 or 2. For any other value it resets the owner's purchase and
 * shows dialog 108.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;

import com.evvevia.android_ex.reward.RewardMode;
import com.evvevia.android_ex.ui.ExDialogWorker;

class RewardConfirmListener implements DialogInterface.OnClickListener {
	final TicketStore owner;

	RewardConfirmListener(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if ((RewardMode.getRewardOpened(TicketStore.activity) == 0)
						|| (RewardMode.getRewardOpened(TicketStore.activity) == 2)) {
					ExDialogWorker.rewardSdk.onStoreFinished(true);
					this.owner.finish();
					return;
				}
				this.owner.resetPurchase();
				this.owner.showDialog(108);
			}
		}
	}
}
