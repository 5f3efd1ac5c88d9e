/*
 * Checks how the activity's two region checks answer for a mix of SIM country, network country and
 * default time zone. Each case goes through regions, which sets all three on Robolectric's
 * telephony shadow and on the JVM's default zone, then reads both checks from the one launched
 * activity. tearDown undoes the zone change afterwards.
 */
package uk.co.zalnovik.aifbase_core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import uk.co.zalnovik.gofree.Host;
import uk.co.zalnovik.gofree.MainActivity;

/** The region checks: SIM, network and time zone, with an undetermined region counting as in. */
@RunWith(RobolectricTestRunner.class)
public class RegionTest
{
    private final MainActivity mActivity = Host.launch().get();

    @After
    public void tearDown()
    {
        // regions changes the default zone for the whole JVM, and passing null makes TimeZone fall
        // back to the system zone, so later tests do not run in whichever zone the last case set.
        TimeZone.setDefault(null);
    }

    private String regions(String sim, String network, String timeZone)
    {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(sim);
        shadowOf(telephony).setNetworkCountryIso(network);
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        // Both answers are put into one string, so "EEA/-" means only the EEA check passed; the
        // shadows are set just before, so the test relies on the checks reading the device on each
        // call.
        return (mActivity.isInEEA() ? "EEA" : "-") + "/" + (mActivity.isInUSA() ? "USA" : "-");
    }

    @Test
    public void theSimTheNetworkOrTheTimeZoneCanPlaceTheDevice()
    {
        assertEquals("EEA/-", regions("de", "jp", "Asia/Tokyo"));
        assertEquals("EEA/-", regions("jp", "fr", "Asia/Tokyo"));
        assertEquals("EEA/-", regions("jp", "jp", "Europe/Paris"));
        assertEquals("-/USA", regions("us", "jp", "Asia/Tokyo"));
        assertEquals("-/USA", regions("jp", "jp", "America/Chicago"));
        assertEquals("-/-", regions("jp", "jp", "Asia/Tokyo"));
        assertEquals("an Etc zone counts for both", "EEA/USA", regions("jp", "jp", "Etc/GMT+10"));
    }

    @Test
    public void anUndeterminedRegionCountsAsBoth()
    {
        assertEquals("EEA/USA", regions("", "", "UTC"));
        assertEquals("a short zone id fails the check", "EEA/USA", regions("jp", "jp", "UTC"));
    }

    @Test
    public void aCdmaPhoneSkipsTheNetworkCountry()
    {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);

        // These are the same inputs as the second case of the first test, which gave "EEA/-"; with
        // a CDMA phone the French network is expected to count for nothing.
        assertEquals("-/-", regions("jp", "fr", "Asia/Tokyo"));
    }
}
