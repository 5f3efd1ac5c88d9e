package uk.co.zalnovik.gofree;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The device's per-app traffic counters, which Robolectric does not keep: every uid has sent and
 * received what a test sets here. Registered for every test in robolectric.properties.
 */
@Implements(TrafficStats.class)
public class TrafficShadow extends ShadowTrafficStats
{
    public static long received = 0;
    public static long sent = 0;

    @Implementation
    protected static long getUidRxBytes(int uid)
    {
        return received;
    }

    @Implementation
    protected static long getUidTxBytes(int uid)
    {
        return sent;
    }
}
