// Stand-in for the Metaps offer-wall SDK, which cannot be had. Only the three static members the
// code calls. There is no Metaps server here: the offer wall is not shown, and the calls are only
// kept as state.
package net.metaps.sdk;

import android.app.Activity;

/**
 * Stand-in for the Metaps SDK entry point.
 */
public final class Factory {
    private static String applicationId;
    private static String userId;
    private static int installReports = 0;

    private Factory() {
    }

    public static void initialize(Activity activity, Object receiver, String userId, String applicationId,
            String applicationKey, int mode) {
        Factory.applicationId = applicationId;
    }

    public static void launchOfferWall(Activity activity, String userId, String scenario) {
        if (applicationId == null) {
            throw new IllegalStateException("Factory.initialize was not called");
        }
        Factory.userId = userId + scenario;
    }

    public static void runInstallReport() {
        installReports++;
    }
}
