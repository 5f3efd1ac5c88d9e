// Stand-in for AppLovin MAX's banner view (the ad SDK cannot run here): a plain View whose load
// reports a loaded ad, or a failure without a network; a click on it reports a click.
package com.applovin.mediation.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends View
{
    private final String mAdUnitId;
    private MaxAdViewAdListener mListener;
    private boolean mDestroyed = false;

    public MaxAdView(String adUnitId, Context context)
    {
        super(context);
        mAdUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener)
    {
        mListener = listener;
    }

    public void setExtraParameter(String key, String value)
    {
    }

    public void loadAd()
    {
        NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = (info != null) && info.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDestroyed || mListener == null)
            {
                return;
            }
            if (!online)
            {
                mListener.onAdLoadFailed(mAdUnitId, new MaxError("No network"));
                return;
            }
            final MaxAd ad = new MaxAd("AppLovin");
            setOnClickListener(v -> mListener.onAdClicked(ad));
            mListener.onAdLoaded(ad);
        });
    }

    public void destroy()
    {
        mDestroyed = true;
        setOnClickListener(null);
    }
}
