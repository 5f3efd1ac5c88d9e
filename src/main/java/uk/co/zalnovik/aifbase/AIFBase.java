/*
 * Abstract activity layer on top of AIFBase_Core that runs ads, privacy and consent dialogs,
 * data-usage monitoring and the cross-promotion grid. Startup runs from AfterOnCreate through the
 * privacy dialogs, InitAdSDKs, the ad SDK callback and the advertising-ID consent check. Each step
 * reaches the next either directly or by posting a message that handleMessage dispatches, and only
 * after InitAdAndAnalyticsStuff_AfterPrivacyPopup sets mReadyToGetAds do banners and interstitials
 * load. A bound HelperService supplies remote parameters, and every getter falls back to a fixed
 * value while it is unbound. Consent, network and recent-ad state persist in default
 * SharedPreferences through loadSettings_Base, saveSettings_Base and direct editor commits.
 */
package uk.co.zalnovik.aifbase;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.safedk.android.internal.special.SpecialsBridge;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import uk.co.zalnovik.aifbase_core.AIFBase_Core;
import uk.co.zalnovik.fireballUI.HelperAPIs;
import uk.co.zalnovik.onlinepromo.HelperService;

/**
 * Implements Handler.Callback. handleMessage first passes each message to the base class, then
 * acts on the MESSAGE_* codes below. The subclass supplies ad unit ids, screen state and settings
 * storage through the abstract hooks at the end of the class.
 */
public abstract class AIFBase extends AIFBase_Core implements Handler.Callback
{
	//***********************************************************************************************************************
	// CONSTANTS
	//***********************************************************************************************************************
	protected static final int MESSAGE_SHOW_PRIVACY = 5000;
	/**
	 * Message codes posted to mActivityHandler and dispatched in handleMessage. Of the delayed
	 * ones, onStop drops the AIFNET popup and the interstitial, so those two cannot fire after the
	 * activity stops.
	 */
	protected static final int MESSAGE_SHOW_INTERSTITIAL = 5001;
	protected static final int MESSAGE_SHOW_AIFNET_POPUP = 5003;
	protected static final int MESSAGE_SHOW_PAID_PROMO_POPUP = 5004;
	protected static final int MESSAGE_SHOW_NEW_VERSION_POPUP = 5005;
	protected static final int MESSAGE_AFTER_GDPR_CHECK = 5006;
	protected static final int MESSAGE_SHOW_PRIVACY_US = 5007;
	protected static final int MESSAGE_INIT_AIFNET = 5008;

	/**
	 * Ids for the managed dialogs built in onCreateDialog_Base. That method asks the base class
	 * first, so an id the base class already builds never reaches these branches.
	 */
	protected static final int BASE_DIALOG_PRIVACY = 700;
	protected static final int BASE_DIALOG_PRIVACY_MUST_ACCEPT = 701;
	protected static final int BASE_DIALOG_PAID_PROMO = 707;
	protected static final int BASE_DIALOG_PRIVACY_AND_ADS_LINK = 709;
	protected static final int BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA = 712;
	protected static final int BASE_DIALOG_PRIVACY_BASIC = 711;
	protected static final int BASE_DIALOG_CCPA_1 = 714;
	protected static final int BASE_DIALOG_CCPA_2 = 715;
	protected static final int BASE_DIALOG_NON_PERSONALISED_ADS = 713;
	protected static final int BASE_DIALOG_GDPR = 751;
	protected static final int BASE_DIALOG_GDPR_ACCEPTED = 752;
	protected static final int BASE_DIALOG_GDPR_DECLINED = 753;
	protected static final int BASE_DIALOG_FIREBASE_DELETE = 754;
	protected static final int BASE_DIALOG_FIREBASE_DELETE_SUCCESS = 755;
	protected static final int BASE_DIALOG_FIREBASE_DELETE_FAIL = 756;
	protected static final int BASE_DIALOG_PAID_VERSION_INSTALLED = 750;

	protected static final boolean FORCE_NO_INTERSTITIALS = false;

	protected static final boolean VERSION_PAID = false;

	/**
	 * Size of the recent-banner history. loadRecentBannerList always fills this many entries, and
	 * addAdToRecentBannerList drops the oldest entry to stay at this size.
	 */
	protected static final int MAX_RECENT_ADS = 3;

	/**
	 * Values returned by getNetworkConnection and stored in mNetworkLog. Wi-Fi is reported when
	 * both Wi-Fi and mobile are connected.
	 */
	protected static final int NETWORK_NONE = 0;
	protected static final int NETWORK_WIFI = 1;
	protected static final int NETWORK_MOBILE = 2;

	/**
	 * 1000 × 60 × 15 = 900000 ms, the 15-minute spacing between runs of mRunnable.
	 */
	protected static final int DATA_CHECK_PERIOD = 1000 * 60 * 15;
	/**
	 * 24 × (60 / 15) = 96 slots, so the ring buffers hold one day of 15-minute history.
	 */
	protected static final int DATA_PERIODS_LOGGED = 24 * (60 / 15);
	/**
	 * Byte limit for one 15-minute period when the app was not in the foreground in the current or
	 * the previous slot.
	 */
	protected static final long DATA_SINGLE_THRESHOLD_BACKGROUND = 100000;
	/**
	 * Byte limit for the whole logged day, applied only when no slot in that day was foreground.
	 */
	protected static final long DATA_96_THRESHOLD_BACKGROUND = 5000000;

	protected static final boolean SHOW_DATA_LOGGING = false;

	/**
	 * 300000 ms, five minutes. It is used for both the first-interstitial delay and the repeat
	 * spacing until the service supplies its own values.
	 */
	private static final long TIME_BETWEEN_INTERSTITIALS_DEFAULT = 300000;

	public static final int DEFAULT_TIMER_DURATION = 1000;

	public static final int NOTIFICATION_ID = 1;
	public static final String CHANNEL_ID_REMINDER = "AIF_REMINDERS";
	public static final String DEBUG_TAG = "PingMe";
	public static final String EXTRA_MESSAGE = "uk.co.zalnovik.EXTRA_MESSAGE";
	public static final String EXTRA_TIMER = "uk.co.zalnovik.EXTRA_TIMER";
	public static final String ACTION_PING = "uk.co.zalnovik.ACTION_PING";

	// run counts at which the paid version promotion is shown
	private static final int[] showPaidPromotionIntervals = {4, 12, 40, 100};

	/**
	 * Set by the privacy link's long-press listener and cleared by its tap listener. Dialogs built
	 * while it is true hide the consent buttons and gain the extra links from
	 * addFirebaseDeleteLink.
	 */
	private boolean mLongClickPrivacy = false;

	//***********************************************************************************************************************
	// FIELDS
	//***********************************************************************************************************************
	protected boolean mPrivacyAccepted_;
	/**
	 * Set when the basic (non-EEA) privacy dialog is accepted. Together with mPrivacyAccepted_ it
	 * decides GetOkToUseData, and both flags persist through saveSettings_Base.
	 */
	protected boolean mPrivacyShown_US;
	/**
	 * Saved under the key adNetwork with a default of 1, and recomputed by GetAdNetwork. The value
	 * 2 sends banners and interstitials down the AdMob code paths.
	 */
	protected int mAdNetwork_;
	protected int mGamesSinceLastAd;
	/**
	 * Persisted count of interstitial attempts. attemptShowInterstitial increments it before
	 * testing the paid-promotion schedule, and attemptCacheInterstitial simulates that increment.
	 */
	protected int mShowPopupAdCount;

	// OBJECTS TO SHOW ADS WITH
	protected MaxAdView mBannerAdView = null;
	protected MaxInterstitialAd mInterstitial = null;
	protected AdView mBannerAdView_Admob = null;
	protected InterstitialAd mInterstitial_Admob = null;
	/**
	 * Consecutive MAX interstitial load failures, which set the retry delay. It is reset to 0 on a
	 * successful load.
	 */
	protected int retryAttempt = 0;

	/**
	 * True from the moment an interstitial is displayed until it is dismissed or fails to show.
	 */
	public boolean mFullScreenAdShowing = false;
	protected int mAdHeight = 0;

	/**
	 * Special ad modes read from the service on MESSAGE_AIFNET_READY. SPECIAL_AD_TREATMENT_OFF
	 * stops banner creation in GetAds and interstitial caching in attemptCacheInterstitial.
	 */
	protected int mBannerSpecialTreatment = 0;
	protected int mInterSpecialTreatment = 0;

	/**
	 * Whether the interstitial being cached was requested at the start of the app, as reported by
	 * GetAIFNET_AreWeAtStartOfApp.
	 */
	public boolean mWasIntroInterstitial = false;

	/**
	 * Uptime at which the last interstitial finished loading.
	 */
	public long mTimeInterstitialCached = 0;

	/**
	 * Uptime of the last full-screen popup. The negative start keeps the first spacing check from
	 * blocking: at uptime 10000, 10000 − (−3000000) = 3010000, which is at least the default
	 * 300000.
	 */
	private long mTimeOfLastInterstitial = -3000000;

	/**
	 * Lets the Samsung dialog notice replace an interstitial at most once per activity instance.
	 */
	public boolean mShownSamsungBugPopup = false;

	/**
	 * Set by the first interstitial attempt that passes the early gates, startup or not, and by
	 * prepareMoreGamesLayout. After that, calls flagged atStartup return early.
	 */
	public boolean aStartInterstitialAttempted = false;

	/**
	 * Running count of banners loaded, persisted as mBannerCounter. Each recorded banner stores
	 * the value the counter had when that banner arrived.
	 */
	protected int mBannerCounter = 0;
	/**
	 * Five parallel lists, newest first, describing the last MAX_RECENT_ADS banners. Index i in
	 * every list belongs to the same ad, so entries are always added and removed in all five
	 * together.
	 */
	public List<Integer> mRecentAds_AdCounter = new ArrayList<Integer>();
	public List<String> mRecentAds_AdReviewId = new ArrayList<String>();
	public List<String> mRecentAds_Id = new ArrayList<String>();
	public List<String> mRecentAds_Network = new ArrayList<String>();
	public List<Integer> mRecentAds_Actions = new ArrayList<Integer>();

	/**
	 * Static, so intervals set from the service apply to every later instance in the process. Both
	 * feed the spacing logic in attemptShowInterstitial and the first-start backdating.
	 */
	private static long mMinimumTimeBeforeFirstInterstitial = TIME_BETWEEN_INTERSTITIALS_DEFAULT;
	private static long mMinimumTimeBetweenInterstitial = TIME_BETWEEN_INTERSTITIALS_DEFAULT;

	/**
	 * Listener for MAX banners, attached in GetAds. A load resets mGamesSinceLastAd, calls the
	 * subclass hook and records the ad. A click adds 10 to the newest entry's action count.
	 */
	private MaxAdViewAdListener mBannerListener = new MaxAdViewAdListener()
	{
		@Override
		public void onAdClicked(MaxAd ad)
		{
			updateRecentBannerAction(10);
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error)
		{
			Log.i("AIFACTORYLOG", "Banner display failed:" + error.getMessage());
		}

		@Override
		public void onAdLoadFailed(String adUnitId, MaxError error)
		{
			Log.i("AIFACTORYLOG", "Banner load failed:" + error.getMessage());
			Log.i("AIFACTORYLOG", "Banner load failed waterfall:" + error.getWaterfall().toString());
		}

		@Override
		public void onAdLoaded(MaxAd ad)
		{
			Log.i("AIFACTORYLOG", "Banner loaded");

			mGamesSinceLastAd = 0;
			// Subclass hook, called for both MAX and AdMob banner loads.
			BannerAdLoaded_Specific();

			if (ad != null)
			{
				addAdToRecentBannerList(ad);
			}
		}

		@Override
		public void onAdCollapsed(MaxAd ad)
		{
		}

		@Override
		public void onAdDisplayed(MaxAd ad)
		{
		}

		@Override
		public void onAdExpanded(MaxAd ad)
		{
		}

		@Override
		public void onAdHidden(MaxAd ad)
		{
		}
	};

	/**
	 * Listener for the MAX interstitial. Display and hide toggle mFullScreenAdShowing and the
	 * action bar, and a failed display or a dismissal asks for the next ad.
	 */
	private MaxAdListener mInterstitialListener = new MaxAdViewAdListener()
	{
		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error)
		{
			// After a failed display, a new load goes through all the gates in
			// attemptCacheInterstitial.
			attemptCacheInterstitial();
		}

		@Override
		public void onAdDisplayed(MaxAd ad)
		{
			Log.i("AIFACTORYLOG", "DID DISPLAY INTERSTITIAL");

			long currentTime = SystemClock.uptimeMillis();
			int fiveMinuteBlocksSinceCached = (int)((currentTime - mTimeInterstitialCached) / (1000 * 60)) / 5;

			if (ad != null)
			{
				// The ids are kept in memory and also committed to default preferences under the
				// keys loadSettings_Base reads. This lets the email link in addFirebaseDeleteLink
				// report the last interstitial after a restart.
				mLastInterShownID = ad.getAdReviewCreativeId();
				mLastInterShownID2 = ad.getCreativeId();
				mLastInterShownNetwork = ad.getNetworkName();

				if (mActivityContext != null)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
					SharedPreferences.Editor editor = prefs.edit();

					editor.putString("mLastInterShownID", mLastInterShownID);
					editor.putString("mLastInterShownID2", mLastInterShownID2);
					editor.putString("mLastInterShownNetwork", mLastInterShownNetwork);
					editor.commit();
				}
			}

			mFullScreenAdShowing = true;

