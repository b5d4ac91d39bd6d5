/*
 * On the positive button of the back confirmation, dismisses the dialog, stores the
 * restore-initialized flag as true and finishes the billing activity held by BillingUtils.
 */
package com.evvevia.android_ex.billing;

import android.content.DialogInterface;

import com.evvevia.android_ex.ui.ExDialogWorker;

class ExitConfirmListener implements DialogInterface.OnClickListener{
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if( whichButton == DialogInterface.BUTTON_POSITIVE ){
            dialog.dismiss();
            BillingUtils.activity.setRestoreInitialized( true );
            BillingUtils.activity.finish();
        }
    }
}
