/*
 * Turns each of the three market billing broadcasts into an explicit start of BillingService,
 * copying only the extras that the action needs. Any other action is logged and dropped without
 * starting the service.
 */
package com.evvevia.android_ex.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market billing service's broadcasts (IN_APP_NOTIFY, RESPONSE_CODE,
 * PURCHASE_STATE_CHANGED) and passes each on to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BillingLog.info( "BillingReceiver", "onReceive() action=" + action );

        Intent serviceIntent = null;
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            serviceIntent = new Intent(action);
            serviceIntent.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
            serviceIntent.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            // IN_APP_NOTIFY is renamed to this app's GET_PURCHASE_INFORMATION action, and only the
            // notification id is passed on.
            serviceIntent = new Intent("com.evvevia.android_ex.billing.GET_PURCHASE_INFORMATION");
            serviceIntent.putExtra("notification_id", intent.getStringExtra("notification_id"));
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            serviceIntent = new Intent(action);
            // When an extra is missing, the request id defaults to -1 and the response code
            // defaults to RESULT_ERROR's ordinal, so a broken broadcast is passed on as an error.
            serviceIntent.putExtra("request_id", intent.getLongExtra("request_id", -1));
            serviceIntent.putExtra("response_code", intent.getIntExtra("response_code",
                    ResponseCode.RESULT_ERROR.ordinal()));
        } else {
            BillingLog.warning( "BillingReceiver", "unexpected action: " + action );
            return;
        }

        // setClass keeps the action but directs the intent to BillingService alone.
        serviceIntent.setClass(context, BillingService.class);
        context.startService(serviceIntent);
    }
}
