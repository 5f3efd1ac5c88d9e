// Stand-in for AdMob's AdRequest (the ad SDK cannot run here).
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
    public static class Builder
    {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras)
        {
            // The adapter and extras are dropped here, unlike the SDK builder, which keeps them.
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
