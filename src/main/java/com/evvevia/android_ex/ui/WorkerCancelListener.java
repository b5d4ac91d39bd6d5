/*
 * Listener for the OK button of the network error dialog, which ExDialogWorker adds as a negative
 * button. It dismisses the dialog on BUTTON_NEGATIVE and ignores any other index.
 */
package com.evvevia.android_ex.ui;

import android.content.DialogInterface;

class WorkerCancelListener implements DialogInterface.OnClickListener {

    final ExDialogWorker worker;

    WorkerCancelListener(ExDialogWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
        default:
            break;
        }
    }
}
