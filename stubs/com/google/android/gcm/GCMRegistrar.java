// Stand-in for Google's GCM client library (gcm.jar), which is not published anywhere that can be
// had. Only the members the code calls, under the names it calls them by. It also plays Google's
// service: registration answers with an id made here, as a REGISTRATION broadcast to the app's
// receiver (GCMBroadcastReceiver in the manifest), and a push message arrives by a test's own call
// (send), as a RECEIVE broadcast to the registered app.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the GCM registrar: keeps the registration id and the "registered on server" flag in
 * the app's preferences.
 */
public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String PROPERTY_ON_SERVER = "onServer";

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    /** The permission of Google's service, which the app's receiver requires of the sender. */
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

    /** What Google's service answers the next registration with: null an id, else this error. */
    public static String registrationError;

    private GCMRegistrar() {
    }

    /**
     * checkDevice: every device can use the stand-in.
     */
    public static void a(Context context) {
    }

    /**
     * checkManifest: the app declares its C2D_MESSAGE permission, and receivers that require
     * Google's SEND permission take both the REGISTRATION and the RECEIVE broadcasts.
     */
    public static void b(Context context) {
        PackageManager pm = context.getPackageManager();
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        String[] actions = {ACTION_REGISTRATION, ACTION_RECEIVE};
        for (int i = 0; i < actions.length; i++) {
            List receivers = pm.queryBroadcastReceivers(new Intent(actions[i]).setPackage(context.getPackageName()), 0);
            if (receivers.isEmpty()) {
                throw new IllegalStateException("No receivers for action " + actions[i]);
            }
            for (int j = 0; j < receivers.size(); j++) {
                ResolveInfo receiver = (ResolveInfo) receivers.get(j);
                if (!PERMISSION_SEND.equals(receiver.activityInfo.permission)) {
                    throw new IllegalStateException("Receiver " + receiver.activityInfo.name
                            + " is not set with permission " + PERMISSION_SEND);
                }
            }
        }
    }

    /**
     * getRegistrationId: the stored id, or "" when the app is not registered.
     */
    public static String e(Context context) {
        // Unlike gcm.jar, this stub keeps the id when the app's version code changes instead of
        // dropping it.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Google's service makes a registration id (or answers registrationError) and hands it to the
     * app through its REGISTRATION broadcast.
     */
    public static void register(Context context, String... senderIds) {
        // The sender ids are ignored in this stub; gcm.jar throws IllegalArgumentException when
        // none are given.
        Intent intent = new Intent(ACTION_REGISTRATION);
        if (registrationError == null) {
            intent.putExtra(EXTRA_REGISTRATION_ID, "stub-" + UUID.randomUUID().toString());
        } else {
            intent.putExtra("error", registrationError);
        }
        broadcast(context, intent);
    }

    /**
     * Google's service delivers a message (its data as extras; message_type "deleted_messages" with
     * total_deleted when messages were dropped) to the app, if it is registered. Not in gcm.jar: a
     * test's own call stands for the push.
     */
    public static void send(Context context, Bundle data) {
        if (e(context).length() > 0) {
            broadcast(context, new Intent(ACTION_RECEIVE).putExtras(data));
        }
    }

    /**
     * Google's service broadcasts to the app only, for receivers that hold its C2D_MESSAGE permission.
     */
    private static void broadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent, context.getPackageName() + ".permission.C2D_MESSAGE");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        // No expiry time is stored with the flag, unlike gcm.jar.
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /**
     * Clears the stored registration after the device was unregistered.
     */
    public static void h(Context context) {
        getPreferences(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
