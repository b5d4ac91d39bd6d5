// Stand-in for Google Play's in-app billing v2 service (MarketBillingService), which cannot be had
// here. Billing is supported and nothing is owned; the buy page ends every purchase unpaid (user
// canceled). Only a test's own call, markPaid, makes an item paid: it is then announced by
// IN_APP_NOTIFY and reported by GET_PURCHASE_INFORMATION and RESTORE_TRANSACTIONS, and its buy
// page answers RESULT_OK. Only a test's own call, setBillingSupported(false), makes billing
// unsupported.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the market billing service, bound with the action
 * com.android.vending.billing.MarketBillingService.BIND.
 */
public class MarketBillingService extends Service {
    /** Items a test made paid: product id -> purchase time. */
    private static final HashMap paidItems = new HashMap();
    /** Notifications not yet confirmed: notification id -> product id. */
    private static final HashMap notifications = new HashMap();
    private static long lastRequestId = 0;
    private static int lastNotificationId = 0;
    private static boolean billingSupported = true;

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        public Bundle sendBillingRequest(Bundle request) {
            synchronized (MarketBillingService.class) {
                return handleRequest(request);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A test's call: the item is paid from now on, and the app is told with IN_APP_NOTIFY.
     */
    public static void markPaid(Context context, String packageName, String productId) {
        String notifyId;
        synchronized (MarketBillingService.class) {
            paidItems.put(productId, Long.valueOf(System.currentTimeMillis()));
            lastNotificationId++;
            notifyId = "stub-notification-" + lastNotificationId;
            notifications.put(notifyId, productId);
        }
        Intent intent = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
        intent.setPackage(packageName);
        intent.putExtra("notification_id", notifyId);
        context.sendBroadcast(intent);
    }

    /** A test's call: forgets every paid item and notification; billing is supported again. */
    public static synchronized void reset() {
        paidItems.clear();
        notifications.clear();
        billingSupported = true;
    }

    /** A test's call: CHECK_BILLING_SUPPORTED answers RESULT_BILLING_UNAVAILABLE while false. */
    public static synchronized void setBillingSupported(boolean supported) {
        billingSupported = supported;
    }

    static synchronized boolean isPaid(String productId) {
        return productId != null && paidItems.containsKey(productId);
    }

    Bundle handleRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            if (!billingSupported) {
                response.putInt("RESPONSE_CODE", 3); // RESULT_BILLING_UNAVAILABLE
            }
            return response;
        }

        lastRequestId++;
        long requestId = lastRequestId;
        response.putLong("REQUEST_ID", requestId);

        if ("REQUEST_PURCHASE".equals(method)) {
            // The buy page: nobody pays there, it answers "user canceled" for this request
            // unless a test made the item paid.
            Intent buyPage = new Intent(this, BuyPageActivity.class);
            buyPage.putExtra("package_name", packageName);
            buyPage.putExtra("item_id", request.getString("ITEM_ID"));
            buyPage.putExtra("request_id", requestId);
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, (int) requestId,
                    buyPage, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            if (!paidItems.isEmpty()) {
                ArrayList productIds = new ArrayList(paidItems.keySet());
                sendPurchaseStateChanged(packageName, request.getLong("NONCE"), productIds, null);
            }
            sendResponseCode(this, packageName, requestId, 0);
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            String[] notifyIds = request.getStringArray("NOTIFY_IDS");
            ArrayList productIds = new ArrayList();
            ArrayList knownIds = new ArrayList();
            for (int i = 0; notifyIds != null && i < notifyIds.length; i++) {
                if (notifications.containsKey(notifyIds[i])) {
                    knownIds.add(notifyIds[i]);
                    productIds.add(notifications.get(notifyIds[i]));
                }
            }
            sendPurchaseStateChanged(packageName, request.getLong("NONCE"), productIds, knownIds);
            sendResponseCode(this, packageName, requestId, 0);
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            String[] notifyIds = request.getStringArray("NOTIFY_IDS");
            for (int i = 0; notifyIds != null && i < notifyIds.length; i++) {
                notifications.remove(notifyIds[i]);
            }
            sendResponseCode(this, packageName, requestId, 0);
        } else {
            response.putInt("RESPONSE_CODE", 5); // RESULT_DEVELOPER_ERROR
        }
        return response;
    }

    private void sendPurchaseStateChanged(String packageName, long nonce, ArrayList productIds,
            ArrayList notifyIds) {
        JSONObject signedData = new JSONObject();
        try {
            signedData.put("nonce", nonce);
            JSONArray orders = new JSONArray();
            for (int i = 0; i < productIds.size(); i++) {
                String productId = (String) productIds.get(i);
                JSONObject order = new JSONObject();
                if (notifyIds != null) {
                    order.put("notificationId", notifyIds.get(i));
                }
                order.put("orderId", "stub-order-" + productId);
                order.put("packageName", packageName);
                order.put("productId", productId);
                order.put("purchaseTime", ((Long) paidItems.get(productId)).longValue());
                order.put("purchaseState", 0); // PURCHASED
                orders.put(order);
            }
            signedData.put("orders", orders);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        intent.setPackage(packageName);
        intent.putExtra("inapp_signed_data", signedData.toString());
        // The signature is always empty in this stub, unlike Google Play, which sends a signature
        // of inapp_signed_data for the app to check.
        intent.putExtra("inapp_signature", "");
        sendBroadcast(intent);
    }

    static void sendResponseCode(Context context, String packageName, long requestId, int responseCode) {
        Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
        intent.setPackage(packageName);
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", responseCode);
        context.sendBroadcast(intent);
    }
}
