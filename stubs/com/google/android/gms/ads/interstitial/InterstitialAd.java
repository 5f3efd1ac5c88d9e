// Stand-in for AdMob's interstitial (the ad SDK cannot run here): a load hands back an ad, or a
// failure without a network; showing it reports it shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Unlike AdMob, load ignores the unit id and request and succeeds only when online, and show
 * displays nothing: it posts shown then dismissed, or nothing without a callback.
 */
public class InterstitialAd
{
    private FullScreenContentCallback mCallback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback)
    {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = (info != null) && info.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online)
            {
                callback.onAdLoaded(new InterstitialAd());
            }
            else
            {
                callback.onAdFailedToLoad(new LoadAdError("No network"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback)
    {
        mCallback = callback;
    }

    public void show(Activity activity)
    {
        if (mCallback == null)
        {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(mCallback::onAdShowedFullScreenContent);
        handler.post(mCallback::onAdDismissedFullScreenContent);
    }
}
