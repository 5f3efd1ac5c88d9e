/*
 * Drives MainActivity's privacy and consent dialogs through Host as a user would, in EEA and US
 * regions. Each test checks what the answers store in the default SharedPreferences and pass to
 * the AppLovin, Facebook and Crashlytics SDKs. setUp clears those SDKs' static privacy flags so
 * one test's answers don't carry into the next. The advertising-id tests set the manufacturer and
 * the limit_ad_tracking and advertising_id secure settings before each start, then compare the
 * stored consent across repeated starts. dialogTexts reads the latest dialog, and clickInDialog
 * presses a button in it.
 */
package uk.co.zalnovik.aifbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.TimeZone;

import uk.co.zalnovik.gofree.Host;
import uk.co.zalnovik.gofree.MainActivity;

/** The startup, privacy and consent flows, answered as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest
{
    private MainActivity mActivity;
    private org.robolectric.android.controller.ActivityController<MainActivity> mController;

    @Before
    public void setUp()
    {
        AppLovinPrivacySettings.setDoNotSell(false, null);
        AppLovinPrivacySettings.setHasUserConsent(false, null);
        AdSettings.setDataProcessingOptions(new String[0], 0, 0);
    }

    @After
    public void tearDown()
    {
        // Host.device sets the default time zone; null restores it for the next test.
        TimeZone.setDefault(null);
    }

    private SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private String string(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void start(String country, String timeZone)
    {
        Host.device(country, timeZone);
        mController = Host.launch();
        mActivity = mController.get();
        // One second lets startup run and the first dialog appear.
        Host.run(1000);
    }

    /** starts in the EEA or the US and accepts the privacy dialog shown */
    private void startAndAccept(String country, String timeZone)
    {
        start(country, timeZone);
        // Only the first dialog is answered; later ones, such as the new-name popup, stay open for
        // the test.
        Host.clickInDialog(R.id.YesButton);
    }

    private void openPrivacyLink(boolean longPress)
    {
        // The privacy link is found by its text in the main layout; a long press opens the
        // extended dialog with its extra options.
        android.widget.TextView link = Host.findText(mActivity.findViewById(uk.co.zalnovik.gofree.R.id.MainRoot),
                string(R.string.privacy_policy_and_ads));
        if (longPress)
        {
            link.performLongClick();
        }
        else
        {
            link.performClick();
        }
        Host.run(500);
    }

    @Test
    public void eeaYesSavesTheAcceptanceUnlocksAndStartsTheAdSdk()
    {
        startAndAccept("de", "Europe/Berlin");

        // In the EEA, Yes stores the acceptance, unlocks the game and starts the ad SDKs, which
        // take the user as in the EEA.
        assertTrue(prefs().getBoolean("mPrivacyAccepted", false));
        assertFalse((Boolean) Host.field(mActivity, "mGameLocked"));
        assertTrue(mActivity.mInitAdSDKsCalled);
        assertEquals("the SDK's configuration was taken", 1, mActivity.mIsEEAUser);
    }

    @Test
    public void eeaNoAsksAgainOffersThePaidAppThenExits()
    {
        start("de", "Europe/Berlin");

        // No shows the must-accept text with a paid-app button; Continue then asks about exiting,
        // and only its No finishes the activity, leaving acceptance unset.
        Host.clickInDialog(R.id.NoButton);
        assertEquals(string(R.string.must_accept_3), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.PaidButton);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=uk.co.zalnovik.go&referrer=utm_source%3Dgofree%26utm_campaign%3Dprivacy", store.getDataString());

        Host.clickInDialog(R.id.ContinueButton);
        assertTrue(Host.dialogTexts().contains(string(R.string.exit_2)));
        assertFalse(mActivity.isFinishing());
        Host.clickInDialog(R.id.NoButton);
        assertTrue(mActivity.isFinishing());
        assertFalse(prefs().getBoolean("mPrivacyAccepted", false));
    }

    @Test
    public void basicYesSavesItAndStartsTheAdSdk()
    {
        startAndAccept("us", "America/New_York");

        // Outside the EEA only mPrivacyShown_US is stored; mPrivacyAccepted stays false, yet the
        // SDKs still start.
        assertTrue(prefs().getBoolean("mPrivacyShown_US", false));
        assertFalse(prefs().getBoolean("mPrivacyAccepted", false));
        assertTrue(mActivity.mInitAdSDKsCalled);
    }

    @Test
    public void afterTheSdkStartsTheNewNamePopupResumesTheGameWithABanner()
    {
        startAndAccept("us", "America/New_York");

        // A US start is marked not subject to GDPR ("0") and keeps crash collection on; the
        // new-name text repeats the title four times.
        assertEquals(0, mActivity.mMAXThinkWereInEEA);
        assertEquals("0", prefs().getString("IABConsent_SubjectToGDPR", null));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals(String.format(string(R.string.new_names), "Go Free", "Go Free", "Go Free", "Go Free"), Host.dialogTexts().get(0));

        // Continue closes the last dialog and resumes the game, which puts a MAX banner in the
        // container.
        Host.clickInDialog(R.id.ContinueButton);
        android.view.ViewGroup ads = mActivity.findViewById(mActivity.Get_AdContainerID());
        assertTrue(ads.getChildAt(0) instanceof com.applovin.mediation.ads.MaxAdView);
        assertTrue(Host.dialogTexts().isEmpty());
    }

    @Test
    public void anEeaStartWithoutAnAdvertisingIdSkipsGdprAndWithThePaidAppInstalledSaysSo()
    {
        // With the paid app installed and no advertising id, an EEA start is marked subject to
        // GDPR with crash collection off and no consent question. The first dialog says the paid
        // version is installed.
        Host.installApp("uk.co.zalnovik.go");

        startAndAccept("de", "Europe/Berlin");

        assertEquals("1", prefs().getString("IABConsent_SubjectToGDPR", null));
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertNull(mActivity.mCurrentAdvertisingID);
        assertEquals(string(R.string.paid_version_installed), Host.dialogTexts().get(0));
    }

    @Test
    public void gdprAcceptStoresTheConsentAndTellsTheAdSdk()
    {
        startAndAccept("de", "Europe/Berlin");
        Host.clickInDialog(R.id.ContinueButton);    // the new-name popup
        openPrivacyLink(false);
        // Personalised ads leads to the GDPR question; Accept stores 1 with the current id, so a
        // later start with another id can tell the difference.
        Host.clickInDialog(R.id.PersonalisedAds);
        assertTrue(Host.dialogTexts().contains(string(R.string.accept)));

        Host.clickInDialog(R.id.Button_Accept);

        assertEquals(1, prefs().getInt("mGDPRConsentGiven", -1));
        assertEquals(mActivity.mCurrentAdvertisingID, prefs().getString("mCurrentAdvertisingID", null));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(null));
        assertEquals(string(R.string.gdpr_accepted), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);
        assertTrue(Host.dialogTexts().isEmpty());
    }

    @Test
    public void gdprDeclineStoresTheRefusal()
    {
        startAndAccept("de", "Europe/Berlin");
        Host.clickInDialog(R.id.ContinueButton);
        openPrivacyLink(false);
        Host.clickInDialog(R.id.PersonalisedAds);

        Host.clickInDialog(R.id.Text_Decline);

        // Decline stores 0, unlike the -1 a wiped consent gets.
        assertEquals(0, prefs().getInt("mGDPRConsentGiven", -1));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(null));
        assertEquals(string(R.string.gdpr_refused), Host.dialogTexts().get(0));
    }

    @Test
    public void thePrivacyLinkOpensPrivacyAndAdsWherePersonalisedAdsExplainsNonPersonalisedOnes()
    {
        startAndAccept("us", "America/New_York");
        Host.clickInDialog(R.id.ContinueButton);

        openPrivacyLink(false);
        List<String> dialog = Host.dialogTexts();
        // A short press lists the CCPA and personalised-ads entries but no data deletion; in the
        // US, personalised ads opens the US text about non-personalised ones.
        assertTrue(dialog.contains(string(R.string.ccpa_button)));
        assertTrue(dialog.contains(string(R.string.personalised_ads)));
        assertFalse(dialog.contains(string(R.string.delete_firebase_data)));

        Host.clickInDialog(R.id.PersonalisedAds);
        assertEquals(string(R.string.privacy_and_ads_text_3_usa), Host.dialogTexts().get(0));
    }

    @Test
    public void theCcpaOptOutIsSavedAndToldToTheAdSdks()
    {
        startAndAccept("us", "America/New_York");
        Host.clickInDialog(R.id.ContinueButton);
        openPrivacyLink(false);

        // Opting out stores the flag and the US privacy string, sets AppLovin's do-not-sell flag
        // and Facebook's LDU processing option, then explains the choice.
        Host.clickInDialog(R.id.CCPA);
        assertTrue(Host.dialogTexts().contains(string(R.string.ccpa_explain_personalised)));
        Host.clickInDialog(R.id.Text_CCPA_Opt_Out);

        assertTrue(prefs().getBoolean("mUserHasOptedOut_CCPA", false));
        assertEquals("1YYN", prefs().getString("IABUSPrivacy_String", null));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(null));
        assertArrayEquals(new String[]{"LDU"}, AdSettings.getDataProcessingOptions());
        assertEquals(string(R.string.ccpa_explain_2) + string(R.string.ccpa_explain_3), Host.dialogTexts().get(0));
    }

    @Test
    public void aDeviceLimitingAdTrackingIsOptedOutAtStartup()
    {
        // A device limiting ad tracking is opted out at startup as if the user had chosen it.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 1);

        start("us", "America/New_York");

        assertTrue(prefs().getBoolean("mUserHasOptedOut_CCPA", false));
        assertEquals("1YYN", prefs().getString("IABUSPrivacy_String", null));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(null));
    }

    @Test
    public void aLongPressAddsFloatingDialogsFirebaseDeletionAndAdDataByEmail()
    {
        startAndAccept("us", "America/New_York");
        Host.clickInDialog(R.id.ContinueButton);

        // The long-press dialog drops the personalised-ads entry and offers a floating-dialog
        // toggle whose off and on texts switch the setting.
        openPrivacyLink(true);
        assertFalse(Host.dialogTexts().contains(string(R.string.personalised_ads)));
        Host.findText(dialogView(), string(R.string.force_floating_dialog_off)).performClick();
        assertTrue(mActivity.getUsingNonFloatingDialogs());
        openPrivacyLink(true);
        Host.findText(dialogView(), string(R.string.force_floating_dialog_on)).performClick();
        assertFalse(mActivity.getUsingNonFloatingDialogs());

        openPrivacyLink(true);
        android.view.View privacy = dialogView();
        // The email option opens a chooser around an ACTION_SEND whose text carries the AppLovin
        // marker and the interstitial lines.
        Host.findText(privacy, string(R.string.email_last_ad_data)).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("<<! AppLovin !>>"));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Inter:"));

        // Deleting the Firebase data turns crash collection off; a second deletion finds nothing
        // and shows the failure text.
        Host.findText(privacy, string(R.string.delete_firebase_data)).performClick();
        assertEquals(string(R.string.delete_firebase_data_body), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.YesButton);
        assertEquals(string(R.string.delete_firebase_data_success), Host.dialogTexts().get(0));
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        Host.clickInDialog(R.id.ContinueButton);
        Host.findText(privacy, string(R.string.delete_firebase_data)).performClick();
        Host.clickInDialog(R.id.YesButton);
        assertEquals("nothing left to delete", string(R.string.delete_firebase_data_fail), Host.dialogTexts().get(0));
    }

    @Test
    public void theNewNamesShownAndTheFloatingDialogsChoiceSurviveARestart()
    {
        startAndAccept("us", "America/New_York");
        Host.clickInDialog(R.id.ContinueButton);
        openPrivacyLink(true);
        Host.findText(dialogView(), string(R.string.force_floating_dialog_off)).performClick();

        // A full pause, stop and destroy, then a fresh launch: no dialog returns and the
        // non-floating choice is read back.
        mController.pause().stop().destroy();
        start("us", "America/New_York");

        assertTrue(Host.dialogTexts().isEmpty());
        assertTrue(mActivity.getUsingNonFloatingDialogs());
    }

    @Test
    public void theAnalyticsChoiceIsReadBackFromWhereItIsSaved()
    {
        start("us", "America/New_York");
        // Setting false between save and load proves the true came back from the preferences.
        mActivity.mAllowAnalytics = true;
        SharedPreferences.Editor editor = prefs().edit();
        mActivity.saveSettings_Base(editor);
        editor.commit();

        mActivity.mAllowAnalytics = false;
        mActivity.loadSettings_Base(prefs());
        assertTrue(mActivity.mAllowAnalytics);
    }

    private static android.view.View dialogView()
    {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void aResetAdvertisingIdFinishesTheGameOnResume()
    {
        ShadowBuild.setManufacturer("Amazon");
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", "id-1");
        startAndAccept("de", "Europe/Berlin");
        assertEquals("id-1", mActivity.mCurrentAdvertisingID);
        assertTrue(Host.dialogTexts().contains(string(R.string.accept)));

        // After each resume the test waits for Host's background work: an unchanged id keeps the
        // game, a changed one finishes it.
        mController.pause().resume();
        Host.waitForBackground();
        assertFalse(mActivity.isFinishing());

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", "id-2");
        mController.pause().resume();
        Host.waitForBackground();
        assertTrue(mActivity.isFinishing());
    }

    /** a new start, privacy already accepted, on an Amazon device with this advertising id */
    private void restart(String advertisingId, boolean limited, String country)
    {
        // Finishes the earlier activity and marks privacy accepted, so the new start goes straight
        // to the advertising-id and consent handling.
        if (mActivity != null)
        {
            mActivity.finish();
        }
        ShadowBuild.setManufacturer("Amazon");
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", limited ? 1 : 0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", advertisingId);
        prefs().edit().putBoolean("mPrivacyAccepted", true).commit();
        start(country, "Europe/Berlin");
    }

    private boolean gdprAsked()
    {
        // The GDPR question is recognised by its decline text.
        return Host.dialogTexts().contains(string(R.string.gdpr_decline));
    }

    @Test
    public void aNewChangedOrWithdrawnAdvertisingIdWipesTheConsent()
    {
        // The five starts share one preferences file. A new id asks, and the same id keeps the
        // consent. A changed id wipes it to -1 and stores the new id. A limited id stores none,
        // and an unknown region ("") asks nothing.
        restart("id-1", false, "de");
        assertTrue("a new id asks", gdprAsked());
        Host.clickInDialog(R.id.Button_Accept);
        assertEquals(1, prefs().getInt("mGDPRConsentGiven", -1));

        restart("id-1", false, "de");
        assertFalse("the same id keeps the consent", gdprAsked());
        assertEquals(1, prefs().getInt("mGDPRConsentGiven", -1));

        restart("id-2", false, "de");
        assertTrue("a changed id asks again", gdprAsked());
        assertEquals(-1, prefs().getInt("mGDPRConsentGiven", 1));
        assertEquals("id-2", prefs().getString("mCurrentAdvertisingID", null));

        restart("id-2", true, "de");
        assertFalse("a limited id cannot be asked for", gdprAsked());
        assertNull(prefs().getString("mCurrentAdvertisingID", null));

        restart("id-3", false, "");
        assertFalse("no consent without a known region", gdprAsked());
        assertNull(prefs().getString("mCurrentAdvertisingID", null));
        assertEquals(-1, prefs().getInt("mGDPRConsentGiven", 1));
    }

    @Test
    public void withoutPlayServicesAStoredAdvertisingIdAndItsConsentAreDropped()
    {
        // No advertising id is set up here, so the stored id is removed and the consent reset to
        // -1 without asking.
        prefs().edit().putBoolean("mPrivacyAccepted", true).putString("mCurrentAdvertisingID", "id-1").putInt("mGDPRConsentGiven", 1).commit();

        start("de", "Europe/Berlin");

        assertNull(prefs().getString("mCurrentAdvertisingID", null));
        assertEquals(-1, prefs().getInt("mGDPRConsentGiven", 1));
        assertFalse(gdprAsked());
    }
}
