/*
 * Sends the notification ids to the market service to confirm them, logs the response code, and
 * returns the request id the service assigns.
 */
package com.evvevia.android_ex.billing;

import android.os.Bundle;
import android.os.RemoteException;

class ConfirmNotificationsRequest extends BillingRequest {
    final String[] notifyIds;

    /**
     * startId is handed to BillingRequest unchanged; notifyIds is kept by reference, without a
     * copy.
     */
    public ConfirmNotificationsRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.service = service;
        this.notifyIds = notifyIds;
    }
    final BillingService service;
    @Override
    protected long sendRequest() throws RemoteException {
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds );
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        logResponseCode("confirmNotifications", response);
        // Falls back to Consts.UNKNOWN_TIME when the response has no REQUEST_ID.
        return response.getLong("REQUEST_ID",
        Consts.UNKNOWN_TIME);
    }
}
