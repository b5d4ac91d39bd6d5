/*
 * Handles a dialog button press by asking RewardMode to send stamp use when a network is
 * connected. A result of 1 records purchaseItem2 as PURCHASED through a PurchaseTracker, refreshes
 * user data and shows activity dialog 109; any other result refreshes user data and shows dialog
 * 110. Both dialogs receive ticketName under "item_name". With no connection it shows RewardMode's
 * dialog 1 instead.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;
import android.os.Bundle;

import com.evvevia.android_ex.billing.PurchaseState;
import com.evvevia.android_ex.billing2.PurchaseTracker;

class RewardUseTicketListener implements DialogInterface.OnClickListener {

    final RewardMode mode;

    RewardUseTicketListener(RewardMode rm) {
        mode = rm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (RewardMode.isNetworkConnected2(RewardMode.activity)) {
            // Only a return of exactly 1 takes the purchase path; every other value goes to dialog
            // 110.
            if (mode
                    .sendStampUsed2() == 1) {
                PurchaseTracker purchaseTracker = new PurchaseTracker(
                        RewardMode.activity);
                // Writes purchaseItem2 with state PURCHASED and zero as the long argument, using
                // the fixed string "fromReward" in both string slots.
                purchaseTracker.updatePurchase3("fromReward",RewardMode.purchaseItem2,
                        PurchaseState.PURCHASED, 0L,
                                "fromReward");

                // The tracker is closed right after the single update, so it is not held past this
                // click.
                purchaseTracker.close();
                // User data is refreshed before the result dialog is shown, in both branches.
                mode.getUserData();
                Bundle bundle = new Bundle();
                bundle.putString("item_name", RewardMode.ticketName);
                RewardMode.activity.showDialog(109, bundle);
            } else {
                mode.getUserData();
                Bundle bundle = new Bundle();
                bundle.putString("item_name", RewardMode.ticketName);
                RewardMode.activity.showDialog(110, bundle);
            }
        } else {
            mode.showDialog(1);
        }
    }
}
