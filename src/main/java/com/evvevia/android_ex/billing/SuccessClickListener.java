/*
 * Closes the purchase success dialog on its positive button and ends the billing activity with
 * RESULT_OK and an empty intent, after clearing the restore-initialized flag.
 */
package com.evvevia.android_ex.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evvevia.android_ex.ui.ExDialogWorker;

class SuccessClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if( whichButton == DialogInterface.BUTTON_POSITIVE ){
            dialog.dismiss();
            BillingUtils.activity.setResult( Activity.RESULT_OK, new Intent() );
            // Cleared here, whereas leaving through the back confirmation sets it to true.
            BillingUtils.activity.setRestoreInitialized( false );
            BillingUtils.activity.finish();
        }
    }
}
