package com.evvevia.android_ex.reward;

import android.content.DialogInterface;

/**
 * Dialog button listener that dismisses the dialog when the positive button is pressed; onClick
 * does not read the stored RewardMode.
 */
class RewardInfoDismissListener implements DialogInterface.OnClickListener {

    final RewardMode mode;

    RewardInfoDismissListener(RewardMode rm) {
        mode = rm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative and neutral indexes fall to default and do nothing here.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            dialog.dismiss();
            break;
        default:
            break;
        }
    }
}
