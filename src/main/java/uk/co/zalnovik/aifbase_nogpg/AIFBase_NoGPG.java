/*
 * Base activity for the free builds of a family of games. It decides whether ads and analytics may
 * run, shows a privacy consent flow when they may not, picks and lays out a banner, caches and
 * schedules interstitials, and fills a cross-promotion "more games" grid. A subclass is expected
 * to call loadSettings_Base before AfterOnCreate, because the EU and consent flags read there
 * decide whether AfterOnCreate posts the privacy dialog or goes straight to
 * InitAdAndAnalyticsStuff. Init starts and binds HelperService. Until the binding arrives, and
 * after unbinding, mBoundService is null and every query below falls back to a stored or
 * hard-coded default. Cross-promotion data lives in five parallel arrays that are only rearranged
 * through swapIcon, so each index keeps describing one game.
 */
package uk.co.zalnovik.aifbase_nogpg;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.fireballUI.HelperAPIs;
import uk.co.zalnovik.onlinepromo.HelperService;

/**
 * Subclasses supply ad unit IDs, styling, store flags and the cross-promotion view ids. This class
 * acts as its own Handler callback for delayed UI work and as the listener for MoPub banner
 * events.
 */
public abstract class AIFBase_NoGPG extends FragmentActivity implements Handler.Callback, MoPubView.BannerAdListener {
	/**
	 * After GetAds runs on API 9 or later for network 1 or 2, at most one of these two banner
	 * views is alive, because both are destroyed before the new one is built.
	 */
	private MoPubView mMoPubAdView = null;
	private AdView mAdmobAd = null; 
	private MoPubInterstitial mInterstitial;

	/**
	 * Created in onCreate with this activity as its callback, so every message lands in
	 * handleMessage. onDestroy clears its queue and nulls it.
	 */
	public Handler mActivityHandler;  
	/**
	 * Used as the Context for banner views, installed-package checks, store links and the
	 * background tracking task, so it must be set before any of those run.
	 */
	public Activity mActivityContext;

	/**
	 * Set by storeImage to the file Uri of the rescaled PNG copy of a chosen background.
	 */
	protected Uri mCustomBackgroundPath = null;
	/**
	 * Banner height in pixels: 50 dp, or 90 dp for large ads, times mDensityScale. For example, a
	 * scale of 2.0 with large ads gives 180.
	 */
	protected int mAdHeight = 0;

	//SHARED
	protected int mAdNetwork_;
	/**
	 * Persisted by saveSettings_Base and loadSettings_Base, and reset to 0 whenever a MoPub banner
	 * loads.
	 */
	protected int mGamesSinceLastAd;												//How many games since an ad has displayed ok
	/**
	 * Persisted consent flag. The privacy dialog's Yes button sets it, and it only matters when
	 * mIsEUUser is true.
	 */
	protected boolean mPrivacyAccepted_;
	/**
	 * Worked out afresh by isInEU on every loadSettings_Base rather than read from storage.
	 */
	protected boolean mIsEUUser;

	//DIALOGS
	protected static final int BASE_DIALOG_PRIVACY = 700;
	/**
	 * Ids for the two managed dialogs built in onCreateDialog_Base. A subclass's own dialog ids
	 * need other values or that switch will claim them.
	 */
	protected static final int BASE_DIALOG_PRIVACY_MUST_ACCEPT = 701;

	//MESSAGES
	protected static final int MESSAGE_SHOW_PRIVACY = 800;
	/**
	 * The delayed messages that handleMessage acts on.
	 */
	protected static final int MESSAGE_SHOW_INTERSTITIAL = 801;

	//VARIABLES
	protected int[] mScreenSize = null;
	/**
	 * Multiplier from dp to pixels, used for banner heights.
	 */
	protected float mDensityScale = 1.0f;
	protected int mConfigScreenSize = 0;
	protected boolean mInLandscape = false;
	protected int mConfigDensity = DisplayMetrics.DENSITY_MEDIUM;
	/**
	 * Recycled before a new background is decoded, so no old bitmap is kept alive across loads.
	 */
	protected Bitmap mCustomBackground = null;


	//OTHER APPS
	protected int mTotalCrossPromAds = 12;																			//How many cross prom slots - used to work out how many to randomise.  
	/**
	 * Handed to HelperService as its default config location in the start intent.
	 */
	private static final String CONFIG_URL = "http://www.gamehost.example/nethost/AIFNET.txt";

	/**
	 * The five crossProm_*_Random arrays each hold 16 entries, and entry i in every array
	 * describes the same game. Only the first mTotalCrossPromAds entries are displayed after
	 * prepareMoreGamesLayout reorders them.
	 */
	protected int crossProm_Images_Random[] = {				R.drawable.chess_256,			R.drawable.checkers_256,		R.drawable.backgammon_256,
		R.drawable.fourinaline_256,		R.drawable.reversi_256,			R.drawable.solitaire_256,
		R.drawable.moveit_256,			R.drawable.stickyblocks_256,	R.drawable.sudoku_256,
		R.drawable.spades_256,			R.drawable.hearts_256,			R.drawable.ginrummy_256,
		R.drawable.go_256,				R.drawable.euchre_256,			R.drawable.xox_256,
		R.drawable.gomoku_256};
	protected String crossProm_Name_Random[] = {		"Chess",				"Checkers",			"Backgammon",
		"Four in a Line",		"Reversi",			"Solitaire",
		"Move it!",				"Sticky Blocks",	"Sudoku",
		"Spades",				"Hearts",			"Gin Rummy",	
		"Go",					"Euchre",			"Tic Tac Toe",	
		"Gomoku"};
	/**
	 * Package suffixes. The full package is the shared package prefix plus this suffix, with
	 * "free" or "ultimata" appended for the other editions.
	 */
	protected String crossProm_Package_Random[] = { 		"chess",				"checkers",			"backgammon",
		"fial",					"rr",				"solitaire",
		"moveit",				"stickyblocks",		"sudoku",
		"spades",				"hearts",			"ginrummy",	
		"go",					"euchre",			"tictactoe",	
		"gomoku"};

	//Special Notes ... 1 = new, 2 = new version, 3 = this app
	protected int crossProm_Special_Random[] = {		0,						0,					0,
		0,						0,					0,							
		0,						0,					0,
		0,						0,					0,
		0,						0,					0,
		0};
	/**
	 * Rebuilt on each prepareMoreGamesLayout from what is installed on the device.
	 */
	protected boolean crossProm_Installed_Random[] = {	false,					false,				false,
		false,					false,				false,
		false,					false,				false,
		false,					false,				false,	
		false,					false,				false,		
		false};

	/**
	 * View ids supplied by the subclass for the icon buttons, overlay/tick images and captions.
	 * Each needs at least mTotalCrossPromAds entries, and processMoreGamesIconClick reads the
	 * first 12 buttons.
	 */
	protected int crossPromButtons[];
	protected int crossPromTick[];
	protected int crossPromText[];
	protected int crossPromSlots[];


