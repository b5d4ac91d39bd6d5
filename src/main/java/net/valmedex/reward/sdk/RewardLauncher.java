/*
 * Saves credentials in the shared static AdsConfig, then opens the offerwall by loading its
 * activity class by name and starting it with the media id and identifier as extras.
 */
package net.valmedex.reward.sdk;

import android.content.Context;
import android.content.Intent;

import unnamed.AdsConfig;
import unnamed.AdsLog;

public final class RewardLauncher
{
    public static void configure(String appId, String secretKey, boolean isTestMode)
    {
        AdsConfig.setAppId(appId);
        AdsConfig.setSecretKey(secretKey);
        AdsConfig.setTestMode(isTestMode);
    }

    public static void showOfferwall(Context context, int mediaId, String identifier)
    {
        // Clears the previous launch's media id and identifier; the app id and key from configure
        // are kept.
        AdsConfig.reset();
        AdsConfig.setMediaId(mediaId);
        AdsConfig.setIdentifier(identifier);

        Class<?> activityClass;
        Intent intent;

        try
        {
            // Resolved at run time; if the class is absent, the error is only logged and nothing
            // opens.
            activityClass = Class.forName("net.gree.reward.sdk.GreeRewardPromotionActivity", true, context.getClassLoader());

            intent = new Intent(context, activityClass);
            intent.putExtra("MEDIA_ID", mediaId);
            intent.putExtra("IDENTIFIER", identifier);
            // Needed because the context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
        catch(ClassNotFoundException e)
        {
            AdsLog.logError("GreeAdsReward", "showOfferwall", e);
        }
    }
}
