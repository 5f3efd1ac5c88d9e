// Stand-in for AdMob's LoadAdError (the ad SDK cannot run here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError
{
    public LoadAdError(String message)
    {
        super(message);
    }
}
