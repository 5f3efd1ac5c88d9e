// Stand-in for AppLovin's SDK entry point (the ad SDK cannot run here): initialisation calls back
// on the main thread with a configuration for this device.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk
{
    public interface SdkInitializationListener
    {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk sInstance;

    private final AppLovinSdkSettings mSettings = new AppLovinSdkSettings();

    public static AppLovinSdk getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener)
    {
        final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(context);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(configuration));
    }

    public AppLovinSdkSettings getSettings()
    {
        return mSettings;
    }

    /**
     * Ignored in this stub; the real SDK records the mediation provider.
     */
    public void setMediationProvider(String provider)
    {
    }
}
