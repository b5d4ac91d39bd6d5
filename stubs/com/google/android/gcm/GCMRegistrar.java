// Stand-in for Google's GCM client library (gcm.jar), which is not published anywhere that can be
// had. Only the members the code calls, under the names it calls them by. Registration answers with
// an id made here; it reaches the app's GCMBaseIntentService as a REGISTRATION intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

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

    private GCMRegistrar() {
    }

    /**
     * checkDevice: every device can use the stand-in.
     */
    public static void a(Context context) {
    }

    /**
     * checkManifest: the stand-in needs nothing from the manifest beyond the service.
     */
    public static void b(Context context) {
    }

    /**
     * getRegistrationId: the stored id, or "" when the app is not registered.
     */
    public static String e(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Makes a registration id and hands it to the app's GCM intent service, as Google's service
     * would through its REGISTRATION broadcast.
     */
    public static void register(Context context, String... senderIds) {
        String registrationId = "stub-" + UUID.randomUUID().toString();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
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