	//START OF SHARED AIFNET CLIENT STUFF
	protected boolean mIsBound = false;
	/**
	 * Null until onServiceConnected fires, and again after a disconnect or doUnbindService, so
	 * every caller checks it first.
	 */
	protected HelperService mBoundService = null;

	/**
	 * Binding is asynchronous. Code that runs straight after doBindService still sees
	 * mBoundService as null and gets the defaults.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((HelperService.LocalBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mBoundService = null;
		}
	};

	/**
	 * Created in onStartAdsAndAnalytics and dropped in onStop, so it is rebuilt on every onStart
	 * while data use is allowed.
	 */
	public Tracker tracker = null;
	/**
	 * Source of the 1–100 roll in GetShowPopupNow.
	 */
	protected Random mRandy = new Random();


	/**
	 * Set once the user has seen the must-accept prompt. From then on the privacy dialog's No
	 * button reads Exit and closes the activity.
	 */
	boolean mPrivacy_WarnedOnce = false;


	//VIRTUAL METHODS
	public abstract String Get_MoPubBannerID_Regular();
	public abstract String Get_MoPubBannerID_Large();
	public abstract String Get_AdmobBannerID();

	public abstract String Get_MoPubInterstitialID_GooglePlay();
	public abstract String Get_MoPubInterstitialID_Amazon();
	/**
	 * May return null, in which case the interstitial runs without a listener.
	 */
	public abstract MoPubInterstitial.InterstitialAdListener Get_MoPubInterstitialListeners();

	public abstract String Get_InMobiBannerID();
	public abstract String Get_InMobiInterstitialID();

	public abstract String Get_MMTrackingID();

	/**
	 * When true, the first interstitial of a session is delayed 1800 ms instead of 50 ms.
	 */
	public abstract boolean Get_ScreenTransitions();


	public abstract Typeface GetFont();
	public abstract int GetDialogStyle();
	public abstract int GetDialogBackground();
	/**
	 * Only when this is true is an EU user without consent shown the privacy dialog.
	 */
	public abstract boolean DoPrivacyPolicy();
	public abstract boolean GetLargeAdsOk();

	/**
	 * A paid build finishes in AfterOnCreate, and most ad paths return early on it.
	 */
	public abstract boolean IsVersionPaid();
	public abstract boolean IsAmazonVersion();					//For Amazon specific things
	public abstract boolean UsesCloudSave();
	public abstract boolean UsesMultiplayer();

	public abstract String Get_AppName();

	public abstract String Get_Analytics_TrackingID();
	/**
	 * Parsed with Double.parseDouble in two places, so it must be a numeric string whenever a
	 * tracking ID is returned.
	 */
	public abstract String Get_Analytics_SampleRate();

	/**
	 * Returns the special code (1 new, 2 new version) to give a game that is not installed. The
	 * server value wins when it is positive.
	 */
	public abstract int getGameSpecificHardcodedPushes(String package_);
	/**
	 * The same listener is attached to every cross-promotion button.
	 */
	public abstract View.OnClickListener getOnClickListener();

	/**
	 * These return parameter keys for the service lookup, not percentages. The two Default_
	 * methods give the values used when the service answers -1.
	 */
	public abstract int GetAIFNET_StartPop();
	public abstract int GetAIFNET_MidPop();
	public abstract int GetAIFNET_Pop();

	public abstract int GetAIFNET_Default_StartPop();
	public abstract int GetAIFNET_Default_Pop();



	//Override with false if AppLovin is not wanted.
	public boolean useAppLovin()
	{
		return true;
	}

	/**
	 * When true, cross-promotion checks and links use the "ultimata" package variant only.
	 */
	public boolean IsAmazonUnderground()
	{
		return false;
	}


	/**
	 * Returns -1 while the service is not bound. Callers treat -1 as "no value".
	 */
	protected int GetAIFNETParameter(int param)
	{
		int result = -1;

		if (mBoundService != null)
			result = mBoundService.GetAIFNETParameter(param);

		return result;
	}

	/**
	 * False while the service is not bound.
	 */
	protected boolean GetAIFNETDownloadedThisSession()
	{
		boolean result = false;

		if (mBoundService != null)
			result = mBoundService.GetAIFNETDownloadedThisSession();

		return result;
	}

	/**
	 * 0 while unbound, meaning no special treatment.
	 */
	protected int GetSpecialMoreGamesTreatment(String package_)
	{
		int result = 0;

		if (mBoundService != null)
		{
			result = mBoundService.getMoreGamesSpecialTreatment(package_);				
		}

		return result;
	}

	/**
	 * Returns 0 for no banner, 1 for MoPub or 2 for AdMob, as acted on in GetAds. While unbound it
	 * keeps the value loaded from settings, which defaults to 1. A server popup percentage above
	 * 100 switches banners off; for example, 101 gives 0. A value of exactly 100 still leaves the
	 * network on.
	 */
	protected int GetAdNetwork()
	{
		//No ad network when the screen is too small for banners
		if (isTooSmallForBannerAds())
		{
			mAdNetwork_ = 0;
			return mAdNetwork_;
		}

		//Check if we know what adnetwork to show
		if (mBoundService != null)
		{
			mAdNetwork_ = mBoundService.GetAdNetwork();
			// Check if we should use an ad at all 
			//(if we are setting a percentage for how many users see one)
			if (GetPopupAdPercentage() > 100)
				mAdNetwork_ = 0;
		}

		return mAdNetwork_;
	}

	/**
	 * Only API 9 and above get a banner. For networks 1 and 2 any existing banner of either kind
	 * is destroyed before a new one is built. Other network values build nothing.
	 */
	protected void GetAds()
	{
		GetAdNetwork();
		boolean largeAds = GetLargeAdsOk();

		if (HelperAPIs.getAndroidVersion() >= 9)
		{
			if (mAdNetwork_ == 1)				//MoPub
			{
				if (mMoPubAdView != null)
				{
					mMoPubAdView.destroy();
					mMoPubAdView = null;
				}

				if (mAdmobAd != null)
				{
					mAdmobAd.destroy();
					mAdmobAd = null;
				}

				// The unit ID is picked by size, and mAdHeight is set here so layout code can
				// reserve the banner's height before it loads.
				mMoPubAdView = new MoPubView(mActivityContext);
				if (mMoPubAdView != null)
				{
					if (largeAds)
					{
						mAdHeight = (int) (mDensityScale * 90.0f);
						mMoPubAdView.setAdUnitId(Get_MoPubBannerID_Large());
					}
					else
					{
						mAdHeight = (int) (mDensityScale * 50.0f);
						mMoPubAdView.setAdUnitId(Get_MoPubBannerID_Regular());
					}

					mMoPubAdView.loadAd();
					mMoPubAdView.setBannerAdListener(this);
				}
			}
			else if (mAdNetwork_ == 2)			//Admob
			{
				if (mMoPubAdView != null)
				{
					mMoPubAdView.destroy();
					mMoPubAdView = null;
				}

				if (mAdmobAd != null)
				{
					mAdmobAd.destroy();
					mAdmobAd = null;
				}

				// Regular AdMob size is BANNER at 50 dp. Large switches to LEADERBOARD at 90 dp.
				// For example, with a density scale of 1.5 these are 75 and 135 pixels.
				AdSize adSize = AdSize.BANNER;
				mAdHeight = (int) (mDensityScale * 50.0f);
				if (largeAds)
				{
					mAdHeight = (int) (mDensityScale * 90.0f);
					adSize = AdSize.LEADERBOARD;
				}

				mAdmobAd = new AdView(mActivityContext);
				mAdmobAd.setAdUnitId(Get_AdmobBannerID());
				mAdmobAd.setAdSize(adSize);

				AdRequest adRequest = new AdRequest.Builder().build();
				if ((adRequest != null) && (mAdmobAd != null))
					mAdmobAd.loadAd(adRequest);
			}
		}
	}


