// Stand-in for AdMob's AdSize (the ad SDK cannot run here).
package com.google.android.gms.ads;

public class AdSize
{
    /**
     * No width or height here, unlike the SDK's BANNER at 320x50 and LEADERBOARD at 728x90.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
}
