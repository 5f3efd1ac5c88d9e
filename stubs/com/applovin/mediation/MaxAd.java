// Stand-in for AppLovin MAX's MaxAd (the ad SDK cannot run here): the ad that a load reports.
package com.applovin.mediation;

public class MaxAd
{
    private static int sCreativeCounter = 0;

    private final String mNetworkName;
    private final String mCreativeId;
    private final String mAdReviewCreativeId;

    public MaxAd(String networkName)
    {
        sCreativeCounter++;
        mNetworkName = networkName;
        mCreativeId = "creative-" + sCreativeCounter;
        mAdReviewCreativeId = "review-" + sCreativeCounter;
    }

    public String getNetworkName()
    {
        return mNetworkName;
    }

    public String getCreativeId()
    {
        return mCreativeId;
    }

    public String getAdReviewCreativeId()
    {
        return mAdReviewCreativeId;
    }
}
