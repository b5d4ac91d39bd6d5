// Stand-in for Google Play's in-app billing v3 service (InAppBillingService), which cannot be had
// here. Billing is supported and nothing is owned; the buy page ends every purchase unpaid (user
// canceled). Only a test's own call, markPaid, makes an item owned: getPurchases then lists it.
// A test may also set queryResponse, the response code getPurchases answers (an error; it makes nothing paid).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for the v3 billing service, bound with the action
 * com.android.vending.billing.InAppBillingService.BIND.
 */
public class InAppBillingService extends Service {
    /** Items a test made owned: sku -> purchase JSON. */
    private static final LinkedHashMap ownedItems = new LinkedHashMap();
    private static int lastRequest = 0;
    /** Response code of the owned-items query; a test's own call may set an error. */
    public static int queryResponse = 0;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always 0 for any API version and type, unlike Play, which can answer an error.
            return 0;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList details = new ArrayList();
            ArrayList skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (int i = 0; skus != null && i < skus.size(); i++) {
                JSONObject o = new JSONObject();
                try {
                    o.put("productId", skus.get(i));
                    o.put("type", type);
                    // The price is empty, where Play gives a formatted price.
                    o.put("price", "");
                    o.put("title", skus.get(i));
                    o.put("description", "");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                details.add(o.toString());
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle response = new Bundle();
            synchronized (InAppBillingService.class) {
                if (ownedItems.containsKey(sku)) {
                    response.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
                    return response;
                }
                lastRequest++;
            }
            Intent buyPage = new Intent(InAppBillingService.this, BuyPageActivity.class);
            response.putInt("RESPONSE_CODE", 0);
            response.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this,
                    lastRequest, buyPage, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            return response;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            ArrayList skus = new ArrayList();
            ArrayList data = new ArrayList();
            ArrayList signatures = new ArrayList();
            synchronized (InAppBillingService.class) {
                skus.addAll(ownedItems.keySet());
                data.addAll(ownedItems.values());
            }
            for (int i = 0; i < skus.size(); i++) {
                // The signatures are empty, where Play signs each purchase.
                signatures.add("");
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", queryResponse);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return response;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A test's call: the item is owned from now on.
     */
    public static synchronized void markPaid(String packageName, String sku) {
        JSONObject o = new JSONObject();
        try {
            o.put("orderId", "stub-order-" + sku);
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ownedItems.put(sku, o.toString());
    }

    /** A test's call: forgets every owned item. */
    public static synchronized void reset() {
        ownedItems.clear();
        queryResponse = 0;
    }
}
