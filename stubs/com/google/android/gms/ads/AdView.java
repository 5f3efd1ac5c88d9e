// Stand-in for AdMob's banner view (the ad SDK cannot run here): a plain View whose load reports a
// loaded ad, or a failure without a network, to the listener set by then.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View
{
    private AdListener mListener;
    private boolean mDestroyed = false;

    public AdView(Context context)
    {
        super(context);
    }

    public void setAdSize(AdSize adSize)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdListener(AdListener listener)
    {
        mListener = listener;
    }

    /**
     * Size and unit id are ignored here, unlike the SDK's loadAd, which throws unless both are
     * set.
     */
    public void loadAd(AdRequest request)
    {
        NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = (info != null) && info.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDestroyed || mListener == null)
            {
                return;
            }
            if (online)
            {
                mListener.onAdLoaded();
            }
            else
            {
                mListener.onAdFailedToLoad(new LoadAdError("No network"));
            }
        });
    }

    public void destroy()
    {
        mDestroyed = true;
    }
}
