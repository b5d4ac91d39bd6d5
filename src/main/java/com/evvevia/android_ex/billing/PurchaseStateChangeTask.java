/*
 * Runnable that records one purchase state change in BillingDatabase: a purchase is written with
 * its time and signed data, and any other state removes the item's record. A fresh database is
 * opened per run and closed at the end, using the observer's activity as context.
 */
package com.evvevia.android_ex.billing;

class PurchaseStateChangeTask implements Runnable {
    private final PurchaseState state;
    private final String itemId;
    private final long purchaseTime;
    private final String signedData;
    final BillingObserver observer;

    PurchaseStateChangeTask(BillingObserver observer, PurchaseState state, String itemId, long purchaseTime, String signedData) {
        this.observer = observer;
        this.state = state;
        this.itemId = itemId;
        this.purchaseTime = purchaseTime;
        this.signedData = signedData;
    }

    @Override
    public void run() {
        BillingLog.info( "PurchaseObserver", "run()" );
        BillingDatabase db = new BillingDatabase( observer.mActivity );
        // REFUNDED is not PURCHASED, so a refund deletes the item just as a cancellation does.
        if ( state == PurchaseState.PURCHASED ) {
            // The first argument is an empty string on every update.
            db.updatePurchase2( "", itemId, state, purchaseTime, signedData );
            BillingLog.info( "PurchaseObserver", "updatePurchase() item=" + itemId + " state=" + state );
        } else { // canceled or etc
            db.deletePurchase2( itemId );
            BillingLog.info( "PurchaseObserver", "deletePurchase() item=" + itemId );
        }
        db.close();
    }
}