	/**
	 * The handler has to exist before AfterOnCreate, which may post the privacy message through
	 * it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mActivityHandler = new Handler(this);
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void runAfterAIFNETConnect()
	{
	}

	/**
	 * Expects loadSettings_Base to have run, since GetOkToUseData reads the EU and consent flags
	 * it sets.
	 */
	protected void AfterOnCreate()
	{
		//SAFETY....
		if (IsVersionPaid())
		{
			Log.i("AI", "**** PAID VERSIONS SHOULDN'T BE USING THIS CLASS ****");
			finish();
		}


		//Ask permission if it's needed in this case...
		if ((!IsVersionPaid()) && (DoPrivacyPolicy()) && (!GetOkToUseData()))
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_PRIVACY), 50);
		else
			InitAdAndAnalyticsStuff();
	}

	/**
	 * Runs either straight from AfterOnCreate or from the privacy Yes button. Order: conversion
	 * tracking, AppLovin, the store-specific interstitial, InMobi IDs, the helper service, then
	 * onStartAdsAndAnalytics to cache the first interstitial and build the tracker.
	 */
	protected void InitAdAndAnalyticsStuff()
	{
		if (!GetOkToUseData())
			finish();

		if (Get_MMTrackingID() != null)
			new MMInit(this).execute();

		if (useAppLovin())
			AppLovinSdk.initializeSdk(this);

		// Amazon builds use their own interstitial unit. If the store's ID is null, no
		// interstitial is created and the popup methods return early.
		if (IsAmazonVersion())
		{
			if (Get_MoPubInterstitialID_Amazon() != null)
				mInterstitial = new MoPubInterstitial(this, Get_MoPubInterstitialID_Amazon() );
		}
		else
		{
			if (Get_MoPubInterstitialID_GooglePlay() != null)
				mInterstitial = new MoPubInterstitial(this, Get_MoPubInterstitialID_GooglePlay() );
		}

		// mInterstitial is still null here if no interstitial ID was given for this store.
		if ((mInterstitial != null) && (Get_MoPubInterstitialListeners() != null))
			mInterstitial.setInterstitialAdListener(Get_MoPubInterstitialListeners());

		InMobiBannerBase.setInMobiBannerAppId(Get_InMobiBannerID());
		InMobiInterstitialBase.setInMobiBannerAppId(Get_InMobiInterstitialID());


		//Fire up net service, not on old phones.
		if ((!IsVersionPaid()) && (HelperAPIs.getAndroidVersion() >= 8) && (Get_Analytics_TrackingID() != null))
		{
			Intent i = new Intent(getApplicationContext(), HelperService.class);
			if (i != null)
			{
				i.putExtra("uk.co.zalnovik.onlinepromo.PackageName", getPackageName());
				i.putExtra("uk.co.zalnovik.onlinepromo.AdSupport", 6);
				i.putExtra("uk.co.zalnovik.onlinepromo.DefaultURL", CONFIG_URL);

				i.putExtra("uk.co.zalnovik.onlinepromo.TrackerID", Get_Analytics_TrackingID());
				// Same parse as in onStartAdsAndAnalytics. A non-numeric sample rate throws here.
				i.putExtra("uk.co.zalnovik.onlinepromo.SampleRate", Double.parseDouble(Get_Analytics_SampleRate()) );

				//Start the AIFNET Client service
				startService(i);
				doBindService();
			}
		}

		onStartAdsAndAnalytics();
	}

	/**
	 * Writes a copy scaled to screen width into the app's external files folder as
	 * custombackground.tmp. loadBackgroundCustomImage later recognises that folder and decodes the
	 * copy directly without rescaling.
	 */
	private void storeImage(Bitmap image) {
		File pictureFile = new File(getExternalFilesDir(null), "custombackground.tmp");
		if (pictureFile == null){
			Log.d("AI", "Error creating media file, check storage permissions: ");
			return;
		} 

		try {
			Bitmap resizedBitmap = scaleToScreen(image, true);
			FileOutputStream fos = new FileOutputStream(pictureFile);
			resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos); //PNG is a lossless format, the compression factor is ignored
			fos.close();

			// Only recorded after the write and close succeed. On an exception the previous path
			// is kept.
			mCustomBackgroundPath = Uri.fromFile(pictureFile);
		} catch (FileNotFoundException e) {
			Log.d("AI", "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d("AI", "Error accessing file: " + e.getMessage());
		}  
	}


	//For cropped generation
	protected boolean allowCropping()
	{
		// True only on API 15 to 20 and on non-Amazon builds. When true, loadBackgroundCustomImage
		// skips its manual EXIF rotation.
		return ((HelperAPIs.getAndroidVersion() >= 15) && (HelperAPIs.getAndroidVersion() < 21) && (!IsAmazonVersion()));
	}
	
	

	/**
	 * Looks up the DATA column for a content Uri. It returns null if the query gives no cursor,
	 * the column is absent or there are no rows, and the cursor is closed in the finally block on
	 * every path.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
	       Cursor cursor = null;
	       try { 
	            String[] proj = { MediaStore.Images.Media.DATA };
	            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	            if (cursor == null) return null;
	            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            if ((column_index < 0) || !cursor.moveToFirst()) return null;
	            return cursor.getString(column_index);
	       } finally {
	            if (cursor != null) {
	                cursor.close();
	           }
	      }
	}
	
    //Get rotation of exif'd images
    public static int getExifRotation(String filePath) {
        // Maps the EXIF orientation tag to degrees clockwise. An absent tag, any other tag value
        // (such as the flip modes), or any exception while reading or parsing gives 0.
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            String rotation =
                    exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(rotation)) {
                switch (Integer.parseInt(rotation)) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotate = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
            }
        } catch (Exception e) { }
        return rotate;
    }

    
	/**
	 * There are two paths. A Uri inside this app's external files folder, which is the copy made
	 * by storeImage, is decoded as is. Anything else, or forceStretch, is downsampled, possibly
	 * rotated, and saved back through storeImage. The final decodes can throw
	 * FileNotFoundException to the caller.
	 */
	protected void loadBackgroundCustomImage(Uri uri, Boolean forceStretch) throws FileNotFoundException
	{
		//First free up memory used by any existing one
		if (mCustomBackground != null)
			mCustomBackground.recycle();
		mCustomBackground = null;

		if (uri != null)
		{
			boolean doStretch = forceStretch;
			
			if (!doStretch)
			{
				File filesDir = getExternalFilesDir(null);
				// storeImage records a file Uri whose string contains this folder's path, which is
				// what this check matches.
				if (!uri.toString().contains(filesDir.toString()))											//If it isn't in our own files folder
					doStretch = true;
			}

			if (doStretch)
			{
				// Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass only reads the dimensions into o.outWidth and o.outHeight,
				// without allocating pixels.
				o.inJustDecodeBounds = true;
				try 
				{
					BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, o);
				} catch (Exception e)
				{
					e.printStackTrace();
					return;
				}

				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int sizeMax = width_tmp > height_tmp ? width_tmp : height_tmp;
				// mScreenSize must already hold the screen width and height.
				int screenSizeMax = mScreenSize[0] > mScreenSize[1] ? mScreenSize[0] : mScreenSize[1];

				//Scale it as a power of two
				o.inSampleSize = sizeMax / screenSizeMax;				//Will just fix into other scaling below
				if (o.inSampleSize < 1)
					o.inSampleSize = 1;

				//Force to power of 2 samples.
				if (o.inSampleSize > 2)
				{
					int powerOn = 2;
					int powerOnPlus = powerOn*2;

					// Each pass tests one range, (2,4], (4,8], (8,16], (16,32] and (32,64], and
					// raises the factor to that range's top. A factor of 1 or 2 is left unchanged,
					// and so is anything above 64.
					for (int i=0; i<5; i++)
					{
						if ((o.inSampleSize > powerOn) && (o.inSampleSize <= powerOnPlus))
						{
							o.inSampleSize = powerOnPlus;
							break;
						}
						powerOn = powerOnPlus;
						powerOnPlus = powerOn*2;
					}
				}

				//Do the actual import
				o.inJustDecodeBounds = false;
				mCustomBackground = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, o);
				
				//It seems reading in as a stream doesn't auto get rotation, so do it manually.
				if (!allowCropping())
				{
			        //Find the file the image was loaded from
			        String fileName = getRealPathFromURI(this, uri);
			        int rotation = 0;
			        if (fileName != null)
			        	rotation = getExifRotation(fileName);
			        
			        //Rotate the file as needed
			        if ((rotation != 0) && (fileName != null))
			        {
			                Matrix matrix = new Matrix();
			                matrix.postRotate(rotation);
			                // Builds a rotated copy with filtering. The rotation matrix swaps
			                // width and height for 90 and 270 degrees.
			                mCustomBackground = Bitmap.createBitmap(mCustomBackground, 0, 0, mCustomBackground.getWidth(), mCustomBackground.getHeight(), matrix, true);
			        }
				}
				//END ROTATE
				
				if (mCustomBackground != null)
					storeImage(mCustomBackground);
			}
			else
			{
				// Full-size decode with no options, used for the app's own stored copy.
				mCustomBackground = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, null);
			}
		}
	}

	/**
	 * Subclasses override this. When it is true, GetAdNetwork returns 0 and both of the first two
	 * popup percentage methods report 100.
	 */
	protected boolean isTooSmallForBannerAds()
	{
		return false;
	}

	/**
	 * Fetches a fresh banner, then empties mainLayout and adds the banner filling it. Any other
	 * children of the container are removed.
	 */
	protected void SetupBannerAd(ViewGroup mainLayout)
	{
		if (mainLayout == null)
			return;

		GetAds();

		mainLayout.removeAllViews();

		if (mMoPubAdView != null)
		{
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			mainLayout.addView(mMoPubAdView, params);
		}
		else if (mAdmobAd != null)
		{
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			mainLayout.addView(mAdmobAd, params);  
		}	
	}

	/**
	 * Defaults on first run: consent false, network 1, counter 0. The keys match
	 * saveSettings_Base.
	 */
	public void loadSettings_Base(SharedPreferences state)
	{
		mIsEUUser = isInEU();
		mPrivacyAccepted_ = state.getBoolean("mPrivacyAccepted", false);
		
		mAdNetwork_ = state.getInt("adNetwork", 1);
		mGamesSinceLastAd = state.getInt("mGamesSinceLastAd", 0);
	}

	/**
	 * Only writes into the editor. The caller has to commit or apply it.
	 */
	public void saveSettings_Base(SharedPreferences.Editor editor)
	{
		editor.putInt("adNetwork", mAdNetwork_);
		editor.putBoolean("mPrivacyAccepted", mPrivacyAccepted_);
		editor.putInt("mGamesSinceLastAd", mGamesSinceLastAd);
	}

	/**
	 * Data use needs consent only for EU users. Everyone else is always allowed.
	 */
	protected boolean GetOkToUseData()
	{
		if (mIsEUUser)
		{
			if (mPrivacyAccepted_)
				return true;
			else return false;
		}

		return true;
	}


	//Cache an interstitial if one isn't ready yet
	protected void GetPopupAd()
	{
		if (IsVersionPaid())
			return;

		if (mInterstitial != null)
		{
			if (!mInterstitial.isReady())
			{
				Log.i("AI", "TRY TO CACHE INTERSTITIAL");
				mInterstitial.load();
			}
		}
	}


	/**
	 * The server value when bound and set, otherwise a default of 4.
	 */
	protected int GetMoreGamesFrequency()
	{
		if (mBoundService != null)
		{
			int result = mBoundService.GetAIFNETParameter(HelperService.PARAM_MGF);	
			if (result != -1) return result;
		}

		return 4;
	}	

	/**
	 * 100 when the screen is too small. When bound, the server value or, if that is -1, the
	 * subclass default. When unbound, -1.
	 */
	protected int GetPopupAdPercentage()
	{
		if (isTooSmallForBannerAds())
			return 100;

		if (mBoundService != null)
		{
			int result = mBoundService.GetAIFNETParameter(GetAIFNET_Pop());		
			if (result == -1)
				result = GetAIFNET_Default_Pop();
			return result;
		}

		return -1;
	}

	/**
	 * Same pattern as GetPopupAdPercentage, but using the start-of-session keys.
	 */
	protected int GetPopupAdPercentage_Start()
	{
		if (isTooSmallForBannerAds())
			return 100;

		if (mBoundService != null)
		{
			int result = mBoundService.GetAIFNETParameter(GetAIFNET_StartPop());		
			if (result == -1)
				result = GetAIFNET_Default_StartPop();
			return result;
		}

		return -1;	
	}

	/**
	 * There is no small-screen check here, and a missing server value becomes 0 rather than a
	 * subclass default.
	 */
	protected int GetPopupAdPercentage_AfterHand()
	{
		if (mBoundService != null)
		{
			int result = mBoundService.GetAIFNETParameter(GetAIFNET_MidPop());

			if (result == -1)
				result = 0;

			return result;
		}

		return -1;	
	}


	/**
	 * True only when bound and the server parameter is positive.
	 */
	protected boolean GetStopAdBlocking()
	{
		if (mBoundService != null)
		{
			int result = mBoundService.GetAIFNETParameter(HelperService.PARAM_KBLK);
			if (result > 0)
				return true;
		}

		return false;
	}

	/**
	 * True only when bound and the server parameter is positive.
	 */
	protected boolean GetShowPaidLink()
	{
		if (mBoundService != null)
		{
			int result = mBoundService.GetAIFNETParameter(HelperService.PARAM_PAID);
			if (result > 0)
				return true;
		}

		return false;
	}


	/**
	 * The chance is picked by context: start wins over mid, and otherwise the general rate is
	 * used. Returns false while unbound.
	 */
	protected boolean GetShowPopupNow(boolean start, boolean mid)
	{
		if (mBoundService != null)
		{
			int chance = -1;

			if (start)
				chance = GetPopupAdPercentage_Start();
			else if (mid)
				chance = GetPopupAdPercentage_AfterHand();
			else chance = GetPopupAdPercentage();

			// The roll is 1 to 100, so randProp is 1 when roll ≤ chance. For example, chance 30
			// with roll 27 gives 1 and roll 31 gives 0. Chance 0 always gives 0, and 100 or more
			// always gives 1. The service's eng_GetShowPopupNow makes the final decision from both
			// values.
			int random = mRandy.nextInt(100) + 1;
			int randProp = (random <= chance) ? 1 : 0;

			return mBoundService.eng_GetShowPopupNow(chance, randProp) == 1;
		}

		return false;
	}


	/**
	 * When the roll says show but nothing is cached, a load is started so an ad can be ready at
	 * the next opportunity instead of waiting now.
	 */
	protected void ShowPopupAd(boolean isFirest, boolean start, boolean mid)
	{
		if (IsVersionPaid())
			return;

		if (mInterstitial == null)
			return;

		if (GetShowPopupNow(start, mid))
		{
			if (mInterstitial.isReady())
			{
				Log.i("AI", "INTERSTITIAL CACHED, SO SHOW");
				// Showing goes through the handler, which checks isReady again when the delay
				// ends.
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_INTERSTITIAL), (isFirest && Get_ScreenTransitions()) ? 1800 : 50);
			}
			else
			{
				Log.i("AI", "INTERSTITIAL NOT CACHED YET");
				GetPopupAd();
			}
		}
		else
		{
			Log.i("AI", "DONT SHOW INTERSTITIAL THIS TIME");
		}
	}

	protected MoPubInterstitial getInterstitial()
	{
		return mInterstitial;
	}


	/**
	 * A successful MoPub banner load resets the games-since-ad counter.
	 */
	public void onBannerLoaded(MoPubView banner) 
	{
		mGamesSinceLastAd = 0;
	}

	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) 
	{
	}
	public void onBannerClicked(MoPubView banner) 
	{

	}
	public void onBannerExpanded(MoPubView banner) 
	{
	}
	public void onBannerCollapsed(MoPubView banner) 
	{
	}




	/**
	 * True only when the package has a launch intent that resolves to at least one activity. Any
	 * exception from the package manager counts as not installed.
	 */
	protected static boolean packageIsInstalled(String package_, Context context)
	{
		try
		{
			//get a list of installed apps.
			PackageManager pm = context.getPackageManager();

			Intent mIntent = pm.getLaunchIntentForPackage(package_);
			if (mIntent != null)
			{
				List<ResolveInfo> list = pm.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0)
					return true;
			}
		}
		catch (Exception e)
		{
		}

		return false;
	}


	/**
	 * Swaps the two entries in all five parallel arrays so each index stays consistent. Equal
	 * positions leave everything unchanged.
	 */
	public void swapIcon(int positionA, int positionB)
	{
		int temp;
		String tempS;
		boolean tempB;

		temp = crossProm_Images_Random[positionA];
		crossProm_Images_Random[positionA] = crossProm_Images_Random[positionB];
		crossProm_Images_Random[positionB] = temp;

		tempS = crossProm_Name_Random[positionA];
		crossProm_Name_Random[positionA] = crossProm_Name_Random[positionB];
		crossProm_Name_Random[positionB] = tempS;

		tempS = crossProm_Package_Random[positionA];
		crossProm_Package_Random[positionA] = crossProm_Package_Random[positionB];
		crossProm_Package_Random[positionB] = tempS;

		temp = crossProm_Special_Random[positionA];
		crossProm_Special_Random[positionA] = crossProm_Special_Random[positionB];
		crossProm_Special_Random[positionB] = temp;

		tempB = crossProm_Installed_Random[positionA];
		crossProm_Installed_Random[positionA] = crossProm_Installed_Random[positionB];
		crossProm_Installed_Random[positionB] = tempB;
	}




