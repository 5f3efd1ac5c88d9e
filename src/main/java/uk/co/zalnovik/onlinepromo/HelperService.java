/*
 * Acts as a bound and started Android service that fetches a promotion configuration file, has a
 * native library parse it, and then answers the host game's questions about ad networks, tuning
 * parameters, cross-promotion popups and update prompts. onStartCommand restores persisted
 * counters from the "HelperService" preferences and reads the caller's extras. It then processes
 * the previously saved file and either starts a DownloadFile task or calls postProcessActions
 * directly. postProcessActions copies values out of the native engine into Java fields and saves
 * state. GetBanner and showNewVersionPopup read those fields and launch OnlinePromoDialog.
 * Instance fields are shared between the main thread, the AsyncTask callbacks and bound clients,
 * so most methods assume the startup sequence has already run.
 */
package uk.co.zalnovik.onlinepromo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

/**
 * Clients bind through LocalBinder and call the public methods directly. The service must also be
 * started, because all setup happens in onStartCommand rather than onCreate.
 */
public class HelperService extends Service {

	//logging
	private boolean loggingOn=false;

	/**
	 * Returned by every onBind call, so all bound clients share this one binder instance.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * In-process binder that hands back the service object itself. It therefore only works for
	 * clients running in the same process as the service.
	 */
	public class LocalBinder extends Binder {
		public HelperService getService() {
			return HelperService.this;
		}
	}

    // Load the library from the native
    static {
        // Runs once when the class is initialised, before any eng_ method can be called. If the
        // library cannot be loaded, class initialisation fails with an UnsatisfiedLinkError.
        System.loadLibrary("onlinepromo");
    }
    
    // native
    public native int eng_GetShowPopupNow(int game, int type);
    
    /**
     * Takes the file path as ASCII bytes. Callers treat the result as 1 for parsed, 0 for failed
     * and 2 for a kill request that wipes all stored files.
     */
    private native int eng_ProcessPromoFile(byte[] name);
    private native int  eng_GetAdNetwork(int game,int offline);
    private native byte[]  eng_GetNetHost();
    /**
     * Callers treat a negative result as "key not present in the file" and fall back to another
     * key or to a default.
     */
    private native int  eng_GetParameter(byte[] name);
    /**
     * Returns raw bytes that callers turn into a String with EncodingUtils.getAsciiString.
     */
    private native byte[]  eng_GetStringParameter(byte[] name);
    private native int  eng_GetTimeBeforeRefresh();
    private native int  eng_GetTimeBeforeRefreshGraphics();
    private native byte[] eng_GetGraphicHost();
    /**
     * Returns 1 when a popup should be shown for this moment. The updated delay values are read
     * back afterwards through eng_GetBanner_Delays.
     */
    private native int eng_GetBanner(int nSeed,int game,int nStore,int nMoment, int [] delays,
    		byte [] cAppsInstalled,int nTotalPops,int nTotalClicks,byte [] cAppsClicked,int nTerritory);
    /**
     * This group of accessors describes the banner picked by the most recent eng_GetBanner call,
     * and GetBanner reads them only after that call returned 1.
     */
    private native byte[] eng_GetBanner_Text();
    private native byte[] eng_GetBanner_Code();
    private native byte[] eng_GetBanner_Button();
    private native byte[] eng_GetBanner_Image();
    private native byte[] eng_GetBanner_Link();
    private native int eng_GetBanner_Version();
    private native int [] eng_GetBanner_Delays();
    // end native


	private boolean mPromoFileAvailable_Old = false;
	/**
	 * Becomes true only after a download in this session completes successfully, and is cleared
	 * again by the kill path.
	 */
	private boolean mPromoFileAvailable = false;
    private File mRootDataFolder = null;
    /**
     * A.new is the download target and B.current is the last file that parsed well; a successful
     * parse renames the first onto the second.
     */
    private File mPromoFile = null;
    private File mPromoFile_Old = null;
    private File mLatestPromoFile = null;
    /**
     * One letter per installed app, as built by findInstalledApps: upper case for a paid edition,
     * lower case for a free one.
     */
    private String mAppsInstalled = "";
    private String mCallerPackage = null;
    private String mDefaultURL = null;
    private int mAdSupport = 1;
    private String mTrackerID = null;
    private int mCallerAppID = 0;
    /**
     * Stays '-' until onStartCommand assigns 'i' or the caller's letter. It feeds the "V<letter>"
     * keys and the "?<letter>?" matching in getSpecialAdMode.
     */
    private char mCallerAppLetter = '-';
    private String mAppName = null;
    private double mAnalyticsSampleRate = 100.0;

    /**
     * These arrays hold at most 10 release notes in parallel. Each weight is version plus
     * importance*10000, so more important notes sort ahead of newer ones.
     */
    private String []mVersionStrings = new String[10];
    private int []mVersionStrings_Weight = new int[10];
    private int mVersionStringCount = 0;
    /**
     * 0 for normal notes, 1 when any note starts with '*', and 2 when any starts with '#'; the
     * highest value found across the notes is kept.
     */
    private int mVersionPromptImportance = 0;
    private int mVersionLatestAvailable = -1;
    private boolean mVersion_ShownThisStartup = false;
    private boolean mVersion_LatestOnGooglePlay = false;
    private boolean mVersion_LatestOnAmazon = false;
    /**
     * Read from the "V<letter>A::" key. A negative value, meaning the key is missing, lets every
     * Android version pass the check in needToShowNewVersionPopup.
     */
    private int mVersionMinimumAndroidVersion = 1;


    /**
     * The string and its ASCII bytes are rebuilt together by getClickedList. The bytes are what
     * gets passed to eng_GetBanner.
     */
    private String mClicksMade = "";
    private byte []mClicksMadeByte = new byte[64];
    /**
     * These fields hold the text, code, button, image name and link of the last banner or update
     * prompt; they are overwritten on each popup.
     */
    private String mBannerText = null;
    private String mCodeText = null;
    private String mButtonText = null;
    private String mGraphic = null;
    private String mAppLink = null;

    /**
     * Five values persisted as delay1..delay4 and lastbanner. They are handed to eng_GetBanner,
     * and the array is then replaced by the one eng_GetBanner_Delays returns, which must also have
     * at least five elements.
     */
    private int []mDelays = new int[5];

    /**
     * Download backoff. The preset doubles after each failure (0 becomes 1, then 2, then 4) and
     * halves after a success. On failure the count is set to the preset and then drops by one per
     * eligible startup; a download is only tried when the count is 0. For example, after three
     * failures in a row the preset and count are both 4, so the next four eligible startups skip
     * the download.
     */
    private int mBackoffPreset = 0;
    private int mBackoffCount = 0;

    /**
     * postProcessActions resets the first field to ADNETWORK_MOPUB, and the second comes from the
     * file's ADNET_ keys with a fallback to ADNETWORK_MAX. Both are persisted.
     */
    private int mAdNetwork = ADNETWORK_MOPUB;
    private int mAdNetwork_Dual_New = ADNETWORK_MAX;

    /**
     * Wall-clock milliseconds. These change only after a downloaded file is processed, at startup
     * for the art refresh, and in the kill path.
     */
    private long mLastDownloadTime = 0;
    private long mLastGraphicRefreshTime = 0;
    
    /**
     * Update-prompt bookkeeping. postProcessActions resets it whenever the file advertises a
     * different latest version from the last one shown.
     */
    private int mVersion_LastShownVersion = -1;
    private int mVersion_ShownCount = 0;
    private boolean mVersion_DontShowAgain = false;
    private int mVersion_QueryCount = 0;
    private int mVersion_FirstQueryStartupCounter = 0;
    /**
     * Query offsets at which a normal-importance update prompt appears. For example, if the first
     * query came at counter 5, the prompt is due at counters 5, 8, 13, 19 and so on.
     */
    private static final int mNormalNewVersionFrequency[] = new int[] { 0,3,8,14,20,26,32,38 };
    
    /**
     * 64 slots per array. Slot i/2 holds the paid app of pair i in appsToCheck and slot i/2+32 its
     * free edition. They are read from the preference keys mPopupsShown<n> and mPopupsClicked<n>.
     */
    private int [] mPopupsShown = new int[64];
    private int [] mPopupsClicked = new int[64];
    
	/**
	 * Values for the ad-network selection fields, persisted under "network" and
	 * "mAdNetwork_Dual_New".
	 */
	public static final int ADNETWORK_OFF = 0;
	public static final int ADNETWORK_MOPUB = 1;
	public static final int ADNETWORK_ADMOB = 2;
	public static final int ADNETWORK_MAX = 3;
	public static final int ADNETWORK_ADMOB_ONLY = 4;
	public static final int ADNETWORK_ADMOB_ONLY_EEA_MAX = 5;
    
