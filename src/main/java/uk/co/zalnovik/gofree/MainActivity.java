/*
 * Sets up the game's main screen on top of AIFBase and answers the base class's questions about
 * this app. onCreate counts the run, loads and re-saves the shared settings, and inflates the
 * layout. It then hands the base class the twelve more-games button, tick and text ids and finally
 * calls AfterOnCreate. The long tail of overrides returns this app's fixed ids, names, resources
 * and feature switches, many of them false or null. Settings are written to the default
 * SharedPreferences both in onCreate and in onPause, so the run counter and the base settings are
 * stored together.
 */
package uk.co.zalnovik.gofree;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import uk.co.zalnovik.aifbase.AIFBase;
import uk.co.zalnovik.aifbase_core.SfxContainer;

/**
 * The app's start: the main screen with the more-games grid and the ad container, set going
 * through the base activities the way the game's own activity does.
 */
public class MainActivity extends AIFBase
{
	// the value initGoogleServices works out for uk.co.zalnovik.gofree
	private static final long PACKAGE_ID = 134217727L;

	// sfx.pak holds 16-bit mono PCM at this rate
	private static final int SFX_SAMPLE_RATE = 22050;

	/**
	 * How many times onCreate has run across launches, read from "mRunCounter" and raised by one
	 * before anything uses it, so 1 marks the first ever start.
	 */
	protected int mRunCounter = 0;

	/**
	 * Built on the first PlayButtonSFX call and reused afterwards; stays null until then, or while
	 * reading the sound keeps throwing.
	 */
	private AudioTrack mButtonSound = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Stored in base-class fields before any base method below is called.
		mActivityContext = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScreenSize = new int[]{metrics.widthPixels, metrics.heightPixels};

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The count is raised and saved at once, so this launch is recorded even if startup fails
		// later: a stored 4 becomes 5 here and is written straight back.
		mRunCounter = prefs.getInt("mRunCounter", 0) + 1;
		loadSettings_Base(prefs);
		SaveAppSettings();

		setContentView(R.layout.activity_main);
		// The three arrays are parallel: index i in each names the button, tick and text of the
		// same slot, so they must keep the same order and length of 12.
		crossPromButtons = new int[]{R.id.GameButton1, R.id.GameButton2, R.id.GameButton3, R.id.GameButton4, R.id.GameButton5, R.id.GameButton6,
				R.id.GameButton7, R.id.GameButton8, R.id.GameButton9, R.id.GameButton10, R.id.GameButton11, R.id.GameButton12};
		crossPromTick = new int[]{R.id.GameTick1, R.id.GameTick2, R.id.GameTick3, R.id.GameTick4, R.id.GameTick5, R.id.GameTick6,
				R.id.GameTick7, R.id.GameTick8, R.id.GameTick9, R.id.GameTick10, R.id.GameTick11, R.id.GameTick12};
		crossPromText = new int[]{R.id.GameText1, R.id.GameText2, R.id.GameText3, R.id.GameText4, R.id.GameText5, R.id.GameText6,
				R.id.GameText7, R.id.GameText8, R.id.GameText9, R.id.GameText10, R.id.GameText11, R.id.GameText12};

		// Needs setContentView first, since both views are looked up in the inflated layout.
		createPrivacyLink((ViewGroup) findViewById(R.id.MainRoot), (TextView) findViewById(R.id.Title), false, true, false);
		prepareMoreGamesLayout();

