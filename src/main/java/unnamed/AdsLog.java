/*
 * Writes errors to the Android log, but only while AdsConfig's logging flag is on.
 */
package unnamed;

import android.util.Log;

public class AdsLog {
    
    public static void logError(String tag, String message, Throwable throwable) {
        if (AdsConfig.isLoggingEnabled()) {
            Log.e(tag, message + ": " + throwable.toString());
        }
    }
}