/**
 * In order, it sets installed and special codes for each game, shuffles, pulls hidden specials
 * into view, on Amazon pushes three games to the end, then binds the first mTotalCrossPromAds
 * entries to their views.
 */
protected void prepareMoreGamesLayout()
	{
		int specials = 0;
	
		//Set up the Images and install ticks
		for (int i=0; i<crossProm_Images_Random.length; i++)
		{
			String packageDesired = "uk.co.zalnovik." + crossProm_Package_Random[i]; 

			// Installed is reset each time, so uninstalling a game clears its tick on the next
			// call.
			crossProm_Installed_Random[i] = false;		//default state for when you buy a sister ap etc.
			if (IsAmazonUnderground())
			{
				// Underground builds only look for the "ultimata" edition.
				if (packageIsInstalled(packageDesired + "ultimata", this))
					crossProm_Installed_Random[i] = true;				
			}
			else
			{
				if (packageIsInstalled(packageDesired, this))
					crossProm_Installed_Random[i] = true;
				else 
				{
					if (packageIsInstalled(packageDesired + "free", this))
						crossProm_Installed_Random[i] = true;
					else 
					{
						// Only games with neither edition installed get a hard-coded special code,
						// and a positive server code replaces it.
						crossProm_Special_Random[i] = getGameSpecificHardcodedPushes(packageDesired);

						//Or use server version
						int hr = GetSpecialMoreGamesTreatment(packageDesired + "free");

						if (hr > 0)
							crossProm_Special_Random[i] = hr;
					}
				}
			}

			// The running app is marked 3 whether it is the plain or the "free" package. For
			// example, running the "free" chess edition marks the chess entry 3.
			if (getPackageName().contentEquals(packageDesired))
				crossProm_Special_Random[i] = 3;
			else if (getPackageName().contentEquals(packageDesired + "free"))
				crossProm_Special_Random[i] = 3;

			if (crossProm_Special_Random[i] > 0)
				specials++;
		}

		//Now shuffle, two swaps per element
		Random rand = new Random();
		// Thirty-two random swaps for 16 entries. An index may be swapped with itself.
		for (int w=0; w<crossProm_Images_Random.length*2; w++)
		{
			swapIcon(rand.nextInt(crossProm_Images_Random.length), rand.nextInt(crossProm_Images_Random.length));	
		}

		//Do some work on displaying "special" icons
		for (int i=mTotalCrossPromAds; i<crossProm_Images_Random.length; i++)
		{
			//If this one is a special, then fill it in
			if (crossProm_Special_Random[i] > 0)
			{
				//Find first instance with plain icon and swap
				for (int w=0; w<mTotalCrossPromAds; w++)
				{
					if (crossProm_Special_Random[w] == 0)
					{
						swapIcon(i, w);
						break;
					}
				}
			}
		}		

		// Each match is swapped into its own place at the end: the last, the one before and the
		// one before that.
		if (IsAmazonVersion())								//on Amazon move these to the end
		{
			// The search stops before the last index, so a game already at its target position is
			// not swapped away. With the default of 12 displayed slots, positions 13 to 15 are
			// never shown.
			for (int i=0; i<crossProm_Images_Random.length-1; i++)
			{
				if (crossProm_Package_Random[i].contentEquals("stickyblocks"))
				{
					swapIcon(i, crossProm_Images_Random.length-1);
					break;
				}
			}

			for (int i=0; i<crossProm_Images_Random.length-1; i++)
			{
				if (crossProm_Package_Random[i].contentEquals("tictactoe"))
				{
					swapIcon(i, crossProm_Images_Random.length-2);
					break;
				}
			}

			for (int i=0; i<crossProm_Images_Random.length-1; i++)
			{
				if (crossProm_Package_Random[i].contentEquals("gomoku"))
				{
					swapIcon(i, crossProm_Images_Random.length-3);
					break;
				}
			}
		}		

		//NOW DISPLAY
		for (int i=0; i<mTotalCrossPromAds; i++)
		{
			// Each id in the three view-id arrays must resolve to a view in the current layout, or
			// these casts and calls fail.
			ImageButton im = (ImageButton)findViewById(crossPromButtons[i]);
			im.setImageResource(crossProm_Images_Random[i]);
			im.setOnClickListener(getOnClickListener());
			((TextView)findViewById(crossPromText[i])).setText(crossProm_Name_Random[i]);
			if (GetFont() != null)
				((TextView)findViewById(crossPromText[i])).setTypeface(GetFont(), Typeface.BOLD);

			boolean doAnimate = false;
			
			if (crossProm_Installed_Random[i])
			{
				findViewById(crossPromTick[i]).setVisibility(View.VISIBLE); 
				// setAlpha(int) takes 0 to 255, so 70 draws installed games faint behind their
				// tick.
				im.setAlpha(70);				//Set fainter
			}
			else
			{
				// Codes 1 and 2 replace the tick image with an overlay and pulse it. Codes 0 and 3
				// fall to the last branch with the overlay hidden.
				if (crossProm_Special_Random[i] == 1)
				{
					findViewById(crossPromTick[i]).setVisibility(View.VISIBLE); 
					((ImageView)findViewById(crossPromTick[i])).setImageResource(R.drawable.icon_overlay_new); 
					im.setAlpha(255);
					doAnimate = true;
				}
				else if (crossProm_Special_Random[i] == 2)
				{
					findViewById(crossPromTick[i]).setVisibility(View.VISIBLE); 
					((ImageView)findViewById(crossPromTick[i])).setImageResource(R.drawable.icon_overlay_new_version); 
					im.setAlpha(255);
					doAnimate = true;
				}
				else
				{
					findViewById(crossPromTick[i]).setVisibility(View.INVISIBLE); 			
					im.setAlpha(255);
				}
			}

			if (tracker != null)
				trackerSend("Cross Prom", "Icon show_" + String.valueOf(crossProm_Special_Random[i]), crossProm_Package_Random[i], 0);

			//Apply animation if "special"
			if (doAnimate)
			{
				// Fading to transparent while shrinking to 90% about the centre, over 1 s each way
				// and reversing forever, makes the overlay pulse. The animation is started on the
				// overlay view, not on the button.
				AnimationSet as = new AnimationSet( true );

				Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(1000);
				fadeOut.setStartTime(0);
				fadeOut.setStartOffset( 0/*start */ );
				fadeOut.setFillBefore( false );
				fadeOut.setFillAfter( false );
				fadeOut.setRepeatCount( Animation.INFINITE /* -1 */ );
				fadeOut.setRepeatMode( Animation.REVERSE );
				as.addAnimation(fadeOut);

				Animation scaleOut = new ScaleAnimation(1.0f, 0.9f, 			// Start and end values for the X axis scaling
						1.0f, 0.9f, 			// Start and end values for the Y axis scaling
						Animation.RELATIVE_TO_SELF, 0.5f, 			// Pivot point of X scaling
						Animation.RELATIVE_TO_SELF, 0.5f);
				scaleOut.setDuration(1000);
				scaleOut.setStartTime(0);
				scaleOut.setStartOffset( 0/*start */ );
				scaleOut.setFillBefore( false );
				scaleOut.setFillAfter( false );
				scaleOut.setRepeatCount( Animation.INFINITE /* -1 */ );
				scaleOut.setRepeatMode( Animation.REVERSE );
				as.addAnimation(scaleOut);

				scaleOut.setRepeatCount( Animation.INFINITE /* -1 */ );
				scaleOut.setRepeatMode( Animation.REVERSE );
				as.setStartTime(0);
				findViewById(crossPromTick[i]).startAnimation(as);
			}
		}
	}

	
	
