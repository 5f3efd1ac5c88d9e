/*
 * Checks MainActivity's ads under Robolectric: banner placement and the recent-ads record,
 * interstitial pacing, the paid-version promo schedule, AIFNET popups taking precedence, load
 * retry back-off, the device notice and the traffic monitor. setUp writes an earlier-session promo
 * file whose NETHOST line names a local PromoServer. laterStart then sets the file that server
 * hands out and launches the game through Host. Host.run takes milliseconds, and the tests rely on
 * it to pass long gaps such as five minutes between interstitials. TrafficShadow's static counters
 * are zeroed per test and raised by addTraffic to model received bytes.
 */
package uk.co.zalnovik.aifbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import uk.co.zalnovik.gofree.Host;
import uk.co.zalnovik.gofree.MainActivity;
import uk.co.zalnovik.gofree.TrafficShadow;
import uk.co.zalnovik.onlinepromo.OnlinePromoDialog;
import uk.co.zalnovik.onlinepromo.PromoServer;

/** Banners, interstitials, the paid promo, the Samsung notice and the data monitor. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /** a game whose ads are AdMob's non-personalised ones */
    public static class NonPersonalisedGame extends MainActivity
    {
        /**
         * Only this switch differs from MainActivity, so whatever forcedNonPersonalisedAdsUseAdMob
         * sees comes from it.
         */
        @Override
        public boolean Get_ForceNonPersonalisedAds()
        {
            return true;
        }
    }

    private PromoServer mServer;
    private ActivityController<? extends MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws IOException
    {
        mServer = new PromoServer();
        // The counters are static; without zeroing, one test's bytes would carry into the next.
        TrafficShadow.received = 0;
        TrafficShadow.sent = 0;
        // Marks the store app as installed; needToShowPaidPromotionDialog returns false without
        // it, as the promo schedule test checks.
        Host.installApp("com.android.vending");
        // B.current in the external files directory is read as the previous session's promo file,
        // and its NETHOST line points the first download at this test's server.
        File old = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "B.current");
        try (FileWriter out = new FileWriter(old))
        {
            out.write("NETHOST::" + mServer.url() + "\n");
        }
    }

    @After
    public void tearDown()
    {
        mServer.stop();
        // Tests change the default time zone through Host.device; null restores the JVM's own for
        // the next test.
        TimeZone.setDefault(null);
    }

    private SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void network(int type)
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both wifi and mobile are registered and only the one matching type is connected; a
        // negative type leaves both disconnected with no active network, which makes ad loads
        // fail.
        for (int each : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
        {
            shadowOf(connectivity).setNetworkInfo(each, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, each, 0, true,
                    (each == type) ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(connectivity).setActiveNetworkInfo((type < 0) ? null : connectivity.getNetworkInfo(type));
    }

    /** a start after the first one, privacy accepted, with AIFNET serving this promo file */
    private void laterStart(Class<? extends MainActivity> game, String promoFile, int popupCount)
    {
        // The served file starts with NETHOST again, so later downloads keep pointing at the same
        // server.
        mServer.file = "NETHOST::" + mServer.url() + "\n" + promoFile;
        Host.startedBefore(1);
        // Seeds the attempt counter that picks paid-promo turns: a seed of 3 makes the next
        // counted attempt the 4th, a promo turn.
        prefs().edit().putInt("mShowPopupAdCount", popupCount).commit();
        Host.device("us", "America/New_York");
        mController = Host.launch(game);
        mActivity = mController.get();
        // Gives startup work queued on the looper two seconds to run before the test acts.
        Host.run(2000);
    }

    private String lastInterstitial()
    {
        return prefs().getString("mLastInterShownID", null);
    }

    private void attempt(boolean atStartup, boolean betweenGames, int gameStage)
    {
        // The first argument is false in every test here; the other three are the startup,
        // between-games and game-stage inputs under test.
        mActivity.attemptShowInterstitial(false, atStartup, betweenGames, gameStage);
        Host.run(1000);
    }

    @Test
    public void bannersGoInTheContainerAndTheNewestThreeAreKeptWithTheirClicksAndPauses()
    {
        laterStart(MainActivity.class, "", 0);
        ViewGroup container = mActivity.findViewById(mActivity.Get_AdContainerID());
        assertTrue(container.getChildAt(0) instanceof MaxAdView);

        for (int i = 0; i < 3; i++)
        {
            mActivity.SetupBannerAd(container);
            Host.run(500);
        }
        // mBannerCounter is one past the newest banner's number, so with a counter of 10 the kept
        // entries are 9, 8 and 7, newest in slot 0.
        int counter = prefs().getInt("mBannerCounter", 0);
        assertEquals(3, mActivity.mRecentAds_Id.size());
        assertEquals(counter - 1, prefs().getInt("mRecentAds_AdCounter_0", -1));
        assertEquals(counter - 3, prefs().getInt("mRecentAds_AdCounter_2", -1));
        assertEquals("AppLovin", prefs().getString("mRecentAds_Network_0", null));

        // One click then a pause are recorded against the newest slot only, giving the 11 checked
        // below; slot 1 keeps 0.
        container.getChildAt(0).performClick();
        mController.pause();
        assertEquals(11, prefs().getInt("mRecentAds_Actions_0", -1));
        assertEquals(0, prefs().getInt("mRecentAds_Actions_1", -1));
    }

    @Test
    public void forcedNonPersonalisedAdsUseAdMob()
    {
        laterStart(NonPersonalisedGame.class, "", 0);

        assertEquals(2, mActivity.mAdNetwork_);
        ViewGroup container = mActivity.findViewById(mActivity.Get_AdContainerID());
        // The AdView child shows that the forced choice reached the banner that was actually
        // built.
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void anInterstitialShowsBetweenRoundsOncePerGap()
    {
        laterStart(MainActivity.class, "", 0);

        attempt(false, false, 1);
        String first = lastInterstitial();
        assertNotNull(first);
        // Straight after the first, so the stored id must not change; after five minutes of looper
        // time a different one shows.
        attempt(false, false, 1);
        assertEquals("too soon after the last one", first, lastInterstitial());

        Host.run(5 * 60 * 1000);
        attempt(false, false, 1);
        assertNotEquals(first, lastInterstitial());
    }

    @Test
    public void nothingShowsInTheBackgroundDuringARoundOrTwiceAtStartup()
    {
        laterStart(MainActivity.class, "", 0);

        // Each call hits one blocking case: between games, a startup call, and any call while
        // paused; none may show an ad or raise mShowPopupAdCount.
        attempt(false, true, 1);
        attempt(true, false, 0);
        mController.pause();
        attempt(false, false, 1);

        assertEquals(null, lastInterstitial());
        assertEquals("none of these counted", 0, mActivity.mShowPopupAdCount);
    }

    @Test
    public void theFirstEverStartupShowsNoInterstitial()
    {
        Host.device("us", "America/New_York");
        mActivity = Host.launch().get();
        Host.run(1000);
        // Answers the first-start privacy dialog and its follow-up so the attempt runs with
        // nothing open.
        Host.clickInDialog(R.id.YesButton);
        Host.clickInDialog(R.id.ContinueButton);

        assertFalse("none cached", mActivity.isInterstitialReadyToShow());
        attempt(false, false, 0);
        assertEquals(null, lastInterstitial());
    }

    @Test
    public void thePaidPromoTakesItsTurnWithThisGamesIconAndTheStoreLink()
    {
        laterStart(MainActivity.class, "", 3);

        // With the seed of 3 this is the 4th attempt, which shows the paid promo instead of an
        // interstitial, so the preloaded one stays cached.
        attempt(false, false, 1);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.paid_version_promo_2), Host.dialogTexts().get(0));
        ImageView icon = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ImageView01);
        assertEquals(uk.co.zalnovik.gofree.R.drawable.go_384, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Host.clickInDialog(R.id.PaidButton);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=uk.co.zalnovik.go&referrer=utm_source%3Dgofree%26utm_campaign%3Dprivacy", store.getDataString());
        Host.clickInDialog(R.id.NoButton);
        assertTrue(Host.dialogTexts().isEmpty());
        assertEquals(null, lastInterstitial());
        assertTrue("cached for the next turn", mActivity.isInterstitialReadyToShow());
    }

    @Test
    public void thePaidPromoComesOnThe4th12th40thAnd100thAttemptWithAStore()
    {
        laterStart(MainActivity.class, "", 0);

        List<Integer> promoted = new ArrayList<>();
        // Counts 1 to 120 are tried directly; only 4, 12, 40 and 100 qualify, and once the store
        // app is gone even 4 does not.
        for (int count = 1; count <= 120; count++)
        {
            mActivity.mShowPopupAdCount = count;
            if (mActivity.needToShowPaidPromotionDialog())
            {
                promoted.add(count);
            }
        }
        assertEquals(Arrays.asList(4, 12, 40, 100), promoted);

        mActivity.mGooglePlayStoreInstalled = false;
        mActivity.mShowPopupAdCount = 4;
        assertFalse(mActivity.needToShowPaidPromotionDialog());
    }

    @Test
    public void anAifnetPopupOrNewVersionNotesComeBeforeAnInterstitial()
    {
        // A served BANNER line alone makes the attempt start OnlinePromoDialog instead of an
        // interstitial.
        laterStart(MainActivity.class, "BANNER::2|1|c|Play Chess!|Get it|x|market://details?id=uk.co.zalnovik.chessfree|0\n", 0);

        attempt(false, false, 1);

        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnlinePromoDialog.class.getName(), popup.getComponent().getClassName());
        assertEquals("Play Chess!", popup.getStringExtra("uk.co.zalnovik.onlinepromo.BannerText"));
        assertEquals(null, lastInterstitial());

        mActivity.finish();
        // A second launch with version notes: the VG40 text after the # becomes the popup's banner
        // text.
        laterStart(MainActivity.class, "VG::40\nVGP::G\nVGA::1\nVG40::#New boards\n", 0);
        attempt(false, false, 1);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("New boards", popup.getStringExtra("uk.co.zalnovik.onlinepromo.BannerText"));
        assertEquals(null, lastInterstitial());
    }

    @Test
    public void failedLoadsRetryAfter2_4_8UpTo64Seconds()
    {
        laterStart(MainActivity.class, "", 0);
        // With no network the load after the shown interstitial fails; the loop waits for the
        // first retry to be scheduled before timing starts.
        network(-1);
        mActivity.attemptShowInterstitial(false, false, false, 1);    // shows the cached one, then the next load fails
        while (mActivity.retryAttempt == 0)
        {
            Host.run(10);
        }

        List<Long> retries = new ArrayList<>();
        long last = android.os.SystemClock.uptimeMillis();
        // The clock moves 100 ms at a time and each change of retryAttempt is timed to the nearest
        // second; the delays double from 2 s and stop growing at 64 s.
        while (retries.size() < 7)
        {
            int before = mActivity.retryAttempt;
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (mActivity.retryAttempt != before)
            {
                long now = android.os.SystemClock.uptimeMillis();
                retries.add(Math.round((now - last) / 1000.0));
                last = now;
            }
        }
        assertEquals(Arrays.asList(2L, 4L, 8L, 16L, 32L, 64L, 64L), retries);

        // Once wifi is back, the next 64 s retry succeeds and retryAttempt returns to 0.
        network(ConnectivityManager.TYPE_WIFI);
        Host.run(64 * 1000);
        assertEquals(0, mActivity.retryAttempt);
        assertTrue(mActivity.isInterstitialReadyToShow());
    }

    @Test
    public void onASamsungDeviceNamedByAifnetTheDialogNoticeShowsOnceInsteadOfAnAd()
    {
        ShadowBuild.setManufacturer("samsung");
        // With SAMSBUGALL set and the manufacturer matching, the first attempt shows the
        // explanation instead of an ad; after Continue the next attempt shows an interstitial.
        laterStart(MainActivity.class, "SAMSBUGALL::21\n", 0);

        attempt(false, false, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.samsung_bug_explain), Host.dialogTexts().get(0));
        assertEquals(null, lastInterstitial());
        Host.clickInDialog(R.id.ContinueButton);

        attempt(false, false, 1);
        assertNotNull(lastInterstitial());
    }

    private void addTraffic(long bytes)
    {
        TrafficShadow.received += bytes;
    }

    @Test
    public void heavyTrafficInTheForegroundOnWifiPausesInterstitials()
    {
        network(ConnectivityManager.TYPE_WIFI);
        laterStart(MainActivity.class, "", 0);

        // 25,000,000 bytes in one interval pause interstitials but keep the game open; a further
        // 70,000,000 on wifi still does not finish it.
        addTraffic(25000000);
        Host.run(15 * 60 * 1000);

        assertTrue(mActivity.mPauseInterstitials);
        assertFalse(mActivity.isFinishing());
        addTraffic(70000000);
        Host.run(15 * 60 * 1000);
        assertFalse("over the hour's limit on wifi only reports", mActivity.isFinishing());
    }

    @Test
    public void overTheLimitOnMobileDataTheGameCloses()
    {
        network(ConnectivityManager.TYPE_MOBILE);
        laterStart(MainActivity.class, "", 0);

        // The same 70,000,000 bytes on mobile data finishes the activity within one interval.
        addTraffic(70000000);
        Host.run(15 * 60 * 1000);

        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void inTheBackgroundATenthOfAMegabyteClosesTheGame()
    {
        network(ConnectivityManager.TYPE_WIFI);
        laterStart(MainActivity.class, "", 0);
        mController.pause();

        // While paused, 50,000 bytes stays under the tenth of a megabyte named by the test;
        // 150,000 more passes it and finishes the game.
        addTraffic(50000);
        Host.run(15 * 60 * 1000);
        assertFalse(mActivity.isFinishing());
        addTraffic(150000);
        Host.run(15 * 60 * 1000);
        assertTrue(mActivity.isFinishing());
    }
}
