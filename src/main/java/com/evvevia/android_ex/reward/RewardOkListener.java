/*
 * On the positive dialog button, dismisses the dialog, takes the shared ExDialogWorker.rewardSdk
 * out of reward mode, then calls finishReward on the stored RewardMode; it ignores other buttons.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;

import com.evvevia.android_ex.ui.ExDialogWorker;

class RewardOkListener implements DialogInterface.OnClickListener {

    final RewardMode mode;

    RewardOkListener(RewardMode rm) {
        mode = rm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            dialog.dismiss();
            // ExDialogWorker.rewardSdk must already be assigned; if it is null this throws before
            // finishReward runs.
            ExDialogWorker.rewardSdk.setRewardMode(false);
            mode.finishReward();
            break;
        default:
            break;
        }
    }
}
