package uk.co.zalnovik.onlinepromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.zalnovik.gofree.Host;

/** The AIFNET service through its own start intent: the promo file, promo popups and new-version notes. */
@RunWith(RobolectricTestRunner.class)
public class HelperServiceTest
{
    private PromoServer mServer;
    /**
     * Robolectric's application for this test, used to reach the service's files and preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException
    {
        mServer = new PromoServer();
        // This runs before each start so the service sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown()
    {
        // Stopping frees the port and the server thread before the next test creates a new server.
        mServer.stop();
    }

    private File file(String name)
    {
        return new File(mApp.getExternalFilesDir(null), name);
    }

    private SharedPreferences prefs()
    {
        // Mode 0 is MODE_PRIVATE. Under any other name, the reads below would only see their
        // defaults.
        return mApp.getSharedPreferences("HelperService", 0);
    }

    /** starts the service as the app does, with the server as its default URL, and lets it finish */
    private HelperService startService()
    {
        Intent intent = new Intent(mApp, HelperService.class)
                .putExtra("uk.co.zalnovik.onlinepromo.PackageName", "uk.co.zalnovik.gofree")
                .putExtra("uk.co.zalnovik.onlinepromo.AdSupport", 6)
                .putExtra("uk.co.zalnovik.onlinepromo.DefaultURL", mServer.url())
                .putExtra("uk.co.zalnovik.onlinepromo.SampleRate", 100.0);
        // This runs onCreate and then onStartCommand with flags 0 and start id 1 on the test
        // thread. Host.waitForBackground then waits for background work, and idling the main
        // looper runs whatever that work posted back.
        HelperService service = Robolectric.buildService(HelperService.class, intent).create().startCommand(0, 1).get();
        Host.waitForBackground();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** hands the service an activity's handler and gives the messages that reach it */
    private static List<Integer> messagesTo(HelperService service)
    {
        final List<Integer> messages = new ArrayList<>();
        // The callback returns the true from List.add, which marks each message as handled.
        service.setActivityHandler(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
        // idleFor moves the paused main looper's clock on by 300 ms, so messages posted or delayed
        // within that time are delivered before the list is returned.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        return messages;
    }

    /**
     * Package-private so EngineTest can write its promo files with it. try-with-resources closes
     * the file even when the write throws.
     */
    static void writeFile(File file, String text) throws IOException
    {
        try (FileWriter out = new FileWriter(file))
        {
            out.write(text);
        }
    }

    @Test
    public void downloadsProcessesKeepsTheFileAndTellsTheActivity()
    {
        // As the asserts below show, ADSTART_G and ADREPEAT__ feed the ad start and repeat
        // getters, and PAID feeds PARAM_PAID.
        mServer.file = "NETHOST::" + mServer.url() + "\nADSTART_G::60\nADREPEAT__::120\nPAID::1\n";

        HelperService service = startService();

        assertTrue(messagesTo(service).contains(HelperService.MESSAGE_AIFNET_READY));
        assertTrue(service.GetAIFNETDownloadedThisSession());
        // A good download leaves the file as B.current, with no A.new left behind.
        assertTrue(file("B.current").exists());
        assertFalse(file("A.new").exists());
        assertEquals(60, service.GetAIFNETParameter_AdStart());
        assertEquals(120, service.GetAIFNETParameter_AdRepeat());
        assertEquals(1, service.GetAIFNETParameter(HelperService.PARAM_PAID));
    }

    @Test
    public void aFailedDownloadSetsTheBackoffThenDoublesIt()
    {
        // A null file makes the server answer 404, so the download fails.
        mServer.file = null;

        startService();
        // Trace: the first failure sets preset 1 and count 1. The second start finds count 1,
        // skips the download and counts down to 0. The third start downloads, fails again and
        // doubles the preset to 2.
        assertEquals(1, prefs().getInt("backoff_preset", -1));
        assertEquals(1, prefs().getInt("backoff_count", -1));

        startService();    // backing off: no download this time
        assertEquals(1, prefs().getInt("backoff_preset", -1));
        assertEquals(0, prefs().getInt("backoff_count", -1));

        startService();
        assertEquals(2, prefs().getInt("backoff_preset", -1));
    }

    @Test
    public void aFailedDownloadStillUsesTheOldFileAndTellsTheActivity() throws IOException
    {
        // A B.current from an earlier session is still processed when the download fails, and the
        // backoff is set as for any failure.
        writeFile(file("B.current"), "NETHOST::" + mServer.url() + "\nADSTART_G::60\n");
        mServer.file = null;

        HelperService service = startService();

        assertTrue(messagesTo(service).contains(HelperService.MESSAGE_AIFNET_READY));
        assertEquals(60, service.GetAIFNETParameter_AdStart());
        assertEquals(1, prefs().getInt("backoff_preset", -1));
    }

    @Test
    public void aKillFileDeletesTheFilesAndResetsTheState() throws IOException
    {
        writeFile(file("B.current"), "NETHOST::" + mServer.url() + "\n");
        // commit finishes the write before the service starts, so the reset below is measured
        // against these values.
        prefs().edit().putInt("delay1", 5).putInt("lastbanner", 3).putInt("network", 3).commit();
        mServer.file = "NETHOST::" + mServer.url() + "\nKILL::1\n";

        startService();

        assertFalse(file("B.current").exists());
        assertFalse(file("A.new").exists());
        // KILL::1 resets these values: delay1 to 1, lastbanner to 0, backoff_preset to 16 and
        // network to ADNETWORK_MOPUB.
        assertEquals(1, prefs().getInt("delay1", -1));
        assertEquals(0, prefs().getInt("lastbanner", -1));
        assertEquals(16, prefs().getInt("backoff_preset", -1));
        assertEquals(HelperService.ADNETWORK_MOPUB, prefs().getInt("network", -1));
    }

    @Test
    public void aPromoPopupOpensItsLinkAndCountsShowAndClick()
    {
        // The field before the last is the link the popup opens on a click.
        mServer.file = "NETHOST::" + mServer.url() + "\nBANNER::2|1|c|Play Chess!|Get it|x|market://details?id=uk.co.zalnovik.chessfree|0\n";
        HelperService service = startService();

        assertEquals(1, service.TestGetBanner(HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_ENDOFWIN));
        // GetBanner with false starts the OnlinePromoDialog activity that is read next, carrying
        // the banner's text and button text as extras.
        assertEquals(1, service.GetBanner(HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_ENDOFWIN, false));

        Intent popup = shadowOf(mApp).getNextStartedActivity();
        assertEquals(OnlinePromoDialog.class.getName(), popup.getComponent().getClassName());
        assertEquals("Play Chess!", popup.getStringExtra("uk.co.zalnovik.onlinepromo.BannerText"));
        assertEquals("Get it", popup.getStringExtra("uk.co.zalnovik.onlinepromo.ButtonText"));
        // setup() takes the dialog through create, start and resume. Showing it is counted in
        // mPopupsShown32.
        OnlinePromoDialog dialog = Robolectric.buildActivity(OnlinePromoDialog.class, popup).setup().get();
        assertEquals(1, prefs().getInt("mPopupsShown32", 0));

        ((Button) dialog.findViewById(R.id.PromoButton)).performClick();

        // The click starts an ACTION_VIEW of the banner's link and is counted in mPopupsClicked32.
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=uk.co.zalnovik.chessfree", store.getDataString());
        assertEquals(1, prefs().getInt("mPopupsClicked32", 0));
        // After one show and one click, GetBanner answers 0 and starts no further activity.
        assertEquals(0, service.GetBanner(HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_ENDOFWIN, false));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void versionNotesReachTheUpdatePopupSortedByImportance()
    {
        // VG::40 is the newest version. VG38 to VG40 are its notes, and VG37 is left out of the
        // popup text.
        mServer.file = "NETHOST::" + mServer.url() + "\nVG::40\nVGP::G\nVGA::1\n"
                + "VG38::*Faster games\nVG39::#Important fix\nVG40::-New boards\nVG37::-Not newer than this one\n";
        HelperService service = startService();

        assertFalse("not for the other store", service.needToShowNewVersionPopup(1, true, 30));
        assertFalse("not for an older Android", service.needToShowNewVersionPopup(1, false, 0));
        // This starts the popup without asking needToShowNewVersionPopup first. The text lists the
        // '#' notes, then '*', then '-', with the marks removed and a dashed line between notes.
        service.showNewVersionPopup(1, false, 30);

        Intent popup = shadowOf(mApp).getNextStartedActivity();
        assertEquals("Important fix\n------------------------\nFaster games\n------------------------\nNew boards",
                popup.getStringExtra("uk.co.zalnovik.onlinepromo.BannerText"));
        assertEquals("Update", popup.getStringExtra("uk.co.zalnovik.onlinepromo.ButtonText"));
        assertEquals("market://details?id=uk.co.zalnovik.gofree", popup.getStringExtra("uk.co.zalnovik.onlinepromo.AppLink"));
        assertFalse("shown once a startup", service.needToShowNewVersionPopup(2, false, 30));
    }

    @Test
    public void plainVersionNotesFollowTheNormalSchedule()
    {
        // Notes marked only with '-' get no priority. Across runs 5 to 19 they show at 5, 8, 13
        // and 19, gaps of 3, 5 and 6.
        mServer.file = "NETHOST::" + mServer.url() + "\nVG::38\nVGP::G\nVGA::1\nVG38::-New boards\n";
        HelperService service = startService();

        List<Integer> shownAt = new ArrayList<>();
        for (int run = 5; run < 20; run++)
        {
            if (service.needToShowNewVersionPopup(run, false, 30))
            {
                shownAt.add(run);
            }
        }
        assertEquals(java.util.Arrays.asList(5, 8, 13, 19), shownAt);
    }
}
