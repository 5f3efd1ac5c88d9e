// Stand-in for AppLovin's privacy settings (the ad SDK cannot run here): remembers what it is told.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings
{
    private static boolean sHasUserConsent = false;
    private static boolean sDoNotSell = false;

    public static void setHasUserConsent(boolean hasUserConsent, Context context)
    {
        sHasUserConsent = hasUserConsent;
    }

    public static boolean hasUserConsent(Context context)
    {
        return sHasUserConsent;
    }

    public static void setDoNotSell(boolean doNotSell, Context context)
    {
        sDoNotSell = doNotSell;
    }

    public static boolean isDoNotSell(Context context)
    {
        return sDoNotSell;
    }
}
