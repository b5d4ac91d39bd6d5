/*
 * Dialog button listener that, on the positive button only, dismisses the dialog and then calls
 * finishReward on the RewardMode it was built with; it ignores other buttons.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;

class RewardConfirmListener implements DialogInterface.OnClickListener {

    final RewardMode mode;

    RewardConfirmListener(RewardMode rm) {
        mode = rm;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // Tests the same which value again, so only BUTTON_POSITIVE reaches the dismiss and
            // finishReward calls.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                mode.finishReward();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }
}