    /**
     * Return values of getMoreGamesSpecialTreatment.
     */
    public static final int MOREGAMES_TREATMENT_NONE = 0;
    public static final int MOREGAMES_TREATMENT_NEW = 1;
    public static final int MOREGAMES_TREATMENT_UPDATED = 2;
    public static final int MOREGAMES_TREATMENT_SILENTPUSH = 3;
	/**
	 * Return values of getSpecialAdMode.
	 */
	public static final int SPECIAL_AD_TREATMENT_NONE = 0;
	public static final int SPECIAL_AD_TREATMENT_OFF = 1;
	public static final int SPECIAL_AD_TREATMENT_ALT = 2;    
	/**
	 * Key prefixes for per-app settings. For the chess free app the keys are "ADNET_C::" and so
	 * on, and the generic fallback is "ADNET__::" because PARAM_GENERIC is itself "_".
	 */
	private static final String PARAM_ADNET = "ADNET_";
	private static final String PARAM_ADSTART = "ADSTART_";
	private static final String PARAM_ADREPEAT = "ADREPEAT_";    
	private static final String PARAM_GENERIC = "_";

	/**
	 * The name arrays are static, so they are initialised before any instance exists and their
	 * lengths are known when these arrays are sized.
	 */
	private int []mParameters = new int[mParamNames.length];
	private String []mStringParameters = new String[mStringParamNames.length];
	
	/**
	 * -1 means no per-app or generic ADSTART_/ADREPEAT_ key was found, or postProcessActions has
	 * not run yet.
	 */
	private int mParameters_AdStart = -1;
	private int mParameters_AdRepeat = -1;

	
	/* indices into mParamNames, or into mStringParamNames for the string parameters */
	public static final int PARAM_BANNERALT = 6;
	/**
	 * The same number can mean different things depending on the accessor. For example, 5 is
	 * INTERSTOP through GetAIFNETStringParameter but CPOP through GetAIFNETParameter.
	 */
	public static final int PARAM_BANNERSTOP = 4;
	public static final int PARAM_INTERALT = 7;
	public static final int PARAM_INTERSTOP = 5;
	public static final int PARAM_CPOP = 5;
	public static final int PARAM_OPOP = 3;
	public static final int PARAM_SPOP = 6;
	public static final int PARAM_VPOP = 7;
	public static final int PARAM_BPOP = 8;
	public static final int PARAM_HPOP = 9;
	public static final int PARAM_HPOP2 = 17;    
	public static final int PARAM_KPOP = 4;
	public static final int PARAM_MGP = 2;
	public static final int PARAM_MGU = 1;
	public static final int PARAM_RPOP = 10;
	public static final int PARAM_RPOP2 = 18;
	public static final int PARAM_UPOP = 11;
	public static final int PARAM_EPOP = 12;
	public static final int PARAM_CICO = 13;
	public static final int PARAM_CICOS = 14;
	public static final int PARAM_MGF = 15;
	public static final int PARAM_SPOP2 = 16;
	public static final int PARAM_CPOPS = 20;
	public static final int PARAM_OPOPS = 21;
	public static final int PARAM_KPOPS = 22;
	public static final int PARAM_SPOPS = 23;
	public static final int PARAM_VPOPS = 24;
	public static final int PARAM_BPOPS = 25;
	public static final int PARAM_HPOPS = 26;
	public static final int PARAM_RPOPS = 27;
	public static final int PARAM_UPOPS = 28;
	public static final int PARAM_EPOPS = 29;
	public static final int PARAM_PAID = 30;
	public static final int PARAM_DATA1 = 31;
	public static final int PARAM_DATA0 = 32;
	public static final int PARAM_SPMASK = 0;
	public static final int PARAM_SPID = 1;
	public static final int PARAM_SPALL = 2;
	public static final int PARAM_SPADES_AN = 3;
	public static final int PARAM_KBLK = 19;
	public static final int PARAM_MGN = 0;
	public static final int PARAM_WEBVIEWFIX = 33;
	public static final int PARAM_RFIRST = 34;
    public static final int PARAM_RGROW = 35;    
	public static final int PARAM_SAMSBUGTABS = 36;
	public static final int PARAM_SAMSBUGALL = 37;
	public static final int PARAM_SAMSBUGTABL = 38;

    /**
     * postProcessActions fetches these keys in order, so entry i fills mParameters[i] and the
     * PARAM_ indices must match positions here.
     */
    private static final String mParamNames[] = new String[] { "SPMASK::", "SPID::", "SPALL::", "OPOP::", "KPOP::", "CPOP::", "SPOP::", "VPOP::", "BPOP::", "HPOP::", "RPOP::", "UPOP::", "EPOP::", "CICO::", "CICOS::",  "MGF::", "SPOP2::",  "HPOP2::", "RPOP2::", "KBLK::", "CPOPS::", "OPOPS::", "KPOPS::", "SPOPS::", "VPOPS::", "BPOPS::", "HPOPS::", "RPOPS::", "UPOPS::","EPOPS::", "PAID::", "DATA1::", "DATA0::", "WEBVIEWFIX::", "RFIRST::", "RGROW::", "SAMSBUGTABS::", "SAMSBUGALL::", "SAMSBUGTABL::" };
    /**
     * Entry i fills mStringParameters[i]; the PARAM_MGN..PARAM_INTERALT indices must match
     * positions here.
     */
    private static final String mStringParamNames[] = new String[] { "MGN::", "MGU::", "MGP::", "SPADES_AN::", "BANNERSTOP::", "INTERSTOP::", "BANNERALT::", "INTERALT::" };

	/**
	 * Store identifiers that callers pass to GetBanner, which forwards them to eng_GetBanner.
	 */
	public final static int STORE_GOOGLEPLAY = 1;    
	public final static int STORE_AMAZON = 2;    
	
	/**
	 * Sent to the client's Handler with a 200 ms delay once post-processing has succeeded.
	 */
	public static final int MESSAGE_AIFNET_READY = 777;

	/**
	 * Flat list of (package, letter) pairs, where "free" is appended to the package for the free
	 * edition. The final pair has an empty letter, so every loop that checks the letter's length
	 * skips it.
	 */
	public final static String[] appsToCheck = new String[] {
		"uk.co.zalnovik.chess","c", "uk.co.zalnovik.checkers","k", "uk.co.zalnovik.backgammon","b", "uk.co.zalnovik.sudoku","u",
		"uk.co.zalnovik.go","g","uk.co.zalnovik.rr","v", "uk.co.zalnovik.fial","f", "uk.co.zalnovik.moveit","m",
		"uk.co.zalnovik.spades","s", "uk.co.zalnovik.hearts","h", "uk.co.zalnovik.ginrummy","r","uk.co.zalnovik.stickyblocks","i",
		"uk.co.zalnovik.mancala","a", "uk.co.zalnovik.dominoes","d", "uk.co.zalnovik.euchre","e", "uk.co.zalnovik.shogi","j",
		"uk.co.zalnovik.cribbage","l", "uk.co.zalnovik.chinesechess","n", "uk.co.zalnovik.solitaire","o","uk.co.zalnovik.tictactoe","t",
		"uk.co.zalnovik.gomoku","y", "uk.co.zalnovik.ships","w", "uk.co.zalnovik.chinesecheckers","x","uk.co.zalnovik.doudizhou","z",
		"%22Example Studio%22","" };
	
    /**
     * Game identifiers passed to eng_GetBanner and matched as "?<id>?" in getSpecialAdMode.
     */
    public static final int GAME_MOVEIT = 0;
    public static final int GAME_BACKGAMMON = 1;
    public static final int GAME_CHESS = 2;
    public static final int GAME_GO = 3;
    public static final int GAME_REVERSI = 4;
    public static final int GAME_CHECKERS = 5;
	public static final int GAME_SUDOKU = 6;    
	public static final int GAME_FIAL = 7;    
	public static final int GAME_SPADES = 8;    
	public static final int GAME_HEARTS = 9;    
	public static final int GAME_GINRUMMY = 10;
	public static final int GAME_STICKYBLOCKS = 11;
	public static final int GAME_MANCALA = 12;    
	public static final int GAME_DOMINOES = 13;    
	public static final int GAME_EUCHRE = 14;    
	public static final int GAME_SHOGI = 15;    
	public static final int GAME_CRIBBAGE = 16;    
	public static final int GAME_CHINESECHESS = 17;    
	public static final int GAME_SOLITAIRE = 18;    
	public static final int GAME_TICTACTOE = 19;    
	public static final int GAME_BATTLESHIPS = 20;
	public static final int GAME_CHINESECHECKERS = 21;
	public static final int GAME_DOUDIZHOU = 22;
    
    /**
     * Used as indices into mBannerSeeds, which has five slots, so every moment value must lie
     * between 0 and 4.
     */
    public static final int MOMENT_STARTUP = 1;
    public static final int MOMENT_ENDOFWIN = 2;
    public static final int MOMENT_ENDOFGAME = 3;
	public static final int MOMENT_ENDOFPART = 4;
    
	/**
	 * Stays null until findInstalledApps finishes without an exception.
	 */
	private byte [] mAppsInstalledByte;

    private static final int COMMAND_INIT = 0;
    private static final int COMMAND_PROMO_QUERY = 1;

	/**
	 * Recomputed from preferences by updateClickedData before each GetBanner.
	 */
	private int mTotalPopupsShown;
	private int mTotalPopupsClicked;
	
	@Override
	public void onDestroy() {
		// Persists the current counters in case the service is torn down before the next explicit
		// save.
		saveAllData(); // just make sure
		super.onDestroy();
	}    

