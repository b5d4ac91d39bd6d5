/*
 * Runs in-app billing v2 requests against the market's billing service and takes in the market's
 * broadcasts. Requests wait in pendingRequests until the service is bound; onServiceConnected
 * drains that queue through runPendingRequests and then stops the service up to the highest start
 * id it ran. handleCommand sorts incoming intents by action: a notification id starts a
 * purchase-information request, signed purchase data goes to purchaseStateChanged, and a response
 * code is matched through sentRequests to the request that caused it. purchaseStateChanged checks
 * the nonce, reports each order to BillingHandler and then confirms the orders' notification ids.
 * The static fields are shared by every instance, including the one BillingActivity makes with
 * setContext.
 */
package com.evvevia.android_ex.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Binds Google Play's market billing service (in-app billing v2) and runs the billing requests.
 * BillingActivity uses an instance made with setContext; BillingReceiver starts this service to
 * hand it the market's broadcasts (response codes, notifications, purchase states).
 */
public class BillingService extends Service implements ServiceConnection {
    /**
     * Set when the market service connects and cleared to null when it disconnects; the request
     * classes send through this field.
     */
    static IMarketBillingService marketService;

    /** Requests waiting for the market service to be bound. */
    static LinkedList pendingRequests = new LinkedList();

    /** Sent requests by request id, waiting for their RESPONSE_CODE broadcast. */
    static HashMap sentRequests = new HashMap();

    public BillingService() {
        super();
    }

    /**
     * Attaches a base context to an instance made with new rather than by the system; without it
     * the base context stays null, and bindService, unbindService and stopSelf have no context to
     * use.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; it is only started, and each start reaches handleCommand.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The startId travels with the requests, so stopSelf(startId) in runPendingRequests only
        // stops the service when no later start has arrived.
        handleCommand(intent, startId);
    }

    /**
     * Handles an intent sent by BillingReceiver.
     */
    public void handleCommand(Intent intent, int startId) {
        // Each constant is compared with equals on the action, so an intent with a null or unknown
        // action matches no branch and is ignored.
        String action = intent.getAction();
        BillingLog.info( "BillingService", "handleCommand() action: " + action );
        if ("com.evvevia.android_ex.billing.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            getPurchaseInformation(startId, new String[] { notifyId });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request id gives -1, which finds no entry in sentRequests, so that
            // response code is dropped.
            long requestId = intent.getLongExtra("request_id", -1);
            // A broadcast without a response code is treated as RESULT_ERROR.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(requestId, ResponseCode.fromOrdinal(responseCodeIndex));
        }
    }

    boolean bindToMarketBillingService() {
        BillingLog.info( "BillingService", "binding to Market billing service" );
        try {
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            intent.setPackage("com.android.vending");
            // True only means the bind was accepted; the connection arrives later in
            // onServiceConnected. False covers a missing market app, and a SecurityException is
            // logged and also gives false.
            if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            BillingLog.error( "BillingService", "Could not bind to service." );
        } catch (SecurityException e) {
            BillingLog.error( "BillingService", "Security exception: " + e );
        }
        return false;
    }