			// The action bar stays hidden while the ad covers the screen and comes back in
			// onAdHidden.
			HideActionBar();
		}

		@Override
		public void onAdHidden(MaxAd ad)
		{
			Log.i("AIFACTORYLOG", "DID DISMISS INTERSTITIAL");

			mFullScreenAdShowing = false;

			ShowActionBar(true);

			// The next interstitial starts caching as soon as this one closes.
			attemptCacheInterstitial();
		}

		@Override
		public void onAdLoadFailed(String adUnitId, MaxError error)
		{
			Log.i("AIFACTORYLOG", "DID FAIL TO LOAD INTERSTITIAL: " + error.toString());

			// retry with exponential backoff, capped at 64 seconds
			retryAttempt++;
			// Worked delays: failed attempts 1, 2 and 3 wait 2, 4 and 8 seconds, and attempt 6 and
			// later wait 2^6 = 64 seconds.
			long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

			// new Handler() binds to the looper of the thread running this callback. The retry
			// calls attemptCacheInterstitial, which re-checks every gate before loading.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					attemptCacheInterstitial();
				}
			}, delayMillis);
		}

		@Override
		public void onAdLoaded(MaxAd ad)
		{
			Log.i("AIFACTORYLOG", "DID CACHE INTERSTITIAL");

			// Records the load time, and resetting retryAttempt makes the next failure start again
			// at a 2-second delay.
			mTimeInterstitialCached = SystemClock.uptimeMillis();
			retryAttempt = 0;
		}

		@Override
		public void onAdClicked(MaxAd ad)
		{
		}

		@Override
		public void onAdCollapsed(MaxAd ad)
		{
		}

		@Override
		public void onAdExpanded(MaxAd ad)
		{
		}
	};

	// CROSS PROMOTION
	protected int[] crossProm_Images_Random = {R.drawable.chess_384, R.drawable.checkers_384, R.drawable.backgammon_384,
			R.drawable.fourinaline_384, R.drawable.reversi_384, R.drawable.solitaire_384, R.drawable.moveit_384,
			R.drawable.stickyblocks_384, R.drawable.sudoku_384, R.drawable.spades_384, R.drawable.hearts_384,
			R.drawable.ginrummy_384, R.drawable.go_384, R.drawable.euchre_384, R.drawable.xox_384,
			R.drawable.gomoku_384};
	/**
	 * Five parallel cross-promotion tables, one game per index: image, display name, package
	 * suffix, badge code and installed flag. swapIcon reorders all five together. The suffix is
	 * appended to the package stub in prepareMoreGamesLayout and processMoreGamesIconClick.
	 */
	protected String[] crossProm_Name_Random = {"Chess", "Checkers", "Backgammon", "Four in a Line", "Reversi",
			"Solitaire", "Move it!", "Sticky Blocks", "Sudoku", "Spades", "Hearts", "Gin Rummy", "Go", "Euchre",
			"Tic Tac Toe", "Gomoku"};
	/**
	 * The paid-promo dialog also matches these suffixes against the current package after cutting
	 * off its prefix and the trailing free.
	 */
	protected String[] crossProm_Package_Random = {"chess", "checkers", "backgammon", "fial", "rr", "solitaire",
			"moveit", "stickyblocks", "sudoku", "spades", "hearts", "ginrummy", "go", "euchre", "tictactoe", "gomoku"};
	/**
	 * Badge codes filled in by prepareMoreGamesLayout. Codes 1 and 2 show pulsing overlays, 3
	 * marks the running game or a hardcoded push, and any value above 0 pulls the game onto the
	 * visible row.
	 */
	protected int[] crossProm_Special_Random = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	protected boolean[] crossProm_Installed_Random = {false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false};

	// AIFNET SERVICE
	protected boolean mIsBound = false;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or doUnbindService.
	 * Every AIFNET getter returns its fallback while it is null.
	 */
	protected HelperService mBoundService = null;

	/**
	 * Connection used by doBindService and doUnbindService. On connect it hands the service this
	 * activity's handler and re-runs GetAdNetwork, whose result now depends on the service's popup
	 * percentage.
	 */
	protected ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mBoundService = ((HelperService.LocalBinder) service).getService();
			// The service posts its messages, such as MESSAGE_AIFNET_READY, to this activity's handler.
			mBoundService.setActivityHandler(mActivityHandler);

			GetAdNetwork();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mBoundService = null;
		}
	};

	/**
	 * Set on MESSAGE_AIFNET_READY when a WebView variations seed file exists. GetAds then creates
	 * no banner for the rest of this activity instance.
	 */
	public boolean mBlockBannersDueToWebViewBug = false;

	/**
	 * Set by GetAdTrackingTask on its worker thread when it turns the CCPA opt-out on, so
	 * onPostExecute knows to save the settings and reapply the flags.
	 */
	private boolean mHasOptOutSettingChanged = false;

	/**
	 * Makes InitAdSDKs initialise the ad SDK at most once per activity instance.
	 */
	protected boolean mInitAdSDKsCalled = false;

	/**
	 * True once checkIfWeNeedGDPRConsent has finished on any path.
	 * checkIfAdvertisingIDBlockedMidGame does nothing before then.
	 */
	private boolean mGDPRCheckDone = false;
	private boolean mReadyToGetAds = false; // set once the privacy / GDPR checks are done

	protected boolean mAllowAnalytics = false;
	/**
	 * Persisted CCPA opt-out. It is set by the opt-out link, or by limited ad tracking in
	 * AfterOnCreate or GetAdTrackingTask, and pushed to the SDKs by setCCPAFlags.
	 */
	protected boolean mUserHasOptedOut_CCPA = false;
	/**
	 * −1 means not yet asked or wiped because the advertising ID changed, 1 means accepted and 0
	 * means declined in the GDPR dialog. The value is persisted.
	 */
	protected int mGDPRConsentGiven = -1;
	/**
	 * Records that AppLovin was told there is no consent before any answer existed. Because it
	 * persists, InitAdSDKs does this only once across runs.
	 */
	protected boolean mConsentInitDone = false;
	/**
	 * Advertising ID seen at the last consent check, persisted. A change, appearance or
	 * disappearance of the ID wipes mGDPRConsentGiven.
	 */
	protected String mCurrentAdvertisingID = null;

	/**
	 * 1 when treated as an EEA user and 0 when not. It stays −1 until
	 * InitAdAndAnalyticsStuff_AfterAdSDKsInit decides.
	 */
	protected int mIsEEAUser = -1;

	/**
	 * AppLovin's verdict from its init configuration: 1 means consent applies, 0 means it does
	 * not, −1 means unknown. The value persists, and unknown is treated as EEA.
	 */
	protected int mMAXThinkWereInEEA = - 1;

	/**
	 * Persisted. When it is already true, AfterOnCreate starts the SDKs itself; otherwise the
	 * first AfterIntroScreenExit starts them.
	 */
	protected boolean mIntroScreenExitedOnce = false;

	protected String mLastBannerLoadedNetwork = null;
	/**
	 * Details of the last interstitial shown, reported by the email link in the long-press privacy
	 * dialog.
	 */
	protected String mLastInterShownID = null;
	protected String mLastInterShownID2 = null;
	protected String mLastInterShownNetwork = null;

	/**
	 * Default config location handed to the service as DefaultURL in initAIFNET.
	 */
	private static final String CONFIG_URL = "https://www.config-host.example/nethost/AIFNET.txt";

	// FOR DATA LOGGING
	private Handler mDataMonitorHandler = new Handler();
	/**
	 * Ring buffers indexed by mDataUsageIndex, one slot per 15 minutes: cumulative bytes for the
	 * app's uid, whether the app was foreground, and the network type. Usage over a span is the
	 * difference between two slots.
	 */
	private long[] mDataUsage = new long[DATA_PERIODS_LOGGED];
	private boolean[] mRunningLog = new boolean[DATA_PERIODS_LOGGED];
	private int[] mNetworkLog = new int[DATA_PERIODS_LOGGED];
	/**
	 * Slot the next run of mRunnable writes. It wraps from 95 back to 0.
	 */
	private int mDataUsageIndex = 0;
	/**
	 * Package info for this app, fetched in InitAdAndAnalyticsStuff_AfterPrivacyPopup. Its uid
	 * selects the TrafficStats counters, and the data-usage getters return 0 until it is set.
	 */
	private PackageInfo m_pInfo = null;
	/**
	 * Set by mRunnable when foreground use in one period reaches a third of the hourly limit.
	 * attemptCacheInterstitial loads nothing while it is true, and each run clears it first.
	 */
	protected boolean mPauseInterstitials = false;

	// checks the app's data usage every period and closes the app or pauses ads when limits are exceeded
	private final Runnable mRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// TrafficStats uid counters are running totals, so each slot stores a total and the
			// checks below subtract slots.
			long bytes_in = TrafficStats.getUidRxBytes(m_pInfo.applicationInfo.uid);
			long bytes_out = TrafficStats.getUidTxBytes(m_pInfo.applicationInfo.uid);
			if ((bytes_in == TrafficStats.UNSUPPORTED)||(bytes_out == TrafficStats.UNSUPPORTED))
			{
				// Returning here also skips the reschedule at the end, so monitoring does not run
				// again for this instance.
				return;
			}

			mPauseInterstitials = false;

			mNetworkLog[mDataUsageIndex] = getNetworkConnection();
			mRunningLog[mDataUsageIndex] = mRunningForeground;
			mDataUsage[mDataUsageIndex] = bytes_in + bytes_out;

			// Neighbouring slots in the 96-slot ring: previous is one period back, hourAgo is four
			// periods back, and dayAgo is the slot after the current one, the oldest still held.
			// With the index at 2, previous is 1, hourAgo is 2 − 4 + 96 = 94 and dayAgo is 3.
			int currentIndex = mDataUsageIndex;
			int previousIndex = mDataUsageIndex - 1;
			if (previousIndex < 0)
			{
				previousIndex += DATA_PERIODS_LOGGED;
			}
			int hourAgoIndex = mDataUsageIndex - 4;
			if (hourAgoIndex < 0)
			{
				hourAgoIndex += DATA_PERIODS_LOGGED;
			}
			int dayAgoIndex = mDataUsageIndex + 1;
			if (dayAgoIndex > DATA_PERIODS_LOGGED - 1)
			{
				dayAgoIndex = 0;
			}

			// Because the slots hold cumulative totals, these subtractions give the bytes moved in
			// the last 15 minutes, the last hour and roughly the last day.
			long usedLastPeriod = mDataUsage[currentIndex] - mDataUsage[previousIndex];
			long usedLastHour = mDataUsage[currentIndex] - mDataUsage[hourAgoIndex];
			long usedLastDay = mDataUsage[currentIndex] - mDataUsage[dayAgoIndex];

			// PARAM_DATA1 is in megabytes. The default 60 gives 60000000 bytes per hour.
			long threshold = GetDataLimitForHourInFocus() * 1000000;

			// Background means the app was not foreground in either the current or the previous
			// slot. In that case the per-period threshold drops to
			// DATA_SINGLE_THRESHOLD_BACKGROUND.
			boolean background;
			if ((!mRunningLog[currentIndex])&&(!mRunningLog[previousIndex]))
			{
				threshold = DATA_SINGLE_THRESHOLD_BACKGROUND;
				background = true;
			}
			else
			{
				background = false;
			}

			// Counts as mobile only when both slots saw mobile as the reported connection.
			boolean mobile = ((mNetworkLog[currentIndex] == NETWORK_MOBILE)&&(mNetworkLog[previousIndex] == NETWORK_MOBILE));

			// In the background, one period at or over the threshold calls KillAppDueToDataUsage,
			// which always finishes for background. Otherwise any banner views are torn down while
			// the app is hidden.
			if (background)
			{
				if ((usedLastPeriod >= threshold)&&(KillAppDueToDataUsage(background, (int)(usedLastPeriod / 1000000), 15, mobile)))
				{
					return;
				}

				if ((mBannerAdView != null)||(mBannerAdView_Admob != null))
				{
					Log.i("AIFACTORYLOG", "Kill Ad Views due to app in background");
					killAdViews(false);
				}
			}
			else
			if (usedLastHour >= threshold)
			{
				// In the foreground, an hour over the limit (60 MB with the default parameter)
				// closes the app only on mobile data. On Wi-Fi the event is only reported and
				// monitoring continues.
				if (KillAppDueToDataUsage(background, (int)(usedLastHour / 1000000), 60, mobile))
				{
					return;
				}
			}
			else
			if (usedLastPeriod >= threshold / 3)
			{
				// Otherwise, 15 minutes above a third of the hourly limit (20000000 bytes at the
				// default 60) pauses interstitial caching until the next run and is reported to
				// the tracker.
				String trackerText = mSimCountry + "_" + mNetworkCountry + "_";
				trackerSend("AdsPausedForDataLimit", trackerText + "Foreground", mobile ? "Mobile" : "Wifi", (int)(usedLastPeriod / 1000000));
				mPauseInterstitials = true;
			}

			// app not in foreground at all in the whole logged day
			boolean notRunningAllDay = true;
			for (int n = 0; n < DATA_PERIODS_LOGGED; n++)
			{
				if (mRunningLog[n])
				{
					notRunningAllDay = false;
					break;
				}
			}

			// A whole day with no foreground slot and at least DATA_96_THRESHOLD_BACKGROUND bytes
			// closes the app. KillAppDueToDataUsage is called with background true, so it always
			// finishes.
			if ((notRunningAllDay)&&(usedLastDay >= DATA_96_THRESHOLD_BACKGROUND)
					&&(KillAppDueToDataUsage(true, (int)(usedLastDay / 1000000), 1440, mobile)))
			{
				return;
			}

			// The ring advances only after the checks, so a run that closes the app leaves the
			// index unchanged.
			mDataUsageIndex++;
			if (mDataUsageIndex >= DATA_PERIODS_LOGGED)
			{
				mDataUsageIndex = 0;
			}

			// PARAM_DATA0 turns periodic monitoring off when it is 0 or less. The default
			// is on.
			if ((GetRunningDataTracker() > 0)&&(mDataMonitorHandler != null)&&(mRunnable != null))
			{
				mDataMonitorHandler.postDelayed(mRunnable, DATA_CHECK_PERIOD);
			}
		}
	};

	/**
	 * First-ever start as passed to AfterOnCreate. It blocks the startup popup and its caching,
	 * and makes InitAdAndAnalyticsStuff_AfterPrivacyPopup delay the first interstitial.
	 */
	protected boolean mFirstStartup = false;

	// tracks phases in the app
	protected int mAIFNETGameStage = 0;

	/**
	 * Set once the must-accept prompt has been seen. The rebuilt privacy dialog then labels its No
	 * button as exit, and No closes the app.
	 */
	private boolean mPrivacy_WarnedOnce = false;

	//***********************************************************************************************************************
	// CONSTRUCTOR
	//***********************************************************************************************************************
	public AIFBase()
	{
		super();
	}

	public AIFBase(int layoutID)
	{
		super(layoutID);
	}

	//***********************************************************************************************************************
	// PUBLIC AND PROTECTED METHODS
	//***********************************************************************************************************************

	private void addFirebaseDeleteLink(float textSize, LinearLayout rootView, final int aDialogID)
	{
		// Adds extra links to a privacy dialog's root layout, but only when the dialog was opened
		// by a long press. Two links force dialogs floating or non-floating and close the dialog.
		// Free builds not forced to non-personalised ads also get a Firebase-delete link and an
		// email link. A square spacer of banner height is appended last in every case.
		if (mLongClickPrivacy)
		{
			TextView floatingOn_tv = new TextView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER;
			floatingOn_tv.setGravity(Gravity.CENTER);
			floatingOn_tv.setClickable(true);
			floatingOn_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			floatingOn_tv.setTextColor(Color.BLACK);
			floatingOn_tv.setLayoutParams(param);
			// Half the text size becomes vertical padding; for example, 40 px text gives 20 px
			// above and below.
			int padding = (int)textSize / 2;
			floatingOn_tv.setPadding(0, padding, 0, padding);
			floatingOn_tv.setText(R.string.force_floating_dialog_on);
			floatingOn_tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					PlayButtonSFX();

					// The two force flags are kept mutually exclusive. getUsingNonFloatingDialogs
					// checks the off flag first.
					mForceFloatingDialogsOff = false;
					mForceFloatingDialogsOn = true;

					// removeDialog discards the cached dialog, so the next showDialog builds it
					// again from the current state.
					removeDialog(aDialogID);
				}
			});
			rootView.addView(floatingOn_tv);

			TextView floatingOff_tv = new TextView(this);
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param2.gravity = Gravity.CENTER;
			floatingOff_tv.setGravity(Gravity.CENTER);
			floatingOff_tv.setClickable(true);
			floatingOff_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			floatingOff_tv.setTextColor(Color.BLACK);
			floatingOff_tv.setLayoutParams(param2);
			floatingOff_tv.setPadding(0, 0, 0, padding);
			floatingOff_tv.setText(R.string.force_floating_dialog_off);
			floatingOff_tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					PlayButtonSFX();

					mForceFloatingDialogsOff = true;
					mForceFloatingDialogsOn = false;

					removeDialog(aDialogID);
				}
			});
			rootView.addView(floatingOff_tv);
		}

		if ((!IsVersionPaid())&&(mLongClickPrivacy)&&(!Get_ForceNonPersonalisedAds()))
		{
			TextView delete_tv = new TextView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER;
			delete_tv.setGravity(Gravity.CENTER);
			delete_tv.setClickable(true);
			delete_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			delete_tv.setTextColor(Color.BLACK);
			delete_tv.setLayoutParams(param);
			int padding = (int)textSize / 2;
			delete_tv.setPadding(0, padding, 0, padding);
			delete_tv.setText(R.string.delete_firebase_data);
			delete_tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					PlayButtonSFX();

					// Only opens the yes/no confirmation; the deletion runs from that dialog's Yes
					// button.
					showDialog(BASE_DIALOG_FIREBASE_DELETE);
				}
			});
			rootView.addView(delete_tv);
		}

		if ((!IsVersionPaid())&&(mLongClickPrivacy)&&(!Get_ForceNonPersonalisedAds()))
		{
			TextView email_tv = new TextView(this);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER;
			email_tv.setGravity(Gravity.CENTER);
			email_tv.setClickable(true);
			email_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			email_tv.setTextColor(Color.BLACK);
			email_tv.setLayoutParams(param);
			email_tv.setPadding(0, 0, 0, 0);
			email_tv.setText(R.string.email_last_ad_data);
			email_tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					PlayButtonSFX();

					// send details of the recent banners and the last interstitial by e-mail
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setData(Uri.parse("mailto:"));

					String bodyText = "";
					// Indexes 0 to MAX_RECENT_ADS − 1 in every list. This relies on
					// loadRecentBannerList having filled them when settings were loaded.
					for (int bannerIndex = 0; bannerIndex < MAX_RECENT_ADS; bannerIndex++)
					{
						bodyText += "[[\n";
						bodyText += "<<! " + mRecentAds_AdCounter.get(bannerIndex).toString() + " !>>\n";
						bodyText += "<<! " + mRecentAds_AdReviewId.get(bannerIndex) + " !>>\n";
						bodyText += "<<! " + mRecentAds_Id.get(bannerIndex) + " !>>\n";
						bodyText += "<<! " + mRecentAds_Network.get(bannerIndex) + " !>>\n";
						bodyText += "<<! " + mRecentAds_Actions.get(bannerIndex).toString() + " !>>\n";
						bodyText += "]]\n\n\n";
					}

					emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText + "Inter:\n\n <<! " + mLastInterShownNetwork + " !>>\n<<! "
							+ mLastInterShownID + " !>>\n<<! " + mLastInterShownID2 + " !>>\n");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@games-studio.example"});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ad Information");
					emailIntent.setType("text/plain");

					// Goes through a chooser so the user picks the mail app.
					// safedk_Activity_startActivity ignores a null intent.
					safedk_Activity_startActivity(AIFBase.this,
							Intent.createChooser(emailIntent, "Send email..."));
				}
			});
			rootView.addView(email_tv);
		}

		// A FrameLayout that is banner height on both sides closes the list whether or not any
		// links were added.
		int spacerSize = getResources().getDimensionPixelSize(R.dimen.banner_height);
		FrameLayout.LayoutParams param_fl = new FrameLayout.LayoutParams(spacerSize, spacerSize);
		param_fl.gravity = Gravity.CENTER;
		FrameLayout spacer = new FrameLayout(this);
		spacer.setLayoutParams(param_fl);
		rootView.addView(spacer);
	}

	// close the app if the advertising id was reset or limited while running
	private void checkIfAdvertisingIDBlockedMidGame(final Context context)
	{
		// Runs only after the consent check has stored an ID. onResume calls it each time the
		// activity returns.
		if ((mGDPRCheckDone)&&(mCurrentAdvertisingID != null))
		{
			// The ID lookup blocks, so it runs on AsyncTask's executor, and finish() is called
			// from that thread.
			AsyncTask.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						String result_id = null;
						// Amazon devices expose the limit flag and the ID through Settings.Secure.
						// Opting out while an ID is stored closes the app.
						if (IsAmazonDevice())
						{
							try
							{
								ContentResolver resolver = getContentResolver();
								boolean optedOut = (Settings.Secure.getInt(resolver, "limit_ad_tracking") != 0);
								String amazon_id = Settings.Secure.getString(resolver, "advertising_id");
								if (optedOut)
								{
									amazon_id = null;
								}
								if ((mCurrentAdvertisingID != null)&&(optedOut))
								{
									finish();
								}
								result_id = amazon_id;
							}
							catch (Settings.SettingNotFoundException e)
							{
								//
							}
						}
						else
						{
							AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
							result_id = adInfo.getId();
							// Other devices use the Play services ID client. Limited tracking
							// while an ID is stored closes the app.
							if ((mCurrentAdvertisingID != null)&&(adInfo.isLimitAdTrackingEnabled()))
							{
								finish();
							}
						}

						String currentID = mCurrentAdvertisingID;
						// A different ID from the stored one also closes the app. The next start's
						// consent check then compares against the new ID and wipes consent.
						if ((currentID != null)&&(result_id != null)&&(!result_id.contentEquals(currentID)))
						{
							finish();
						}
					}
					catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Last step of every startup path. A free build with its paid package installed shows the
	 * paid-version notice, whose continue button calls showNewNamePopup; otherwise
	 * showNewNamePopup runs straight away.
	 */
	private void showFinalStartupPopups()
	{
		if (checkIfUserNotRunningPaidVersion())
		{
			showDialog(BASE_DIALOG_PAID_VERSION_INSTALLED);
		}
		else
		{
			showNewNamePopup();
		}
	}

	/**
	 * Called when the intro screen closes. The SDKs start here only on the first intro exit
	 * recorded for this install, and only once data use is allowed. Later runs start them from
	 * AfterOnCreate instead, because mIntroScreenExitedOnce is persisted.
	 */
	protected void AfterIntroScreenExit()
	{
		mOrientationChange = false;

		if ((GetOkToUseData())&&(!mIntroScreenExitedOnce))
		{
			InitAdSDKs();
		}

		mIntroScreenExitedOnce = true;
	}

	/**
	 * Startup entry after the base class has set up the activity. It schedules the service start,
	 * turns limited ad tracking into a saved CCPA opt-out, applies the CCPA flags, and starts the
	 * ID task when not opted out. It then either unlocks the game and starts the SDKs, or locks
	 * the game and posts the EEA or basic privacy dialog.
	 */
	@Override
	protected void AfterOnCreate(boolean firstStartup,boolean boldFont)
	{
		super.AfterOnCreate(firstStartup, boldFont);

		mFirstStartup = firstStartup;

		// Posted with a 50 ms delay instead of called directly. initAIFNET returns early unless
		// the activity is in the foreground when the message arrives.
		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_INIT_AIFNET), 50);

		// isInEEA from the base class decides below which privacy dialog a new user sees.
		boolean currentlyItLooksLikeWereInEEA = isInEEA();

		if ((!mUserHasOptedOut_CCPA))
		{
			boolean optedOut = false;
			// treat limited ad tracking as a CCPA opt-out
			try
			{
				// A missing setting throws SettingNotFoundException, which leaves optedOut false.
				optedOut = (Settings.Secure.getInt(this.getContentResolver(), "limit_ad_tracking") != 0);
			}
			catch (Settings.SettingNotFoundException e)
			{
				//
			}

			if (optedOut)
			{
				mUserHasOptedOut_CCPA = true;
				SaveAppSettings();
			}
		}

		setCCPAFlags();

		// user hasnt opted out of CCPA, so get advertising id
		if ((!mUserHasOptedOut_CCPA))
		{
			new GetAdTrackingTask().execute();
		}

		// Crash reporting stays off until InitAdAndAnalyticsStuff_AfterAdSDKsInit knows whether
		// the user counts as EEA.
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

		if (GetOkToUseData())
		{
			mGameLocked = false;
			if (mIntroScreenExitedOnce)
			{
				InitAdSDKs();
			}
		}
		else
		{
			// mGameLocked stays true until the Yes button of one of the privacy dialogs.
			mGameLocked = true;

			if(currentlyItLooksLikeWereInEEA)
			{
				Message msgPrivacy = mActivityHandler.obtainMessage(MESSAGE_SHOW_PRIVACY);
				mActivityHandler.sendMessage(msgPrivacy);
			}
			else
			{
				Message msgPrivacy = mActivityHandler.obtainMessage(MESSAGE_SHOW_PRIVACY_US);
				mActivityHandler.sendMessage(msgPrivacy);
			}
		}
	}

	/**
	 * With AdMob (2) the AdMob banner view decides readiness. Any other network value checks the
	 * MAX view, so 0 reports ready only if a MAX view happens to exist.
	 */
	protected boolean BannerAdsReady()
	{
		// 2 = AdMob
		if (mAdNetwork_ == 2)
		{
			if (mBannerAdView_Admob == null)
			{
				return false;
			}
		}
		else
		{
			if (mBannerAdView == null)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Service passthroughs. Each returns a fixed fallback (false, −1 or null) while mBoundService
	 * is null.
	 */
	protected boolean GetAIFNETDownloadedThisSession()
	{
		if (mBoundService != null)
		{
			return mBoundService.GetAIFNETDownloadedThisSession();
		}
		return false;
	}

	protected int GetAIFNETParameter(int parameterID)
	{
		if (mBoundService != null)
		{
			return mBoundService.GetAIFNETParameter(parameterID);
		}
		return -1;
	}

	protected String GetAIFNETStringParameter(int parameterID)
	{
		if (mBoundService != null)
		{
			return mBoundService.GetAIFNETStringParameter(parameterID);
		}
		return null;
	}
	/**
	 * True only when the bound service's PARAM_KBLK value is above 0.
	 */
	protected boolean GetStopAdBlocking()
	{
		if(mBoundService != null)
		{
			if(mBoundService.GetAIFNETParameter(HelperService.PARAM_KBLK) > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The repeat interval comes from the service in seconds and is returned in milliseconds: 120
	 * gives 120000. −1, meaning missing or unbound, gives the 300000 default.
	 */
	protected long GetAIFNET_AdRepeat()
	{
		int repeat = -1;
		if (mBoundService != null)
		{
			repeat = mBoundService.GetAIFNETParameter_AdRepeat();
		}
		if (repeat == -1)
		{
			return TIME_BETWEEN_INTERSTITIALS_DEFAULT;
		}
		return repeat * 1000;
	}

	/**
	 * Same conversion for the delay before the first interstitial: 60 gives 60000, and −1 gives
	 * 300000.
	 */
	protected long GetAIFNET_AdStart()
	{
		int start = -1;
		if (mBoundService != null)
		{
			start = mBoundService.GetAIFNETParameter_AdStart();
		}
		if (start == -1)
		{
			return TIME_BETWEEN_INTERSTITIALS_DEFAULT;
		}
		return start * 1000;
	}

	// 0 = none, 1 = AppLovin MAX, 2 = AdMob (non-personalised)
	protected int GetAdNetwork()
	{
		// The result is also written to mAdNetwork_, which the rest of the class reads. Without a
		// bound service the saved value stands. With one it becomes 1, or 0 when the popup
		// percentage is above 100. A forced non-personalised subclass ends at 2 unless one of the
		// returns of 0 fired first.
		if (isTooSmallForBannerAds())
		{
			mAdNetwork_ = 0;
			return 0;
		}

		if (mBoundService != null)
		{
			mAdNetwork_ = 1;
			if (GetPopupAdPercentage() > 100)
			{
				mAdNetwork_ = 0;
				return 0;
			}
		}

		if (Get_ForceNonPersonalisedAds())
		{
			mAdNetwork_ = 2;
		}

		return mAdNetwork_;
	}

	/**
	 * Builds the banner for the chosen network inside adContainer, replacing any earlier view, and
	 * does nothing before mReadyToGetAds. When large ads are not allowed, a bucket of 2 or more
	 * counts as a medium tablet. Bucket 1 with a smallest side above 500 dp skips the banner; for
	 * example, a 540 × 960 dp screen gives 540 > 500.
	 */
	protected void GetAds(ViewGroup adContainer)
	{
		if (!mReadyToGetAds)
		{
			return;
		}

		boolean largeAdsOk = GetLargeAdsOk();
		int bucket = getResources().getInteger(R.integer.bucket);

		boolean skipBanner = false;
		boolean mediumTablet = false;
		if (!largeAdsOk)
		{
			if (bucket >= 2)
			{
				mediumTablet = true;
			}
			else
			if (bucket == 1)
			{
				float smallestDp = (mDpWidth_Core > mDpHeight_Core) ? mDpHeight_Core : mDpWidth_Core;
				if (smallestDp > 500.0f)
				{
					skipBanner = true;
					mediumTablet = true;
				}
			}
		}

		// Banners need getAndroidVersion of 9 or more. They are also blocked by AIFNET special
		// treatment OFF and by the WebView seed-file check in handleMessage.
		if ((HelperAPIs.getAndroidVersion() >= 9)&&(mBannerSpecialTreatment != HelperService.SPECIAL_AD_TREATMENT_OFF)&&(!mBlockBannersDueToWebViewBug)&&(!skipBanner))
		{
			if (mAdNetwork_ == 2)
			{
				// The old AdMob view is destroyed before its replacement is built, so repeated
				// calls keep one live view.
				if (mBannerAdView_Admob != null)
				{
					mBannerAdView_Admob.destroy();
					mBannerAdView_Admob = null;
				}

				mBannerAdView_Admob = new AdView(this);
				if (largeAdsOk)
				{
					mBannerAdView_Admob.setAdSize(AdSize.LEADERBOARD);
				}
				else
				{
					mBannerAdView_Admob.setAdSize(AdSize.BANNER);
				}
				mBannerAdView_Admob.setAdUnitId(Get_AdmobBannerID());

				adContainer.removeAllViews();
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				adContainer.addView(mBannerAdView_Admob, param);

				// Setting npa to 1 in the AdMob network extras requests non-personalised ads on
				// every request from this path.
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				AdRequest adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
				mBannerAdView_Admob.loadAd(adRequest);

				mBannerAdView_Admob.setAdListener(new AdListener()
				{
					@Override
					public void onAdClicked()
					{
						Log.i("AIFACTORYLOG", "Banner onAdClicked");
					}

					@Override
					public void onAdClosed()
					{
						Log.i("AIFACTORYLOG", "Banner onAdClosed");
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError)
					{
						Log.i("AIFACTORYLOG", "Banner onAdFailedToLoad: " + loadAdError.toString());
					}

					@Override
					public void onAdLoaded()
					{
						Log.i("AIFACTORYLOG", "Banner onAdLoaded");
						BannerAdLoaded_Specific();
					}

					@Override
					public void onAdOpened()
					{
						Log.i("AIFACTORYLOG", "Banner onAdOpened");
					}
				});
			}
			else
			{
				// The MAX path works the same way: the previous view is destroyed through
				// SpecialsBridge before a new one is built.
				if (mBannerAdView != null)
				{
					SpecialsBridge.maxAdViewDestroy(mBannerAdView);
					mBannerAdView = null;
				}

				// Ad unit choice: Amazon devices take the Amazon id, otherwise medium tablets take
				// their own id, and everything else takes the default id.
				String bannerID = Get_BannerID();
				if (IsAmazonDevice())
				{
					bannerID = Get_BannerID_Amazon();
				}
				else
				if (mediumTablet)
				{
					bannerID = Get_BannerID_GP_MediumTablet();
				}

				mBannerAdView = new MaxAdView(bannerID, this);

				getString(R.dimen.banner_height);
				// Full width at the fixed banner height from resources, centred in the container.
				int bannerHeight = getResources().getDimensionPixelSize(R.dimen.banner_height);

				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight);
				param.gravity = Gravity.CENTER;
				mBannerAdView.setLayoutParams(param);
				mBannerAdView.setBackgroundColor(Color.TRANSPARENT);
				mBannerAdView.setListener(mBannerListener);

				// Keeps MAX to standard banner size when large ads are not allowed.
				if (!largeAdsOk)
				{
					mBannerAdView.setExtraParameter("force_banner", "true");
				}

				adContainer.removeAllViews();
				FrameLayout.LayoutParams param_fill = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				adContainer.addView(mBannerAdView, param_fill);

				mBannerAdView.loadAd();
			}
		}
	}

	/**
	 * Popup percentage chosen by matching this app's package name; the first match in the order
	 * below picks the service parameter. An unmatched package uses the GetAIFNET_Pop id, and −1
	 * falls back to the subclass default. Without a service the result is −1, and a too-small
	 * screen forces 100. GetAdNetwork treats a value above 100 as no ads.
	 */
	protected int GetPopupAdPercentage()
	{
		if(isTooSmallForBannerAds())
		{
			return 100;
		}

		if (mBoundService != null)
		{
			String packageName = getPackageName();
		    boolean spades = packageName.contains("spades");
		    boolean chess = packageName.contains("chess");
		    boolean checkers = packageName.contains("checkers");
		    boolean backgammon = packageName.contains("backgammon");
		    boolean euchre = packageName.contains("euchre");
		    boolean ginrummy = packageName.contains("ginrummy");
		    boolean hearts = packageName.contains("hearts");
		    // Matches "zalnovik.rr" rather than "rr", so other package names that contain "rr"
		    // are not picked up.
		    boolean rr = packageName.contains("zalnovik.rr");
		    boolean solitaire = packageName.contains("solitaire");
		    boolean sudoku = packageName.contains("sudoku");

			int popupID;
		    if(chess)
		    {
		    	popupID = HelperService.PARAM_CPOP;
		    }
		    else
		    if(checkers)
		    {
		    	popupID = HelperService.PARAM_KPOP;
		    }
		    else
		    if(spades)
		    {
		    	popupID = HelperService.PARAM_SPOP;
		    }
			else
			if(ginrummy)
			{
				popupID = HelperService.PARAM_RPOP;
			}
			else
			if(hearts)
			{
				popupID = HelperService.PARAM_HPOP;
			}
		    else
		    if(backgammon)
		    {
		    	popupID = HelperService.PARAM_BPOP;
		    }
		    else
		    if(euchre)
		    {
		    	popupID = HelperService.PARAM_EPOP;
		    }
		    else
		    if(solitaire)
		    {
		    	popupID = HelperService.PARAM_OPOP;
		    }
		    else
		    if(rr)
		    {
		    	popupID = HelperService.PARAM_VPOP;
		    }
		    else
		    if(sudoku)
		    {
		    	popupID = HelperService.PARAM_UPOP;
		    }
			else
			{
				popupID = GetAIFNET_Pop();
			}

			int percentage = mBoundService.GetAIFNETParameter(popupID);
			if (percentage == -1)
			{
				return GetAIFNET_Default_Pop();
			}
			return percentage;
		}
		return -1;
	}

	/**
	 * Service value for PARAM_MGF, or 4 when that value is missing or the service is unbound.
	 */
	protected int GetMoreGamesFrequency()
	{
		if (mBoundService != null)
		{
			int percentage = mBoundService.GetAIFNETParameter(HelperService.PARAM_MGF);
			if (percentage != -1)
			{
				return percentage;
			}
		}
		return 4;
	}

	/**
	 * Same lookup as GetPopupAdPercentage, with a separate set of ids. Games that match none use
	 * PARAM_OPOP, and a missing value gives 0, not the subclass default.
	 */
	protected int GetPopupAdPercentage_AfterHand()
	{
		if (mBoundService != null)
		{
			String packageName = getPackageName();
		    boolean spades = packageName.contains("spades");
		    boolean chess = packageName.contains("chess");
		    boolean checkers = packageName.contains("checkers");
		    boolean backgammon = packageName.contains("backgammon");
		    boolean euchre = packageName.contains("euchre");
		    boolean ginrummy = packageName.contains("ginrummy");
		    boolean hearts = packageName.contains("hearts");
		    boolean rr = packageName.contains("zalnovik.rr");
		    boolean sudoku = packageName.contains("sudoku");

			int popupID = HelperService.PARAM_OPOP;
		    if(chess)
		    {
		    	popupID = HelperService.PARAM_CPOP;
		    }
		    else
		    if(checkers)
		    {
		    	popupID = HelperService.PARAM_KPOP;
		    }
		    else
		    if(spades)
		    {
		    	popupID = HelperService.PARAM_SPOPS;
		    }
		    else
			if(ginrummy)
			{
				popupID = HelperService.PARAM_RPOPS;
			}
		    else
		    if(hearts)
		    {
		    	popupID = HelperService.PARAM_HPOP2;
		    }
		    else
		    if(backgammon)
		    {
		    	popupID = HelperService.PARAM_BPOP;
		    }
		    else
		    if(euchre)
		    {
		    	popupID = HelperService.PARAM_EPOP;
		    }
		    else
		    if(rr)
		    {
		    	popupID = HelperService.PARAM_VPOP;
		    }
		    else
		    if(sudoku)
		    {
		    	popupID = HelperService.PARAM_UPOP;
		    }

			int percentage = mBoundService.GetAIFNETParameter(popupID);
			if (percentage == -1)
			{
				return 0;
			}
			return percentage;
		}
		return -1;
	}

	/**
	 * Startup variant of GetPopupAdPercentage. Most games map to start-specific parameters, but
	 * spades and gin rummy reuse the general ones. The fallbacks are GetAIFNET_StartPop and
	 * GetAIFNET_Default_StartPop.
	 */
	protected int GetPopupAdPercentage_Start()
	{
		if(isTooSmallForBannerAds())
		{
			return 100;
		}
		if (mBoundService != null)
		{
			String packageName = getPackageName();
		    boolean spades = packageName.contains("spades");
		    boolean backgammon = packageName.contains("backgammon");
		    boolean euchre = packageName.contains("euchre");
		    boolean ginrummy = packageName.contains("ginrummy");
		    boolean hearts = packageName.contains("hearts");
		    boolean solitaire = packageName.contains("solitaire");

		    boolean chess = packageName.contains("chess");
		    boolean checkers = packageName.contains("checkers");
		    boolean rr = packageName.contains("zalnovik.rr");
		    boolean sudoku = packageName.contains("sudoku");

			int popupID;
		    if(chess)
		    {
		    	popupID = HelperService.PARAM_CPOPS;
		    }
		    else
		    if(checkers)
		    {
		    	popupID = HelperService.PARAM_KPOPS;
		    }
		    else
		    if(spades)
		    {
		    	popupID = HelperService.PARAM_SPOP;
		    }
		    else
		    if(ginrummy)
		    {
		    	popupID = HelperService.PARAM_RPOP;
		    }
		    else
		    if(hearts)
		    {
		    	popupID = HelperService.PARAM_HPOPS;
		    }
		    else
		    if(backgammon)
		    {
		    	popupID = HelperService.PARAM_BPOPS;
		    }
		    else
		    if(euchre)
		    {
		    	popupID = HelperService.PARAM_EPOPS;
		    }
		    else
		    if(solitaire)
		    {
		    	popupID = HelperService.PARAM_OPOPS;
		    }
		    else
		    if(rr)
		    {
		    	popupID = HelperService.PARAM_VPOPS;
		    }
		    else
		    if(sudoku)
		    {
		    	popupID = HelperService.PARAM_UPOPS;
		    }
		    else
		    {
		    	popupID = GetAIFNET_StartPop();
		    }

			int percentage = mBoundService.GetAIFNETParameter(popupID);
			if (percentage == -1)
			{
				return GetAIFNET_Default_StartPop();
			}
			return percentage;
		}
		return -1;
	}

	/**
	 * Android version thresholds for the Samsung dialog workaround. They are −1 while unbound,
	 * which getAIFNETNonFloatingDialogs treats as off because it needs a value above 0.
	 */
	protected int GetSamsungDialogBug_AllFix()
	{
		if (mBoundService != null)
		{
			return mBoundService.GetAIFNETParameter(HelperService.PARAM_SAMSBUGALL);
		}
		return -1;
	}

	protected int GetSamsungDialogBug_LargeTabletFix()
	{
		if (mBoundService != null)
		{
			return mBoundService.GetAIFNETParameter(HelperService.PARAM_SAMSBUGTABL);
		}
		return -1;
	}

	protected int GetSamsungDialogBug_SmallTabletFix()
	{
		if (mBoundService != null)
		{
			return mBoundService.GetAIFNETParameter(HelperService.PARAM_SAMSBUGTABS);
		}
		return -1;
	}

	/**
	 * True only when the bound service's PARAM_PAID value is above 0.
	 */
	protected boolean GetShowPaidLink()
	{
		if (mBoundService != null)
		{
			if (mBoundService.GetAIFNETParameter(HelperService.PARAM_PAID) > 0)
			{
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * Only the service binding decides the answer: true whenever mBoundService is set.
	 */
	protected boolean GetShowPopupNow(boolean checkTimeBetweenPopups, boolean checkWeJustGoneFullScreen)
	{
		if(mBoundService == null)
		{
			return false;
		}

		return true;
	}

	/**
	 * 1, meaning tracking on, unless the service supplies PARAM_DATA0.
	 */
	protected int GetRunningDataTracker()
	{
		if (mBoundService != null)
		{
			int result = mBoundService.GetAIFNETParameter(HelperService.PARAM_DATA0);
			if (result != -1)
			{
				return result;
			}
		}
		return 1;
	}

	protected int GetDataLimitForHourInFocus()
	{
		if (mBoundService != null)
		{
			int result = mBoundService.GetAIFNETParameter(HelperService.PARAM_DATA1);
			if (result != -1)
			{
				return result;
			}
		}
		return 60;
	}

	/**
	 * Accepting either privacy dialog unlocks data use. Both flags are persisted, so a returning
	 * user passes at once.
	 */
	protected boolean GetOkToUseData()
	{
		if ((mPrivacyAccepted_)||(mPrivacyShown_US))
		{
			return true;
		}
		return false;
	}

	/**
	 * Badge override for a game in the more-games grid. It is 0 when unbound, and
	 * prepareMoreGamesLayout applies only values above 0.
	 */
	protected int GetSpecialMoreGamesTreatment(String packageGameName)
	{
		if(mBoundService != null)
		{
			return mBoundService.getMoreGamesSpecialTreatment(packageGameName);
		}
		return 0;
	}

	/**
	 * Passes the Android version from HelperAPIs so the service can pick the mode. Returns 0 when
	 * unbound.
	 */
	protected int GetSpecialAdMode(boolean banner)
	{
		if(mBoundService != null)
		{
			int androidVersion = HelperAPIs.getAndroidVersion();

			return mBoundService.getSpecialAdMode(banner, androidVersion);
		}
		return 0;
	}

	/**
	 * Continues startup once the ad SDK has initialised; configuration is null on the AdMob path.
	 * It mutes AppLovin, takes AppLovin's EEA verdict when there is one, sets mIsEEAUser with
	 * unknown counted as EEA, records the GDPR subject flag and enables Crashlytics only outside
	 * the EEA. Unless this is an orientation change, it then posts the base class's
	 * storage-permission message or runs the GDPR check; otherwise it goes straight to
	 * InitAdAndAnalyticsStuff_AfterPrivacyPopup.
	 */
	protected void InitAdAndAnalyticsStuff_AfterAdSDKsInit(AppLovinSdkConfiguration configuration)
	{
		if(mActivityHandler == null)
		{
			return;
		}

		AppLovinSdk.getInstance(this).getSettings().setMuted(true);

		if((mAdNetwork_ != 2)&&(configuration != null))
		{
			if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES)
			{
				mMAXThinkWereInEEA = 1;
			}
			else if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY)
			{
				mMAXThinkWereInEEA = 0;
			}
		}

		mAllowAnalytics = false;

		// Example: a fresh install on the AdMob path keeps mMAXThinkWereInEEA at −1, so mIsEEAUser
		// becomes 1.
		boolean mightWeBeInEEA = ((mMAXThinkWereInEEA == 1)||(mMAXThinkWereInEEA == -1));
		mIsEEAUser = (mightWeBeInEEA) ? 1 : 0;

		// A forced non-personalised subclass always reports being subject to GDPR.
		boolean forceNonEEA = (this.Get_ForceNonPersonalisedAds());
		if(forceNonEEA)
		{
			setIABConsent_SubjectToGDPR(true);
		}
		else
		{
			setIABConsent_SubjectToGDPR(mIsEEAUser == 1);
		}

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled((mIsEEAUser == 1)?false:true);

		mGameLocked = false;

		if(!mOrientationChange)
		{
			if(usingNewPermissionSystemForExternalStorage())
			{
				// The base class handles the storage permission flow.
				Message checkStoragePermission = mActivityHandler.obtainMessage(MESSAGE_PERMISSION_REQUEST);
				mActivityHandler.sendMessage(checkStoragePermission);
			}
			else
			{
				ShowGDPRorResumeApp();
			}
		}
		else
		{
			InitAdAndAnalyticsStuff_AfterPrivacyPopup();
		}
	}

	/**
	 * Final startup step that switches ads on. On a first start it backdates the last-popup time
	 * so the first ad waits the start delay instead of the repeat delay. With start 120000 and
	 * repeat 300000 it stores now − 180000, and the spacing check passes 120000 ms later. It then
	 * allows ad requests, prepares and caches the interstitial, and starts the data monitor in
	 * free builds.
	 */
	protected void InitAdAndAnalyticsStuff_AfterPrivacyPopup()
	{
		if(!GetOkToUseData())
		{
			finish();
		}

		if(mActivityHandler == null)
		{
			return;
		}

		if (mFirstStartup)
		{
			if(!mOrientationChange)
			{
				mTimeOfLastInterstitial = SystemClock.uptimeMillis() - mMinimumTimeBetweenInterstitial + mMinimumTimeBeforeFirstInterstitial;
			}
		}

		// From here on, GetAds, initInterstitials and attemptCacheInterstitial no longer return
		// early.
		mReadyToGetAds = true;

		initInterstitials();
		attemptCacheInterstitial();

		if(!IsVersionPaid())
		{
			try
			{
				PackageManager pm = getPackageManager();

				// The uid in this package info selects the TrafficStats counters that mRunnable
				// reads.
				m_pInfo = pm.getPackageInfo(this.getPackageName(), 0);

				long bytes_in = getCurrentDataUsage_Received();
				long bytes_out = getCurrentDataUsage_Sent();
				if ((bytes_in != TrafficStats.UNSUPPORTED)&&(bytes_out != TrafficStats.UNSUPPORTED))
				{
					// ACTIVATE DATA TRACKING FOR TODAY
					int netcheck = getNetworkConnection();

					// Every slot starts at the current total and marked foreground. All
					// differences therefore begin at 0, and the first runs are not treated as
					// background.
					for (int n = 0; n < DATA_PERIODS_LOGGED; n++)
					{
						mNetworkLog[n] = netcheck;
						mRunningLog[n] = true;
                        mDataUsage[n] = bytes_in + bytes_out;
                    }

                    // The first run writes slot 1 and compares it with slot 0, so its
                    // usedLastPeriod is the bytes moved in the first 15 minutes.
                    mDataUsageIndex++;
                    if (GetRunningDataTracker() > 0)
                    {
                        if (mDataMonitorHandler != null)
                        {
                            if (mRunnable != null)
                            {
                                mDataMonitorHandler.postDelayed(mRunnable, DATA_CHECK_PERIOD);
                            }
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Starts the ad SDK once per instance. It records the GDPR subject flag, tells AppLovin there
	 * is no consent the first time no answer exists, saves settings and picks the network. It then
	 * starts AdMob for network 2 or AppLovin MAX otherwise, and both init callbacks lead to
	 * InitAdAndAnalyticsStuff_AfterAdSDKsInit.
	 */
	protected void InitAdSDKs()
	{
		if(mInitAdSDKsCalled)
		{
			return;
		}

		mInitAdSDKsCalled = true;

		boolean forceNonEEA = (this.Get_ForceNonPersonalisedAds());
		if(forceNonEEA)
		{
			setIABConsent_SubjectToGDPR(true);
		}
		else
		{
			setIABConsent_SubjectToGDPR(isInEEA());
		}

		if((mGDPRConsentGiven == -1)&&(!mConsentInitDone))
		{
			AppLovinPrivacySettings.setHasUserConsent(false, this);
			mConsentInitDone = true;
		}

		SaveAppSettings();

		GetAdNetwork();

		if(mAdNetwork_ == 2)
		{
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					InitAdAndAnalyticsStuff_AfterAdSDKsInit(null);
				}
			});
		}
		else   {
			AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
			AppLovinSdk.getInstance( this ).getSettings().setMuted(true);

			AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
				@Override
				public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
					InitAdAndAnalyticsStuff_AfterAdSDKsInit(configuration);
				}
			});
		}
	}

	/**
	 * Compares the manufacturer with amazon ignoring case. This selects device-specific ID sources
	 * and ad units, separately from IsAmazonVersion.
	 */
	protected boolean IsAmazonDevice()
	{
		String manufacturer = Build.MANUFACTURER;
        if (manufacturer.toLowerCase().equals("amazon"))
        {
            return true;
        }
        return false;
	}

	protected boolean IsSamsungDevice()
	{
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer.toLowerCase().equals("samsung"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reports high usage to the tracker and closes the app when on mobile data or in the
	 * background. It returns true only when it called finish(). The category is
	 * KilledDueToDataUsage for mobile and HighDataUsage otherwise. threshold is the window length
	 * mRunnable passes (15, 60 or 1440), and dataUsed is in megabytes.
	 */
	protected boolean KillAppDueToDataUsage(boolean background, int dataUsed, int threshold, boolean mobile)
	{
		String trackerText = mSimCountry + "_" + mNetworkCountry + "_";
		String trackerCategory;
		String trackerText2;
		if (mobile)
		{
			trackerText2 = "Mobile";
			trackerCategory = "KilledDueToDataUsage";
		}
		else
		{
			trackerText2 = "NotMobile";
			trackerCategory = "HighDataUsage";
		}
		String actionText = "Fore_" + trackerText2;
		if (background)
		{
			actionText = "Back_" + trackerText2;
		}

		trackerSend(trackerCategory, trackerText + actionText, String.valueOf(threshold), dataUsed);
		if ((mobile)||(background))
		{
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Builds the banner when a container was found, then asks for an interstitial either way.
	 */
	protected void SetupBannerAd(ViewGroup adContainer)
	{
		if (adContainer != null)
		{
			GetAds(adContainer);
		}
		else
		{
			Log.e("AIFACTORYLOG", "ad container not found");
		}

		attemptCacheInterstitial();
	}

	/**
	 * Overrides the base class method and hands over to checkIfWeNeedGDPRConsent with this
	 * activity as the context.
	 */
	@Override
	public void ShowGDPRorResumeApp()
	{
		checkIfWeNeedGDPRConsent(this);
	}

	/**
	 * Decides whether to ask for GDPR consent. Only MAX without forced non-personalised ads, for a
	 * user not known to be outside the EEA, runs the background ID check; other cases finish
	 * startup directly. That check compares the advertising ID with the stored one and wipes
	 * consent when the ID changed, appeared or vanished. It persists both values and posts
	 * MESSAGE_AFTER_GDPR_CHECK.
	 */
	private void checkIfWeNeedGDPRConsent(final Context context)
	{
		if((!this.Get_ForceNonPersonalisedAds())&&(mAdNetwork_ == 1))
		{
			if (mIsEEAUser != 0)
			{
				AsyncTask.execute(new Runnable()
				{
					@Override
					public void run() {
						boolean SettingChanged = false;
						try {
							if (mActivityHandler == null)
							{
								finish();
							}
							boolean optedOut = false;
							String result_id = null;
							// Limited ad tracking is treated as having no ID at all, on both
							// Amazon and Play devices.
							if (IsAmazonDevice()) {
								try {
									optedOut = (Settings.Secure.getInt(getContentResolver(), "limit_ad_tracking") != 0);
									result_id = Settings.Secure.getString(getContentResolver(), "advertising_id");
									if (optedOut) {
										result_id = null;
									}
								} catch (Settings.SettingNotFoundException e) {
									//
								}
							} else {
								AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
								result_id = adInfo.getId();
								optedOut = adInfo.isLimitAdTrackingEnabled();
								if (optedOut) {
									result_id = null;
								}
							}

							// Example: stored ID A and current ID B set wipeConsent and store B.
							// handleMessage then sees consent −1 and shows the GDPR dialog again.
							boolean wipeConsent = false;

							if (result_id != null) {
								if (mCurrentAdvertisingID != null) {
									if (!result_id.contentEquals(mCurrentAdvertisingID)) {
										wipeConsent = true;
										mCurrentAdvertisingID = result_id;
									} else {
										// id not changed, keep consent
									}
								} else {
									// new id, consent has to be asked for again
									wipeConsent = true;
									mCurrentAdvertisingID = result_id;
								}
							} else {
								// optedOut AAID since last session, wipe consent
								if (mCurrentAdvertisingID != null) {
									mCurrentAdvertisingID = null;
									wipeConsent = true;
								}
							}

							mGDPRCheckDone = true;

							if (wipeConsent)
							{
								mGDPRConsentGiven = -1;
							}

							// While AppLovin has not said whether consent applies, the ID and
							// consent are cleared. handleMessage then takes the no-ID path and
							// shows no GDPR dialog.
							if (mMAXThinkWereInEEA == -1)
							{
								mCurrentAdvertisingID = null;
								mGDPRConsentGiven = -1;
							}
                            // Both values are committed on this worker thread before the UI step
                            // is posted.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("mCurrentAdvertisingID", mCurrentAdvertisingID);
                            editor.putInt("mGDPRConsentGiven", mGDPRConsentGiven);
                            editor.commit();

                            // continue on the UI thread once the check is done
                            if (mActivityHandler != null)
                            {
                                // The delayed message moves the rest of the flow back onto the
                                // handler's thread.
                                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_AFTER_GDPR_CHECK), 20);
                            }
                            else
                            {
                                finish();
                            }
                        }
                        catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                            // If the ID cannot be read, the same path runs as for an opted-out
                            // user: any stored ID is dropped and consent is wiped.
                            e.printStackTrace();
                            if (mCurrentAdvertisingID != null)
                            {
                                SettingChanged = true;
                                mCurrentAdvertisingID = null;
                            }

                            mGDPRCheckDone = true;

                            if (SettingChanged)
                            {
                                mGDPRConsentGiven = -1;
                            }

                            if (mMAXThinkWereInEEA == -1)
                            {
                                mCurrentAdvertisingID = null;
                                mGDPRConsentGiven = -1;
                            }
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("mCurrentAdvertisingID", mCurrentAdvertisingID);
                            editor.putInt("mGDPRConsentGiven", mGDPRConsentGiven);
                            editor.commit();

                            // continue on the UI thread once the check is done
                            if (mActivityHandler != null)
                            {
                                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_AFTER_GDPR_CHECK), 20);
                            }
                            else
                            {
                                finish();
                            }
                        }
                    }
                });
			}
			else
			{
				// A user known to be outside the EEA skips the ID check and finishes startup
				// directly.
				mGDPRCheckDone = true;
				InitAdAndAnalyticsStuff_AfterPrivacyPopup();
				showFinalStartupPopups();
			}
		}
		else
		{
			// AdMob, no ads, or forced non-personalised ads need no consent dialog, so startup
			// finishes directly and the check is then marked done.
			InitAdAndAnalyticsStuff_AfterPrivacyPopup();
			showFinalStartupPopups();
			mGDPRCheckDone = true;
		}
	}

	/**
	 * Base answer for the small-screen case. If a subclass returns true, GetAdNetwork returns 0
	 * and the popup percentage getters return 100.
	 */
	protected boolean isTooSmallForBannerAds()
	{
		return false;
	}

	/**
	 * Inserts the new banner at index 0 of all five lists, dropping index MAX_RECENT_ADS − 1 first
	 * when full, so the lists keep equal length and newest-first order. Its action count starts at
	 * 0. mBannerCounter advances even for a null ad, and the lists are saved on every call.
	 */
	public void addAdToRecentBannerList(MaxAd ad)
	{
		if(ad != null)
		{
			if (mRecentAds_AdReviewId.size() >= MAX_RECENT_ADS)
			{
				mRecentAds_AdCounter.remove(MAX_RECENT_ADS - 1);
				mRecentAds_AdReviewId.remove(MAX_RECENT_ADS - 1);
				mRecentAds_Id.remove(MAX_RECENT_ADS - 1);
				mRecentAds_Network.remove(MAX_RECENT_ADS - 1);
				mRecentAds_Actions.remove(MAX_RECENT_ADS - 1);
			}

			mRecentAds_AdCounter.add(0, mBannerCounter);
			mRecentAds_AdReviewId.add(0, ad.getAdReviewCreativeId());
			mRecentAds_Id.add(0, ad.getCreativeId());
			mRecentAds_Network.add(0, ad.getNetworkName());
			mRecentAds_Actions.add(0, 0);
		}

		mBannerCounter++;

		saveRecentBannerList();
	}

	/**
	 * Loads an interstitial only when the next popup is likely to be one. Paid builds, the time
	 * before mReadyToGetAds, a missing MAX object, interstitial treatment OFF and a data pause all
	 * stop it, and an ad already loaded needs nothing. Otherwise it skips loading when a paid
	 * promotion, the first-ever startup, a cross-promotion screen or a service popup would take
	 * the next slot.
	 */
	protected void attemptCacheInterstitial()
	{
		if (IsVersionPaid())
		{
			return;
		}

		if(!mReadyToGetAds)
		{
			return;
		}

		if(isInterstitialNull())
		{
			return;
		}

		// IF BANNER BUG THEN DONT SHOW INTERSTITIALS EITHER!
		if(mInterSpecialTreatment == HelperService.SPECIAL_AD_TREATMENT_OFF)
		{
			return;
		}

		boolean proceed = false;

		if(!mPauseInterstitials)   // SKIP IF POPUP PAUSED
		{
			proceed = true;

			if (!isInterstitialReadyToShow())
			{
				// Simulates the increment attemptShowInterstitial makes before its schedule check,
				// then restores the count. With 3 stored, 4 is tested, matches the schedule, and
				// nothing is cached.
				int tempCounter = mShowPopupAdCount;

				mShowPopupAdCount++;
				if (needToShowPaidPromotionDialog())
				{
					Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, PAID PROMO COMING");
					proceed = false;
				}
				mShowPopupAdCount = tempCounter;

				if(proceed)
				{
					if(GetAIFNET_AreWeAtStartOfApp())
					{
						if(mFirstStartup)
						{
							Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, FIRST EVER STARTUP");
							proceed = false;
						}
					}
				}

				if(proceed)
				{
					if (GetAppAboutToShowCrossPromotionScreen())
					{
						Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, CROSS PROM SCREEN COMING");
						proceed = false;
					}
				}

				// see if aifnet likely to show this screen
				if(proceed)
				{
					if (mBoundService != null)
					{
						if(GetAIFNET_AreWeAtStartOfApp())
						{
							// Store 2 for Amazon builds and 1 otherwise; moment 1 at startup and 2
							// otherwise. A positive result means the service will take this slot,
							// as attemptShowInterstitial treats it.
							int TestReturn = mBoundService.TestGetBanner((IsAmazonVersion() ? 2 : 1), 1);
							if (TestReturn > 0)
							{
								Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, AIFNET COMING (STARTUP)");
								proceed = false;
							}
							else
							{
								Log.i("AIFACTORYLOG", "NO AIFNET THIS TIME (STARTUP)");
							}
						}
						else
						{
							int TestReturn = mBoundService.TestGetBanner((IsAmazonVersion() ? 2 : 1), 2);
							if (TestReturn > 0)
							{
								Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, AIFNET COMING (ENDOFWIN)");
								proceed = false;
							}
							else
							{
								Log.i("AIFACTORYLOG", "NO AIFNET THIS TIME (ENDOFWIN)");
							}
						}
					}
					else
					{
						Log.i("AIFACTORYLOG", "AIFNET NOT RUNNING, SO CACHE AD");
					}
				}

				if (proceed)
				{
					Log.i("AIFACTORYLOG", "NEXT POPUP WILL BE INTERSTITIAL, SO TRY TO CACHE INTERSTITIAL");
					// Remembers whether this cached ad was requested at the start of the app.
					mWasIntroInterstitial = GetAIFNET_AreWeAtStartOfApp();
					loadInterstitial();
				}
			}
			else
			{
				Log.i("AIFACTORYLOG", "INTERSTITIAL ALREADY CACHED, NO NEED TO TEST AGAIN");
			}
		}
	}

	/**
	 * Decides what to show at a show point. After the paid, null-object, foreground, betweenGames
	 * and Samsung-notice gates, it counts the attempt and may post the paid promotion instead. It
	 * then enforces the minimum gap and the no-popup first startup. The service may take the slot
	 * with a new-version popup or a banner; otherwise MESSAGE_SHOW_INTERSTITIAL is posted. Delays
	 * are 1800 ms after a finished game with screen transitions, otherwise 20 ms, or
	 * Get_ShortInterstitialDelay for the interstitial.
	 */
	protected void attemptShowInterstitial(boolean gameFinished, boolean atStartup, boolean betweenGames, int game_stage)
	{
		Log.i("AIFACTORYLOG", "ShowPopupAd called");

		if (IsVersionPaid())
		{
			return;
		}

		if(isInterstitialNull())
		{
			Log.i("AIFACTORYLOG", "Cancel ad, interstitial is null");
			return;
		}

		if(!mRunningForeground)
		{
			Log.i("AIFACTORYLOG", "Cancel ad, not in foreground");
			return;
		}

		if (betweenGames)
		{
			Log.i("AIFACTORYLOG", "Cancel ad, not between rounds");
			return;
		}

		// SAMSUNG Dialog BUG popups must appear on Samsung
		if(getAIFNETNonFloatingDialogs())
		{
			if(!mForceFloatingDialogsOn)
			{
				if (!mShownSamsungBugPopup)
				{
					mShownSamsungBugPopup = true;
					// The base class's dialog is shown once per instance, and it takes the place of
					// the ad this time.
					showDialog(BASE_DIALOG_SAMSUNG_DIALOG_BUG);
					return;
				}
			}
		}

		if(atStartup)
		{
			if (aStartInterstitialAttempted)
			{
				Log.i("AIFACTORYLOG", "Cancel ad, we've already done the startup interstitial");
				return;
			}
		}

		// Set by any call that gets this far, startup or not, so every later atStartup call
		// returns early.
		aStartInterstitialAttempted = true;

		// Counted before the schedule check, so the calls that bring the count to 4, 12, 40 and
		// 100 offer the paid version instead of an ad.
		mShowPopupAdCount++;

		if (needToShowPaidPromotionDialog())
		{
			Log.i("AIFACTORYLOG", "Show PAID PROMO");
			Message paidvpPromo = mActivityHandler.obtainMessage(MESSAGE_SHOW_PAID_PROMO_POPUP);
			mActivityHandler.sendMessageDelayed(paidvpPromo, ((gameFinished) && (Get_ScreenTransitions())) ? 1800 : 20);
			return;
		}

		long currentClockTime = SystemClock.uptimeMillis();
		// Example with the default 300000: last popup at 1000000 and now 1200000 gives 200000 <
		// 300000, so nothing is shown.
		if ((currentClockTime - mTimeOfLastInterstitial) < mMinimumTimeBetweenInterstitial)
		{
			Log.i("AIFACTORYLOG", "LAST POPUP SHOWN TOO RECENTLY: " + String.valueOf(currentClockTime) + " / " + String.valueOf(mTimeOfLastInterstitial));
			return;
		}

		mAIFNETGameStage = game_stage;

		// Stage 0 is startup, and 1 and 2 are the end of a hand or a win. Nothing is shown at
		// stage 0 on the first-ever run.
		if ((mAIFNETGameStage == 0)&&(mFirstStartup))
		{
			Log.i("AIFACTORYLOG", "FIRST EVER STARTUP, SO NO POPUP");
			return;
		}

		int TestReturn = 0;
		boolean showNewVersionPopup = false;

		// check for new version popup first
		if (mBoundService != null)
		{
			showNewVersionPopup = mBoundService.needToShowNewVersionPopup(GetRunCounter(), IsAmazonVersion(), HelperAPIs.getAndroidVersion());
			if (showNewVersionPopup)
			{
				Log.i("AIFACTORYLOG", "SHOW NEW VERSION POPUP");
				Message showBannerNow = mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_VERSION_POPUP);
				mActivityHandler.sendMessageDelayed(showBannerNow, (gameFinished && Get_ScreenTransitions()) ? 1800 : 20);

				// Counts as a popup for the spacing check, the same as a shown interstitial.
				mTimeOfLastInterstitial = SystemClock.uptimeMillis();
			}
		}

		// IF NO NEW VERSION POPUP THEN WE CAN TRY NORMAL INTERSTITIAL
		if (!showNewVersionPopup)
		{
			if (mBoundService != null)
			{
				if (mAIFNETGameStage == 0)
				{
					// at startup now
					TestReturn = mBoundService.TestGetBanner((IsAmazonVersion() ? 2 : 1), 1);
				} else if ((mAIFNETGameStage == 1) || (mAIFNETGameStage == 2))
				{
					// end of hand or win
					TestReturn = mBoundService.TestGetBanner((IsAmazonVersion() ? 2 : 1), 2);
				}

				if (TestReturn >= 1)
				{
					Log.i("AIFACTORYLOG", "AIFNET READY, SO SHOW AIFNET NOW");
					Message showBannerNow = mActivityHandler.obtainMessage(MESSAGE_SHOW_AIFNET_POPUP);
					mActivityHandler.sendMessageDelayed(showBannerNow, ((gameFinished)&&(Get_ScreenTransitions()))?1800:20);

					mTimeOfLastInterstitial = SystemClock.uptimeMillis();
				}
				else
				{
					// NOT OK TO SHOW, NEED TO PREP CORRECT POPUP
					boolean isAmazon = (IsAmazonVersion());
					// When the test found nothing to show, GetBanner is called with true for the
					// same store and moment, the call the code marks as preparing the popup.
					if (mAIFNETGameStage == 0)
					{
						// at startup now
						mBoundService.GetBanner(isAmazon ? HelperService.STORE_AMAZON : HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_STARTUP, true);
					} else if ((mAIFNETGameStage == 1) || (mAIFNETGameStage == 2))
					{
						// end of hand or win
						mBoundService.GetBanner(isAmazon ? HelperService.STORE_AMAZON : HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_ENDOFWIN, true);
					}

					Log.i("AIFACTORYLOG", "NOT SHOWING AIFNET AT THIS TIME");
				}
			}
		}

		// The interstitial is posted only when TestReturn is exactly 0. That covers no bound
		// service, a stage outside 0 to 2, and a test result of 0.
		if ((!showNewVersionPopup)&&(TestReturn == 0))
		{
			Log.i("AIFACTORYLOG", "SENT INTERSTITIAL MESSAGE TO UI");
			Message showBannerNow = mActivityHandler.obtainMessage(MESSAGE_SHOW_INTERSTITIAL);
			mActivityHandler.sendMessageDelayed(showBannerNow, (((gameFinished) && (Get_ScreenTransitions())) ? 1800 : Get_ShortInterstitialDelay()));
		}
	}

	/**
	 * True when this is a free build (the package contains free) and the same package with free
	 * removed is installed. For example, a package ending in chessfree is checked against the one
	 * ending in chess.
	 */
	protected boolean checkIfUserNotRunningPaidVersion()
	{
		String myPackageName = getPackageName();

		if (myPackageName.contains("free"))
		{
			String paidPackageName = myPackageName.replace("free", "");
			if(packageIsInstalled(paidPackageName,this))
			{
				return true;
			}
		}

		return false;
	}

	protected void clearAds(ViewGroup adContainer)
	{
		if (adContainer != null)
		{
			adContainer.removeAllViews();
		}
	}

	public void createNotificationChannel()
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.reminders);
			String description = getString(R.string.reminders_desc);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID_REMINDER, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Adds a bottom-right row holding the version text and, in free builds, the privacy and ads
	 * link, both at 1.2 times the reference text size. A tap opens the CCPA privacy dialog, and a
	 * long press opens it with the extra links. Padding is 5 dp in pixels: at density 2.0,
	 * (int)(10.5) gives 10 px.
	 */
	@Override
	protected void createPrivacyLink(ViewGroup rootView, TextView text_2_ref, boolean not_privacy, boolean with_gravity, boolean showAdSDKVersion)
	{
		float textSize = text_2_ref.getTextSize();
		float newTextSize = textSize * 1.2f;
		text_2_ref.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		text_2_ref.setClickable(true);
		int textColor = text_2_ref.getCurrentTextColor();

		final float scale = this.getResources().getDisplayMetrics().density;
		int padding = (int)(5 * scale + 0.5f);

		LinearLayout ai_ll = new LinearLayout(this);
		LinearLayout.LayoutParams param;

		if(with_gravity)
		{
			FrameLayout.LayoutParams param_fl = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			param_fl.gravity = Gravity.BOTTOM|Gravity.RIGHT;
			ai_ll.setLayoutParams(param_fl);
		}
		else
		{
			param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.BOTTOM|Gravity.RIGHT;
			ai_ll.setLayoutParams(param);
		}

		ai_ll.setOrientation(LinearLayout.HORIZONTAL);
		ai_ll.setGravity(Gravity.BOTTOM|Gravity.RIGHT);

		TextView version_tv = new TextView(this);
		param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.BOTTOM|Gravity.RIGHT;
		version_tv.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
		version_tv.setClickable(true);
		version_tv.setLongClickable(true);
		if(!IsVersionPaid())
		{
			version_tv.setOnClickListener(mClickListenerPrivacy);
			version_tv.setOnLongClickListener(mLongClickListenerPrivacy);
		}
		version_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		version_tv.setTextColor(textColor);
		version_tv.setLayoutParams(param);
		if(not_privacy)
		{
			version_tv.setPadding(0,0,padding * 2, padding * 2);
		}
		else
		{
			version_tv.setPadding(0,0,padding * 2, padding / 3);
		}

        // The engine version is appended only when requested and known.
        if ((!showAdSDKVersion) || (mEngineVersion == null))
        {
            version_tv.setText("v " + mVersionName);
        }
        else
        {
            version_tv.setText("v " + mVersionName + " (" + mEngineVersion + ")");
        }
		ai_ll.addView(version_tv);

		if(!IsVersionPaid())
		{
			TextView text_view = new TextView(this);
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			text_view.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			text_view.setClickable(true);
			text_view.setLongClickable(true);
			if (!IsVersionPaid()) {
				text_view.setOnClickListener(mClickListenerPrivacy);
				text_view.setOnLongClickListener(mLongClickListenerPrivacy);
			}
			text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
			text_view.setTextColor(textColor);
			text_view.setLayoutParams(param);

			if(not_privacy)
			{
				text_view.setPadding(0,0,padding,padding * 2);
			}
			else
			{
				text_view.setPadding(0,0,padding,padding / 3);
			}

			text_view.setText(R.string.privacy_policy_and_ads);

			ai_ll.addView(text_view);
		}

		rootView.addView(ai_ll);
	}

	/**
	 * mIsBound is set as soon as the bind is requested, so doUnbindService will unbind later.
	 * mBoundService itself arrives through mConnection.
	 */
	protected void doBindService(Intent intent)
	{
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}		
	
	/**
	 * Unbinding also drops mBoundService straight away, so the AIFNET getters return their
	 * fallbacks from here on.
	 */
	protected void doUnbindService()
	{
		if (mIsBound)
		{
			unbindService(mConnection);
			mIsBound = false;
			mBoundService = null;
		}
	}

	/**
	 * Decides from service thresholds whether a Samsung device should use non-floating dialogs.
	 * Each threshold is an Android version from HelperAPIs and counts only when above 0. The
	 * small-tablet threshold applies to bucket 2, the large-tablet one to bucket 3 and above, and
	 * the all-devices one to any bucket. Example: small-tablet value 28, version 29 and bucket 2
	 * give true.
	 */
	public boolean getAIFNETNonFloatingDialogs()
	{
		if(IsSamsungDevice())
		{
            int bucket = getResources().getInteger(R.integer.bucket);

            int smallTabletFix = GetSamsungDialogBug_SmallTabletFix();
            int largeTabletFix = GetSamsungDialogBug_LargeTabletFix();
            int fixAll = GetSamsungDialogBug_AllFix();
            if ((smallTabletFix > 0) && (HelperAPIs.getAndroidVersion() >= smallTabletFix))
            {
                if (bucket == 2)
                {
                    return true;
                }
            }
            if ((largeTabletFix > 0) && (HelperAPIs.getAndroidVersion() >= largeTabletFix))
            {
                if (bucket >= 3)
                {
                    return true;
                }
            }
            if ((fixAll > 0) && (HelperAPIs.getAndroidVersion() >= fixAll))
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * 0 until m_pInfo is set; otherwise the cumulative received bytes for this app's uid.
	 */
	public long getCurrentDataUsage_Received()
	{
		if(m_pInfo == null)
		{
			return 0;
		}
		return TrafficStats.getUidRxBytes(m_pInfo.applicationInfo.uid);
	}

	public long getCurrentDataUsage_Sent()
	{
		if(m_pInfo == null)
		{
			return 0;
		}
		return TrafficStats.getUidTxBytes(m_pInfo.applicationInfo.uid);
	}

	/**
	 * Hardcoded badge codes for the more-games grid, chosen by which card game is running. Listed
	 * games get code 3, which pulls them onto the visible row without an overlay; every other
	 * pairing gets 0.
	 */
	public int getGameSpecificHardcodedPushes(String packageName)
	{
		String myFullPackageName = getPackageName();
		boolean spades = myFullPackageName.contains("spades");
		boolean backgammon = myFullPackageName.contains("backgammon");
		boolean euchre = myFullPackageName.contains("euchre");
		boolean ginrummy = myFullPackageName.contains("ginrummy");
		boolean hearts = myFullPackageName.contains("hearts");

		if(spades)
		{
			if(packageName.contentEquals("uk.co.zalnovik.hearts"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.euchre"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.ginrummy"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.solitaire"))
			{
				return 3;
			}
		}
		else
		if(backgammon)
		{
			if(packageName.contentEquals("uk.co.zalnovik.solitaire"))
			{
				return 3;
			}
		}
		else
		if(euchre)
		{
			if(packageName.contentEquals("uk.co.zalnovik.ginrummy"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.spades"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.hearts"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.solitaire"))
			{
				return 3;
			}
		}
		else
		if(ginrummy)
		{
			if(packageName.contentEquals("uk.co.zalnovik.hearts"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.spades"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.euchre"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.solitaire"))
			{
				return 3;
			}
		}
		else
		if(hearts)
		{
			if(packageName.contentEquals("uk.co.zalnovik.spades"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.ginrummy"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.euchre"))
			{
				return 3;
			}
			if(packageName.contentEquals("uk.co.zalnovik.solitaire"))
			{
				return 3;
			}
		}
		return 0;
	}

	/**
	 * Wi-Fi is reported first when both are connected. A null ConnectivityManager or missing
	 * network info counts as not connected.
	 */
	protected int getNetworkConnection()
	{
		boolean wifiConnected = false;
        boolean mobileConnected = false;

        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null)
        {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null)
            {
                wifiConnected = networkInfo.isConnected();
            }
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null)
            {
                mobileConnected = networkInfo.isConnected();
            }
        }
        if (wifiConnected)
        {
            return NETWORK_WIFI;
        }
        if (mobileConnected)
        {
            return NETWORK_MOBILE;
        }
        return NETWORK_NONE;
	}

	public String getPaidPromoText()
	{
		String paidPromoText = getString(R.string.paid_version_promo_2); // Could be subclassed to change the default promo text
		return paidPromoText;
	}

	public long getTimeOfLastInterstitial()
	{
		return mTimeOfLastInterstitial;
	}

	/**
	 * Manual overrides from the long-press privacy links win over the service. Forced off means
	 * non-floating (true) and forced on means floating (false).
	 */
	public boolean getUsingNonFloatingDialogs()
	{
		if(mForceFloatingDialogsOff)
		{
			return true;
		}
		if(mForceFloatingDialogsOn)
		{
			return false;
		}
		return getAIFNETNonFloatingDialogs();
	}

	/**
	 * Handles this class's codes after the base class has seen the message. Returning false also
	 * lets the Handler's own handleMessage run.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		super.handleMessage(msg);

		// AIFNET service ready
		if(msg.what == HelperService.MESSAGE_AIFNET_READY)
		{
			Log.i("AIFACTORYLOG","AIFNET READY");
			// Special ad modes and interstitial intervals are read once the service has its
			// parameters. Later calls to GetAds and attemptCacheInterstitial use these values.
			mBannerSpecialTreatment = GetSpecialAdMode(true);
			mInterSpecialTreatment = GetSpecialAdMode(false);

			// Only on Android version 28, when PARAM_WEBVIEWFIX is on, a WebView variations
			// seed file blocks banners. onDestroy deletes the same files.
			if ((HelperAPIs.getAndroidVersion() == 28)&&(GetAIFNETParameter(HelperService.PARAM_WEBVIEWFIX) > 0))
			{
				File webViewFolder = getDir("webview", 0);
				if(webViewFolder != null)
				{
					// main one
					String filePath = webViewFolder.getPath() + "/variations_seed";
					File checkFile = new File(filePath);
					if(checkFile.exists())
					{
						mBlockBannersDueToWebViewBug = true;
					}

					// in case it was saved to new one while game running
					String filePath_new = webViewFolder.getPath() + "/variations_seed_new";
					File checkFile_new = new File(filePath_new);
					if(checkFile_new.exists())
					{
						mBlockBannersDueToWebViewBug = true;
					}
				}
			}

			// Static fields, so these intervals also apply to later instances in the same process.
			mMinimumTimeBeforeFirstInterstitial = GetAIFNET_AdStart();
			mMinimumTimeBetweenInterstitial = GetAIFNET_AdRepeat();

			Log.i("AIFACTORYLOG","INTERSTITIAL TIMES: " + String.valueOf(mMinimumTimeBeforeFirstInterstitial) + " / " + String.valueOf(mMinimumTimeBetweenInterstitial));
		}
		else
		if(msg.what == MESSAGE_SHOW_PRIVACY)
		{
			showDialog(BASE_DIALOG_PRIVACY);
		}
		else
		if(msg.what == MESSAGE_SHOW_PRIVACY_US)
		{
			showDialog(BASE_DIALOG_PRIVACY_BASIC);
		}
		else
		if(msg.what == MESSAGE_SHOW_AIFNET_POPUP)
		{
			// The popup is fetched only if the app is still in the foreground when the delayed
			// message arrives. The next interstitial is considered either way.
			if(mBoundService != null)
			{
				if (mRunningForeground)
				{
					boolean isAmazon = (IsAmazonVersion());
					if(mAIFNETGameStage == 0)
					{
						// at startup now
						mBoundService.GetBanner(isAmazon ? HelperService.STORE_AMAZON : HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_STARTUP, false);
					}
					else
					if((mAIFNETGameStage == 1) || (mAIFNETGameStage == 2))
					{
						// end of hand or win
						mBoundService.GetBanner(isAmazon ? HelperService.STORE_AMAZON : HelperService.STORE_GOOGLEPLAY, HelperService.MOMENT_ENDOFWIN, false);
					}
				}
			}

			attemptCacheInterstitial();
		}
		else
		if(msg.what == MESSAGE_SHOW_INTERSTITIAL)
		{
			// Checked again on delivery, because during the delay the ad may not have loaded or
			// the app may have left the foreground.
			if (isInterstitialReadyToShow()&&mRunningForeground)
			{
				Log.i("AIFACTORYLOG", "INTERSTITIAL CACHED, SO SHOW");

				showInterstitial();

				// Spacing is measured from the actual show, not from the request.
				mTimeOfLastInterstitial = SystemClock.uptimeMillis();
			}
			else
			{
				Log.i("AIFACTORYLOG", "INTERSTITIAL NOT CACHED YET, SO NOT SHOWING");
				// A missed slot starts a load for the next one.
				attemptCacheInterstitial();
			}
		}
		else
		if(msg.what == MESSAGE_SHOW_PAID_PROMO_POPUP)
		{
			showDialog(BASE_DIALOG_PAID_PROMO);
		}
		else
		if(msg.what == MESSAGE_SHOW_NEW_VERSION_POPUP)
		{
			if (mBoundService != null)
			{
				if (mRunningForeground)
				{
					mBoundService.showNewVersionPopup(GetRunCounter(), IsAmazonVersion(), HelperAPIs.getAndroidVersion());
				}
			}
			attemptCacheInterstitial();
		}
		else
		if (msg.what == MESSAGE_AFTER_GDPR_CHECK)
		{
			// With no stored ID there are no personalised ads to consent to, so AppLovin is told
			// there is no consent and startup finishes.
			if(mCurrentAdvertisingID == null)
			{
				AppLovinPrivacySettings.setHasUserConsent(false, this);
				InitAdAndAnalyticsStuff_AfterPrivacyPopup();
				showFinalStartupPopups();
			}
			else
			{
				// consent not yet given, ask for it
				if (mGDPRConsentGiven == -1)
				{
					showDialog(BASE_DIALOG_GDPR);
				}
				else
				{
					InitAdAndAnalyticsStuff_AfterPrivacyPopup();
					showFinalStartupPopups();
				}
			}
		}
		else
		if (msg.what == MESSAGE_INIT_AIFNET)
		{
			initAIFNET();
		}

		return false;
	}

	/**
	 * Starts and binds the AIFNET service once while in the foreground. The service reads the
	 * config from CONFIG_URL and reports back with MESSAGE_AIFNET_READY.
	 */
	protected void initAIFNET()
	{
		if (!IsVersionPaid())
		{
			if (!mRunningForeground)
			{
				return;
			}

			if (mBoundService != null)
			{
				return;
			}

			// The extras give the service this package, a support level, the default config
			// location, and the analytics id and sample rate. Double.parseDouble throws
			// NumberFormatException if the subclass's rate is not a number.
			Intent callbackIntent = new Intent(getApplicationContext(), HelperService.class);
			callbackIntent.putExtra("uk.co.zalnovik.onlinepromo.PackageName", getPackageName());
			callbackIntent.putExtra("uk.co.zalnovik.onlinepromo.AdSupport", 6);
			callbackIntent.putExtra("uk.co.zalnovik.onlinepromo.DefaultURL", CONFIG_URL);
			callbackIntent.putExtra("uk.co.zalnovik.onlinepromo.TrackerID", Get_Analytics_TrackingID());
			callbackIntent.putExtra("uk.co.zalnovik.onlinepromo.SampleRate", Double.parseDouble(Get_Analytics_SampleRate()));

			// Started before binding, so the service keeps running after it is unbound until
			// onDestroy stops it.
			startService(callbackIntent);

			doBindService(callbackIntent);
		}
	}
	
	/**
	 * Creates the MAX interstitial for the Amazon or default unit and attaches
	 * mInterstitialListener. AdMob needs no object here because loadInterstitial requests a new ad
	 * each time. Does nothing before mReadyToGetAds.
	 */
	protected void initInterstitials()
	{
		if(!mReadyToGetAds)
		{
			return;
		}

		if (mAdNetwork_ != 2)
		{
			String interID = Get_InterstitialID();
            if (IsAmazonDevice())
            {
                interID = Get_InterstitialID_Amazon();
            }
            if(interID != null)
            {
                mInterstitial = new MaxInterstitialAd(interID, this);
            }
            if(mInterstitial != null)
			{
				mInterstitial.setListener(mInterstitialListener);
			}
		}
	}

	/**
	 * Only Amazon builds are checked; every other build returns true without asking Play services.
	 */
	public boolean isGooglePlayServicesAvailable(Activity activity)
	{
		if(!IsAmazonVersion())
		{
			return true;
		}

		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
		if(status != ConnectionResult.SUCCESS)
		{
			return false;
		}
		return true;
	}

	/**
	 * AdMob has no long-lived interstitial object, so only the MAX path can report null.
	 */
	protected boolean isInterstitialNull()
	{
		if(mAdNetwork_ == 2)
		{
			return false;
		}

		return (mInterstitial == null);
	}

	/**
	 * AdMob counts as ready while a loaded ad is held. The reference is cleared when that ad
	 * shows, is dismissed or fails.
	 */
	protected boolean isInterstitialReadyToShow()
	{
		if(isInterstitialNull())
		{
			return false;
		}

		if(mAdNetwork_ == 2)
		{
			return (mInterstitial_Admob != null);
		}

		return mInterstitial.isReady();
	}

	/**
	 * Banners are always removed from the container and destroyed. onlyWhenClosing also drops both
	 * interstitials, as onDestroy requests. mRunnable passes false to clear banners while the app
	 * is in the background.
	 */
	protected void killAdViews(boolean onlyWhenClosing)
	{
        Log.i("AIFACTORYLOG","Kill Ad Views");
		// remove any views from the ad container
		if(findViewById(Get_AdContainerID()) != null)
		{
			((ViewGroup) findViewById(Get_AdContainerID())).removeAllViews();
		}

		if(mBannerAdView != null)
		{
			SpecialsBridge.maxAdViewDestroy(mBannerAdView);
			mBannerAdView = null;
		}
		if(mBannerAdView_Admob != null)
		{
			mBannerAdView_Admob.destroy();
			mBannerAdView_Admob = null;
		}

		if(onlyWhenClosing)
		{
			if (mInterstitial_Admob != null)
			{
				mInterstitial_Admob = null;
			}
			if (mInterstitial != null)
			{
				mInterstitial.destroy();
				mInterstitial = null;
			}
		}
	}

	/**
	 * AdMob loads a new non-personalised ad into mInterstitial_Admob on each call. MAX reuses its
	 * object and reports back through mInterstitialListener.
	 */
	protected void loadInterstitial()
	{
		if(isInterstitialNull())
		{
			return;
		}

		if (mAdNetwork_ == 2)
		{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");

			AdRequest interRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();

			InterstitialAd.load(this, Get_AdmobInterstitialID(), interRequest,
					new InterstitialAdLoadCallback()
					{
						@Override
						public void onAdLoaded(@NonNull InterstitialAd ad)
						{
							// Holding the ad makes isInterstitialReadyToShow true until one of the
							// callbacks below clears it.
							mInterstitial_Admob = ad;
							mTimeInterstitialCached = SystemClock.uptimeMillis();
							Log.i("AIFACTORYLOG", "onAdLoaded");

							mInterstitial_Admob.setFullScreenContentCallback(new FullScreenContentCallback()
							{
								@Override
								public void onAdDismissedFullScreenContent()
								{
									Log.i("AIFACTORYLOG", "DID DISMISS INTERSTITIAL");

									mFullScreenAdShowing = false;

									ShowActionBar(true);

									// Set the ad reference to null so you don't show the ad a second time.
									mInterstitial_Admob = null;

									attemptCacheInterstitial();
								}

								@Override
								public void onAdFailedToShowFullScreenContent(AdError adError)
								{
									// Called when fullscreen content failed to show.
									Log.d("TAG", "The ad failed to show.");

									mFullScreenAdShowing = false;

									ShowActionBar(true);

									// Set the ad reference to null so you don't show the ad a second time.
									mInterstitial_Admob = null;

									attemptCacheInterstitial();
								}

								@Override
								public void onAdShowedFullScreenContent()
								{
									Log.i("AIFACTORYLOG", "DID DISPLAY INTERSTITIAL");

									long currentTime = SystemClock.uptimeMillis();
									long timeSinceCached = currentTime - mTimeInterstitialCached;
									int fiveMinuteBlocksSinceCached = (int)(timeSinceCached/(1000*60)) / 5;

									mFullScreenAdShowing = true;

									HideActionBar();

									// Cleared as soon as the ad shows, so the same ad cannot be
									// shown twice. The dismiss callback then loads the next one.
									mInterstitial_Admob = null;

									Log.d("TAG", "The ad was shown.");
								}
							});
						}

						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
						{
							Log.i("AIFACTORYLOG", loadAdError.getMessage());
							// No retry is scheduled on this path; the next
							// attemptCacheInterstitial call loads again.
							mInterstitial_Admob = null;
						}
					});
		} else
		{
			mInterstitial.loadAd();
		}
	}

	/**
	 * A tap on the privacy link opens the CCPA privacy dialog in its normal form.
	 */
	private View.OnClickListener mClickListenerPrivacy = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
			mLongClickPrivacy = false;
            launchPrivacyPopup();
        }
    };

	private void launchPrivacyPopup()
	{
		showDialog(BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA);
	}
	
	/**
	 * A long press opens the same dialog with the extra links and without the personalised-ads
	 * button. Returning true consumes the press, so no tap event follows it.
	 */
	private View.OnLongClickListener mLongClickListenerPrivacy = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v)
        {
			mLongClickPrivacy = true;
            launchPrivacyPopup();
            return true;
        }
    };

    /**
     * Reads the persisted history into the five lists, always filling exactly MAX_RECENT_ADS
     * entries, with 0 or null for missing keys. This guarantees that index 0 exists for
     * updateRecentBannerAction.
     */
    protected void loadRecentBannerList()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivityContext);

		mBannerCounter = prefs.getInt("mBannerCounter",0);

		mRecentAds_AdCounter.clear();
		mRecentAds_AdReviewId.clear();
		mRecentAds_Id.clear();
		mRecentAds_Network.clear();
		mRecentAds_Actions.clear();

		for (int bannerIndex = 0; bannerIndex < MAX_RECENT_ADS; bannerIndex++)
		{
			mRecentAds_AdCounter.add(prefs.getInt("mRecentAds_AdCounter_" + String.valueOf(bannerIndex),0));

			mRecentAds_AdReviewId.add(prefs.getString("mRecentAds_AdReviewId_" + String.valueOf(bannerIndex),null));

			mRecentAds_Id.add(prefs.getString("mRecentAds_Id_" + String.valueOf(bannerIndex),null));

			mRecentAds_Network.add(prefs.getString("mRecentAds_Network_" + String.valueOf(bannerIndex),null));

			mRecentAds_Actions.add(prefs.getInt("mRecentAds_Actions_" + String.valueOf(bannerIndex),0));
		}
	}

	/**
	 * Loads this class's persisted state, then lets the base class load its own. The keys match
	 * saveSettings_Base, while the recent-banner list uses its own keys through
	 * loadRecentBannerList.
	 */
	@Override
	public void loadSettings_Base(SharedPreferences prefs)
	{
		mPrivacyAccepted_ = prefs.getBoolean("mPrivacyAccepted",false);
		mPrivacyShown_US = prefs.getBoolean("mPrivacyShown_US",false);
		mAdNetwork_ = prefs.getInt("adNetwork", 1);
		mGamesSinceLastAd = prefs.getInt("mGamesSinceLastAd", 0);
		mShowPopupAdCount = prefs.getInt("mShowPopupAdCount", 0);

		mMAXThinkWereInEEA = prefs.getInt("mMAXThinkWereInEEA",-1);
		mAllowAnalytics = prefs.getBoolean("mAllowAnalytics2",false);
		mUserHasOptedOut_CCPA = prefs.getBoolean("mUserHasOptedOut_CCPA",false);
		mGDPRConsentGiven = prefs.getInt("mGDPRConsentGiven",-1);
		mConsentInitDone = prefs.getBoolean("mConsentInitDone", false);

		mCurrentAdvertisingID = prefs.getString("mCurrentAdvertisingID",null);

		mLastBannerLoadedNetwork = prefs.getString("mLastBannerLoadedNetwork",null);
		mLastInterShownID = prefs.getString("mLastInterShownID",null);
		mLastInterShownID2 = prefs.getString("mLastInterShownID2",null);
		mLastInterShownNetwork = prefs.getString("mLastInterShownNetwork",null);

		// With no saved value, the default is the result of GetRunCounter() >= -1.
		mIntroScreenExitedOnce = prefs.getBoolean("mIntroScreenExitedOnce",(GetRunCounter() >= -1));

		loadRecentBannerList();

		super.loadSettings_Base(prefs);
	}

	/**
	 * True only when the Play Store is present, the build is not Amazon, mShowPopupAdCount equals
	 * one of the scheduled counts, and the subclass agrees through shouldAppPromotePaidVersion.
	 */
	protected boolean needToShowPaidPromotionDialog()
	{
		if(!mGooglePlayStoreInstalled)
		{
			return false;
		}

		if(IsAmazonVersion())
		{
			return false;
		}

		boolean onSchedule = false;
		for(int i=0;i<showPaidPromotionIntervals.length;i++)
		{
			if(mShowPopupAdCount == showPaidPromotionIntervals[i])
			{
				onSchedule = true;
			}
		}

		if(!onSchedule)
		{
			return false;
		}

		return shouldAppPromotePaidVersion();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the managed dialogs for the BASE_DIALOG ids. The first pass inflates each layout with
	 * the dialog style, background and optional bold font, and the second pass wires the buttons.
	 * Every dialog removes itself on cancel, so showDialog always rebuilds it from the current
	 * state.
	 */
	@Override
	protected Dialog onCreateDialog_Base(final int dialogID)
	{
		Dialog dialog = super.onCreateDialog_Base(dialogID);
		if (dialog != null)
		{
			return dialog;
		}

		// Not cancelable: the user must answer Yes or No.
		if (dialogID == BASE_DIALOG_PRIVACY)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_privacy);
			dialog.setCancelable(false);

			LinearLayout layout_root = (LinearLayout)dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			if(GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text2);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				Button button = (Button) dialog.findViewById(R.id.NoButton);
				button.setTypeface(GetFont(), Typeface.BOLD);

				button = (Button) dialog.findViewById(R.id.YesButton);
				button.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text_Privacy);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);
			}
			TextView link = (TextView) dialog.findViewById(R.id.Text_Privacy);
			link.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		if (dialogID == BASE_DIALOG_PRIVACY_MUST_ACCEPT)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_privacy_prompt);
			dialog.setCancelable(false);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				Button button = (Button)dialog.findViewById(R.id.PaidButton);
				button.setTypeface(GetFont(), Typeface.BOLD);

				button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
		}
		else
		if(dialogID == BASE_DIALOG_PAID_PROMO)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_paid_promo);
			dialog.setCancelable(true);

			TextView dialog_text = (TextView) dialog.findViewById(R.id.Text);
			String promoText = getPaidPromoText();

			dialog_text.setText(promoText);

			// strip the package prefix and the "free" suffix
			String packageName = getApplicationContext().getPackageName();
			// Cuts off the first 15 characters ("uk.co.zalnovik." is 15) and the last 4 ("free").
			// "uk.co.zalnovik.chessfree" gives "chess". Names shorter than 19 characters throw.
			String packageURL = packageName.substring(15, packageName.length() - 4);

			// Shows the current game's image when its suffix is in the cross-promotion table;
			// otherwise the layout's own image stays.
			for(int i=0;i<crossProm_Package_Random.length;i++)
            {
				if(packageURL.contentEquals(crossProm_Package_Random[i]))
                {
                    ImageView imgView = (ImageView) dialog.findViewById(R.id.ImageView01);
                    imgView.setImageResource(crossProm_Images_Random[i]);
                    break;
                }
            }

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				Button button = (Button) dialog.findViewById(R.id.PaidButton);
				button.setTypeface(GetFont(), Typeface.BOLD);

				button = (Button) dialog.findViewById(R.id.NoButton);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
		}
		else
		if (dialogID == BASE_DIALOG_GDPR)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_gdpr);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			dialog.setCancelable(false);

			ScrollView scroll = (ScrollView)dialog.findViewById(R.id.ScrollView);
			if(scroll != null)
			{
				scroll.setScrollbarFadingEnabled(false);
			}

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text1);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text2);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				TextView text_button1 = (TextView) dialog.findViewById(R.id.Button_Accept);
				text_button1.setTypeface(GetFont(), Typeface.BOLD);

				TextView text_button2 = (TextView) dialog.findViewById(R.id.Text_Decline);
				text_button2.setTypeface(GetFont(), Typeface.BOLD);
			}
			TextView link = (TextView) dialog.findViewById(R.id.Text1);
			link.setMovementMethod(LinkMovementMethod.getInstance());

			TextView cancel_tv = (TextView) dialog.findViewById(R.id.Text_Decline);
			cancel_tv.setClickable(true);
		}
		else
		if ((dialogID == BASE_DIALOG_GDPR_ACCEPTED)||(dialogID == BASE_DIALOG_GDPR_DECLINED))
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_base_prompt);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			dialog.setCancelable(false);

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				TextView button = (TextView) dialog.findViewById(R.id.ContinueButton);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
		}
		else
		if(dialogID == BASE_DIALOG_PRIVACY_AND_ADS_LINK)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_privacy_and_ads_link);
			dialog.setCancelable(false);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text1);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text2);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.ContinueButton);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text_Privacy);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				Button button = (Button) dialog.findViewById(R.id.GDPRButton);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
			TextView link = (TextView) dialog.findViewById(R.id.Text_Privacy);
			link.setMovementMethod(LinkMovementMethod.getInstance());

			// Consent controls in the privacy and ads dialog. Forced non-personalised ads, or an
			// EEA user without an ID, get the non-personalised text and no GDPR button. An EEA
			// user with an ID gets only the GDPR button. Everyone else sees the second text
			// without the button.
			if(this.Get_ForceNonPersonalisedAds())
			{
				TextView body_text = (TextView) dialog.findViewById(R.id.Text2);
				body_text.setText("________________\n\n" + getString(R.string.privacy_and_ads_text_3_nonpersonalised));
				body_text.setVisibility(View.VISIBLE);

				Button gdprButton = (Button)dialog.findViewById(R.id.GDPRButton);
				gdprButton.setVisibility(View.GONE);
			}
			else
			if(mIsEEAUser == 1)
			{
				if(mCurrentAdvertisingID == null)
				{
					TextView body_text = (TextView) dialog.findViewById(R.id.Text2);
					body_text.setText("________________\n\n" + getString(R.string.privacy_and_ads_text_3_nonpersonalised));
					body_text.setVisibility(View.VISIBLE);

					Button gdprButton = (Button)dialog.findViewById(R.id.GDPRButton);
					gdprButton.setVisibility(View.GONE);
				}
				else
				{
					TextView body_text = (TextView) dialog.findViewById(R.id.Text2);
					body_text.setVisibility(View.GONE);

					Button gdprButton = (Button)dialog.findViewById(R.id.GDPRButton);
					gdprButton.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				Button gdprButton = (Button)dialog.findViewById(R.id.GDPRButton);
				gdprButton.setVisibility(View.GONE);

				TextView body_text = (TextView) dialog.findViewById(R.id.Text2);
				body_text.setVisibility(View.VISIBLE);
			}

			// A long-press opening hides both controls, whatever was chosen above.
			if (mLongClickPrivacy)
			{
				TextView body_text = (TextView) dialog.findViewById(R.id.Text2);
				body_text.setVisibility(View.GONE);
				Button gdprButton = (Button)dialog.findViewById(R.id.GDPRButton);
				gdprButton.setVisibility(View.GONE);
			}

			// The extra links take the first text's size.
			float textSizeGameName = ((TextView)dialog.findViewById(R.id.Text1)).getTextSize();
			addFirebaseDeleteLink(textSizeGameName, (LinearLayout) dialog.findViewById(R.id.RootView), BASE_DIALOG_PRIVACY_AND_ADS_LINK);
		}
		else
		if(dialogID == BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_privacy_ads_ccpa_link);
			dialog.setCancelable(false);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text1);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.ContinueButton);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text_Privacy);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				Button button = (Button) dialog.findViewById(R.id.CCPA);
				button.setTypeface(GetFont(), Typeface.BOLD);

				button = (Button) dialog.findViewById(R.id.PersonalisedAds);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
			TextView link = (TextView) dialog.findViewById(R.id.Text_Privacy);
			link.setMovementMethod(LinkMovementMethod.getInstance());

			// The personalised-ads button is hidden for forced non-personalised subclasses and for
			// long-press openings.
			if(this.Get_ForceNonPersonalisedAds())
			{
				Button button = (Button)dialog.findViewById(R.id.PersonalisedAds);
				button.setVisibility(View.GONE);
			}

			if (mLongClickPrivacy)
			{
				Button button = (Button)dialog.findViewById(R.id.PersonalisedAds);
				button.setVisibility(View.GONE);
			}

			float textSizeGameName = ((TextView)dialog.findViewById(R.id.Text1)).getTextSize();
			addFirebaseDeleteLink(textSizeGameName, (LinearLayout) dialog.findViewById(R.id.RootView), BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA);
		}
		else
		if(dialogID == BASE_DIALOG_FIREBASE_DELETE)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_base_yesno);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
			body_tv.setText(R.string.delete_firebase_data_body);

			dialog.setCancelable(true);

			if (GetFont() != null)
			{
				body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				Button button = (Button) dialog.findViewById(R.id.YesButton);
				button.setTypeface(GetFont(), Typeface.BOLD);

				button = (Button) dialog.findViewById(R.id.NoButton);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
		}
		else
		if ((dialogID == BASE_DIALOG_FIREBASE_DELETE_SUCCESS) || (dialogID == BASE_DIALOG_FIREBASE_DELETE_FAIL))
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_base_prompt);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			dialog.setCancelable(false);

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				TextView button = (TextView) dialog.findViewById(R.id.ContinueButton);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
		}
		else
		if(dialogID == BASE_DIALOG_PAID_VERSION_INSTALLED)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_base_prompt);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			dialog.setCancelable(false);

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				TextView button = (TextView) dialog.findViewById(R.id.ContinueButton);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
		}
		else if (dialogID == BASE_DIALOG_CCPA_1)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_ccpa_explain);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			dialog.setCancelable(true);

			ScrollView scroll = (ScrollView) dialog.findViewById(R.id.ScrollView);
			if (scroll != null)
			{
				scroll.setScrollbarFadingEnabled(false);
			}

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.TextTitle);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.ContinueButton);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text_Privacy);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text_CCPA_Opt_Out);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);
			}
			TextView link = (TextView) dialog.findViewById(R.id.Text_Privacy);
			link.setMovementMethod(LinkMovementMethod.getInstance());

			if(this.Get_ForceNonPersonalisedAds())
			{
				TextView body_text = (TextView) dialog.findViewById(R.id.Text);
				body_text.setText(R.string.ccpa_explain_non_personalised);
			}
			else
			{
				TextView body_text = (TextView) dialog.findViewById(R.id.Text);
				body_text.setText(R.string.ccpa_explain_personalised);
			}
		}
		else if(dialogID == BASE_DIALOG_PRIVACY_BASIC)
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_privacy_basic);
			dialog.setCancelable(false);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				Button button = (Button) dialog.findViewById(R.id.YesButton);
				button.setTypeface(GetFont(), Typeface.BOLD);

				body_tv = (TextView) dialog.findViewById(R.id.Text_Privacy);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);
			}
			TextView link = (TextView) dialog.findViewById(R.id.Text_Privacy);
			link.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if((dialogID == BASE_DIALOG_NON_PERSONALISED_ADS)||(dialogID == BASE_DIALOG_CCPA_2))
		{
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_base_prompt);

			LinearLayout layout_root = (LinearLayout) dialog.findViewById(R.id.RootView);
			layout_root.setBackgroundResource(GetDialogBackground());

			dialog.setCancelable(false);

			if (GetFont() != null)
			{
				TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
				body_tv.setTypeface(GetFont(), Typeface.BOLD);

				TextView button = (TextView) dialog.findViewById(R.id.ContinueButton);
				button.setTypeface(GetFont(), Typeface.BOLD);
			}
		}
		
		// Second pass: behaviour shared by every dialog, then the buttons for each id.
		if(dialog != null)
		{
			// Cancelling removes the dialog, so it is rebuilt next time rather than reused.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					removeDialog(dialogID);
				}
			});

			if (dialogID == BASE_DIALOG_PRIVACY)
			{
				// once warned, the no button exits the app
				if(mPrivacy_WarnedOnce)
				{
					Button button = (Button)dialog.findViewById(R.id.NoButton);
					button.setText(R.string.exit_2);
				}
				else
				{
					Button button = (Button)dialog.findViewById(R.id.NoButton);
					button.setText(R.string.no_2);
				}

				((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new Button.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						PlayButtonSFX();

						removeDialog(dialogID);

						// Accepting unlocks data use permanently because the flag is persisted.
						// The SDKs start now unless the intro is still pending, in which case
						// AfterIntroScreenExit starts them.
						mPrivacyAccepted_ = true;

						mGameLocked = false;

						SaveAppSettings();
						mOrientationChange = false;

						if(mIntroScreenExitedOnce)
						{
							InitAdSDKs();
						}
					}
				});
				((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new Button.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						PlayButtonSFX();

						// The first No shows the must-accept prompt; after that prompt, No closes
						// the app.
						if(mPrivacy_WarnedOnce)
						{
							finish();
						}
						else
						{
							removeDialog(dialogID);
							showDialog(BASE_DIALOG_PRIVACY_MUST_ACCEPT);
						}
					}
				});
			}
			else
			if (dialogID == BASE_DIALOG_PRIVACY_MUST_ACCEPT)
			{
				TextView body_tv = (TextView)dialog.findViewById(R.id.Text);
				body_tv.setText(getResources().getString(R.string.must_accept_3));

				((Button)dialog.findViewById(R.id.PaidButton)).setOnClickListener(new Button.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						PlayButtonSFX();

						openStoreURLForPaidApp();
					}
				});
				((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new Button.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						PlayButtonSFX();

						removeDialog(dialogID);
						// Set before reopening so the rebuilt privacy dialog shows the exit label.
						mPrivacy_WarnedOnce = true;
						showDialog(BASE_DIALOG_PRIVACY);
					}
				});
			}
			else
			if(dialogID == BASE_DIALOG_PAID_PROMO)
            {
                ((Button) dialog.findViewById(R.id.PaidButton)).setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PlayButtonSFX();

                        openStoreURLForPaidApp();
                    }
                });

                ((Button) dialog.findViewById(R.id.NoButton)).setOnClickListener(new Button.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        PlayButtonSFX();

                        // Declining the paid promotion returns to the normal interstitial cycle.
                        removeDialog(dialogID);

						attemptCacheInterstitial();
                    }
                });
            }
			else
			if(dialogID == BASE_DIALOG_GDPR)
			{
				((Button) dialog.findViewById(R.id.Button_Accept)).setOnClickListener(new TextView.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PlayButtonSFX();

						removeDialog(dialogID);

						// Consent and the current ID are committed straight away, outside
						// SaveAppSettings, and passed to AppLovin before the result dialog
						// appears.
						mGDPRConsentGiven = 1;

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
							SharedPreferences.Editor editor = prefs.edit();

							editor.putString("mCurrentAdvertisingID", mCurrentAdvertisingID);
							editor.putInt("mGDPRConsentGiven", mGDPRConsentGiven);
							editor.commit();

							AppLovinPrivacySettings.setHasUserConsent(true, mActivityContext);

						showDialog(BASE_DIALOG_GDPR_ACCEPTED);
					}
				});

				((TextView) dialog.findViewById(R.id.Text_Decline)).setOnClickListener(new TextView.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PlayButtonSFX();

						removeDialog(dialogID);

						mGDPRConsentGiven = 0;

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
							SharedPreferences.Editor editor = prefs.edit();

							editor.putString("mCurrentAdvertisingID", mCurrentAdvertisingID);
							editor.putInt("mGDPRConsentGiven", mGDPRConsentGiven);
							editor.commit();

							AppLovinPrivacySettings.setHasUserConsent(false, mActivityContext);

						showDialog(BASE_DIALOG_GDPR_DECLINED);
					}
				});
			}
			else
			if((dialogID == BASE_DIALOG_GDPR_ACCEPTED)||(dialogID == BASE_DIALOG_GDPR_DECLINED))
			{
				TextView txt_id = (TextView) dialog.findViewById(R.id.Text);
				if(dialogID == BASE_DIALOG_GDPR_ACCEPTED)
				{
					txt_id.setText(R.string.gdpr_accepted);
				}
				else
				{
					txt_id.setText(R.string.gdpr_refused);
				}

				Button button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);

						// Continue finishes startup the same way the paths without a dialog do,
						// whether the GDPR dialog came from startup or from a privacy link.
						InitAdAndAnalyticsStuff_AfterPrivacyPopup();
						showFinalStartupPopups();
					}
				});
			}
			else
			if(dialogID == BASE_DIALOG_PRIVACY_AND_ADS_LINK)
			{
				Button gdprButton = (Button)dialog.findViewById(R.id.GDPRButton);
				gdprButton.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);

						showDialog(BASE_DIALOG_GDPR);
					}
				});


				Button button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);

						SaveAppSettings();
					}
				});
			}
			else
			if(dialogID == BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA)
			{
				Button ccpaButton = (Button)dialog.findViewById(R.id.CCPA);
				ccpaButton.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						showDialog(BASE_DIALOG_CCPA_1);
					}
				});

				Button gdprButton = (Button)dialog.findViewById(R.id.PersonalisedAds);
				gdprButton.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();
						// EEA users get the GDPR dialog; everyone else gets
						// BASE_DIALOG_NON_PERSONALISED_ADS.
						if(mIsEEAUser == 1)
						{
							showDialog(BASE_DIALOG_GDPR);
						}
						else
						{
							showDialog(BASE_DIALOG_NON_PERSONALISED_ADS);
						}
					}
				});

				Button button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);
					}
				});
			}
			else
			if(dialogID == BASE_DIALOG_FIREBASE_DELETE)
			{
				Button yesButton = (Button)dialog.findViewById(R.id.YesButton);
				yesButton.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						// Crash collection is switched off before the installation is deleted, and
						// the result dialog follows once the task completes.
						FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

						removeDialog(dialogID);

						// delete the firebase installation
						FirebaseInstallations.getInstance().delete().addOnCompleteListener(new OnCompleteListener<Void>()
						{
							@Override
							public void onComplete(@NonNull Task<Void> task)
							{
								if (task.isSuccessful())
								{
									// show results dialog
									showDialog(BASE_DIALOG_FIREBASE_DELETE_SUCCESS);
								}
								else
								{
									// show results dialog
									showDialog(BASE_DIALOG_FIREBASE_DELETE_FAIL);
								}
							}
						});
					}
				});

				Button noButton = (Button)dialog.findViewById(R.id.NoButton);
				noButton.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);
					}
				});
			}
			else
			if ((dialogID == BASE_DIALOG_FIREBASE_DELETE_SUCCESS) || (dialogID == BASE_DIALOG_FIREBASE_DELETE_FAIL))
			{
				if(dialogID == BASE_DIALOG_FIREBASE_DELETE_SUCCESS)
				{
					TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
					body_tv.setText(R.string.delete_firebase_data_success);
				}
				else
				{
					TextView body_tv = (TextView) dialog.findViewById(R.id.Text);
					body_tv.setText(R.string.delete_firebase_data_fail);
				}

				Button button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);
					}
				});
			}
			else
			if (dialogID == BASE_DIALOG_CCPA_1)
			{
				Button button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);
					}
				});

				TextView opt_out_link = (TextView) dialog.findViewById(R.id.Text_CCPA_Opt_Out);
				opt_out_link.setOnClickListener(new TextView.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						// The opt-out is saved and pushed to the SDKs at once, then confirmed in
						// BASE_DIALOG_CCPA_2.
						mUserHasOptedOut_CCPA = true;
						SaveAppSettings();

						setCCPAFlags();

						showDialog(BASE_DIALOG_CCPA_2);
					}
				});
			}
			else
			if (dialogID == BASE_DIALOG_CCPA_2)
			{
				TextView body_text = (TextView) dialog.findViewById(R.id.Text);

				String subText = getString(R.string.ccpa_explain_2) + getString(R.string.ccpa_explain_3);
				body_text.setText(subText);

				Button button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);
					}
				});
			}
			else
			if(dialogID == BASE_DIALOG_NON_PERSONALISED_ADS)
			{
				TextView body_text = (TextView) dialog.findViewById(R.id.Text);
				body_text.setText(R.string.privacy_and_ads_text_3_usa);

				Button button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);
					}
				});
			}
			else
			if(dialogID == BASE_DIALOG_PAID_VERSION_INSTALLED)
			{
				TextView body_tv = (TextView)dialog.findViewById(R.id.Text);
				body_tv.setText(R.string.paid_version_installed);

				Button button = (Button) dialog.findViewById(R.id.ContinueButton);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);

						// After the paid-version notice, the flow continues as if no notice had
						// been needed.
						showNewNamePopup();
					}
				});
			}
			else if (dialogID == BASE_DIALOG_PRIVACY_BASIC)
			{
				Button button = (Button) dialog.findViewById(R.id.YesButton);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PlayButtonSFX();

						removeDialog(dialogID);

						// Accepting the basic dialog has the same effect as the EEA one, stored in
						// its own flag.
						mPrivacyShown_US = true;

						mGameLocked = false;

						SaveAppSettings();
						mOrientationChange = false;

						if(mIntroScreenExitedOnce)
						{
							InitAdSDKs();
						}
					}
				});
			}
		}
		
		return dialog;
	}

	/**
	 * Tears down monitoring, ads, WebView seed files and the service. The seed-file step reads a
	 * service parameter, so it must run before doUnbindService clears mBoundService. After
	 * unbinding, GetAIFNETParameter returns −1 and the files would be left in place.
	 */
	@Override
	protected void onDestroy()
	{
		Log.i("AIFACTORYLOG","ON DESTROY");

		super.onDestroy();

		if (mDataMonitorHandler != null)
        {
            if (mRunnable != null)
            {
                mDataMonitorHandler.removeCallbacks(mRunnable);
            }
        }
        // A null handler also stops a running pass of mRunnable from rescheduling itself.
        mDataMonitorHandler = null;

		killAdViews(true);

		if ((HelperAPIs.getAndroidVersion() == 28)&&(GetAIFNETParameter(HelperService.PARAM_WEBVIEWFIX) > 0))
		{
			File webViewFolder = getDir("webview", 0);
			if(webViewFolder != null)
			{
				// delete variations file (and the new one used while game is running in case new one came in!)
				String filePath = webViewFolder.getPath() + "/variations_seed";
				File targetFile = new File(filePath);
				if(targetFile.exists())
				{
					targetFile.delete();
				}

				String filePath_new = webViewFolder.getPath() + "/variations_seed_new";
				File targetFile_new = new File(filePath_new);
				if(targetFile_new.exists())
				{
					targetFile_new.delete();
				}
			}
		}

		// Free builds unbind and then stop the service that initAIFNET started.
		if((!IsVersionPaid())&&(HelperAPIs.getAndroidVersion() >= 8))
		{
			// Detach our existing connection.
			doUnbindService();

			Intent intent = new Intent(getApplicationContext(), HelperService.class);

			stopService(intent);
		}
	}

	/**
	 * A pause while a MAX banner exists adds 1 to the newest banner's action count. A click adds
	 * 10, so a count of 12 means one click and two pauses.
	 */
	@Override
	protected void onPause()
	{
		Log.i("AIFACTORYLOG","ON PAUSE");

		if(mBannerAdView != null)
		{
			updateRecentBannerAction(1);
		}
		
		super.onPause();
	}

	/**
	 * Writes the current foreground flag into the slot mRunnable last filled (index − 1, wrapping
	 * to the last of the 96 slots). It then re-checks the advertising ID and rebuilds the banner
	 * when the view for the current network is missing in a free build.
	 */
	@Override
	protected void onResume()
	{
		Log.i("AIFACTORYLOG","ON RESUME");

		int beforeIndex = mDataUsageIndex - 1;
		if (beforeIndex < 0)
		{
			beforeIndex = 95;
		}
		mRunningLog[beforeIndex] = mRunningForeground;

		checkIfAdvertisingIDBlockedMidGame(this);

		if(mAdNetwork_ == 2)
		{
			if((mBannerAdView_Admob == null)&&(!IsVersionPaid()))
			{
				if (findViewById(Get_AdContainerID()) != null)
				{
					Log.i("AIFACTORYLOG", "SetupBannerAd on restore");
					SetupBannerAd((ViewGroup) findViewById(Get_AdContainerID()));
				}
			}
		}
		else
		if((mBannerAdView == null)&&(!IsVersionPaid()))
		{
			if (findViewById(Get_AdContainerID()) != null)
			{
				Log.i("AIFACTORYLOG", "SetupBannerAd on restore");
				SetupBannerAd((ViewGroup) findViewById(Get_AdContainerID()));
			}
		}

		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		GetOkToUseData();
	}

	/**
	 * Pending AIFNET popup and interstitial messages are dropped so they cannot fire while the
	 * activity is stopped; other messages stay queued.
	 */
	@Override
	protected void onStop()
	{
		Log.i("AIFACTORYLOG","ON STOP");

		mActivityHandler.removeMessages(MESSAGE_SHOW_AIFNET_POPUP);
		mActivityHandler.removeMessages(MESSAGE_SHOW_INTERSTITIAL);

		super.onStop();
	}

	// handles prep for crossprom icons
	@Override
	protected void prepareMoreGamesLayout()
	{
		// Fills the cross-promotion grid. Each game is marked installed or given a badge code, the
		// tables are shuffled, badged games move into the first mTotalCrossPromAds slots, and
		// Amazon builds push three games to the end. Then each button gets its image, name and
		// tick or overlay. Opening this screen also counts as the startup interstitial attempt.
		aStartInterstitialAttempted = true;

		String packageStub = "uk.co.zalnovik.";

		for (int i = 0; i < crossProm_Images_Random.length; i++)
		{
			String moreGameID = packageStub + crossProm_Package_Random[i];

			// assume not already installed
			crossProm_Installed_Random[i] = false;

			// Amazon Underground builds look only for the ultimata package. Other builds check the
			// bare package, then the free one.
			if(IsAmazonUnderground())
			{
				if(packageIsInstalled(moreGameID+"ultimata",this))
				{
					crossProm_Installed_Random[i] = true;
				}
			}
			else
			{
				// check main apk name (the real one)
				if (packageIsInstalled(moreGameID,this))
				{
					crossProm_Installed_Random[i] = true;
				}
				else
				if (packageIsInstalled(moreGameID+"free",this))
				{
					crossProm_Installed_Random[i] = true;
				}
				else
				{
					// check online config to see if more games icon should say new or changed etc
					crossProm_Special_Random[i] = getGameSpecificHardcodedPushes(moreGameID);

					int override_more_games_special_treatment = GetSpecialMoreGamesTreatment(moreGameID+"free");
					if(override_more_games_special_treatment > 0)
					{
						crossProm_Special_Random[i] = override_more_games_special_treatment;
					}
				}
			}

			// the current game is always marked as special
			if (getPackageName().contentEquals(moreGameID))
			{
				// The running game, paid or free, always gets code 3 so it sorts into the visible
				// row.
				crossProm_Special_Random[i] = 3;
			}
			else
			if (getPackageName().contentEquals(moreGameID+"free"))
			{
				crossProm_Special_Random[i] = 3;
			}

			int more_apps_tick = crossProm_Special_Random[i];

	    }

		// just randomise order a bit
		Random randomGen = new Random();
		// Twice as many random swaps as entries, 32 for the 16 games. swapIcon keeps the five
		// tables aligned.
		for (int m = 0; m < (crossProm_Images_Random.length*2); m++)
		{
			int newPosition1 = randomGen.nextInt(crossProm_Images_Random.length);
			int newPosition2 = randomGen.nextInt(crossProm_Images_Random.length);
			swapIcon(newPosition1,newPosition2);
		}

		// so any games marked as "special" appear on first row
		for (int m = mTotalCrossPromAds; m < crossProm_Images_Random.length; m++)
		{
			// Each badged game beyond the visible row swaps with the first unbadged game in that
			// row. If the row holds no unbadged game, it stays where it is.
			if (crossProm_Special_Random[m] > 0)
			{
				for (int swapPosition = 0; swapPosition < mTotalCrossPromAds; swapPosition++)
				{
					if (crossProm_Special_Random[swapPosition] == 0)
					{
						swapIcon(m,swapPosition);
						break;
					}
				}
			}
		}

		// just for amazon, move these games to the last position
		if (IsAmazonVersion())
		{
            // Moves three games to the last three slots. Each search covers every slot except the
            // last one.
            for (int i = 0; i < crossProm_Images_Random.length - 1; i = i + 1)
            {
				if(crossProm_Package_Random[i].contentEquals("stickyblocks"))
				{
					swapIcon(i, crossProm_Images_Random.length - 1);
					break;
				}
			}

            for (int i = 0; i < crossProm_Images_Random.length - 1; i = i + 1)
            {
				if(crossProm_Package_Random[i].contentEquals("tictactoe"))
				{
					swapIcon(i, crossProm_Images_Random.length - 2);
					break;
				}
			}

			for (int i = 0; i < (crossProm_Images_Random.length - 1); i = i + 1)
			{
				if(crossProm_Package_Random[i].contentEquals("gomoku"))
				{
					swapIcon(i, crossProm_Images_Random.length - 3);
					break;
				}
			}
		}

		// Only the first mTotalCrossPromAds entries are shown. Their view ids come from the base
		// class's crossPromButtons, crossPromText and crossPromTick arrays.
		for (int m = 0; m < mTotalCrossPromAds; m++)
		{
			ImageButton imageButton = ((ImageButton) findViewById(crossPromButtons[m]));

			imageButton.setImageResource(crossProm_Images_Random[m]);
			imageButton.setOnClickListener(getOnClickListener());
			((TextView) findViewById(crossPromText[m])).setText(crossProm_Name_Random[m]);

			if (GetFont() != null)
			{
				((TextView) findViewById(crossPromText[m])).setTypeface(GetFont(), Typeface.BOLD);
			}

			boolean showIconAnim = false;

			// Installed games show the tick over a faded icon (alpha 70 of 255). Badges 1 and 2
			// replace the tick with a pulsing overlay. Any other code hides the tick.
			if (crossProm_Installed_Random[m])
            {
                findViewById(crossPromTick[m]).setVisibility(View.VISIBLE);

                imageButton.setAlpha(70);
            }
            else
            {
                if (crossProm_Special_Random[m] == 1)
                {
                    findViewById(crossPromTick[m]).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(crossPromTick[m])).setImageResource(R.drawable.icon_overlay_new);
                    imageButton.setAlpha(255);

					showIconAnim = true;
				}
				else
				if (crossProm_Special_Random[m] == 2)
				{
					findViewById(crossPromTick[m]).setVisibility(View.VISIBLE);
					((ImageView) findViewById(crossPromTick[m])).setImageResource(R.drawable.icon_overlay_new_version);
					imageButton.setAlpha(255);

					showIconAnim = true;
				}
				else
				{
                    findViewById(crossPromTick[m]).setVisibility(View.INVISIBLE);
                    imageButton.setAlpha(255);
                }
            }

			if (showIconAnim)
			{
				// Pulse: opacity goes from 1 to 0 and scale from 1 to 0.9 about the centre, each
				// over 1000 ms, reversing forever.
				AnimationSet as = new AnimationSet(true);

				Animation fadeAnim = new AlphaAnimation(1f,0f);
				fadeAnim.setDuration(1000);
				fadeAnim.setStartTime(0);
				fadeAnim.setStartOffset(0);
				fadeAnim.setFillBefore(false);
				fadeAnim.setFillAfter(false);
				fadeAnim.setRepeatCount(Animation.INFINITE);
				fadeAnim.setRepeatMode(Animation.REVERSE);
				as.addAnimation(fadeAnim);

				Animation scaleAnim = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim.setDuration(1000);
				scaleAnim.setStartTime(0);
				scaleAnim.setStartOffset(0);
				scaleAnim.setFillBefore(false);
				scaleAnim.setFillAfter(false);
				scaleAnim.setRepeatCount(Animation.INFINITE);
				scaleAnim.setRepeatMode(Animation.REVERSE);
				as.addAnimation(scaleAnim);

				scaleAnim.setRepeatCount(Animation.INFINITE);
				scaleAnim.setRepeatMode(Animation.REVERSE);

				as.setStartTime(0);

				ImageView icon = (ImageView)findViewById(crossPromTick[m]);
				icon.startAnimation(as);
			}
        }

		if (mBoundService != null)
		{
			// check if the new version popup should be shown
			boolean showNewVersionPopup = mBoundService.needToShowNewVersionPopup(GetRunCounter(), IsAmazonVersion(), HelperAPIs.getAndroidVersion());
			if (showNewVersionPopup)
			{
				Log.i("AIFACTORYLOG", "SHOW NEW VERSION POPUP");
				Message showBannerNow = mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_VERSION_POPUP);
				// Delay of 800 ms with screen transitions, otherwise 20 ms. It also counts as a
				// popup for the spacing check.
				mActivityHandler.sendMessageDelayed(showBannerNow, (Get_ScreenTransitions() ? 800 : 20));

				mTimeOfLastInterstitial = SystemClock.uptimeMillis();
			}
		}
	}

	/**
	 * Maps the clicked button to a table index: buttons 1 to 11 by position, anything else 0. It
	 * opens the store page for that game's free package, or the paid one when that is installed.
	 * Amazon builds use the Amazon store scheme and Underground builds the ultimata package.
	 * Nothing opens when either package name is this app's own, and errors from startActivity are
	 * swallowed.
	 */
	@Override
	protected void processMoreGamesIconClick(int crossPromIcon)
	{
		int clickedGame = 11;

        if (crossPromIcon == crossPromButtons[1])
        {
			clickedGame = 1;
		}
		else
		if (crossPromIcon == crossPromButtons[2])
        {
			clickedGame = 2;
		}
		else
		if (crossPromIcon == crossPromButtons[3])
        {
			clickedGame = 3;
		}
		else
		if (crossPromIcon == crossPromButtons[4])
        {
			clickedGame = 4;
		}
		else
		if (crossPromIcon == crossPromButtons[5])
        {
			clickedGame = 5;
		}
		else
		if (crossPromIcon == crossPromButtons[6])
        {
			clickedGame = 6;
		}
		else
		if (crossPromIcon == crossPromButtons[7])
        {
			clickedGame = 7;
		}
		else
		if (crossPromIcon == crossPromButtons[8])
        {
			clickedGame = 8;
		}
		else
		if (crossPromIcon == crossPromButtons[9])
        {
			clickedGame = 9;
		}
		else
		if (crossPromIcon == crossPromButtons[10])
        {
			clickedGame = 10;
		}
		else
		if (crossPromIcon == crossPromButtons[11])
        {
			clickedGame = 11;
		}
		else
		{
			clickedGame = 0;
		}

        Intent i = new Intent(Intent.ACTION_VIEW);
        String intent1 = "uk.co.zalnovik." + crossProm_Package_Random[clickedGame] + "free";
        String intent2 = "uk.co.zalnovik." + crossProm_Package_Random[clickedGame];
        String url = "market://details?id=" + intent1;
        if (IsAmazonVersion())
        {
            url = "amzn://apps/android?p=" + intent1;
        }
        if(IsAmazonUnderground())
		{
			intent1 = "uk.co.zalnovik." + crossProm_Package_Random[clickedGame] + "ultimata";
			intent2 = "uk.co.zalnovik." + crossProm_Package_Random[clickedGame] + "ultimata";
		}
		// True when either candidate package name equals this app's own package.
		boolean unthinkably_stupid_but_worth_safety_check = ((intent1.contentEquals(mActivityContext.getPackageName()))||(intent2.contentEquals(mActivityContext.getPackageName())));

        // CHECK IF INSTALLED
        if (packageIsInstalled(intent2,mActivityContext))
        {
			url = "market://details?id=uk.co.zalnovik." + crossProm_Package_Random[clickedGame];
            if (IsAmazonVersion())
            {
                url = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[clickedGame];
            }
        }
        if(IsAmazonUnderground())
        {
            url = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[clickedGame] + "ultimata";
        }

		if(!unthinkably_stupid_but_worth_safety_check)
        {
			// Appends referrer parameters that name this app and the cross-promotion campaign.
			i.setData(Uri.parse(url + "&referrer=utm_source%3D" + Get_AppName() + "%26utm_campaign%3Dcrossprom"));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {

				safedk_Activity_startActivity(this,i);
			} catch (Exception e) {
				//
			}
		}
	}

	/**
	 * Writes each list index that exists under its numbered key, plus the banner counter, then
	 * commits.
	 */
	public void saveRecentBannerList()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
		SharedPreferences.Editor editor = prefs.edit();

		for (int bannerIndex = (MAX_RECENT_ADS -1); bannerIndex >= 0; bannerIndex--)
		{
			if(bannerIndex < mRecentAds_AdReviewId.size())
			{
				editor.putInt("mRecentAds_AdCounter_" + String.valueOf(bannerIndex), mRecentAds_AdCounter.get(bannerIndex));

				editor.putString("mRecentAds_AdReviewId_" + String.valueOf(bannerIndex), mRecentAds_AdReviewId.get(bannerIndex));

				editor.putString("mRecentAds_Id_" + String.valueOf(bannerIndex), mRecentAds_Id.get(bannerIndex));

				editor.putString("mRecentAds_Network_" + String.valueOf(bannerIndex), mRecentAds_Network.get(bannerIndex));

				editor.putInt("mRecentAds_Actions_" + String.valueOf(bannerIndex), mRecentAds_Actions.get(bannerIndex));
			}
		}
		editor.putInt("mBannerCounter",mBannerCounter);

		editor.commit();
	}

	/**
	 * Counterpart of loadSettings_Base. This class's keys are written first, then the base class
	 * adds its own.
	 */
	@Override
	public void saveSettings_Base(SharedPreferences.Editor editor)
	{
		editor.putInt("adNetwork", mAdNetwork_);
		editor.putBoolean("mPrivacyAccepted", mPrivacyAccepted_);
		editor.putBoolean("mPrivacyShown_US", mPrivacyShown_US);
		editor.putInt("mGamesSinceLastAd", mGamesSinceLastAd);
		editor.putInt("mShowPopupAdCount", mShowPopupAdCount);
		editor.putInt("mMAXThinkWereInEEA",mMAXThinkWereInEEA);
		editor.putBoolean("mAllowAnalytics2",mAllowAnalytics);
		editor.putBoolean("mUserHasOptedOut_CCPA", mUserHasOptedOut_CCPA);
		editor.putInt("mGDPRConsentGiven",mGDPRConsentGiven);
		editor.putBoolean("mConsentInitDone", mConsentInitDone);
		editor.putString("mCurrentAdvertisingID",mCurrentAdvertisingID);
		editor.putString("mLastBannerLoadedNetwork",mLastBannerLoadedNetwork);
		editor.putString("mLastInterShownID",mLastInterShownID);
		editor.putString("mLastInterShownID2",mLastInterShownID2);
		editor.putString("mLastInterShownNetwork",mLastInterShownNetwork);
		editor.putBoolean("mIntroScreenExitedOnce",mIntroScreenExitedOnce);

		super.saveSettings_Base(editor);
	}

	/**
	 * For an opted-out user, AppLovin is told not to sell data and the Facebook ad SDK gets the
	 * LDU data processing option. The US privacy string in preferences is written either way.
	 */
	protected void setCCPAFlags()
	{
		if(mUserHasOptedOut_CCPA)
		{
			AppLovinPrivacySettings.setDoNotSell(true, this);

			AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 1000);
		}

		setIABConsent_CCPA(mUserHasOptedOut_CCPA);
	}

	/**
	 * Stores one of two fixed strings under IABUSPrivacy_String in default preferences, chosen by
	 * incognito.
	 */
	protected void setIABConsent_CCPA(boolean incognito)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		String IABConsentString = incognito?"1YYN":"1YNN";

		editor.putString("IABUSPrivacy_String", IABConsentString);

		editor.commit();
	}

	/**
	 * Stores "1" or "0" under IABConsent_SubjectToGDPR in default preferences.
	 */
	protected void setIABConsent_SubjectToGDPR(boolean subject)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("IABConsent_SubjectToGDPR", (subject)?"1":"0");

		editor.commit();
	}

	public void setTimeOfLastInterstitial(long timeOfLastInterstitial)
	{
		mTimeOfLastInterstitial = timeOfLastInterstitial;
	}

	/**
	 * Shows the loaded ad for the current network and does nothing when none is loaded. The caller
	 * records mTimeOfLastInterstitial.
	 */
	protected void showInterstitial()
	{
		if(isInterstitialNull())
		{
			return;
		}

		if(!isInterstitialReadyToShow())
		{
			return;
		}

		if (mAdNetwork_ == 2)
		{
			mInterstitial_Admob.show(this);
		}
		else
		{
			mInterstitial.showAd();
		}
	}

	/**
	 * Swaps two positions in all five cross-promotion tables, so each game's image, name, package,
	 * badge and installed flag stay together.
	 */
	public void swapIcon(int pos1, int pos2)
	{
		int icon = crossProm_Images_Random[pos1];
		crossProm_Images_Random[pos1] = crossProm_Images_Random[pos2];
		crossProm_Images_Random[pos2] = icon;

		String itemName = crossProm_Name_Random[pos1];
		crossProm_Name_Random[pos1] = crossProm_Name_Random[pos2];
		crossProm_Name_Random[pos2] = itemName;

		String itemPackage = crossProm_Package_Random[pos1];
		crossProm_Package_Random[pos1] = crossProm_Package_Random[pos2];
		crossProm_Package_Random[pos2] = itemPackage;

		int special = crossProm_Special_Random[pos1];
		crossProm_Special_Random[pos1] = crossProm_Special_Random[pos2];
		crossProm_Special_Random[pos2] = special;

		boolean installed = crossProm_Installed_Random[pos1];
		crossProm_Installed_Random[pos1] = crossProm_Installed_Random[pos2];
		crossProm_Installed_Random[pos2] = installed;
	}

	/**
	 * Adds actionType to the newest banner's action count and saves the list. It relies on index 0
	 * existing, which loadRecentBannerList ensures.
	 */
	public void updateRecentBannerAction(int actionType)
	{
        int stats = mRecentAds_Actions.get(0);
        stats += actionType;

		mRecentAds_Actions.set(0, stats);

		saveRecentBannerList();
	}

	/**
	 * Logs through the SafeDK Logger, ignores a null intent, and otherwise starts the activity.
	 */
	public static void safedk_Activity_startActivity(Activity activity, Intent intent)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null)
		{
			return;
		}
		activity.startActivity(intent);
	}

	//***********************************************************************************************************************
	// METHODS FOR SUBCLASSES
	//***********************************************************************************************************************

	public abstract boolean DoPrivacyPolicy();

	/**
	 * Tells attemptCacheInterstitial whether the app is at its start point, which picks the
	 * startup or end-of-win test and sets mWasIntroInterstitial.
	 */
	public abstract boolean GetAIFNET_AreWeAtStartOfApp();

	public abstract int GetAIFNET_Default_Pop();

	public abstract int GetAIFNET_Default_StartPop();

	public int GetAIFNET_MidPop()
	{
		return 100;
	}

	/**
	 * Default parameter ids handed to the service when the package matches no known game; 100 in
	 * this class.
	 */
	public int GetAIFNET_Pop()
	{
		return 100;
	}

	public int GetAIFNET_StartPop()
	{
		return 100;
	}

	public abstract boolean GetAppAboutToShowCrossPromotionScreen();

	public ViewGroup GetBaseLayoutForAdWarning()
	{
		return null;
	}

	public abstract boolean GetLargeAdsOk();

	public abstract int Get_AdContainerID();

	public abstract String Get_AdmobBannerID();

	public abstract String Get_AdmobInterstitialID();

	public abstract String Get_Analytics_SampleRate();

	public abstract String Get_Analytics_TrackingID();

	public abstract String Get_BannerID();

	public abstract String Get_BannerID_Amazon();

	public abstract String Get_BannerID_GP_MediumTablet();

	public boolean Get_ForceNonPersonalisedAds()
	{
		return false;
	}

	public abstract String Get_InterstitialID();

	public abstract String Get_InterstitialID_Amazon();

	/**
	 * Delay in milliseconds before the interstitial when no finished-game transition applies; 100
	 * by default.
	 */
	public int Get_ShortInterstitialDelay()
	{
		return 100;
	}

	public String Get_SmaatoUnifiedBiddingID_Banner()
	{
		return null;
	}

	public String Get_SmaatoUnifiedBiddingID_Interstitial()
	{
		return null;
	}

	public abstract boolean Get_TargettingChildren();

	public abstract String Get_VungleAppID();

	/**
	 * Returns false in this class, so every IsVersionPaid() gate here lets the ad code run unless
	 * a subclass overrides it.
	 */
	@Override
	public boolean IsVersionPaid()
	{
		return false;
	}

	public abstract boolean NeedsLicenceCheck();

	public abstract void SaveAppSettings();

	public void runAfterAIFNETConnect()
	{
	}

	public boolean shouldAppPromotePaidVersion()
	{
		return true;
	}

	/**
	 * Background check started in AfterOnCreate for users not yet opted out. Limited ad tracking,
	 * from the Amazon setting or the Play services flag, sets the CCPA opt-out and
	 * mHasOptOutSettingChanged. onPostExecute, on the UI thread, then saves the settings and
	 * reapplies the CCPA flags.
	 */
	private class GetAdTrackingTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... command)
		{
			AdvertisingIdClient.Info idInfo = null;
			try
			{
				if(IsAmazonDevice())
				{
					try
					{
						boolean optedOut = (Settings.Secure.getInt(getContentResolver(), "limit_ad_tracking") != 0);
						if(optedOut)
						{
							if(!mUserHasOptedOut_CCPA)
							{
								mHasOptOutSettingChanged = true;
								mUserHasOptedOut_CCPA = true;
							}
							return " ";
						}
					}
					catch (Settings.SettingNotFoundException e)
					{
						//
					}
				}
				else
				{
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

					if((idInfo != null)&&(idInfo.isLimitAdTrackingEnabled()))
					{
						if(!mUserHasOptedOut_CCPA)
						{
							mHasOptOutSettingChanged = true;
							mUserHasOptedOut_CCPA = true;
						}
						return " ";
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (GooglePlayServicesNotAvailableException e)
			{
				// Missing Play services is expected on Amazon builds, so the trace is printed only
				// for other builds.
				if(!IsAmazonVersion())
				{
					e.printStackTrace();
				}
			}
			catch (GooglePlayServicesRepairableException e)
			{
				e.printStackTrace();
			}

			if(idInfo != null)
			{
				return idInfo.getId();
			}

			return "---";
		}

		@Override
		protected void onPostExecute(String result)
		{
			if(mHasOptOutSettingChanged)
			{
				SaveAppSettings();
				setCCPAFlags();
			}
		}
	}
}
