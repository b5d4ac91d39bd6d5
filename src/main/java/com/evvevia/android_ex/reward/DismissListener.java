/*
 * Dialog button listener that dismisses its dialog whichever button is pressed.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

    final RewardMode.JavascriptInterface jsInterface;

    DismissListener(RewardMode.JavascriptInterface ji) {
        jsInterface = ji;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        // The which argument is ignored, so positive, negative and neutral buttons all close the
        // dialog.
        dialog.dismiss();
    }

}