public void processMoreGamesIconClick(int whichIcon)
	{
		int index = 0;
		// Maps the clicked view id to slot 0 to 11. An id that matches none of them falls back to
		// slot 0.
		if (whichIcon == crossPromButtons[0])
			index = 0;
		else if (whichIcon == crossPromButtons[1])
			index = 1;
		else if (whichIcon == crossPromButtons[2])
			index = 2;
		else if (whichIcon == crossPromButtons[3])
			index = 3;
		else if (whichIcon == crossPromButtons[4])
			index = 4;
		else if (whichIcon == crossPromButtons[5])
			index = 5;
		else if (whichIcon == crossPromButtons[6])
			index = 6;
		else if (whichIcon == crossPromButtons[7])
			index = 7;
		else if (whichIcon == crossPromButtons[8])
			index = 8;
		else if (whichIcon == crossPromButtons[9])
			index = 9;
		else if (whichIcon == crossPromButtons[10])
			index = 10;
		else if (whichIcon == crossPromButtons[11])
			index = 11;


		Intent intent = new Intent(Intent.ACTION_VIEW);

		// If paid version installed, it's been installed as an update of free
		String packageDesired_free = "uk.co.zalnovik." + crossProm_Package_Random[index] + "free"; 
		String packageDesired_paid = "uk.co.zalnovik." + crossProm_Package_Random[index]; 
		// By default the link points to the "free" edition on the store for this build.
		String uri = "market://details?id=uk.co.zalnovik." + crossProm_Package_Random[index] + "free";
		if (IsAmazonVersion())
			uri = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[index] + "free";

		if (IsAmazonUnderground())
		{
			packageDesired_free = "uk.co.zalnovik." + crossProm_Package_Random[index] + "ultimata";
			packageDesired_paid = "uk.co.zalnovik." + crossProm_Package_Random[index] + "ultimata";
		}


		//check to see if package name of desired package matches this package name, if so market://details
		//will show an 'update' button.
		boolean otherAppIsRunning = false;
		// If either edition is this very app, no link is opened.
		if (packageDesired_free.contentEquals(mActivityContext.getPackageName()))
			otherAppIsRunning = true;
		else if (packageDesired_paid.contentEquals(mActivityContext.getPackageName()))
			otherAppIsRunning = true;

		//Paid version installed, so link to it instead
		if (packageIsInstalled(packageDesired_paid, mActivityContext))
		{
			uri = "market://details?id=uk.co.zalnovik." + crossProm_Package_Random[index];
			if (IsAmazonVersion())
				uri = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[index];
		}


		// Underground builds always link to the "ultimata" edition, overriding the choices above.
		if (IsAmazonUnderground())
			uri = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[index] + "ultimata";

		if (otherAppIsRunning == false)
		{	
			if (tracker != null)
				trackerSend("Cross Prom", "Icon click", uri, 0);

			if (tracker != null)
				if (crossProm_Special_Random[index] > 0)
					trackerSend("Cross Prom", "Icon click_" + String.valueOf(crossProm_Special_Random[index]), uri, 0);

			// Campaign tags are appended to the store URI. For example, an app name of "Sudoku"
			// gives "&referrer=utm_source%3DSudoku%26utm_medium%3Dcrossprom".
			String adAddOn = "&referrer=utm_source%3D" + Get_AppName() + "%26utm_medium%3Dcrossprom";
			intent.setData(Uri.parse(uri + adAddOn));

			// prominently display this activity's window once started
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     

			try {
				startActivity(intent);
			} catch (Exception ex) {
				//If an exception has been thrown likely that there are no market://details etc.
			}

		}
	}


	/**
	 * Returning false lets the Handler's own handleMessage run as well, and that is empty for the
	 * plain Handler made in onCreate.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		int what = msg.what;
		switch (what)
		{
		case MESSAGE_SHOW_INTERSTITIAL:
			// Ready is checked again because the ad may have been used or expired during the post
			// delay.
			if (mInterstitial.isReady())
				mInterstitial.show();
			break;
		case MESSAGE_SHOW_PRIVACY:
			showDialog(BASE_DIALOG_PRIVACY);
			break;
		}

		return false;
	}

	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
	}	

	protected void onPause() 
	{
		super.onPause();
	}
	protected void onResume() 
	{
		super.onResume();
	}

	/**
	 * Pending delayed messages are dropped so no show or dialog fires after destruction. All ad
	 * objects are destroyed, then the service is unbound and stopped.
	 */
	protected void onDestroy() 
	{
		super.onDestroy();

		if (mActivityHandler != null) 
		{
			mActivityHandler.removeCallbacksAndMessages(null);
			mActivityHandler = null;
		}

		if (mMoPubAdView != null)
		{
			mMoPubAdView.destroy();
			mMoPubAdView = null;
		}

		if (mAdmobAd != null)
		{
			mAdmobAd.destroy();
			mAdmobAd = null;
		}

		if (mInterstitial != null)
		{
			mInterstitial.destroy();
			mInterstitial = null;	
		}	

		if ((!IsVersionPaid()) && (HelperAPIs.getAndroidVersion() >= 8))
		{
			doUnbindService();
			stopService(new Intent(getApplicationContext(), HelperService.class));
		}
	}	


	/**
	 * BIND_AUTO_CREATE creates the service if needed. mIsBound is set at once, before
	 * onServiceConnected fires.
	 */
	protected void doBindService() {
		// Establish a connection with the service.  We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		bindService(new Intent(this, HelperService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}


	/**
	 * mBoundService is cleared here because onServiceDisconnected is not called for a deliberate
	 * unbind.
	 */
	protected void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
			mBoundService = null;
		}
	}


