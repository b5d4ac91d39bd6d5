// Stand-in for the Metaps offer-wall SDK, which cannot be had. Only the three static members the
// code calls. There is no Metaps server here: the offer wall is not shown; the calls are kept as
// state (the account keys of initialize, the user of the last wall, the install reports sent).
package net.metaps.sdk;

import android.app.Activity;

/**
 * Stand-in for the Metaps SDK entry point.
 */
public final class Factory {
    /** The keys initialize was given: id, key, secret. */
    public static String[] keys;
    /** The user whose offer wall was launched last. */
    public static String user;
    public static int installReports = 0;

    private Factory() {
    }

    public static void initialize(Activity activity, Object receiver, String id, String key, String secret, int mode) {
        keys = new String[] {id, key, secret};
    }

    public static void launchOfferWall(Activity activity, String userId, String scenario) {
        if (keys == null) {
            throw new IllegalStateException("Factory.initialize was not called");
        }
        user = userId + scenario;
    }

    public static void runInstallReport() {
        installReports++;
    }
}
