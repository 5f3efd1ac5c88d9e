// Stand-in for AppLovin MAX's interstitial (the ad SDK cannot run here): a load reports a loaded
// ad, or a failure without a network; showing a ready ad reports it displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd
{
    private final String mAdUnitId;
    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MaxAdListener mListener;
    private MaxAd mAd = null;

    public MaxInterstitialAd(String adUnitId, Activity activity)
    {
        mAdUnitId = adUnitId;
        mActivity = activity;
    }

    public void setListener(MaxAdListener listener)
    {
        mListener = listener;
    }

    public void loadAd()
    {
        NetworkInfo info = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = (info != null) && info.isConnected();
        mHandler.post(() -> {
            if (mListener == null)
            {
                return;
            }
            if (online)
            {
                mAd = new MaxAd("AppLovin");
                mListener.onAdLoaded(mAd);
            }
            else
            {
                mListener.onAdLoadFailed(mAdUnitId, new MaxError("No network"));
            }
        });
    }

    public boolean isReady()
    {
        return mAd != null;
    }

    /**
     * In this stub, onAdHidden follows onAdDisplayed at once and nothing appears on screen. A real
     * MAX interstitial shows a full-screen ad and reports hidden only once it is closed.
     */
    public void showAd()
    {
        final MaxAd ad = mAd;
        if (ad == null || mListener == null)
        {
            return;
        }
        mAd = null;
        mHandler.post(() -> mListener.onAdDisplayed(ad));
        mHandler.post(() -> mListener.onAdHidden(ad));
    }

    public void destroy()
    {
        mAd = null;
        mListener = null;
    }
}
