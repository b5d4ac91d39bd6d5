// Stand-in for Google's GCM client library (gcm.jar): its receiver, which the app declares in the
// manifest. It hands each REGISTRATION and RECEIVE broadcast to the app's GCM intent service, the
// class PACKAGE.GCMIntentService, as the library does.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Holds no wake lock, unlike gcm.jar.
        GCMBaseIntentService.runIntentInService(context, intent, context.getPackageName() + ".GCMIntentService");
    }
}
