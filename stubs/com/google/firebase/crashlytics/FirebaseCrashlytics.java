// Stand-in for Firebase Crashlytics (crash reporting cannot run here): remembers whether
// collection is on.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private boolean mCollectionEnabled = true;

    public static FirebaseCrashlytics getInstance()
    {
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled)
    {
        // Kept in memory only, unlike Crashlytics, which keeps the setting across launches.
        mCollectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled()
    {
        return mCollectionEnabled;
    }
}
