// Stand-in for AppLovin's SDK settings (the ad SDK cannot run here).
package com.applovin.sdk;

public class AppLovinSdkSettings
{
    /**
     * The flag is ignored in this stub; the real SDK mutes ads with it.
     */
    public void setMuted(boolean muted)
    {
    }
}
