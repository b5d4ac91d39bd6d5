/*
 * Positive-button handler for the back-confirm dialog. Depending on the reward-opened value, it
 * either finishes the activity through the reward SDK or stores a flag and shows dialog 108.
 */
package com.evvevia.android_ex.billing2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.evvevia.android_ex.reward.RewardMode;
import com.evvevia.android_ex.ui.ExDialogWorker;

class RetryConfirmListener implements DialogInterface.OnClickListener {
	final NetworkErrorActivity owner;

	RetryConfirmListener(NetworkErrorActivity activity) {
		this.owner = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Values 0 and 2 end the screen at once. Any other value writes Reward_Flag=2 to the
			// REWARD preferences and commits it before dialog 108 is shown.
			if ((RewardMode.getRewardOpened(this.owner.activity) == 0)
					|| (RewardMode.getRewardOpened(this.owner.activity) == 2)) {
				ExDialogWorker.rewardSdk.onStoreFinished(true);
				this.owner.finish();
				return;
			}
			SharedPreferences prefs = this.owner.activity
					.getSharedPreferences("REWARD", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("Reward_Flag", 2);
			editor.commit();

			this.owner.showDialog(108);
		}
	}
}
