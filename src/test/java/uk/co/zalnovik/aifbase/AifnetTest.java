/*
 * Checks how MainActivity takes its parameters from AIFNET: the service is bound, the promo file
 * is downloaded, and its KEY::value lines reach the activity's getters. setUp writes an
 * earlier-session file naming a local PromoServer as NETHOST and fixes the device to the US. start
 * serves the test's lines after a fresh NETHOST line and lets the looper run for two seconds. A
 * launch without start downloads nothing, so the getters give their defaults.
 */
package uk.co.zalnovik.aifbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TimeZone;

import uk.co.zalnovik.gofree.Host;
import uk.co.zalnovik.gofree.MainActivity;
import uk.co.zalnovik.gofree.R;
import uk.co.zalnovik.onlinepromo.HelperService;
import uk.co.zalnovik.onlinepromo.PromoServer;

/** From the start: MainActivity starts and binds AIFNET and reads its parameters. */
@RunWith(RobolectricTestRunner.class)
public class AifnetTest
{
    /** a game whose popup percentage is AIFNET's OPOP:: parameter */
    public static class NamedPopupGame extends MainActivity
    {
        /**
         * Returning HelperService.PARAM_OPOP makes the popup percentage come from the OPOP line
         * instead of a fixed number.
         */
        @Override
        public int GetAIFNET_Pop()
        {
            return HelperService.PARAM_OPOP;
        }
    }

    private PromoServer mServer;

    @Before
    public void setUp() throws IOException
    {
        mServer = new PromoServer();
        // an earlier session's promo file names the server as the net host
        File old = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "B.current");
        try (FileWriter out = new FileWriter(old))
        {
            out.write("NETHOST::" + mServer.url() + "\n");
        }
        // Every test starts in the US region and time zone; tearDown resets the default zone.
        Host.device("us", "America/New_York");
    }

    @After
    public void tearDown()
    {
        mServer.stop();
        TimeZone.setDefault(null);
    }

    private <T extends MainActivity> T start(Class<T> game, String promoFile)
    {
        mServer.file = "NETHOST::" + mServer.url() + "\n" + promoFile;
        T activity = Host.launch(game).get();
        Host.run(2000);
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        return activity;
    }

    @Test
    public void theStartDownloadsThePromoFileAndTakesItsInterstitialTimes()
    {
        MainActivity activity = start(MainActivity.class, "ADSTART_G::60\nADREPEAT_G::200\n");

        assertNotNull(activity.mBoundService);
        // File values are seconds and the getters return milliseconds: 60 becomes 60000 and 200
        // becomes 200000.
        assertTrue(activity.GetAIFNETDownloadedThisSession());
        assertEquals(60000, activity.GetAIFNET_AdStart());
        assertEquals(200000, activity.GetAIFNET_AdRepeat());

        // After the privacy Yes, the last-interstitial time is set back so the first one is due
        // ADSTART later: with 200 s and 60 s the gap is at least 140 s, plus at most the time
        // spent clicking.
        long before = SystemClock.uptimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.YesButton).performClick();
        Host.run(1000);
        // first startup: the first interstitial may come ADSTART after the privacy popup, not ADREPEAT
        long sinceLast = SystemClock.uptimeMillis() - activity.getTimeOfLastInterstitial();
        assertTrue(sinceLast >= 200000 - 60000 && sinceLast <= 200000 - 60000 + (SystemClock.uptimeMillis() - before));
    }

    @Test
    public void theParametersReachTheActivity()
    {
        // MGN, MGU and MGP each name one game by code, giving it the new, updated and silent-push
        // treatments; a game named by none gets none.
        MainActivity activity = start(MainActivity.class,
                "OPOP::40\nMGN::c\nMGU::k\nMGP::b\nDATA1::30\nDATA0::0\nPAID::1\nKBLK::1\nSAMSBUGALL::21\n");

        assertEquals(40, activity.GetPopupAdPercentage_AfterHand());
        assertEquals(HelperService.MOREGAMES_TREATMENT_NEW, activity.GetSpecialMoreGamesTreatment("uk.co.zalnovik.chessfree"));
        assertEquals(HelperService.MOREGAMES_TREATMENT_UPDATED, activity.GetSpecialMoreGamesTreatment("uk.co.zalnovik.checkersfree"));
        assertEquals(HelperService.MOREGAMES_TREATMENT_SILENTPUSH, activity.GetSpecialMoreGamesTreatment("uk.co.zalnovik.backgammonfree"));
        assertEquals(HelperService.MOREGAMES_TREATMENT_NONE, activity.GetSpecialMoreGamesTreatment("uk.co.zalnovik.sudokufree"));
        assertEquals(30, activity.GetDataLimitForHourInFocus());
        assertEquals(0, activity.GetRunningDataTracker());
        assertTrue(activity.GetShowPaidLink());
        assertTrue(activity.GetStopAdBlocking());
        assertEquals(21, activity.GetSamsungDialogBug_AllFix());
        // OPOP 40 gives ad network 1 here; the next test gets 0 once the percentage goes over 100.
        assertEquals(1, activity.GetAdNetwork());
    }

    @Test
    public void noAdNetworkWhenThePopupPercentageIsOver100()
    {
        MainActivity activity = start(NamedPopupGame.class, "OPOP::140\n");

        // The 140 is kept as read, yet no ad network is chosen.
        assertEquals(140, activity.GetPopupAdPercentage());
        assertEquals(0, activity.GetAdNetwork());
    }

    @Test
    public void withoutAifnetTheGettersGiveTheirDefaults()
    {
        MainActivity activity = Host.launch().get();

        // Nothing was downloaded, so -1, 60, 1 and false are the fallbacks.
        assertEquals(-1, activity.GetPopupAdPercentage_AfterHand());
        assertEquals(60, activity.GetDataLimitForHourInFocus());
        assertEquals(1, activity.GetRunningDataTracker());
        assertFalse(activity.GetShowPaidLink());
    }

    @Test
    public void specialAdModesFromAifnetStopBannersOrAlternateInterstitialsForThisGame()
    {
        // Both ?-separated lists match this game, so its banners are turned off and its
        // interstitials alternate.
        MainActivity activity = start(MainActivity.class, "BANNERSTOP::?C?G?\nINTERALT::?G?\n");

        assertEquals(HelperService.SPECIAL_AD_TREATMENT_OFF, activity.mBannerSpecialTreatment);
        assertEquals(HelperService.SPECIAL_AD_TREATMENT_ALT, activity.mInterSpecialTreatment);
    }
}
