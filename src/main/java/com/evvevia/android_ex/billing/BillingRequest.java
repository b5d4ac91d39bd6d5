package com.evvevia.android_ex.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Base of the requests sent to the market billing service (in-app billing v2). A request runs at
 * once when the service is bound; otherwise BillingService binds it and runs the request from its
 * queue when the connection is made.
 */
abstract class BillingRequest {
    private final BillingService billingService;
    /**
     * Start id of the service start behind this request; the highest one sent is passed to
     * stopSelf. A negative id never stops the service.
     */
    private final int startId;
    protected long requestId;

    public BillingRequest(BillingService service, int startId) {
        this.billingService = service;
        this.startId = startId;
    }

    public int getStartId() {
        return startId;
    }

    /**
     * Runs the request, binding the market service first when needed.
     * @return false when the market service cannot be bound
     */
    public boolean runRequest() {
        // Tried first, so an already bound service is not bound again.
        if (runIfConnected()) {
            return true;
        }
        if (billingService.bindToMarketBillingService()) {
            // Queued only once binding has begun; onServiceConnected runs the queue.
            BillingService.pendingRequests.add(this);
            return true;
        }
        return false;
    }

    /**
     * Sends the request if the market service is bound. A request id is kept so that the
     * RESPONSE_CODE broadcast can be matched to this request.
     */
    public boolean runIfConnected() {
        if (BillingService.marketService != null) {
            try {
                requestId = sendRequest();
                BillingLog.info( "BillingService", "request id: " + requestId );
                // A negative id is not kept, so no RESPONSE_CODE broadcast reaches this request.
                if (requestId >= 0) {
                    BillingService.sentRequests.put(Long.valueOf(requestId), this);
                }
                // True even when the send returned a negative id: the request counts as done and
                // is not queued again.
                return true;
            } catch (RemoteException e) {
                onRemoteException(e);
            }
        }
        return false;
    }

    protected void onRemoteException(RemoteException e) {
        BillingLog.warning( "BillingService", "remote billing service crashed" );
        // Cleared so the next request binds the service again instead of calling the dead binder.
        BillingService.marketService = null;
    }

    protected abstract long sendRequest() throws RemoteException;

    protected void responseCodeReceived(ResponseCode responseCode) {
    }

    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", billingService.getPackageName());
        return request;
    }

    protected void logResponseCode(String method, Bundle response) {
        // RESPONSE_CODE is an ordinal of ResponseCode; a missing key reads as 0.
        ResponseCode responseCode = ResponseCode.fromOrdinal(response.getInt("RESPONSE_CODE"));
        BillingLog.info( "BillingService", method + " received " + responseCode.toString() );
    }
}
