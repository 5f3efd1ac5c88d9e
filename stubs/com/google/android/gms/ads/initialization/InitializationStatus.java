// Stand-in for AdMob's InitializationStatus (the ad SDK cannot run here).
package com.google.android.gms.ads.initialization;

/**
 * Empty here, unlike the SDK's status, which maps each adapter to its state.
 */
public class InitializationStatus
{
}
