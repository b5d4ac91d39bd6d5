/*
 * Dismisses its dialog only when the negative button is pressed, as wired for the No button of the
 * back confirmation.
 */
package com.evvevia.android_ex.billing;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if( whichButton == DialogInterface.BUTTON_NEGATIVE ){
            dialog.dismiss();
        }
    }
}