		// True only when no counter was stored before, or it was 0.
		AfterOnCreate(mRunCounter == 1, false);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the counter and the base settings if the process is killed
		// while in the background.
		SaveAppSettings();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return onCreateDialog_Base(id);
	}

	@Override
	public void SaveAppSettings()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		saveSettings_Base(editor);
		editor.putInt("mRunCounter", mRunCounter);
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
	}

	@Override
	public void resumeUI()
	{
		// Sets up the banner again in the layout's ad container each time the UI is resumed.
		SetupBannerAd((ViewGroup) findViewById(Get_AdContainerID()));
	}

	@Override
	public void PlayButtonSFX()
	{
		try
		{
			// Built once as a MODE_STATIC track whose buffer is exactly the sound's byte length,
			// so the data written here stays in it for every later play.
			if (mButtonSound == null)
			{
				byte[] sound = new SfxContainer(this).getSound("button");
				mButtonSound = new AudioTrack(AudioManager.STREAM_MUSIC, SFX_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, sound.length, AudioTrack.MODE_STATIC);
				mButtonSound.write(sound, 0, sound.length);
			}
			// stop then reloadStaticData rewinds the static track to its start, so a click while
			// the sound is still playing starts it over.
			mButtonSound.stop();
			mButtonSound.reloadStaticData();
			mButtonSound.play();
		}
		catch (IOException e)
		{
			// A failed read leaves mButtonSound null, so the next click tries to build it again.
			Log.e("AIFACTORYLOG", "button sound not played: " + e.getMessage());
		}
	}

	@Override
	public View.OnClickListener getOnClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Any view given this listener is routed by its id to the base class's more-games
				// handling.
				processMoreGamesIconClick(view.getId());
			}
		};
	}

	@Override
	public long GetPKID()
	{
		return PACKAGE_ID;
	}

	@Override
	public int GetRunCounter()
	{
		return mRunCounter;
	}

	@Override
	public int Get_AdContainerID()
	{
		return R.id.AdContainer;
	}

	@Override
	public int GetDialogStyle()
	{
		return R.style.DialogStyle;
	}

	@Override
	public int GetDialogBackground()
	{
		return R.drawable.dialog_background;
	}

	@Override
	public String Get_AppName()
	{
		return "gofree";
	}

	@Override
	public String Get_AppTitle()
	{
		return getString(R.string.app_name);
	}

	@Override
	public String Get_AppName_OldAndNew(int userIndex)
	{
		// userIndex is not used: every index gets the current title.
		return Get_AppTitle();
	}

	@Override
	protected String getRateMeText()
	{
		return getString(R.string.rate_me);
	}

	@Override
	public String Get_Analytics_SampleRate()
	{
		return "100";
	}

	@Override
	public String Get_BannerID()
	{
		return "gofree_banner";
	}

	@Override
	public String Get_BannerID_Amazon()
	{
		return "gofree_banner_amazon";
	}

	@Override
	public String Get_BannerID_GP_MediumTablet()
	{
		return "gofree_banner_tablet";
	}

	@Override
	public String Get_InterstitialID()
	{
		return "gofree_interstitial";
	}

	@Override
	public String Get_InterstitialID_Amazon()
	{
		return "gofree_interstitial_amazon";
	}

	@Override
	public String Get_AdmobBannerID()
	{
		return "gofree_admob_banner";
	}

	@Override
	public String Get_AdmobInterstitialID()
	{
		return "gofree_admob_interstitial";
	}

	@Override
	public String Get_Analytics_TrackingID()
	{
		return null;
	}

	@Override
	public String Get_VungleAppID()
	{
		return null;
	}

	@Override
	protected String Get_PublicKey_PaidVersion()
	{
		return null;
	}

	@Override
	protected byte[] Get_Salt()
	{
		return null;
	}

	@Override
	public Typeface GetFont()
	{
		return null;
	}

	@Override
	public int GetAIFNET_Default_Pop()
	{
		return 100;
	}

	@Override
	public int GetAIFNET_Default_StartPop()
	{
		return 100;
	}

	@Override
	public boolean GetAIFNET_AreWeAtStartOfApp()
	{
		return true;
	}

	@Override
	public boolean DoPrivacyPolicy()
	{
		return true;
	}

	@Override
	public boolean GetAppAboutToShowCrossPromotionScreen()
	{
		return false;
	}

	@Override
	public boolean GetLargeAdsOk()
	{
		return false;
	}

	@Override
	public boolean Get_TargettingChildren()
	{
		return false;
	}

	@Override
	public boolean NeedsLicenceCheck()
	{
		return false;
	}

	@Override
	public boolean IsAmazonVersion()
	{
		return false;
	}

	@Override
	public boolean UsesCloudSave()
	{
		return false;
	}

	@Override
	public boolean Get_ScreenTransitions()
	{
		return false;
	}

	@Override
	protected boolean usingNewPermissionSystemForExternalStorage()
	{
		return false;
	}

	@Override
	protected boolean attemptInternalStatsLoad()
	{
		return false;
	}

	@Override
	protected boolean areThereExistingInternalStatsLogged()
	{
		return false;
	}

	@Override
	protected void responseToRestoreOldStats(boolean accepted)
	{
	}

	@Override
	public void BannerAdLoaded_Specific()
	{
	}

	@Override
	public void ShowActionBar(boolean ShowTitle)
	{
	}

	@Override
	public void HideActionBar()
	{
	}
}
