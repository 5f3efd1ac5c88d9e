// Stand-in for AdMob's OnInitializationCompleteListener (the ad SDK cannot run here).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener
{
    void onInitializationComplete(InitializationStatus status);
}