	/**
	 * Deletes image files in the data folder, matching .jpg, .jpeg, .gif and .png
	 * case-insensitively, so "Promo.PNG" is removed too. It does nothing when no data folder was
	 * set up.
	 */
	private void deleteAllArt() {

    	if(loggingOn)Log.i("HelperService", "************* deleteAllArt() called ");
    	if(mRootDataFolder != null) {
    		FilenameFilter artFilter = new FilenameFilter() {
    			public boolean accept(File dir, String name) {                       
    				String lowercaseName = name.toLowerCase();
    				if (lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg") || lowercaseName.endsWith(".gif") || lowercaseName.endsWith(".png")) {
    					return true;                         
    				} else {
    					return false;                     
    				}           
    			}
    		};

    		// listFiles returns null if the folder is missing or cannot be read, hence the check
    		// below.
    		File [] files = mRootDataFolder.listFiles(artFilter);

    		if(files != null) {
    			for(int i = 0; i < files.length; i++ ) {
        			// The delete result is not checked, so a file that cannot be removed is simply
        			// left in place.
        			files[i].delete();
            		if(loggingOn)Log.i("HelperService", "************* Art Deleted: "+files[i].getName());
    			}
    		}
    	}
    }
    
	// Find installed apps: upper case letter for the paid app, lower case for the free one
	private void findInstalledApps() {
		
		// Reset first so that an exception part-way through leaves only the letters found so far.
		// The byte form is only written at the end.
		mAppsInstalled = "";
		try {
	    	Long tsLong0 = System.currentTimeMillis();
			PackageManager pm = getPackageManager();
	        for(int i=0;i<appsToCheck.length;i+=2) {
	        	if(appsToCheck[i+1].length() > 0) {
		        	Intent intent = pm.getLaunchIntentForPackage(appsToCheck[i]);
		        	if(intent != null) {
			            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			            if (resolveInfo.size() > 0) {
			            	mAppsInstalled += appsToCheck[i+1].toUpperCase();
			            }
		        	}
		        	
		        	Intent intent2 = pm.getLaunchIntentForPackage(appsToCheck[i]+"free");
		        	if(intent2 != null) {
			            List<ResolveInfo> resolveInfo2 = pm.queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY);
			            if (resolveInfo2.size() > 0) {
			            	mAppsInstalled += appsToCheck[i+1];
			            }
		        	}

	        	}
	        }
	        
	        Long tsLong1 = System.currentTimeMillis()-tsLong0;
        	if(loggingOn)Log.i("HelperService", "*************** Counted "+String.valueOf(mAppsInstalled.length())+" apps in "+tsLong1+" millisecs");
        	
        	if(loggingOn)Log.i("HelperService", "*************** Apps Installed: "+mAppsInstalled);
        	
        	// trackerSend has an empty body in this class, so these calls do nothing unless a
        	// subclass overrides it.
        	trackerSend("OnlinePromo", "Num Apps Installed",  String.valueOf(mAppsInstalled.length()), mAppsInstalled.length());
        	trackerSend("OnlinePromo", "Apps Installed",  mAppsInstalled, mAppsInstalled.length());
        	// This is the form passed to the native eng_GetBanner as the installed-apps argument.
        	mAppsInstalledByte = EncodingUtils.getAsciiBytes(mAppsInstalled);
		} catch (Exception e) {
		}
	}

	/**
	 * Turns stored click counts into letters: upper case when slot i/2 (paid) has clicks and lower
	 * case when slot i/2+32 (free) has clicks. For example, clicks in slots 0 and 33 give "Ck".
	 */
	private void getClickedList() {
		
		mClicksMade = "";
		try {
	        for(int i=0;i<appsToCheck.length;i+=2) {
	        	if(appsToCheck[i+1].length() > 0) {
	        		if(mPopupsClicked[i/2] > 0) {
	        			mClicksMade += appsToCheck[i+1].toUpperCase();
	        		}
	        		if(mPopupsClicked[(i/2)+32] > 0) {
	        			mClicksMade += appsToCheck[i+1];
	        		}
	        	}
	        }
	        
        	if(loggingOn)Log.i("HelperService", "*************** Apps Clicked: "+mClicksMade);
        	
        	mClicksMadeByte = EncodingUtils.getAsciiBytes(mClicksMade);
		} catch (Exception e) {
		}
	}

	// check whether banner / interstitial ads are switched off or alternated for this game
	public int getSpecialAdMode(boolean bBanner, int callerGameID) {
		
		int ret = SPECIAL_AD_TREATMENT_NONE;
		String sBanner = mStringParameters[PARAM_BANNERSTOP];
		String sBannerAlt = mStringParameters[PARAM_BANNERALT];
		if(!bBanner) {
			sBanner = mStringParameters[PARAM_INTERSTOP];
			sBannerAlt = mStringParameters[PARAM_INTERALT];
		}
		// The '?' delimiters stop partial matches. For example, "?2?" is not found inside "?12?"
		// or "?21?", so game 2 does not pick up games 12 or 21.
		String sCGMatch = "?"+String.valueOf(callerGameID)+"?";
		String sCAALMatch = "?"+String.valueOf(mCallerAppLetter)+"?";
		
		if(sBanner != null) {
			// For example, with BANNERSTOP "?2?K?" and callerGameID 2 the result is OFF; a caller
			// whose letter is 'K' also matches.
			if(sBanner.contains(sCGMatch) || sBanner.contains(sCAALMatch)) {
				return SPECIAL_AD_TREATMENT_OFF;
			}
		}
		if(sBannerAlt != null) {
			if(sBannerAlt.contains(sCGMatch) || sBannerAlt.contains(sCAALMatch)) {
				return SPECIAL_AD_TREATMENT_ALT;
			}
		}
		return ret;

	}

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        // No setup happens here; everything is done in onStartCommand, once the caller's extras
        // are available.
        super.onCreate();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Writes the backoff, delay, timing, ad-network and version-prompt counters to the
	 * "HelperService" preferences. commit writes synchronously on the calling thread.
	 */
	public void saveAllData() {
		
	    SharedPreferences sharedPref = getSharedPreferences("HelperService",MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    
	    editor.putInt("network", mAdNetwork);
	    editor.putInt("mAdNetwork_Dual_New", mAdNetwork_Dual_New);
	    editor.putLong("lastdownloadtime", mLastDownloadTime);
	    editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
	    editor.putInt("delay1", mDelays[0]);
	    editor.putInt("delay2", mDelays[1]);
	    editor.putInt("delay3", mDelays[2]);
	    editor.putInt("delay4", mDelays[3]);
	    editor.putInt("lastbanner", mDelays[4]);
	    editor.putInt("backoff_preset", mBackoffPreset);
	    editor.putInt("backoff_count", mBackoffCount);
	    editor.putInt("mVersion_LastShownVersion", mVersion_LastShownVersion);
	    editor.putInt("mVersion_ShownCount", mVersion_ShownCount);
	    editor.putInt("mVersion_QueryCount", mVersion_QueryCount);
	    editor.putInt("mVersion_FirstQueryStartupCounter", mVersion_FirstQueryStartupCounter);
    
	    editor.commit();
		
	}
	
	/**
	 * Downloads the promo file into A.new in the background. onPostExecute then runs on the main
	 * thread to adjust the backoff, parse the file natively, rotate it to B.current and notify the
	 * client.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, Long> {
        private long m_startTime;
        
        @Override
        protected Long doInBackground(String... sURL) {
            int count;
            m_startTime = SystemClock.elapsedRealtime();
            // Reset so that results from an earlier run of the task in this service are not
            // mistaken for this one.
            mPromoFileDownloaded = false;
            mDownloadAborted = false;
            try {
                URL url = new URL(sURL[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();
                // A reported length of 0 is treated as an empty response. The task returns 0,
                // which onPostExecute counts as a failure.
                if(lengthOfFile == 0) {
                	mDownloadAborted = true;
                	return 0l;
                }
                
                Log.i("HelperService", "AIFNET attempting");

            	if(loggingOn)Log.i("HelperService", "**** Attempting to download "+lengthOfFile+" bytes from [ "+sURL[0]+" ]");
                
                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                // Overwrites any earlier A.new. The task is only started when mPromoFile is not
                // null.
                OutputStream output = new FileOutputStream(mPromoFile);
 
                byte data[] = new byte[1024];
                long total = 0;
 
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / lengthOfFile));
                    output.write(data, 0, count);
                }
                
                // Set before the streams are closed. If flush or close throws, the catch block
                // clears it again.
                mPromoFileDownloaded = true;
                output.flush();
                output.close();
                input.close();
                // Returns the byte count, for example 5120 after a 5120-byte file. Any non-zero
                // value is treated as success.
                return total;
                
            } catch (Exception e) {
            	
            	if(loggingOn)Log.e("HelperService", "**** Download aborted, or there is a download problem");
            	e.printStackTrace();
                mDownloadAborted = true;
                mPromoFileDownloaded = false;
            }
            // Reached only after an exception, so a return of 0 always means failure.
            return 0l;
 
        }
 
        @Override
        protected void onProgressUpdate(Integer... progress) {
 
            super.onProgressUpdate(progress);
        }
 
        @Override
        protected void onPostExecute(Long result) {

        	try {
        		
        	String status;
            if(result != 0) {
            	// Integer halving on success, for example 8 to 4, or 1 to 0.
            	mBackoffPreset/=2;
	        	
            	float totalTime = (float)(SystemClock.elapsedRealtime()-m_startTime) / 1000;
                status = new String("Download finished. ("+result+" bytes read in " +  totalTime  + " seconds)");
            	Log.i("AIFADS", "AIFNET DOWNLOAD COMPLETE");
            	if(mPromoFileDownloaded) {
            		mPromoFileAvailable = true;
            		mLatestPromoFile = mPromoFile;
            		trackerSend("OnlinePromo", "Net Download success",  String.valueOf((int)totalTime), (int)totalTime);

                	Log.i("HelperService", "AIFNET done");
            	}
            }
            else {
            	// Doubling from 0 starts at 1, because 0 doubled would stay 0.
            	if(mBackoffPreset==0) {
            		mBackoffPreset=1;
            	} else {
            		mBackoffPreset*=2;
            	}
            	// Makes the next startups, as many as the preset, skip the download before another
            	// attempt.
            	mBackoffCount=mBackoffPreset;
            	status = new String("Download failed!");
        		trackerSend("OnlinePromo", "Net Download failure", null, 0);

            	Log.i("HelperService", "AIFNET fail");
            }
        	if(loggingOn)Log.i("HelperService", "****** "+status);
        	if(loggingOn)Log.i("HelperService", "****** Backoff Preset = "+String.valueOf(mBackoffPreset));
        	if(loggingOn)Log.i("HelperService", "****** Backoff Count = "+String.valueOf(mBackoffCount));

            // True only if a download succeeded in this session. Otherwise the else branch carries
            // on with whatever the startup parse produced.
            if(mPromoFileAvailable) {
            	if(mPromoFileDownloaded) {
            		// Overwrites the startup parse result, so later checks of mPromoFileProcessed
            		// refer to the new file.
            		mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mLatestPromoFile.getPath()));
            	}
            	if(mPromoFileProcessed == 1) {
            		if(loggingOn)Log.i("HelperService", "****** eng_ProcessPromoFile success");
            		if(mPromoFileAvailable_Old) {
            			mPromoFile_Old.delete();
                		if(loggingOn)Log.i("HelperService", "****** old file deleted");
            		}
                    // The new file becomes B.current so the next startup parses it. The result of
                    // renameTo is not checked.
                    mPromoFile.renameTo(mPromoFile_Old); // make new file old file
                	// true makes postProcessActions record the download time, which restarts the
                	// refresh interval.
                	postProcessActions(true);
            	} else if(mPromoFileProcessed == 0) {

            		if(loggingOn)Log.e("HelperService", "****** eng_ProcessPromoFile failed");
                	if(mPromoFileAvailable_Old) {
                		
                		// see if old file can be used instead
                		mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mPromoFile_Old.getPath()));
                		if(mPromoFileProcessed == 1) {
                			if(loggingOn)Log.i("HelperService", "****** eng_ProcessPromoFile success with old version");
                        	postProcessActions(false);
                		} else {
                			if(loggingOn)Log.e("HelperService", "****** eng_ProcessPromoFile failed with old version too");
                		}
                	}
            	} else if(mPromoFileProcessed == 2) {
            		
            		// KILL detected
            		if(loggingOn)Log.w("HelperService", "****** KILL detected");
                	// Kill request: stored files and art are removed and the state is reset to
                	// defaults. postProcessActions is not called, so no ready message is triggered
                	// by this path.
                	if(mPromoFileAvailable_Old) {
                		mPromoFile_Old.delete();
                		mPromoFileAvailable_Old = false;
                	}
            		if(mPromoFileAvailable) {
                		mPromoFile.delete();
            			mPromoFileAvailable = false;
            		}
            		deleteAllArt();
                    mPromoFileDownloaded = false;
                    mPromoFileProcessed = 0;

                    // Set stuff back to a default state so it can be saved now
					mDelays[0] = 1;
					mDelays[1] = 0;
					mDelays[2] = 0;
					mDelays[3] = 0;
					mDelays[4] = 0;
				    // A backoff count of 16 makes the next 16 eligible startups skip the download.
				    mBackoffPreset = 0x10; // 16
				    mBackoffCount = 0x10; // 16
				    mAdNetwork = ADNETWORK_MOPUB;
				    mAdNetwork_Dual_New = ADNETWORK_MAX;
				    // Subtracting the negative constant places the stored time ahead of now. Later
				    // startups therefore compute a negative time since the last download, which
				    // they treat as due, so the backoff count alone holds off downloads.
				    mLastDownloadTime = System.currentTimeMillis()-(-1702967296L);
				    mLastGraphicRefreshTime = System.currentTimeMillis();

                    // save it to shared preferences now
                    SharedPreferences sharedPref = getSharedPreferences("HelperService",MODE_PRIVATE);
                    // Saves only this subset; the version-prompt counters keep their stored
                    // values.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("delay1", mDelays[0]);
                    editor.putInt("delay2", mDelays[1]);
                    editor.putInt("delay3", mDelays[2]);
                    editor.putInt("delay4", mDelays[3]);
                    editor.putInt("lastbanner", mDelays[4]);
                    editor.putInt("backoff_preset", mBackoffPreset);
                    editor.putInt("backoff_count", mBackoffCount);
                    editor.putInt("network", mAdNetwork);
                    editor.putInt("mAdNetwork_Dual_New", mAdNetwork_Dual_New);
                    editor.putLong("lastdownloadtime", mLastDownloadTime);
                    editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
                    editor.commit();
                    
            	}
            } else { // nothing new downloaded, so use the file processed at startup and save latest information (e.g. backoff)
             	// No file was downloaded in this session. postProcessActions works from the
             	// startup parse, and if that parse produced nothing it only saves state such as
             	// the new backoff values.
             	postProcessActions(false);
            }
            
            // The message is sent only when a handler is already registered; otherwise
            // setActivityHandler sends it when the client registers.
            if(mActivityHandler != null) {
            	if(postProcessActions_Done) {
	            	mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_AIFNET_READY), 200);
            	}
            }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Holds the last native parse result: 0 for none or failed, 1 for parsed, 2 for kill.
	 */
	private boolean mPromoFileDownloaded = false;
    private int mPromoFileProcessed = 0;
	/**
	 * Set only after postProcessActions fills the fields from a parsed file. It gates the ready
	 * message.
	 */
	private boolean postProcessActions_Done = false;
	private boolean mDownloadAborted = false;

	
	/**
	 * Besides answering, this method changes state: it increments mVersion_QueryCount and records
	 * the first query's counter. Calling it twice for one query therefore shifts later results.
	 * For example, with the first counter 5 and queryCount 13 at normal importance, the offset is
	 * 8, which appears in the frequency table, so the result is true.
	 */
	public boolean needToShowNewVersionPopup(int queryCount,boolean amazon,int androidVersion) {
    	
    	if(mPromoFileProcessed > 0) { // a promo file has been processed
	    	if(androidVersion < mVersionMinimumAndroidVersion) {
	    		return false; // Android version too old for the update
	    	}
	    	// The platform flags come from the "V<letter>P::" string containing 'G' or 'A'. The
	    	// caller's store must be listed there.
	    	if((amazon==false) && (mVersion_LatestOnGooglePlay==false)) {
	    		return false;
	    	}
	    	if((amazon==true) && (mVersion_LatestOnAmazon==false)) {
	    		return false;
	    	}

	    	// mVersion_ShownThisStartup is only reset when a new service instance is created, so
	    	// the prompt appears at most once per instance.
	    	if((mVersionStringCount>0) && (mVersion_ShownThisStartup==false)) { // there are version notes to show
	    		if(mVersion_QueryCount==0) {
	    			mVersion_FirstQueryStartupCounter = queryCount;
	    		}
	    		mVersion_QueryCount++;
	            
	    		// now some normal app related logic
	    		if(mVersionPromptImportance==2) {
	    			// Both importance 1 and importance 2 prompt on every query until the
	    			// don't-show flag is set.
	    			if(mVersion_DontShowAgain==false) {
	    				return true;
	    			}
	    		} else if(mVersionPromptImportance==1) {
	    			if(mVersion_DontShowAgain==false) {
	    				return true;
	    			}
	    		} else {
	    			// mVersionPromptImportance must be 0 - i.e. normal frequency rule
	    			int delayApplicable = queryCount-mVersion_FirstQueryStartupCounter;
	    			for(int i=0;i<mNormalNewVersionFrequency.length;i++) {
	    				if(delayApplicable==mNormalNewVersionFrequency[i]) {
		        			return true;
	    				}
	    			}
	        	}
	    	}
    	}
    	return false;
	}
    
    /**
     * The service is starting, due to a call to startService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	try {

    		Long tsStartupTime = System.currentTimeMillis();

    		mVersionCode = 0;
			try {
				// Used to keep only release notes newer than the installed build, and to cancel
				// banners aimed at older builds.
				mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

    		m_currentLocale = getResources().getConfiguration().locale;
    		m_territory = 0;
    		// Territory 1 means the device locale's country is US, and 0 means any other country.
    		// The value is passed to eng_GetBanner.
    		if((m_currentLocale!=null) && (m_currentLocale.getCountry().contentEquals("US"))) {
    			m_territory = 1;	    
    		}
            
    		SharedPreferences sharedPref = getSharedPreferences("HelperService",MODE_PRIVATE);

	        // The defaults apply on first run. lastdownloadtime defaults to one millisecond after
	        // startup, so the first time-since-download is -1, which is negative and therefore
	        // makes a download due.
	        mDelays[0] = sharedPref.getInt("delay1", 1);
	        mDelays[1] = sharedPref.getInt("delay2", 0);
	        mDelays[2] = sharedPref.getInt("delay3", 0);
	        mDelays[3] = sharedPref.getInt("delay4", 0);
	        mDelays[4] = sharedPref.getInt("lastbanner", 0);
	        mBackoffPreset = sharedPref.getInt("backoff_preset", 0);
	        mBackoffCount = sharedPref.getInt("backoff_count", 0);
	        mAdNetwork = sharedPref.getInt("network", ADNETWORK_MOPUB);
	        mAdNetwork_Dual_New = sharedPref.getInt("mAdNetwork_Dual_New", ADNETWORK_MAX);
	        mLastDownloadTime = sharedPref.getLong("lastdownloadtime", tsStartupTime+1);
	        mLastGraphicRefreshTime = sharedPref.getLong("lastgraphicrefreshtime", tsStartupTime);
	        mVersion_LastShownVersion = sharedPref.getInt("mVersion_LastShownVersion", -1);
		    mVersion_ShownCount = sharedPref.getInt("mVersion_ShownCount", 0);
		    mVersion_DontShowAgain = sharedPref.getBoolean("mVersion_DontShowAgain", false);
		    mVersion_QueryCount = sharedPref.getInt("mVersion_QueryCount", 0);
		    mVersion_FirstQueryStartupCounter = sharedPref.getInt("mVersion_FirstQueryStartupCounter", 0);
	        for(int i=0;i<mPopupsShown.length;i++) {
	        			        	
	 		    mPopupsShown[i] = sharedPref.getInt("mPopupsShown"+String.valueOf(i), 0);
	 		    mPopupsClicked[i] = sharedPref.getInt("mPopupsClicked"+String.valueOf(i), 0);
	        }
	        // Marks every int parameter as missing until postProcessActions reads the parsed file.
	        for(int i=0;i<mParameters.length;i++) {
	        	mParameters[i] = -1;	        			        	
	        }
	        mParameters_AdStart=-1;
	        mParameters_AdRepeat=-1;
	        if(loggingOn)Log.i("HelperService", "** Received start id " + startId + ": " + intent);
	        if(loggingOn)Log.i("HelperService", "** Delay Values LOADED = "+String.valueOf(mDelays[0])+","+String.valueOf(mDelays[1])+","+String.valueOf(mDelays[2])+","+String.valueOf(mDelays[3])+","+String.valueOf(mDelays[4]));
            if(loggingOn)Log.i("HelperService", "** Backoff Preset LOADED = "+String.valueOf(mBackoffPreset));
            if(loggingOn)Log.i("HelperService", "** Backoff Count LOADED = "+String.valueOf(mBackoffCount));
            
            // With a null intent the caller's extras are not read and mPromoFile stays null in a
            // fresh instance, so nothing is processed or downloaded. A missing bundle or package
            // name throws and is caught by the outer handler.
            if(intent != null) {
            	if(loggingOn)Log.i("HelperService", "** Intent available...");
	            Bundle bundle = intent.getExtras();
	            mCallerPackage = (String)bundle.getCharSequence("uk.co.zalnovik.onlinepromo.PackageName");
	            mDefaultURL = (String)bundle.getCharSequence("uk.co.zalnovik.onlinepromo.DefaultURL");
	            mAdSupport = bundle.getInt("uk.co.zalnovik.onlinepromo.AdSupport");
	            mTrackerID = (String)bundle.getCharSequence("uk.co.zalnovik.onlinepromo.TrackerID");
	            mAnalyticsSampleRate = bundle.getDouble("uk.co.zalnovik.onlinepromo.SampleRate");
            	
	        	findInstalledApps();
	        	
		    	if(loggingOn)Log.i("HelperService", "** App        = "+mCallerPackage);
		    	if(loggingOn)Log.i("HelperService", "** Ad Support = "+String.valueOf(mAdSupport));

            	// Callers not in the list below keep letter 'i', GAME_MOVEIT and name "i". Each
            	// listed free package gets its game ID and the upper-case letter of its pair, for
            	// example 'K' for checkers.
            	mCallerAppLetter = 'i';
            	mCallerAppID = GAME_MOVEIT;
	        	mAppName = "i";
		    	if(mCallerPackage.contentEquals("uk.co.zalnovik.checkersfree")) {
		        	mCallerAppID = GAME_CHECKERS;
		        	mAppName = "checkersfree";
		        	mCallerAppLetter = 'K';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.chessfree")) {
		        	mCallerAppID = GAME_CHESS;
		        	mAppName = "chessfree";
		        	mCallerAppLetter = 'C';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.rrfree")) {
		        	mCallerAppID = GAME_REVERSI;
		        	mAppName = "rrfree";
		        	mCallerAppLetter = 'V';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.moveitfree")) {
		        	mCallerAppID = GAME_MOVEIT;
		        	mAppName = "moveitfree";
		        	mCallerAppLetter = 'M';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.stickyblocksfree")) {
		        	mCallerAppID = GAME_STICKYBLOCKS;
		        	mAppName = "stickyblocksfree";
		        	mCallerAppLetter = 'I';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.spadesfree")) {
		        	mCallerAppID = GAME_SPADES;
		        	mAppName = "spadesfree";
		        	mCallerAppLetter = 'S';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.heartsfree")) {
		        	mCallerAppID = GAME_HEARTS;
		        	mAppName = "heartsfree";
		        	mCallerAppLetter = 'H';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.ginrummyfree")) {
		        	mCallerAppID = GAME_GINRUMMY;
		        	mAppName = "ginrummyfree";
		        	mCallerAppLetter = 'R';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.backgammonfree")) {
		        	mCallerAppID = GAME_BACKGAMMON;
		        	mAppName = "backgammonfree";
		        	mCallerAppLetter = 'B';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.gofree")) {
		        	mCallerAppID = GAME_GO;
		        	mAppName = "gofree";
		        	mCallerAppLetter = 'G';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.sudokufree")) {
		        	mCallerAppID = GAME_SUDOKU;
		        	mAppName = "sudokufree";
		        	mCallerAppLetter = 'U';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.fialfree")) {
		        	mCallerAppID = GAME_FIAL;
		        	mAppName = "fialfree";
		        	mCallerAppLetter = 'F';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.solitairefree")) {
		        	mCallerAppID = GAME_SOLITAIRE;
		        	mAppName = "solitairefree";
		        	mCallerAppLetter = 'O';
		    	} else if(mCallerPackage.contentEquals("uk.co.zalnovik.euchrefree")) {
		        	mCallerAppID = GAME_EUCHRE;
		        	mAppName = "euchrefree";
		        	mCallerAppLetter = 'E';
		        }
		    	
		    	mPromoFileAvailable_Old = false;
	            String state = Environment.getExternalStorageState();
	            boolean mExternalStorageWriteable = false;
	    		if (Environment.MEDIA_MOUNTED.equals(state)) {
	    			 // We can read and write the media
	    			 mExternalStorageWriteable = true;
	    		} else {
	    			// read only, or neither readable nor writable
	    			 mExternalStorageWriteable = false;
	    		}

	    		if(mExternalStorageWriteable) {

	            	if(loggingOn)Log.i("HelperService", "** External Storage Writeable");
	            	try {
	                    // This is app-specific external storage, so the promo files and art live
	                    // under the app's own files directory.
	                    mRootDataFolder = getExternalFilesDir(null);
	                	if(loggingOn)Log.i("HelperService", "** Storage Folder = "+mRootDataFolder.getPath());
		            	mPromoFile = new File(mRootDataFolder, "A.new");
		            	mPromoFile_Old = new File(mRootDataFolder, "B.current");
		            	if(mPromoFile_Old.exists()) {
		                	if(loggingOn)Log.i("HelperService", "** Old File Detected");
		            		mPromoFileAvailable_Old = true;
		            	}
	            	} catch (Exception e) {
	            			            		
	            		e.printStackTrace();
	            	}            	
		            	
	            	
	    		} else {
	            	if(loggingOn)Log.e("HelperService", "** External Storage not writable at the moment");
	    		}
            }
	            
    	    // The default URL from the extras is used unless the saved file parses and supplies
    	    // its own host.
    	    String url = mDefaultURL;
    	    // With an interval of 0 a download is due at every startup, subject to backoff, unless
    	    // the saved file sets a refresh time.
    	    Long intervalBetweenDownloads = 0L;
    	    int updatePercentageChance = 50;
        	if(mPromoFileAvailable_Old) {
        		
            	if(loggingOn)Log.i("HelperService", "** Processing Old File");
        		mLatestPromoFile = mPromoFile_Old;
        		mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mPromoFile_Old.getPath()));

            	if(mPromoFileProcessed==1) {
                	if(loggingOn)Log.i("HelperService", "** Old File Successfully Processed");
            		url = EncodingUtils.getAsciiString(eng_GetNetHost());
            		// get time before refresh also from the old file
            		intervalBetweenDownloads = (long)eng_GetTimeBeforeRefresh()*60*1000; // query time in minutes -> time in millisecs

            		// RB is the percentage chance of attempting an update at this startup. A
            		// missing key becomes 100, which never skips.
            		updatePercentageChance = eng_GetParameter(EncodingUtils.getAsciiBytes("RB::"));
            		if(updatePercentageChance < 0) {
                    	if(loggingOn)Log.i("HelperService", "** RB not found, so set to 100 ");
            			updatePercentageChance = 100;
            		}

            		// get before refresh graphics also from the old file
            		eng_GetTimeBeforeRefreshGraphics();
            		
                	if(loggingOn)Log.i("HelperService", "** New Net Host = "+url);
                	if(loggingOn)Log.i("HelperService", "** Minutes between downloads = "+String.valueOf(intervalBetweenDownloads/(1000*60)));
            	} else if(mPromoFileProcessed==0) {
            		
                	if(loggingOn)Log.e("HelperService", "** eng_ProcessPromoFile failed with old version on startup");
            	} else if(mPromoFileProcessed==2) {
            		
                	if(loggingOn)Log.w("HelperService", "** kill detected");
            	}
            }
        
            // This block runs only when the storage setup produced file handles. Without them no
            // download or post-processing happens at startup.
            if(mPromoFile != null) {
            	
            	if(loggingOn)Log.i("HelperService", "** Backoff Count = "+String.valueOf(mBackoffCount));
            	long timeSinceLastDownload = tsStartupTime-mLastDownloadTime;
            	long timeSinceLastGraphicRefresh = tsStartupTime-mLastGraphicRefreshTime;
            	if(loggingOn)Log.i("HelperService", "** Current Time = "+String.valueOf(tsStartupTime));
            	if(loggingOn)Log.i("HelperService", "** Last Download Time = "+String.valueOf(mLastDownloadTime));
            	if(loggingOn)Log.i("HelperService", "** Time Since Last Update = "+String.valueOf(timeSinceLastDownload));
            	if(loggingOn)Log.i("HelperService", "** Time Between Downloads = "+String.valueOf(intervalBetweenDownloads));                	
            	
            	if(loggingOn)Log.i("HelperService", "** Last Art Refresh Time = "+String.valueOf(mLastGraphicRefreshTime));                	
            	if(loggingOn)Log.i("HelperService", "** Time Since Art Refresh = "+String.valueOf(timeSinceLastGraphicRefresh));

            	// all art is deleted on every startup
            	deleteAllArt();
	            mLastGraphicRefreshTime = tsStartupTime;

	            SharedPreferences.Editor editor = sharedPref.edit();
	            editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
	            editor.commit();

            	// nextInt(100) gives 0 to 99, so a chance of 100 never skips and 0 always skips.
            	// For example, with a chance of 30 a roll of 45 skips.
            	int randomNumber = mSeedGenerator.nextInt(100);
            	boolean noUpdate_RB;
            	noUpdate_RB = ( randomNumber >= updatePercentageChance );
        		if(loggingOn)Log.i("HelperService", "** randomNumber = "+String.valueOf(randomNumber));
        		if(loggingOn)Log.i("HelperService", "** PCTChanceOfUpdate = "+String.valueOf(updatePercentageChance));
            	
            	// The RB skip applies only when a saved file exists, so a missing file is never
            	// left without a download attempt.
            	if((noUpdate_RB) && (mPromoFileAvailable_Old)) {
            		// skip update due to chance of update preference
                	if(loggingOn)Log.i("HelperService", "** Skipped due to RB percentage value");
            		trackerSend("OnlinePromo", "No Net Download due to RB", null, 0);

            		postProcessActions(false);
            	} else {
	            	// A negative gap, from a clock set back or a stored time in the future, also
	            	// counts as due.
	            	if((timeSinceLastDownload>intervalBetweenDownloads)||(timeSinceLastDownload<0)) {
	                	if(mBackoffCount==0) {
	                    	if(loggingOn)Log.i("HelperService", "** Execute file download");
	                		trackerSend("OnlinePromo", "Attempt Download Of Net File", null, 0);

	                		// Runs asynchronously. postProcessActions is called later from
	                		// onPostExecute, not here.
	                		new DownloadFile().execute(url);
	                	} else {
	                    	if(loggingOn)Log.i("HelperService", "** Decrease Backoff and post process old file");
	                		// Uses up one skipped startup from the backoff set by earlier
	                		// failures.
	                		mBackoffCount--;
	                		trackerSend("OnlinePromo", "No Net Download due to backoff", null, 0);

	                		postProcessActions(false);
	                	}
	            	} else {
	                	if(loggingOn)Log.i("HelperService", "** Not time to update, so process old file");
	                	// time to update has not been exceeded 
                		trackerSend("OnlinePromo", "No Net Download due to time gap", null, 0);

	                	postProcessActions(false);
	            	}
            	}
            }
            Long tsLong = System.currentTimeMillis()-tsStartupTime;
        	if(loggingOn)Log.i("HelperService", "*************** onStartCommand took "+tsLong+" millisecs");
    	} catch (Exception e) {
			// Exceptions from the whole startup sequence end here, which can leave setup half
			// done. The service is still kept sticky.
			e.printStackTrace();
    		trackerSend("OnlinePromo", "OnStartCommand Exception",  null, 0);
    	}
    	
    	if(loggingOn) {
			Intent dialogIntent = new Intent(getBaseContext(), OnlinePromoDialog.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.BannerText", "DEBUG MODE\nNeeds to be switched off before release (also analytics settings)");
			dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.CodeText", "");
			dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.ButtonText", "");
		    dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.AppLink", "");
		    dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.AppName", "");
			safedk_Service_startActivity(this,dialogIntent);
    	}
        
    	// START_STICKY asks the system to restart the service after it is killed; such a restart
    	// may deliver a null intent.
    	return START_STICKY;
    }

    private Handler mActivityHandler = null;
    private int mVersionCode = 0;
    private int m_territory = 0;
    private Locale m_currentLocale = null;

    /** Method for clients */
    public void setActivityHandler(Handler h) {
    	mActivityHandler = h;
    	if(mActivityHandler != null) {
        	if(postProcessActions_Done) {
    	    	mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_AIFNET_READY), 200);
    		}
    	}
    }
    
	private File[] mBannerArtFiles = new File[5];
	/**
	 * Shared by GetBanner and the seed for each moment. TestGetBanner uses the same stored seed as
	 * the next GetBanner for that moment.
	 */
	private Random mSeedGenerator = new Random();
	/**
	 * One seed per moment. GetBanner replaces the slot after every call, so each moment gets a
	 * fresh seed.
	 */
	private int [] mBannerSeeds = new int[5];
	private String []mBannerArtRequired = new String[5];
	
	/**
	 * Read from the parsed file in postProcessActions.
	 */
	private String mArtHost = null;
	
	private boolean mArtBeingDownloaded = false;
	
	/**
	 * Copies everything the client can query out of the native engine, but only when the last
	 * parse returned a positive result. State is saved in every case, so backoff changes made
	 * before the call persist even when nothing was parsed.
	 */
	public void postProcessActions(boolean fileWasDownloaded) {
	
        if (mPromoFileProcessed > 0) {
        	
        	
        	// Reset on every post-process; GetAdNetwork returns this value.
        	mAdNetwork = ADNETWORK_MOPUB;
            for(int i=0;i<mParameters.length;i++) {
            	mParameters[i]	= eng_GetParameter(EncodingUtils.getAsciiBytes(mParamNames[i]));
            }
        	// Becomes the paid letter of this app's own pair when the running package is that
        	// pair's free edition. For example, the chess free app gets "C" and reads "ADNET_C::".
        	// Otherwise the suffix stays "_".
        	String ADSUFFIX = PARAM_GENERIC; // generic
    		try {
    	        for(int i=0;i<appsToCheck.length;i+=2) {
    	        	if(appsToCheck[i+1].length() > 0) {
       					if((appsToCheck[i]+"free").contentEquals(getPackageName()) ) {
       		    			ADSUFFIX = appsToCheck[i+1].toUpperCase();
       		    			break;
			            }
    	        	}
    	        }
    		} catch (Exception e) {
    			
    		}
    		int nAdNetwork = eng_GetParameter(EncodingUtils.getAsciiBytes(PARAM_ADNET+ADSUFFIX+"::"));    		
    		mAdNetwork_Dual_New = nAdNetwork;
    		// Falls back from the per-app key to the generic key, and then to ADNETWORK_MAX when
    		// neither is present.
    		if(mAdNetwork_Dual_New < 0) {    			
    			mAdNetwork_Dual_New = eng_GetParameter(EncodingUtils.getAsciiBytes(PARAM_ADNET+PARAM_GENERIC+"::"));
    		}
    		if(mAdNetwork_Dual_New < 0) {
    			mAdNetwork_Dual_New = ADNETWORK_MAX; // default if not defined in the promo file
    		}

    		// Uses the same per-app then generic lookup. These values stay -1 when neither key
    		// exists.
    		mParameters_AdStart = eng_GetParameter(EncodingUtils.getAsciiBytes(PARAM_ADSTART+ADSUFFIX+"::"));
    		if(mParameters_AdStart < 0) {    			
    			mParameters_AdStart = eng_GetParameter(EncodingUtils.getAsciiBytes(PARAM_ADSTART+PARAM_GENERIC+"::"));
    		}
    		mParameters_AdRepeat = eng_GetParameter(EncodingUtils.getAsciiBytes(PARAM_ADREPEAT+ADSUFFIX+"::"));
    		if(mParameters_AdRepeat < 0) {    			
    			mParameters_AdRepeat = eng_GetParameter(EncodingUtils.getAsciiBytes(PARAM_ADREPEAT+PARAM_GENERIC+"::"));
    		}
            for(int i=0;i<mStringParameters.length;i++) {
            	mStringParameters[i]	= EncodingUtils.getAsciiString(eng_GetStringParameter(EncodingUtils.getAsciiBytes(mStringParamNames[i])));
            }
            
            
            // For letter 'C' the prefix is "VC", giving the keys "VC::" for the latest version,
            // "VCP::" for platforms, "VCA::" for the minimum Android version and "VC<n>::" for the
            // note of version n.
            String appLetter = "V"+String.valueOf(mCallerAppLetter);
            mVersionLatestAvailable = eng_GetParameter(EncodingUtils.getAsciiBytes(appLetter+"::"));
            String platforms = EncodingUtils.getAsciiString(eng_GetStringParameter(EncodingUtils.getAsciiBytes(appLetter+"P::")));
            mVersion_LatestOnGooglePlay = platforms.contains("G");
            mVersion_LatestOnAmazon = platforms.contains("A");
            mVersionMinimumAndroidVersion = eng_GetParameter(EncodingUtils.getAsciiBytes(appLetter+"A::"));
            mVersionStringCount = 0;
            mVersionPromptImportance = 0;
            
            // Walks from the latest version down to the first one above the installed build. For
            // example, latest 45 with versionCode 42 reads notes 45, 44 and 43.
            for(int i=mVersionLatestAvailable;i>mVersionCode;i--) {
	            String file = EncodingUtils.getAsciiString(eng_GetStringParameter(EncodingUtils.getAsciiBytes(appLetter+String.valueOf(i)+"::")));
	            // Values of length 0 or 1 are ignored, because the first character is only the
	            // importance marker.
	            if(file.length()>1) {
	            	// first character gives the importance of the note
	            	char impChar = file.charAt(0);
	            	int importance = 0; // 0= normal
	            	if(impChar=='*') {
	            		importance = 1;
	            	} else if(impChar=='#') {
	            		importance = 2;
	            	}
	            	
	            	if(mVersionPromptImportance<importance) {
	            		mVersionPromptImportance=importance;
	            	}

		            mVersionStrings[mVersionStringCount] = file.substring(1);
		            // For example, a '#' note for version 44 gets weight 20044, and a plain note
		            // for 45 gets 45.
		            mVersionStrings_Weight[mVersionStringCount] = i+(importance*10000);
	            	mVersionStringCount++;
	            }
	            // The loop stops once 10 notes are held, the capacity of the arrays.
	            if(mVersionStringCount>=mVersionStrings.length) {
	            	break;
	            }
            }

            // A different latest version restarts the prompt schedule and clears the don't-show
            // flag.
            if((mVersionStringCount>0) && ( mVersionLatestAvailable != mVersion_LastShownVersion )) { // if major change - reset all or any update flags
				mVersion_QueryCount = 0;
			    mVersion_ShownCount = 0;
			    mVersion_DontShowAgain = false;
            }

            // sort the version strings, highest weight first
            boolean sorted = false;
            while(sorted == false) {
	            sorted = true;
	            for(int i=0;i<mVersionStringCount-1;i++) {
	            	if(mVersionStrings_Weight[i] < mVersionStrings_Weight[i+1]) {
	            		int hold = mVersionStrings_Weight[i];
	            		mVersionStrings_Weight[i] = mVersionStrings_Weight[i+1];
	            		mVersionStrings_Weight[i+1] = hold;
	                    String holdStr = mVersionStrings[i];
	                    mVersionStrings[i] = mVersionStrings[i+1];
	                    mVersionStrings[i+1] = holdStr;
	                    sorted = false;
	            	}
	            }
            }
            
            mArtHost = EncodingUtils.getAsciiString(eng_GetGraphicHost());
        	if(loggingOn)Log.i("HelperService", "****** Art Host: "+mArtHost);
        	if(loggingOn)Log.i("HelperService", "****** Ad Network Set = "+String.valueOf(mAdNetwork));

        	if(fileWasDownloaded) {
        		mLastDownloadTime = System.currentTimeMillis();
        	}
        	
        	// From now on the ready message can be sent by onPostExecute or setActivityHandler.
        	postProcessActions_Done = true;
        }

        saveAllData();
        
	}

	/**
	 * True only after a download in this session wrote its bytes successfully.
	 */
	public boolean GetAIFNETDownloadedThisSession() {
		return mPromoFileDownloaded;
	}
	
	/**
	 * Returns null for an index out of range, and also before postProcessActions has filled the
	 * array.
	 */
	public String GetAIFNETStringParameter(int parameterId) {
    	if((parameterId < 0) || (parameterId >= mStringParameters.length)) {
    		return null;
    	}
		return mStringParameters[parameterId];
	}
	
	/**
	 * Returns -1 for an index out of range or for a key missing from the file.
	 */
	public int GetAIFNETParameter(int parameterId) {

    	if((parameterId < 0) || (parameterId >= mParameters.length)) {
    		return -1;
    	}
		return mParameters[parameterId];
	}
	
	public int GetAIFNETParameter_AdStart() {
		return mParameters_AdStart;
	}
	
	public int GetAIFNETParameter_AdRepeat() {
		return mParameters_AdRepeat;
	}
	
	public boolean IsPromoFileAvailable() {
		return mPromoFileAvailable;
	}

	/**
	 * Finds the pair whose free package equals package_name, then looks for its lower-case letter
	 * in the MGN, MGU and MGP strings in that order. For example, MGN "cks" and the checkers free
	 * package give NEW. Null strings before processing throw, and the exception is swallowed,
	 * giving NONE.
	 */
	public int getMoreGamesSpecialTreatment(String package_name) {

		try {
	        for(int i=0;i<appsToCheck.length;i+=2) {
	        	if(appsToCheck[i+1].length() > 0) {
					if((appsToCheck[i]+"free").contentEquals(package_name) ) {
	   		    		if(mStringParameters[PARAM_MGN].contains(appsToCheck[i+1])) {
	   		    			return MOREGAMES_TREATMENT_NEW;
	   		    		}
	   		    		if(mStringParameters[PARAM_MGU].contains(appsToCheck[i+1])) {
	   		    			return MOREGAMES_TREATMENT_UPDATED;
	   		    		}
	   		    		if(mStringParameters[PARAM_MGP].contains(appsToCheck[i+1])) {
	   		    			return MOREGAMES_TREATMENT_SILENTPUSH;
	   		    		}
   		    			// Stops at the first matching package, even when none of the three strings
   		    			// contain its letter.
   		    			break;
		            }
	        	}
	        }
		} catch (Exception e) {
			
		}
		return MOREGAMES_TREATMENT_NONE;
	}
	
	/**
	 * Asks the native engine whether to show a promotion at this moment, applies local checks and
	 * launches the dialog. Whatever the outcome, it stores the new delays, saves state and draws a
	 * fresh seed for the moment.
	 */
	public int GetBanner(int store,int moment,boolean dontShow) { // returns 1 if a banner was shown
		
		try {

        	if(mPromoFileProcessed!=1) {
            	if(loggingOn)Log.i("HelperService", "-- GetBanner: mPromoFileProcessed != 1 ");
            	return 0;
            }

            // Re-reads the stored counters so the totals and clicked list passed to the engine
            // match the preferences.
            updateClickedData();


            if(loggingOn)Log.i("HelperService", "** Delay Values USED = "+String.valueOf(mDelays[0])+","+String.valueOf(mDelays[1])+","+String.valueOf(mDelays[2])+","+String.valueOf(mDelays[3])+","+String.valueOf(mDelays[4]));
	        
	        int showBanner = eng_GetBanner(mBannerSeeds[moment],mCallerAppID,store,moment,mDelays,mAppsInstalledByte,mTotalPopupsShown,mTotalPopupsClicked,mClicksMadeByte,m_territory);
	        // Reports the totals once the shown count reaches a non-zero multiple of 10.
	        if(mTotalPopupsShown%10==0 && mTotalPopupsShown>0) {
	        	trackerSend("OnlinePromo","Popup totals", String.valueOf(mTotalPopupsShown), mTotalPopupsClicked);
	        }
	        
	        // dontShow suppresses only the dialog. The delays and the seed still advance as if the
	        // engine's decision had been taken.
	        if(dontShow) {
	        	showBanner=0;
	        }
            
	        if(showBanner==1) {
		    	if(loggingOn)Log.i("HelperService", "-- GetBanner: Success! Moment:"+String.valueOf(moment));
	            byte [] cBannerText = eng_GetBanner_Text();
	            byte [] cCodeText = eng_GetBanner_Code();
	            byte [] cButtonText = eng_GetBanner_Button();
	            byte [] cGraphicText = eng_GetBanner_Image();
	            byte [] cLinkText = eng_GetBanner_Link();
	            
	            mBannerText = EncodingUtils.getAsciiString(cBannerText);
	            mCodeText = EncodingUtils.getAsciiString(cCodeText);
	            mButtonText = EncodingUtils.getAsciiString(cButtonText);
	            mGraphic = EncodingUtils.getAsciiString(cGraphicText);
	            mAppLink = EncodingUtils.getAsciiString(cLinkText);
	            boolean bNeedToCancelShow = false;
	            File artFile = null;
	            // A banner without text depends entirely on its image file in the data folder. If
	            // that file is missing, the show is cancelled.
	            if(mBannerText.length()==0) { // if no message text, check graphic available - or abort...
		            if((mGraphic!=null) && (mGraphic.length() > 1)) {
		            	artFile = new File(mRootDataFolder, mGraphic);

		            	// not using built in image, so if not there, ignore
	            		if(artFile.exists()) {
	            		} else {
	                    	if(loggingOn)Log.e("HelperService", "-- Art not found for banner");
		            		bNeedToCancelShow = true;
			                showBanner=0;
	            		}
		            }
	            }

                int nVersion = eng_GetBanner_Version();
                // A non-zero version targets older builds only. For example, with nVersion 50 a
                // build whose versionCode is 50 or higher cancels the show.
                if(nVersion!=0) {
                	if(mVersionCode>=nVersion) {
                		bNeedToCancelShow = true;
		                showBanner=0;
		            	if(loggingOn)Log.i("HelperService", "-- Banner not for this version");
                	}
                }
	            
		    	if(loggingOn)Log.i("HelperService", "-- Banner Text = "+mBannerText);
		    	if(loggingOn)Log.i("HelperService", "-- Code Text = "+mCodeText);
		    	if(loggingOn)Log.i("HelperService", "-- Button Text = "+mButtonText);
		    	if(loggingOn)Log.i("HelperService", "-- Graphic = "+mGraphic);
		    	if(loggingOn)Log.i("HelperService", "-- Banner Text = "+mAppLink);				                           
		    	if(loggingOn)Log.i("HelperService", "-- Version = "+String.valueOf(nVersion));
		    	
	            if(bNeedToCancelShow == false) {

					Intent dialogIntent = new Intent(getBaseContext(), OnlinePromoDialog.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.BannerText", mBannerText);
			        dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.CodeText", mCodeText);
			        dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.ButtonText", mButtonText);
			        // The image path is attached only when the text-less branch located the file.
			        if(artFile != null) {
						dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.Graphic", artFile.getPath());
			        }
			        dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.AppLink", mAppLink);
	                dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.TrackerID",mTrackerID);
	                dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.AppName",mAppName);
	                dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.SampleRate",mAnalyticsSampleRate);
				    safedk_Service_startActivity(this,dialogIntent);
		
	            }
	        } else {
            	if(loggingOn)Log.i("HelperService", "-- GetBanner: Not this time! "+String.valueOf(showBanner)+" Moment:"+String.valueOf(moment));
	        }
	        
	        if(showBanner==1) {
	        	trackerSend("OnlinePromo", "Popup Shown", String.valueOf(moment), moment);
	        } else {
	        	trackerSend("OnlinePromo", "Popup Ignore", String.valueOf(moment), moment);
	        }
	        // The engine's updated delays replace the array. They are saved below and fed back on
	        // the next call.
	        mDelays = eng_GetBanner_Delays();
	        if(loggingOn)Log.i("HelperService", "-- Delay Values = "+String.valueOf(mDelays[0])+","+String.valueOf(mDelays[1])+","+String.valueOf(mDelays[2])+","+String.valueOf(mDelays[3])+","+String.valueOf(mDelays[4]));

	        saveAllData();
	        	
	        // An out-of-range moment throws before this point, from the mBannerSeeds lookup, and
	        // the method returns 0.
	        mBannerSeeds[moment] = mSeedGenerator.nextInt();
        	if(loggingOn)Log.i("HelperService", "****** Random number (end of GetBanner) "+String.valueOf(moment)+": "+String.valueOf(mBannerSeeds[moment]));
	        
	        return showBanner;
	        
		} catch (Exception e) {
			e.printStackTrace();
    		trackerSend("OnlinePromo", "GetBanner Exception",  null, 0);
    		return 0;
		}
	}

	/**
	 * Runs the same native decision as GetBanner with the current seed and delays. It does not
	 * refresh the counters, launch anything or update the delays and seed held in Java.
	 */
	public int TestGetBanner(int store,int moment) { // returns 1 if a banner would be shown
		
		try {

        	if(mPromoFileProcessed!=1) {
            	return 0;
            }

	        int showBanner = eng_GetBanner(mBannerSeeds[moment],mCallerAppID,store,moment,mDelays,mAppsInstalledByte,mTotalPopupsShown,mTotalPopupsClicked,mClicksMadeByte,m_territory);
	         
	        return showBanner;
	        
		} catch (Exception e) {
			e.printStackTrace();
    		trackerSend("OnlinePromo", "GetBanner Exception",  null, 0);
    		return 0;
		}
	}

	public int GetAdNetwork() {
		return mAdNetwork;
	}

	/**
	 * Builds one prompt from the sorted notes. A dashed separator goes between notes of different
	 * importance groups (weight/10000) and a blank line between notes of the same group. For
	 * example, weights 20044 and 10043 get a separator.
	 */
	public void showNewVersionPopup(int updateQueryCount, boolean DEBUG_defaultToAmazon, int DEBUG_androidVersion) {
		
		if(needToShowNewVersionPopup(updateQueryCount, DEBUG_defaultToAmazon, DEBUG_androidVersion)==true) {  
    			
    			Intent dialogIntent = new Intent(getBaseContext(), OnlinePromoDialog.class);
    			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    			mBannerText = "";
    			for(int i=0;i<mVersionStringCount;i++) {
    				if(i>0) {
    					if(mVersionStrings_Weight[i-1]/10000 != mVersionStrings_Weight[i]/10000) {
        					mBannerText+="\n------------------------\n";
    					} else {
        					mBannerText+="\n\n";
    					}
    				}
    				mBannerText+=mVersionStrings[i];
    			}
    			// Opens the store page for the calling package through the market: scheme.
    			mAppLink = "market://details?id="+mCallerPackage;
    			
    			if(mVersionPromptImportance==0) {
    				mCodeText="+1";
    			} else if(mVersionPromptImportance==1) {
    				mCodeText="+2";    		        	
    			} else if(mVersionPromptImportance==2) {
    				mCodeText="+3";
    			}
    			mButtonText = "Update";
                mGraphic = "";
    			
    			dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.BannerText", mBannerText);
    			dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.CodeText", mCodeText);
    			dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.ButtonText", mButtonText);
                dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.AppLink",mAppLink);
                dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.TrackerID",mTrackerID);
                dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.AppName",mAppName);
                dialogIntent.putExtra("uk.co.zalnovik.onlinepromo.SampleRate",mAnalyticsSampleRate);
			    safedk_Service_startActivity(this,dialogIntent);
			
			    // These changes are persisted only at the next saveAllData.
			    // mVersion_ShownThisStartup blocks further prompts in this instance.
			    mVersion_ShownCount++;
			    mVersion_LastShownVersion = mVersionLatestAvailable;
			    
				mVersion_ShownThisStartup = true;
		
    	}
	}
	
	/**
	 * Reloads all 64 shown and clicked counters from preferences, sums them into the totals and
	 * rebuilds the clicked-letter list that GetBanner passes to the engine.
	 */
	public void updateClickedData() {
    	SharedPreferences sharedPref = getSharedPreferences("HelperService",MODE_PRIVATE);
	    mTotalPopupsShown=0;
	    mTotalPopupsClicked=0;
        for(int i=0;i<mPopupsShown.length;i++) {

 		    mPopupsShown[i] = sharedPref.getInt("mPopupsShown"+String.valueOf(i), 0);
 		    mPopupsClicked[i] = sharedPref.getInt("mPopupsClicked"+String.valueOf(i), 0);
 		    mTotalPopupsShown += mPopupsShown[i];
 		    mTotalPopupsClicked += mPopupsClicked[i];
        }

        getClickedList();
        if(loggingOn) {
	        for(int i=0;i<appsToCheck.length;i+=2) {
				Log.i("LOAD", appsToCheck[i]+": "+String.valueOf(mPopupsShown[i/2])+"/"+String.valueOf(mPopupsClicked[i/2]));
				// Logs each pair's paid slot and its free slot, i/2+32.
				Log.i("LOAD", appsToCheck[i]+"free: "+String.valueOf(mPopupsShown[(i/2)+32])+"/"+String.valueOf(mPopupsClicked[(i/2)+32]));
	        }
        }
	}

	/**
	 * Empty here, so analytics calls have no effect. Being protected, it can be overridden by a
	 * subclass.
	 */
	protected void trackerSend(String category, String action, String label, int value) {
	}

	/**
	 * Starts an activity from a service context, which requires FLAG_ACTIVITY_NEW_TASK; every
	 * caller in this class adds that flag. A null intent is ignored after the Logger.d call.
	 */
	public static void safedk_Service_startActivity(Service service, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Service;->startActivity(Landroid/content/Intent;)V");
		if(intent == null) {
			return;
		}
		service.startActivity(intent);
	}
    
}
