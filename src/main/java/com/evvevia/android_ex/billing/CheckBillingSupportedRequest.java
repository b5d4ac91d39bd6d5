/*
 * Asks the market service whether billing is supported and reports the answer to BillingHandler
 * from within sendRequest itself.
 */
package com.evvevia.android_ex.billing;

import android.os.Bundle;
import android.os.RemoteException;

class CheckBillingSupportedRequest extends BillingRequest {
    final BillingService service;

    public CheckBillingSupportedRequest(BillingService service) {
        // The start id is -1, the same value RestoreRequest passes.
        super(service, -1);
        this.service = service;
    }

    @Override
    protected long sendRequest() throws RemoteException {
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        // Bundle.getInt returns 0 for a missing key, and 0 is the ordinal of RESULT_OK, so an
        // absent code counts as supported.
        int responseCode = response.getInt("RESPONSE_CODE");
        BillingLog.warning( "BillingService", "CheckBillingSupported response code: " +
                ResponseCode.fromOrdinal(responseCode) );
        // Only RESULT_OK counts as supported; the logged name uses fromOrdinal, which maps
        // out-of-range codes to RESULT_ERROR.
        boolean billingSupported =  (responseCode == ResponseCode.RESULT_OK.ordinal());
        BillingHandler.onBillingSupported( billingSupported );
        // No request id is read from this response, so the placeholder time is returned.
        return Consts.UNKNOWN_TIME;
    }
}
