// Stand-in for Google's GCM client library (gcm.jar), which is not published anywhere that can be
// had. Only the members the code calls or overrides, under the names it uses. GCMBroadcastReceiver
// starts it with each REGISTRATION and RECEIVE broadcast (GCMRegistrar plays Google's service).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM intent service: dispatches REGISTRATION and RECEIVE intents to the callbacks
 * the app overrides (a = recoverable error, b = error, c = registered, d = unregistered).
 */
public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    /**
     * Starts the app's GCM service (className) with the broadcast's intent.
     */
    static void runIntentInService(Context context, Intent intent, String className) {
        intent.setClassName(context, className);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                c(context, registrationId);
            } else if (unregistered != null) {
                // Unlike gcm.jar, which clears the stored id and passes the old one, this stub
                // keeps the id and passes the unregistered extra.
                d(context, unregistered);
            } else if (error != null) {
                // Google's library retries a recoverable error the app accepts (there is no
                // service here to retry against); any other error goes to the app.
                if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                    a(context, error);
                } else {
                    b(context, error);
                }
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        }
    }

    /**
     * onRecoverableError: true lets the library retry.
     */
    protected boolean a(Context context, String errorId) {
        return true;
    }

    /**
     * onError
     */
    protected abstract void b(Context context, String errorId);

    /**
     * onRegistered
     */
    protected abstract void c(Context context, String registrationId);

    /**
     * onUnregistered
     */
    protected abstract void d(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }
}
