package com.evvevia.android_ex.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * GET_PURCHASE_INFORMATION: asks the market for the orders behind the notification ids of an
 * IN_APP_NOTIFY broadcast. They arrive as a PURCHASE_STATE_CHANGED broadcast carrying the nonce.
 */
class PurchaseInformationRequest extends BillingRequest {
    long nonce;
    final String[] notifyIds;

    public PurchaseInformationRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.notifyIds = notifyIds;
    }

    @Override
    protected void onRemoteException(RemoteException e) {
        super.onRemoteException(e);
        // The request never reached the market, so its nonce will not be answered and is dropped.
        NonceGenerator.removeNonce(nonce);
    }

    @Override
    protected long sendRequest() throws RemoteException {
        // A new nonce on every send, so a request sent again from the queue gets a fresh one.
        nonce = NonceGenerator.generateNonce();
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notifyIds );
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        logResponseCode("getPurchaseInformation", response);
        return response.getLong("REQUEST_ID",
        Consts.UNKNOWN_TIME);
    }
}
