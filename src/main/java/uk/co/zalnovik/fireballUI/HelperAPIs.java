package uk.co.zalnovik.fireballUI;

import android.os.Build;

/**
 * Platform helpers shared by the games.
 */
public class HelperAPIs
{
    /**
     * The API level of the device the app is running on.
     */
    public static int getAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }
}
