// Stand-in for AdMob's AdError (the ad SDK cannot run here).
package com.google.android.gms.ads;

public class AdError
{
    private final String mMessage;

    /**
     * Holds only a message here, unlike the SDK's AdError, which also carries a code and a domain.
     */
    public AdError(String message)
    {
        mMessage = message;
    }

    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public String toString()
    {
        return "AdError: " + mMessage;
    }
}
