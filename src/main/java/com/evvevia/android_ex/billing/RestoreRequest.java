/*
 * Asks the market service to restore past transactions, tagging the request with a fresh nonce and
 * passing the later response code to BillingHandler.
 */
package com.evvevia.android_ex.billing;

import android.os.Bundle;
import android.os.RemoteException;

public class RestoreRequest extends BillingRequest {
    /**
     * Kept so onRemoteException can remove the nonce this request generated.
     */
    long nonce;
    final BillingService service;

    public RestoreRequest(BillingService service) {
        super(service, -1);
        this.service = service;
    }
    @Override
    protected void onRemoteException(RemoteException e) {
        super.onRemoteException(e);
        // A failed send leaves the nonce unused, so it is removed from NonceGenerator.
        NonceGenerator.removeNonce(nonce);
    }

    @Override
    protected void responseCodeReceived(ResponseCode responseCode) {
        // Hands the code on with this request and its service so BillingHandler can act on the
        // result.
        BillingHandler.onRestoreTransactionsResponse(service, this, responseCode);
    }

    @Override
    protected long sendRequest() throws RemoteException {
        // A new nonce is taken on every send, replacing any earlier one in the field.
        nonce = NonceGenerator.generateNonce();
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", nonce);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        logResponseCode("restoreTransactions", response);
        // Consts.UNKNOWN_TIME is returned when the response has no REQUEST_ID.
        return response.getLong("REQUEST_ID",
        Consts.UNKNOWN_TIME);
    }
}
