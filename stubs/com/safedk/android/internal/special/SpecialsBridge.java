// Stand-in for SafeDK's bridge (the SDK monitor cannot run here): logs, then destroys the view.
package com.safedk.android.internal.special;

import com.applovin.mediation.ads.MaxAdView;
import com.safedk.android.utils.Logger;

public class SpecialsBridge
{
    public static void maxAdViewDestroy(MaxAdView view)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> MaxAdView->destroy()");
        view.destroy();
    }
}