    /**
     * @return false when the market service cannot be bound; the answer itself goes to
     * BillingHandler.onBillingSupported
     */
    public boolean checkBillingSupported() {
        return new CheckBillingSupportedRequest(this).runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new PurchaseRequest(this, productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreRequest(this).runRequest();
    }

    private boolean confirmNotifications(int startId, String[] notifyIds) {
        return new ConfirmNotificationsRequest(this, startId, notifyIds).runRequest();
    }

    private boolean getPurchaseInformation(int startId, String[] notifyIds) {
        return new PurchaseInformationRequest(this, startId, notifyIds).runRequest();
    }

    /**
     * Reads the orders of a PURCHASE_STATE_CHANGED broadcast, hands each to BillingHandler and
     * confirms their notifications to the market.
     */
    private void purchaseStateChanged(int startId, String signedData, String signature) {
        BillingLog.info( "BillingService", "purchaseStateChanged() signedData=" + signedData );
        ArrayList notifyIds = new ArrayList();
        try {
            JSONObject jObject = new JSONObject(signedData);
            long nonce = jObject.optLong("nonce");
            // optLong gives 0 when there is no nonce. Data whose nonce was never generated here,
            // or was already used, is dropped: no order is reported and no notification is
            // confirmed.
            if (!NonceGenerator.isNonceKnown(nonce)) {
                BillingLog.warning( "BillingService", "Nonce not found: " + nonce );
                return;
            }
            // Removing the nonce makes it single-use, so a repeated broadcast with the same nonce
            // is dropped by the check above.
            NonceGenerator.removeNonce(nonce);

            JSONArray orders = jObject.optJSONArray("orders");
            int numOrders = 0;
            // No orders array means zero orders, so nothing is reported and nothing is confirmed.
            if (orders != null) {
                numOrders = orders.length();
            }
            for (int i = 0; i < numOrders; i++) {
                JSONObject order = orders.getJSONObject(i);
                // getInt, getString and getLong throw when a key is missing; the catch below then
                // returns, so orders already handed to BillingHandler stay reported but none of
                // the collected notification ids are confirmed.
                PurchaseState purchaseState = PurchaseState.fromOrdinal(order.getInt("purchaseState"));
                String productId = order.getString("productId");
                long purchaseTime = order.getLong("purchaseTime");
                // A missing orderId becomes an empty string, while a missing developerPayload
                // stays null.
                String orderId = order.optString("orderId", "");
                // Only orders that carry a notificationId are confirmed afterwards.
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
                String developerPayload = order.optString("developerPayload", null);
                BillingHandler.onPurchaseResponse(this, purchaseState, productId, orderId,
                        purchaseTime, developerPayload);
            }
        } catch (JSONException e) {
            BillingLog.error( "BillingService", "JSONException e=" + e );
            return;
        }

        // Notifications are confirmed once, after every order was reported, and only when at least
        // one id was found.
        if (!notifyIds.isEmpty()) {
            String[] notifyIdsArray = (String[]) notifyIds.toArray(new String[notifyIds.size()]);
            confirmNotifications(startId, notifyIdsArray);
        }
    }

    private void checkResponseCode(long requestId, ResponseCode responseCode) {
        // An unknown id, such as -1, gives null, so nothing is logged or forwarded.
        BillingRequest request = (BillingRequest) sentRequests.get(Long.valueOf(requestId));
        if (request != null) {
            BillingLog.info( "BillingService", request.getClass().getSimpleName() + ": " + responseCode );
            request.responseCodeReceived(responseCode);
        }
        // Removing the entry after the callback means each sent request handles at most one
        // response code.
        sentRequests.remove(Long.valueOf(requestId));
    }

    private void runPendingRequests() {
        // Holds the highest start id among the requests run here; -1 means no request with a real
        // start id ran, so stopSelf is skipped.
        int maxStartId = -1;
        BillingRequest request;
        while ((request = (BillingRequest) pendingRequests.peek()) != null) {
            // Requests run in queue order. When one cannot run, it and every request behind it
            // stay queued, and a new bind is started so the next onServiceConnected resumes the
            // queue.
            if (request.runIfConnected()) {
                pendingRequests.remove();
                // Example: running requests with start ids 3, -1 and 5 leaves maxStartId at 5, so
                // stopSelf(5) runs. A queue of only purchase requests, which use -1, never stops
                // the service.
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } else {
                bindToMarketBillingService();
                return;
            }
        }

        if (maxStartId >= 0) {
            stopSelf(maxStartId);
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        BillingLog.info( "BillingService", "Billing service connected" );
        marketService = IMarketBillingService.Stub.asInterface(service);
        runPendingRequests();
    }

    public void onServiceDisconnected(ComponentName name) {
        BillingLog.warning( "BillingService", "Billing service disconnected" );
        // Null marks the market service as unbound.
        marketService = null;
    }

    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not
            // registered; catching it lets unbind be called whether or not a bind happened.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // not bound
        }
    }
}