/**
 * Called from InitAdAndAnalyticsStuff and from each onStart while data use is allowed. The tracker
 * == null check stops a second tracker being built when both run.
 */
protected void onStartAdsAndAnalytics()
	{
		GetPopupAd();

		// Get an Analytics tracker
		if ((!IsVersionPaid()) && (tracker == null) && (Get_Analytics_TrackingID() != null))
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			if (analytics != null)
			{
				tracker = analytics.newTracker(Get_Analytics_TrackingID());

				analytics.getLogger().setLogLevel(2);

				double sampleRateDouble = Double.parseDouble( Get_Analytics_SampleRate() );
				tracker.setSampleRate(sampleRateDouble);

			}
		}


	}

	/**
	 * Sends a screen-view hit for the given name. Without a tracker it does nothing.
	 */
	protected void trackerPageLog(String page)
	{
		if (tracker != null)
		{
			tracker.setScreenName(page);
			tracker.send((new HitBuilders.ScreenViewBuilder()).build());
		}	
	}

	/**
	 * Sends an event hit, with the arguments becoming category, action, label and value. Without a
	 * tracker it does nothing.
	 */
	protected void trackerSend(String catagory, String description, String event, int data)
	{
		if (tracker != null)
		{
			tracker.send( 
					(new HitBuilders.EventBuilder())
					.setCategory(catagory)
					.setAction(description)
					.setLabel(event)
					.setValue(data)
					.build()); 
		}
	}

	/**
	 * Dropping the tracker here makes onStart build a new one.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		if ((!IsVersionPaid()) && (tracker != null))
		{
			tracker = null;
		}	
	}



	/**
	 * For an EU user who has not consented, this skips ads and analytics until the privacy Yes
	 * button runs init.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();

		if (GetOkToUseData())
			onStartAdsAndAnalytics();
	}



	//*********************************************************
	//		DIALOGS
	//*********************************************************




	protected Dialog onCreateDialog_Base(final int id) 
	{		
		// Returns null for any id other than the two base dialogs, so a subclass's onCreateDialog
		// can fall through to it.
		Dialog dialog = null;

		switch(id) 
		{
		case BASE_DIALOG_PRIVACY:
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_privacy);
			// Both dialogs are non-cancellable, so the user can only leave through their buttons.
			dialog.setCancelable(false);

			((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());

			//Apply custom fonts if applicable
			if (GetFont() != null)
			{
				((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
				((TextView)dialog.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
			}

			((TextView)dialog.findViewById(R.id.Text_Privacy)).setMovementMethod(LinkMovementMethod.getInstance());
			break;
		case BASE_DIALOG_PRIVACY_MUST_ACCEPT:
			dialog = new Dialog(this, GetDialogStyle());
			dialog.setContentView(R.layout.dialog_privacy_prompt);
			dialog.setCancelable(false);

			((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());

			//Apply custom fonts if applicable
			if (GetFont() != null)
			{
				((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
			}

			break;
		}		

		if (dialog != null)
		{
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					removeDialog(id);
				}
			});

			switch(id) 
			{
			// The flow is: No the first time brings up the must-accept prompt, whose Continue
			// reopens this dialog. No a second time closes the activity. removeDialog rather than
			// dismiss forces the dialog to be rebuilt on the next show, which is how the
			// relabelled No button appears.
			case BASE_DIALOG_PRIVACY:
				//Change the no button text on repeat so they can escape
				if (mPrivacy_WarnedOnce)
					((Button)dialog.findViewById(R.id.NoButton)).setText(R.string.exit);
				else ((Button)dialog.findViewById(R.id.NoButton)).setText(R.string.no);

				((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								removeDialog(id);

								// Consent is only kept in memory here. It is stored on the next
								// saveSettings_Base.
								mPrivacyAccepted_ = true;
								InitAdAndAnalyticsStuff();
							}
						}
						);
				((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								//Get a quick exit if they ever hit no a second time ..
								if (mPrivacy_WarnedOnce)
									finish();
								else
								{
									removeDialog(id);

									showDialog(BASE_DIALOG_PRIVACY_MUST_ACCEPT);
								}
							}
						}
						);
				break;
			case BASE_DIALOG_PRIVACY_MUST_ACCEPT:
				((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.must_accept));

				((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								removeDialog(id);
								mPrivacy_WarnedOnce = true;
								showDialog(BASE_DIALOG_PRIVACY);
							}
						}
						);
				break;
			}
		}

		return dialog;
	}

	
	/**
	 * The checks run in order: SIM country, network country (skipped on CDMA phones), then two
	 * time-zone IDs containing "euro". The first match returns true. Otherwise the uncertain flag
	 * is returned, so any doubt counts as EU.
	 */
	protected boolean isInEU()
	{
		List<String> europeanUnionCountries = new ArrayList<String>();
		europeanUnionCountries.add("AT");
		europeanUnionCountries.add("BE");
		europeanUnionCountries.add("BG");
		europeanUnionCountries.add("HR");
		europeanUnionCountries.add("CY");
		europeanUnionCountries.add("CZ");
		europeanUnionCountries.add("DK");
		europeanUnionCountries.add("EE");
		europeanUnionCountries.add("FI");
		europeanUnionCountries.add("FR");
		europeanUnionCountries.add("GF");
		europeanUnionCountries.add("PF");
		europeanUnionCountries.add("TF");
		europeanUnionCountries.add("DE");
		europeanUnionCountries.add("GR");
		europeanUnionCountries.add("HU");
		europeanUnionCountries.add("IE");
		europeanUnionCountries.add("IT");
		europeanUnionCountries.add("LV");
		europeanUnionCountries.add("LT");
		europeanUnionCountries.add("LU");
		europeanUnionCountries.add("MT");
		europeanUnionCountries.add("NL");
		europeanUnionCountries.add("PL");
		europeanUnionCountries.add("PT");
		europeanUnionCountries.add("RO");
		europeanUnionCountries.add("SK");
		europeanUnionCountries.add("SI");
		europeanUnionCountries.add("ES");
		europeanUnionCountries.add("SE");
		europeanUnionCountries.add("ES");
		europeanUnionCountries.add("GB");

		String simCountry = "";
		//Stays uncertain if the SIM can't be read
		boolean uncertain = true;

		try {
			simCountry = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
			
			if ((simCountry != null) && (simCountry.length() == 2)) // SIM country code is available
			{
				simCountry = simCountry.toUpperCase();
				for (int i = 0; i < europeanUnionCountries.size(); i++)
				{                    
					if (europeanUnionCountries.get(i).equalsIgnoreCase(simCountry))
					{
						Log.i("AI", "is EU User (sim)");
						return true;
					}
				}
			}
			uncertain = false;
		}
		catch (Exception e)
		{						
		}

		try {
			
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			{
				String contryCode2Words = tm.getNetworkCountryIso();
				if ((contryCode2Words != null) && (contryCode2Words.length() == 2))
				{
					contryCode2Words = contryCode2Words.toUpperCase();
					for (int i = 0; i < europeanUnionCountries.size(); i++)
					{                    
						if (europeanUnionCountries.get(i).equalsIgnoreCase(contryCode2Words))
						{
							Log.i("AI", "is EU User (net)");
							return true;
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			uncertain = true;
		}
		
		//Look for time zone (any around Europe)
		try {
			String currentTimeZoneAsString = TimeZone.getDefault().getID().toLowerCase(); 
			// IDs such as "Europe/London" lowercase to a string containing "euro". Short IDs are
			// treated as unknown.
			if (currentTimeZoneAsString.length() >= 10)
			{
				if (currentTimeZoneAsString.contains("euro") == true)
				{
					Log.i("AI", "is EU User (time)");
					return true;
				}
			}
			else uncertain = true;
		}
		catch (Exception e)
		{
			uncertain = true;           
		}

		try {
			String currentTimeZoneAsString = Calendar.getInstance().getTimeZone().getID().toLowerCase();
			if (currentTimeZoneAsString.length() >= 10)
			{
				if (currentTimeZoneAsString.contains("euro") == true)
				{
					Log.i("AI", "is EU User (time)");
					return true;
				}
			}
			else uncertain = true;
		}
		catch (Exception e)
		{
			uncertain = true;           
		}
		
		
		if (uncertain)
			Log.i("AI", "is EU User (err)");

		return uncertain;
	}

//Scale a given bitmap (usually where people have specified a background image)
public Bitmap scaleToScreen(Bitmap image, boolean scaleUp)
{
	// Scales to the screen width and keeps the aspect ratio. For example, a 3000×2000 image on a
	// 1080-wide screen has a ratio of 1.5 and gives 1080×720. The scaleUp argument is passed as
	// the filter flag.
	float ratio = (float) image.getWidth() / (float) image.getHeight();
	int scaledWidth = mScreenSize[0];
	int scaledHeight = (int) ((float)scaledWidth / ratio);

	return Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, scaleUp);     
}

}
