/*
 * Holds SDK settings in process-wide static fields with no locking, so every caller sees the
 * latest write. Credentials and test mode come from setters and persist, while reset clears only
 * the per-launch fields.
 */
package unnamed;

public final class AdsConfig {
    private static String appId;
    private static String secretKey;
    private static String identifier;
    private static String configName = "GreeAdsRewardConfig";
    
    private static boolean testMode = false;
    private static boolean loggingEnabled = false;
    
    private static int mediaId = 0;
    private static int offset = 0;
    private static int timeoutMillis = 10000;
    private static int retryCount = 0;
    
    public static void setAppId(String id) {
        appId = id;
    }
    
    public static void setSecretKey(String key) {
        secretKey = key;
    }
    
    public static void setIdentifier(String id) {
        identifier = id;
    }
    
    public static void setMediaId(int id) {
        mediaId = id;
    }
    
    public static void setTestMode(boolean mode) {
        testMode = mode;
    }
    
    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }
    
    /**
     * Sets mediaId and offset to 0 and identifier to null; appId, secretKey, testMode, logging and
     * timeout fields are left untouched.
     */
    public static void reset() {
        mediaId = 0;
        offset = 0;
        identifier = null;
    }
}
