/*
 * Builds and sends a REQUEST_PURCHASE bundle for one item and optional developer payload, gives
 * the returned buy page to BillingHandler, and later forwards the broadcast response code together
 * with this request.
 */
package com.evvevia.android_ex.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * REQUEST_PURCHASE: asks the market for the buy page of one item. The page's PendingIntent goes
 * to BillingHandler.onBuyPageIntent; the response code comes back later as a broadcast.
 */
public class PurchaseRequest extends BillingRequest {
    public final String productId;
    public final String developerPayload;
    final BillingService service;

    public PurchaseRequest(BillingService service, String itemId, String developerPayload) {
        // Start id -1 keeps this request from counting toward the stopSelf call in
        // runPendingRequests.
        super(service, -1);
        this.service = service;
        this.productId = itemId;
        this.developerPayload = developerPayload;
    }

    @Override
    protected long sendRequest() throws RemoteException {
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        // The payload key is left out of the bundle entirely when there is no payload.
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
        // With no buy page, UNKNOWN_TIME is returned in place of a request id and BillingHandler
        // is not called.
        if (pendingIntent == null) {
            BillingLog.error( "BillingService", "Error with requestPurchase" );
            return Consts.UNKNOWN_TIME;
        }

        Intent intent = new Intent();
        BillingHandler.onBuyPageIntent(pendingIntent, intent);
        // REQUEST_ID falls back to UNKNOWN_TIME when the response lacks it.
        return response.getLong("REQUEST_ID",
        Consts.UNKNOWN_TIME);
    }

    @Override
    protected void responseCodeReceived(ResponseCode responseCode) {
        // Passing this request lets the handler read productId and developerPayload with the code.
        BillingHandler.onRequestPurchaseResponse(service, this, responseCode);
    }
}
