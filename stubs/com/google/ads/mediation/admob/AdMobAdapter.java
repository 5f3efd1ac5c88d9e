// Stand-in for AdMob's adapter class (the ad SDK cannot run here): the key of its extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
