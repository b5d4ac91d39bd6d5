/*
 * Dialog button listener that calls dismiss only for the positive button and ignores any other
 * button index; the RewardMode passed in is stored but onClick does not read it.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;

class RewardDismissListener implements DialogInterface.OnClickListener {

    final RewardMode mode;

    RewardDismissListener(RewardMode rm) {
        mode = rm;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            dialog.dismiss();
            break;
        default:
            break;
        }
    }
}
