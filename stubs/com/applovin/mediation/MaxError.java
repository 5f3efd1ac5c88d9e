// Stand-in for AppLovin MAX's MaxError (the ad SDK cannot run here): why a load failed.
package com.applovin.mediation;

public class MaxError
{
    private final String mMessage;

    public MaxError(String message)
    {
        mMessage = message;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public String getWaterfall()
    {
        return "no networks tried: " + mMessage;
    }

    @Override
    public String toString()
    {
        return "MaxError: " + mMessage;
    }
}
