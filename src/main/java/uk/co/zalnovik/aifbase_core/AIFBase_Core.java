/*
 * Abstract base activity that holds the startup, permission, rating, seasonal-theme and stats
 * file-transfer logic that its subclasses share. onCreate sets up a message handler, screen
 * metrics, store detection and the seasonal flag; AfterOnCreate then checks a checksum of the
 * package name, starts the paid-version startup path and prepares the in-app review flow. Startup,
 * rating and rename prompts travel as delayed messages through handleMessage, and the prompts are
 * managed dialogs built by onCreateDialog_Base and shown with showDialog, whose buttons set shared
 * flags and call hooks that subclasses override. Stats and other files go through system document
 * pickers whose request codes onActivityResult routes to stream-based save and load hooks, with
 * mImportStream keeping an opened file until the user confirms an import. loadSettings_Base and
 * saveSettings_Base store the flags under fixed keys in the subclass's preferences.
 */
package uk.co.zalnovik.aifbase_core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_4;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public abstract class AIFBase_Core extends GooglePlusGameActivity_4 implements android.os.Handler.Callback
{
    /**
     * Public so other code can read it; this class never assigns it.
     */
    public String mDeviceLanguage;

    /**
     * Set in onCreate: the display density, and the screen height and width in density-independent
     * pixels.
     */
    protected float mDensityScale_Core;
    protected float mDpHeight_Core;
    protected float mDpWidth_Core;

    /**
     * Left null here; this class never assigns it.
     */
    protected String mEngineVersion=null;

    /**
     * Never assigned in this class, yet every permission check and request passes it to
     * ContextCompat or ActivityCompat, so a subclass must set it before any of those run.
     */
    protected Activity mActivityContext;
    /**
     * Created in onCreate with this activity as its callback, and cleared in onDestroy; the
     * delayed startup, rating and rename messages are posted on it.
     */
    protected Handler mActivityHandler;

    /**
     * Seasonal-theme state saved by saveSettings_Base: whether the theme is on, whether the user
     * ever said yes, whether the settings-only prompt was dismissed, and whether the user answered
     * the main prompt and should not be asked again.
     */
    protected boolean mFestiveMode;
    protected boolean mFestiveMode_Accepted;
    protected boolean mFestiveMode_Basic_Done;
    protected boolean mFestiveMode_DontAsk;
    /**
     * Once true, showNewStatsExplain no longer shows its dialog.
     */
    protected boolean mNewStatsSystemExplainDone;

    protected int[] crossPromButtons;
    protected int[] crossPromSlots;
    protected int[] crossPromText;
    protected int[] crossPromTick;
    protected int mTotalCrossPromAds = 12;

    /**
     * Starts false and is set only by setIsChristmasPeriod, which can turn it on but never off.
     */
    protected boolean isChristmasPeriod = false;

    /**
     * Two-letter upper-case country codes filled in by isInEEA and isInUSA, or "--" when a source
     * gave no usable two-letter code.
     */
    protected String mSimCountry = "--";
    protected String mNetworkCountry = "--";

    /**
     * Must hold two sizes before loadBackgroundCustomImage or scaleToScreen runs: scaleToScreen
     * uses [0] as the target width, and the subsampling step divides by whichever of [0] and [1]
     * is larger.
     */
    protected int[] mScreenSize = null;
    protected float mDensityScale = 1.0f;
    protected int mConfigScreenSize = 0;
    protected boolean mInLandscape = false;
    protected int mConfigDensity = 160;
    /**
     * The bitmap currently loaded as a custom background; loadBackgroundCustomImage recycles it
     * before loading a new one.
     */
    protected Bitmap mCustomBackground = null;
    /**
     * Set by storeImage to the file URI of the scaled copy in the app's external files directory.
     */
    protected Uri mCustomBackgroundPath;

    /**
     * Set by CheckGooglePlayInstalled; while false, testShowRatingDialog never schedules a rating
     * prompt.
     */
    public boolean mGooglePlayStoreInstalled = false;

    /**
     * Opened when a stats or other file is picked. It stays open across the import-confirm dialog,
     * so the Yes button can still load from it and the No button closes it.
     */
    private InputStream mImportStream = null;

    /**
     * True between onResume and onPause.
     */
    public boolean mRunningForeground = false;
    /**
     * True between onStop and onStart; showErrorDialog checks it so that no dialog is shown while
     * the activity is stopped.
     */
    public boolean mIsStopped = false;
    protected boolean mOrientationChange = false;
    /**
     * Starts true and is cleared in AfterOnCreate for the paid version.
     */
    protected boolean mGameLocked = true;

    /**
     * Persisted flag for the rename notice; the dialog's Continue button clears it.
     */
    protected boolean mNeedToShowNewNamePopup;
    protected boolean mForceFloatingDialogsOff;
    protected boolean mForceFloatingDialogsOn;

    /**
     * The four ints and two URIs below are only loaded and saved by the settings methods in this
     * class; no other code here reads them.
     */
    protected int mRevertTo1, mRevertTo2, mRevertTo3, mRevertTo4;
    protected boolean mRevertPopupDone;
    protected Uri mRevert_CustomBackgroundPath;
    protected Uri mRevert_Path2;

    /**
     * Set when the user taps Continue on the permission explanation. Once set, checkPermission and
     * checkUserClicked_DoNotAskAgain can treat a missing rationale as a refusal rather than as a
     * first request.
     */
    protected boolean mShownPermissionExplainFirstTime;
    /**
     * The permission and request code the explanation or missing-permission dialog will act on
     * when its button is tapped; both are persisted.
     */
    protected String mPreviousPermission;
    protected int mPreviousPermissionIDExplained;

    /**
     * Text and code read by the error dialog when it is built; showErrorDialog sets both before
     * showing it.
     */
    protected String mErrorText=null;
    protected String mErrorCode=null;

    private static final String AIF_FOLDER = "AI Factory Stats";
    protected static final String STATS_FILE_EXTENSION = ".stats";

    /**
     * Permission request codes. onRequestPermissionsResult acts only on the load-stats code; the
     * save-stats code is used for the write request that follows a granted read.
     */
    protected static final int MY_PERMISSIONS_REQUEST_SAVE_STATS = 401;
    protected static final int MY_PERMISSIONS_REQUEST_LOAD_STATS = 402;
    protected static final int MY_PERMISSIONS_REQUEST_SAVE_MATCH = 403;
    protected static final int MY_PERMISSIONS_REQUEST_LOAD_MATCH = 404;

    /**
     * Document-picker request codes that onActivityResult switches on; they must stay distinct
     * from every other request code the activity uses.
     */
    protected static final int SAVE_STATS_FILE = 7001;
    protected static final int LOAD_STATS_FILE = 7002;
    protected static final int SAVE_OTHER_FILE = 7003;
    protected static final int LOAD_OTHER_FILE = 7004;

    /**
     * Dialog IDs for showDialog that onCreateDialog_Base handles; any other ID makes it return
     * null.
     */
    protected static final int BASE_DIALOG_XMAS=702;
    protected static final int BASE_DIALOG_XMAS_REVERT=703;
    protected static final int BASE_DIALOG_XMAS_BASIC=704;
    protected static final int BASE_DIALOG_EXPLAIN_PERMISSION = 705;
    protected static final int BASE_DIALOG_RESTORE_STATS_QUESTION = 706;
    protected static final int BASE_DIALOG_PERMISSION_MISSING = 708;
    protected static final int BASE_DIALOG_RATING = 710;
    protected static final int BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN = 717;
    protected static final int BASE_DIALOG_STATS_LOAD_ERROR = 716;
    protected static final int BASE_DIALOG_STATS_LOAD_CONFIRM = 718;
    protected static final int BASE_DIALOG_ERROR_MESSAGE = 719;
    protected static final int BASE_DIALOG_WRONG_FILE_TYPE = 720;
    protected static final int BASE_DIALOG_NEW_NAME = 721;
    protected static final int BASE_DIALOG_SAMSUNG_DIALOG_BUG = 722;

    /**
     * Message codes handled by handleMessage.
     */
    protected static final int MESSAGE_PERMISSION_REQUEST = 802;
    protected static final int MESSAGE_SHOW_BASE_RATING_POPUP = 806;
    protected static final int MESSAGE_SHOW_NEW_NAME_POPUP = 807;

    /**
     * Counter values at which a rating prompt is scheduled, multiplied by a per-package factor in
     * testShowRatingDialog; the paid list spaces the prompts further apart.
     */
    private static final int[] ratingMessageThresholds_Free = {2, 6, 15, 30, 60, 120, 240};
    private static final int[] ratingMessageThresholds_Paid = {3, 10, 25, 50, 100, 200, 400};

    /**
     * Incremented by each call to testShowRatingDialog and persisted; set to 100000 after the user
     * opens the store from the rating dialog.
     */
    protected int mRatingMessageCounterBase;

    /**
     * Prepared in AfterOnCreate. mReviewInfo arrives asynchronously, so it can still be null when
     * a rating message is handled.
     */
    protected ReviewManager mReviewManager =null;
    protected ReviewInfo mReviewInfo =null;

    protected Random mRandy = new Random();
    protected String mVersionName = null;

    /**
     * Written by getFileName from the picked document's last-modified column (0 when absent) and
     * passed to importOtherFileFromStream.
     */
    private long lastModifiedFromImport =0;

    public AIFBase_Core()
    {
    }

    public AIFBase_Core(int contentLayoutId)
    {
        super(contentLayoutId);
    }

    public static void copyFile(File src, File dst) throws IOException
    {
        // Both streams are try-with-resources, so they are closed even when a read or write
        // throws; the IOException still propagates to the caller.
        try (InputStream in = new FileInputStream(src))
        {
            try (OutputStream out = new FileOutputStream(dst))
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; only the len bytes
                // actually read are written.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Returns the clockwise rotation in degrees from the image's EXIF orientation tag. A missing
     * tag, an unparsable value, a failure to read the file, or any other orientation (flipped ones
     * included) all give 0.
     */
    public static int getExifRotation (String imgPath)
    {
        try
        {
            ExifInterface exif = new ExifInterface(imgPath);
            String orientation = exif.getAttribute(android.media.ExifInterface.TAG_ORIENTATION);
            if(!TextUtils.isEmpty(orientation))
            {
                // For example, a tag value equal to ORIENTATION_ROTATE_90 gives 90;
                // loadBackgroundCustomImage then rotates the decoded bitmap by that amount.
                switch (Integer.parseInt(orientation))
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            }
        }
        catch(Exception e)
        {
            return 0;
        }
        return 0;
    }

    /**
     * Closes only the input file; the caller keeps ownership of dst and must flush and close it.
     */
    public static void copyFile(File src, OutputStream dst) throws IOException
    {
        try (InputStream in = new FileInputStream(src))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                dst.write(buf, 0, len);
            }
        }
    }

    /**
     * Closes only the output file; the caller keeps ownership of in and must close it.
     */
    public static void copyFile(InputStream in, File dst) throws IOException
    {
        try (OutputStream out = new FileOutputStream(dst))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Writes a fixed trace line through the imported Logger and then starts the activity. A null
     * intent is skipped silently; any exception from startActivity reaches the caller.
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

    /**
     * Like the wrapper above but for startActivityForResult, so that the result comes back to
     * onActivityResult with requestCode.
     */
    public static void safedk_FragmentActivity_startActivityForResult(FragmentActivity activity, Intent intent, int requestCode)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null)
        {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Hooks each subclass supplies: dialog look, sounds, action bar, version and name details, the
     * run counter and the rating text.
     */
    public abstract void BannerAdLoaded_Specific();
    public abstract int GetDialogStyle();
    public abstract int GetDialogBackground();
    /**
     * Festive dialogs fall back to the normal background, and by default they have no extra images
     * (resource 0).
     */
    public int GetDialogBackgroundXmas(){return GetDialogBackground();}
    public int GetDialogImageXmas(){return 0;}
    public int GetDialogImageXmas_Settings(){return 0;}
    public abstract void PlayButtonSFX();
    public abstract void ShowActionBar(boolean ShowTitle);
    public abstract void HideActionBar();
    public abstract boolean Get_ScreenTransitions();
    public abstract boolean IsVersionPaid();
    public abstract String Get_AppName();
    public abstract String Get_AppTitle();
    public abstract int GetRunCounter();
    public abstract String Get_AppName_OldAndNew(int userIndex);
    protected abstract String getRateMeText();

    /**
     * True only when the package has a launch intent and at least one activity answers it. Any
     * exception, such as a package manager failure, gives false.
     */
    protected static boolean packageIsInstalled(String uri, Context con)
    {
        boolean app_installed = false;
        try
        {
            PackageManager pm = con.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(uri);
            if (launchIntent != null) {
                List<ResolveInfo> ri = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if(ri.size() > 0) app_installed = true;
            }
        }
        catch (Exception e) {
            app_installed = false;
        }
        return app_installed;
    }

    protected abstract boolean attemptInternalStatsLoad();

    protected abstract boolean areThereExistingInternalStatsLogged();

    /**
     * True only when HelperAPIs.getAndroidVersion() returns 15 through 20 and IsAmazonVersion() is
     * false. When it returns false, loadBackgroundCustomImage applies EXIF rotation itself.
     */
    protected boolean allowCropping()
    {
        if((HelperAPIs.getAndroidVersion()>=15)&&(HelperAPIs.getAndroidVersion()<21)&&(!IsAmazonVersion()))
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Does nothing while the activity is stopped. Otherwise it stores the text and code for the
     * dialog builder, shows the dialog and reports the code to trackerSend under the "Error"
     * category.
     */
    protected void showErrorDialog(String error, String code)
    {
        if(!mIsStopped)
        {
            mErrorText = error;
            mErrorCode = code;
            showDialog(BASE_DIALOG_ERROR_MESSAGE);
            trackerSend("Error", mErrorCode, null, 0);
        }
    }

    abstract protected byte[] Get_Salt();
    abstract protected String Get_PublicKey_PaidVersion();
    abstract public long GetPKID();
    abstract public android.graphics.Typeface GetFont();

    /**
     * Called with true after the buttons of the main and basic seasonal dialogs; the base version
     * does nothing.
     */
    public void leaveIntroScreen(boolean onResumeBug)
    {

    }

    public void resumeUI()
    {

    }

    /**
     * Analytics hook that showErrorDialog calls; it does nothing here.
     */
    protected void trackerSend(String category, String action,String label, int value)
    {

    }

    /**
     * Reached at the end of each permission path: when a permission is already granted, denied, or
     * has no restore question to ask.
     */
    protected void ShowGDPRorResumeApp()
    {

    }



    protected void trackerPageLog(String Screen)
    {

    }



    public abstract View.OnClickListener getOnClickListener();

    protected void createPrivacyLink(ViewGroup parent, TextView textView, boolean flag1, boolean flag2, boolean flag3)
    {

    }

    /**
     * Chooses between the paid and free warning strings for the four storage request codes; any
     * other code gives the literal "not found".
     */
    protected String getPermissionExplanation(int perm_Request_Code)
    {
        String text="not found";
        switch(perm_Request_Code)
        {
            case MY_PERMISSIONS_REQUEST_SAVE_STATS:
            case MY_PERMISSIONS_REQUEST_LOAD_STATS:
            case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
            case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
                if(IsVersionPaid())
                {
                    text = getString(R.string.permission_warning_paid);
                }
                else
                {
                    text = getString(R.string.permission_warning);
                }
                break;

            default:
                break;
        }
        return text;
    }

    /**
     * Uses the missing-permission string for the four storage request codes, or "not found" for
     * others, and adds the extra paragraph when the user appears to have chosen not to be asked
     * again.
     */
    protected String getPermissionMissingText(String permission, int perm_Request_Code)
    {
        String text="not found";
        switch(perm_Request_Code)
        {
            case MY_PERMISSIONS_REQUEST_SAVE_STATS:
            case MY_PERMISSIONS_REQUEST_LOAD_STATS:
            case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
            case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
                text = getString(R.string.permission_missing);
                break;

            default:
                break;
        }

        if(checkUserClicked_DoNotAskAgain(permission))
        {
            text += "\n\n";
            text += getString(R.string.permission_missing_extra);
        }
        return text;
    }

    /**
     * The platform gives no rationale both before the first request and after the user has chosen
     * "don't ask again". This method uses mShownPermissionExplainFirstTime to tell the two apart,
     * and returns true only for a permission that is not granted, was explained before, and now
     * gets no rationale.
     */
    protected boolean checkUserClicked_DoNotAskAgain(String Permission)
    {
        if(ContextCompat.checkSelfPermission(mActivityContext, Permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (mShownPermissionExplainFirstTime && !ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, Permission))
            {
                return true;
            }

        }
        return false;
    }




    /**
     * Returns true and resumes the app when the permission is already granted. Otherwise it
     * returns false and the outcome arrives later: through onRequestPermissionsResult when it asks
     * the system directly, or through the explanation dialog's Continue button.
     */
    protected boolean checkPermission(String Permission, int perm_Request_Code)
    {
        if (ContextCompat.checkSelfPermission(mActivityContext, Permission) != PackageManager.PERMISSION_GRANTED)
        {
            // After the first explanation, a missing rationale means the explanation has been
            // seen, so the system prompt is shown straight away; in every other case the
            // explanation dialog comes first.
            if (mShownPermissionExplainFirstTime && !ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, Permission))
            {
                ActivityCompat.requestPermissions(mActivityContext, new String[]{Permission}, perm_Request_Code);
            }
            else
            {
                // Stored before showDialog because the dialog builder reads them to set its text
                // and to know what to request on Continue.
                mPreviousPermission = Permission;
                mPreviousPermissionIDExplained = perm_Request_Code;
                showDialog(BASE_DIALOG_EXPLAIN_PERMISSION);
            }
            return false;
        }
        else
        {
            ShowGDPRorResumeApp();
            return true;
        }
    }

    /**
     * Unlike checkPermission, this never asks the system itself. The missing-permission dialog's
     * Continue button calls checkPermission with the stored values.
     */
    protected boolean checkPermissionGranted(String Permission, int perm_Request_Code)
    {
        if (ContextCompat.checkSelfPermission(mActivityContext,Permission) != PackageManager.PERMISSION_GRANTED)
        {
            mPreviousPermission = Permission;
            mPreviousPermissionIDExplained = perm_Request_Code;
            showDialog(BASE_DIALOG_PERMISSION_MISSING);
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public Activity GetMainActivityContext()
    {
        return mActivityContext;
    }

    @Override
    public Handler GetActivityHandler()
    {
        return mActivityHandler;
    }

    public int GetRunCounter_GPG()
    {
        return GetRunCounter();
    }

    /**
     * Subclasses must call this through super first: it creates the message handler and reads
     * display metrics and store state before AfterOnCreate can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Passing this as the callback sends every message on this handler to handleMessage below.
        mActivityHandler = new Handler(this);

        // Stays "Not Set" when the package manager cannot find this package's own info.
        mVersionName = "Not Set";
        try
        {
            mVersionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        mDensityScale_Core = density;
        // Converts pixels to dp by dividing by density; for example, 1080x1920 pixels at density
        // 3.0 gives 360 dp wide and 640 dp high.
        mDpHeight_Core=(metrics.heightPixels/density);
        mDpWidth_Core=metrics.widthPixels/density;

        CheckGooglePlayInstalled();
        setIsChristmasPeriod();
    }

    /**
     * Runs after the subclass has finished its own setup. Pass orientationChange as true on
     * recreation after a rotation, so that the paid-version startup prompts are not scheduled a
     * second time.
     */
    protected void AfterOnCreate(boolean doResumeUI, boolean orientationChange)
    {
        mOrientationChange = orientationChange;

        if (IsVersionPaid())
        {
            mGameLocked = false;
        }

        // Checks the package checksum and may finish the activity; the steps below still run in
        // the meantime.
        initGoogleServices();

        // Only the paid version runs the permission, rename or resume step here.
        if (IsVersionPaid() && !orientationChange)
        {
            if (usingNewPermissionSystemForExternalStorage())
            {
                // The 50 ms delay runs the stats load and permission request from the message
                // queue after the current setup code returns, rather than in the middle of it.
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_PERMISSION_REQUEST), 50);
            }
            else
            {

                if (mNeedToShowNewNamePopup)
                {
                    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_NAME_POPUP), 50);
                }
                else
                {
                    resumeUI();
                }
            }
        }

        // Starts fetching review info on API 21 and later when IsAmazonVersion() is false. The
        // listener stores it only if the request succeeds, and until then handleMessage falls back
        // to the built-in rating dialog.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (!IsAmazonVersion()))
        {
            mReviewManager = ReviewManagerFactory.create(this);
            if (mReviewManager!=null)
            {
                Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
                if (request!=null)
                {
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful())
                        {
                            // We can get the ReviewInfo object
                            mReviewInfo = task.getResult();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the thread that created mActivityHandler (the main thread here) for the delayed
     * messages posted by AfterOnCreate and testShowRatingDialog.
     */
    @Override
    public boolean handleMessage(Message msg)
    {

        switch (msg.what)
        {
            case MESSAGE_SHOW_BASE_RATING_POPUP:
                // The review flow is used only when both the manager and the prepared ReviewInfo
                // exist and IsAmazonVersion() is false; otherwise the app's own rating dialog
                // opens the store page.
                if (IsAmazonVersion() || mReviewInfo ==null || mReviewManager ==null)
                {
                    showDialog(BASE_DIALOG_RATING);
                }
                else
                {
                    Log.i("ZALNOVIK","RATERATERATE");
                    mReviewManager.launchReviewFlow(this, mReviewInfo);
                }
                break;

            case MESSAGE_SHOW_NEW_NAME_POPUP:
                showNewNamePopup();
                break;

            case MESSAGE_PERMISSION_REQUEST:
                loadStatsAndAskForPermissions();
                break;


        }

        // Returning false lets the Handler's own handleMessage run next; a plain Handler's version
        // does nothing.
        return false;
    }

    /**
     * Asks for read permission only when the internal stats load reports true and the new
     * storage-permission system is in use. In every other case nothing further happens here, so no
     * resume step runs from this method.
     */
    protected void loadStatsAndAskForPermissions()
    {

        if (attemptInternalStatsLoad())
        {
            if (usingNewPermissionSystemForExternalStorage())
            {
                checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_LOAD_STATS);
            }
        }

    }

    /**
     * Drops every pending message so that a delayed rating, permission or rename message cannot
     * run after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        Log.i("AIFACTORYLOG","ON DESTROY");
        super.onDestroy();

        if (mActivityHandler != null)
        {
            mActivityHandler.removeCallbacksAndMessages(null);
            mActivityHandler = null;
        }

    }

    /**
     * The two foreground flags are cleared and set around the lifecycle calls, so code that runs
     * during those calls sees the new state.
     */
    @Override
    protected void onPause()
    {
        Log.i("AIFACTORYLOG","ON PAUSE");
        mRunningForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.i("AIFACTORYLOG","ON RESUME");
        mRunningForeground = true;
        super.onResume();
    }

    /**
     * mIsStopped goes false on start and true on stop; showErrorDialog checks it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        mIsStopped = false;
    }

    @Override
    protected void onStop()
    {
        Log.i("AIFACTORYLOG","ON STOP");
        super.onStop();
        mIsStopped = true;
    }

    /**
     * An empty grantResults array, such as from an interrupted request, changes nothing. A denial
     * of any request code resumes the app; a grant acts only for the load-stats code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (grantResults.length > 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (requestCode == MY_PERMISSIONS_REQUEST_LOAD_STATS)
                {
                    // After read access is granted, write access is requested with the save-stats
                    // code. A grant for that code is ignored here, and a denial only resumes the
                    // app.
                    giveWritePermissionIfReadGranted();
                    // The base checkIfExternalStatsFileExists always returns false, so the restore
                    // question appears only when a subclass overrides it.
                    if (checkIfExternalStatsFileExists())
                    {
                        showDialog(BASE_DIALOG_RESTORE_STATS_QUESTION);
                    }
                    else
                    {
                        ShowGDPRorResumeApp();
                    }
                }
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                ShowGDPRorResumeApp();
            }
        }
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Routes the document-picker results started by the start*Intent methods; any other request
     * code is left to the superclass call above.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {



        super.onActivityResult(requestCode, resultCode, data);



        switch (requestCode)
        {


            case SAVE_STATS_FILE:
                // The result of the "save stats" function call.
                if (resultCode == Activity.RESULT_OK)
                {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    // Pull that URI using resultData.getData().
                    if (data != null)
                    {
                        try
                        {
                            // getFileName also records the document's last-modified time as a side
                            // effect.
                            String name = getFileName(data.getData());
                            // The name only has to contain ".stats" somewhere: "Game.stats" is
                            // accepted and "Game.txt" gets the wrong-file-type dialog.
                            if (name.contains(AIFBase_Core.STATS_FILE_EXTENSION))
                            {
                                // The opened stream is handed to saveStatsToStream. A
                                // FileNotFoundException when opening it is swallowed, so the user
                                // sees nothing.
                                OutputStream toStream = getContentResolver().openOutputStream(data.getData());
                                saveStatsToStream(toStream);
                            }
                            else
                            {
                                showDialog(BASE_DIALOG_WRONG_FILE_TYPE);
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                        }
                    }
                }
                break;


            case SAVE_OTHER_FILE:
                // The result of the "save file" function call.
                if (resultCode == Activity.RESULT_OK)
                {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    // Pull that URI using resultData.getData().
                    if (data != null)
                    {
                        try
                        {
                            String name = getFileName(data.getData());
                            // The base isOtherFileNameExtensionOk always returns false, so without
                            // an override every save shows the wrong-file-type dialog.
                            if( isOtherFileNameExtensionOk(name) )
                            {
                                OutputStream toStream = getContentResolver().openOutputStream(data.getData());
                                exportOtherFileToStream(toStream);
                            }
                            else
                            {
                                showDialog(BASE_DIALOG_WRONG_FILE_TYPE);
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                        }
                    }

                }
                break;



            case LOAD_STATS_FILE:
                // The result of the "load stats" function call.
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    try
                    {
                        String name = getFileName(data.getData());
                        // A name without ".stats" shows the load-error dialog rather than the
                        // wrong-file-type dialog used when saving.
                        if (name.contains(AIFBase_Core.STATS_FILE_EXTENSION))
                        {
                            mImportStream = getContentResolver().openInputStream(data.getData());
                            if (mImportStream != null)
                            {
                                // With no existing stats the file is loaded at once; otherwise the
                                // stream is kept open and the confirm dialog's Yes button loads
                                // it. The base userHasExistingStats always returns true, so the
                                // base always asks first.
                                if (!userHasExistingStats())
                                {
                                    if (!loadStatsFromStream(mImportStream, true))
                                    {
                                        // After a failed import the local stats file is reloaded
                                        // so that in-memory stats are not left half-replaced, and
                                        // then the error is shown.
                                        loadLocalStatsFile();
                                        showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                                    }
                                }
                                else
                                {
                                    showDialog(BASE_DIALOG_STATS_LOAD_CONFIRM);
                                }
                            }
                        }
                        else
                        {
                            showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                    }
                }
                break;


            case LOAD_OTHER_FILE:
                // The result of the "load file" function call.
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    try
                    {
                        // The stream is opened before getFileName runs, but getFileName sets
                        // lastModifiedFromImport before the import call reads it. No extension
                        // check happens here; the import hook decides.
                        mImportStream = getContentResolver().openInputStream(data.getData());
                        String name = getFileName(data.getData());
                        if (mImportStream != null)
                        {
                            if (!importOtherFileFromStream(mImportStream, name, lastModifiedFromImport))
                            {
                                showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                            }
                        }

                    }
                    catch (FileNotFoundException e)
                    {
                        showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                    }
                }
                break;
        }

    }

    /**
     * Returns the provider's display name for content URIs, or the last path segment otherwise. It
     * also resets lastModifiedFromImport and fills it from the document's last-modified column
     * when that column exists.
     */
    public String getFileName(Uri uri)
    {
        // Reset first, so a URI without a last-modified column cannot keep the value from an
        // earlier pick.
        lastModifiedFromImport=0;
        String result = null;
        if (uri.getScheme().equals("content"))
        {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }

                // moveToFirst is called again so the last-modified read does not depend on the
                // display-name branch having run.
                if (cursor != null && cursor.moveToFirst())
                {
                    int colIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                    // getColumnIndex returns -1 for a missing column; the time stays 0 in that
                    // case.
                    if( colIndex != -1 )
                    {
                        lastModifiedFromImport = cursor.getLong(colIndex);
                    }
                }

            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        // Fallback for file URIs or providers with no display name: "/docs/My.stats" gives
        // "My.stats", and a path with no slash is returned whole.
        if (result == null)
        {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
            {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Returns the MediaStore DATA column (a file-system path) for the URI, or null when there is
     * no cursor, no such column, or no row. The cursor is closed in every case.
     */
    public String getRealPathFromURI(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null)
            {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if ((column_index >= 0) && cursor.moveToFirst())
                {
                    return cursor.getString(column_index);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Loads path as the custom background, recycling any previous bitmap first; a null path leaves
     * no background. secondChance is unboxed, so it must not be null.
     */
    protected void loadBackgroundCustomImage(Uri path, Boolean secondChance) throws FileNotFoundException
    {

        if (mCustomBackground != null) mCustomBackground.recycle();
        mCustomBackground = null;

        if (path == null) return;

        BitmapFactory.Options options;

        // A path outside this app's external files directory is a newly picked image, so it goes
        // through the resize-and-store branch even when secondChance is false; paths inside that
        // directory are taken to be the stored copy.
        if (!secondChance)
        {
            File path2 = getExternalFilesDir(null);
            if (!path.toString().contains(path2.toString()))
            {
                secondChance = true;
            }
        }

        // Two decodes: the first reads only the bounds to choose a power-of-two subsample, and the
        // second decodes at that reduced size.
        if (secondChance)
        {
            options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth
            // and outHeight. If opening or decoding fails, the method returns and leaves
            // mCustomBackground null.
            options.inJustDecodeBounds = true;

            try
            {
                BitmapFactory.decodeStream(getContentResolver().openInputStream(path), null, options);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            // The subsample divides the image's larger side by the screen's larger side; for
            // example, a 6000x4000 image on a 1080x1920 screen gives 6000 / 1920 = 3.
            int height = options.outHeight;
            int width = options.outWidth;
            int max = height;

            if (width > max)
            {
                max = width;
            }

            if (mScreenSize[1] > mScreenSize[0])
                options.inSampleSize = max / mScreenSize[1];
            else
                options.inSampleSize = max / mScreenSize[0];

            // An image smaller than the screen divides to 0, which is raised to 1 (no
            // subsampling).
            if (options.inSampleSize < 1) options.inSampleSize = 1;

            // Values above 2 are rounded up to the next power of two: 3 becomes 4 and 9 becomes
            // 16. The loop checks the ranges (2,4] through (32,64], so a value above 64 is left
            // unchanged.
            if (options.inSampleSize > 2)
            {
                int base = 2;
                int base2 = 4;

                for (int a = 0; a < 5; a++)
                {
                    if ((options.inSampleSize > base) && (options.inSampleSize <= base2))
                    {
                        options.inSampleSize = base2;
                        break;
                    }
                    else
                    {
                        base *= 2;
                        base2 *= 2;
                    }
                }
            }

            // Cleared so that the second decode returns pixels.
            options.inJustDecodeBounds = false;

            mCustomBackground = BitmapFactory.decodeStream(getContentResolver().openInputStream(path), null, options);

            // When cropping is not allowed, rotation is taken from EXIF here. This needs a real
            // file path from MediaStore; without one the image stays as decoded.
            if (!allowCropping())
            {
                int rotate = 0;
                String realPath = getRealPathFromURI(this, path);
                if (realPath != null)
                {
                    rotate = getExifRotation(realPath);
                }


                if ((rotate != 0) && (realPath != null))
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);

                    // createBitmap with the rotation matrix returns a new bitmap with width and
                    // height swapped for 90 and 270 degrees.
                    mCustomBackground = Bitmap.createBitmap(mCustomBackground, 0, 0, mCustomBackground.getWidth(), mCustomBackground.getHeight(), matrix, true);
                }
            }

            // Saving a scaled copy lets later loads take the else branch with a path inside the
            // app's files directory.
            if (mCustomBackground != null) storeImage(mCustomBackground);
        }
        else
        {
            // A path inside the app's files directory is decoded directly at full size with no
            // resizing or rotation.
            mCustomBackground = BitmapFactory.decodeStream(getContentResolver().openInputStream(path), null, null);
        }

    }

    /**
     * Writes value, scaled to the screen width, as PNG to custombackground.tmp in the app's
     * external files directory, replacing any earlier copy. mCustomBackgroundPath changes only
     * when the write succeeds; errors are logged.
     */
    private void storeImage(Bitmap value)
    {
        File path = getExternalFilesDir(null);
        File file = new File(path, "custombackground.tmp");
        FileOutputStream fos = null;

        try
        {
            Bitmap savedata = scaleToScreen(value, true);
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect.
            savedata.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

            mCustomBackgroundPath = Uri.fromFile(file);
        }
        catch (FileNotFoundException e)
        {
            Log.d("AIFACTORYLOG", "File not found: " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.d("AIFACTORYLOG", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Scales to the width in mScreenSize[0] while keeping the aspect ratio; for example, a
     * 2000x1500 source on a 1080-wide screen has ratio 1.333 and becomes 1080x810.
     */
    public Bitmap scaleToScreen(Bitmap srcBmp, boolean highQual)
    {
        Bitmap dst = null;
        float comp = (float) (srcBmp.getWidth()) / (float) (srcBmp.getHeight());
        dst = Bitmap.createScaledBitmap(srcBmp, mScreenSize[0], (int) ((float) (mScreenSize[0]) / comp), highQual);
        return dst;

    }

    //==========================================================
    //==========================================================
    //==========================================================

    public boolean checkIfExternalStatsFileExists()
    {
        // The base always reports that no external stats file exists, so a granted load permission
        // goes straight to ShowGDPRorResumeApp unless a subclass overrides this.
        return false;
    }

    /**
     * Shows at most one seasonal dialog and returns true when it does, so the caller can wait for
     * the dialog's buttons, which call leaveIntroScreen. Returns false when nothing was shown.
     */
    protected boolean showXMasModeDialog(boolean settingsOnly)
    {

        // With settingsOnly, the basic notice is shown once during the season to users who have
        // not answered and do not have the theme on.
        if ((isChristmasPeriod) && (!mFestiveMode_DontAsk) && (!mFestiveMode) && (settingsOnly) && (!mFestiveMode_Basic_Done))
        {
            showDialog(BASE_DIALOG_XMAS_BASIC);
            return true;
        }
        else
        if ((isChristmasPeriod) && (!mFestiveMode_DontAsk) && (!mFestiveMode) && (!settingsOnly))
        {
            // Without settingsOnly, the full Yes/No/Maybe prompt appears each time during the
            // season until the user answers Yes or No; Maybe leaves it to be asked again.
            showDialog(BASE_DIALOG_XMAS);
            return true;
        }
        else
        if ((!mRevertPopupDone) && (mFestiveMode) && (!settingsOnly) && (mFestiveMode_Accepted))
        {
            // Once the theme has been accepted and is on, the revert-or-keep dialog is shown once,
            // outside the season check, and either button sets mRevertPopupDone.
            showDialog(BASE_DIALOG_XMAS_REVERT);
            return true;
        }

        return false;
    }

    public void switchToFestiveMode()
    {

    }

    public void switchOffFestiveMode()
    {

    }

    /**
     * The period runs from 29 November through 2 January in the device's default time zone; for
     * example, 30 November and 1 January both count, while 3 January does not.
     */
    protected void setIsChristmasPeriod()
    {
        Calendar rightNow = Calendar.getInstance();
        int month = rightNow.get(Calendar.MONTH);
        int date = rightNow.get(Calendar.DATE);


        if (month == Calendar.DECEMBER)
        {
            isChristmasPeriod = true;
        }
        else
        if ((month == Calendar.NOVEMBER) && (date >= 29))
        {
            isChristmasPeriod = true;
        }
        else
        if ((month == Calendar.JANUARY) && (date <= 2))
        {
            isChristmasPeriod = true;
        }



    }



    /**
     * Opens the system picker for any file type; the result comes back to onActivityResult as
     * LOAD_STATS_FILE. Get_AppTitle() plus ".stats" is passed as the title extra.
     */
    public void startImportStatsIntent()
    {

        String fileName=Get_AppTitle();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName + STATS_FILE_EXTENSION);

        safedk_FragmentActivity_startActivityForResult(this, intent, LOAD_STATS_FILE);
    }

    /**
     * The suggested document name is Get_AppTitle() plus ".stats". That name contains the
     * extension, so the save check in onActivityResult passes unless the user renames the file.
     */
    public void startExportStatsIntent()
    {
        String fileName=Get_AppTitle();

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName + STATS_FILE_EXTENSION);

        safedk_FragmentActivity_startActivityForResult(this, intent, SAVE_STATS_FILE);
    }

    /**
     * The suggested name is used as given; the result is checked by isOtherFileNameExtensionOk
     * before export.
     */
    public void startExportFileIntent(String fileName)
    {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        safedk_FragmentActivity_startActivityForResult(this, intent, SAVE_OTHER_FILE);
    }

    public void startImportFileIntent()
    {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        safedk_FragmentActivity_startActivityForResult(this, intent, LOAD_OTHER_FILE);
    }

    /**
     * Called after a failed import to reload the local stats; the base version does nothing.
     */
    public void loadLocalStatsFile()
    {

    }

    // compares a checksum of the package name with the expected id
    protected void initGoogleServices()
    {
        String checkPK = this.getPackageName();
        // Packages whose name contains ".test" skip the check.
        if (checkPK.contains(".test"))
        {
            return;
        }
        // The checksum shifts the running total left one bit and ORs in each character code; for
        // "ab" that gives 97, then (97 << 1) | 98 = 226. A long name shifts early bits out of the
        // top of the long.
        long PKTotal = 0;
        int textLen = checkPK.length();
        for (int a = 0; a < textLen; a++)
        {
            PKTotal <<= 1;
            PKTotal |= checkPK.charAt(a);
        }
        // A mismatch with GetPKID() logs an error and finishes the activity.
        if (GetPKID() != PKTotal)
        {
            Log.e("AIFACTORYLOG", "Google Services Failed To Initialise");
            finish();
        }
    }


    /**
     * Returns true as soon as one source points to the listed countries: the SIM country, then the
     * network country (skipped on CDMA phones), then the default time zone ID, then the Calendar's
     * time zone ID. If none matches but any check failed, it still returns true.
     */
    protected boolean isInEEA()
    {
        List<String> countries = new ArrayList<String>();
        countries.add("AT");
        countries.add("BE");
        countries.add("BG");
        countries.add("HR");
        countries.add("CY");
        countries.add("CZ");
        countries.add("DK");
        countries.add("EE");
        countries.add("FI");
        countries.add("FR");
        countries.add("DE");
        countries.add("GR");
        countries.add("HU");
        countries.add("IE");
        countries.add("IT");
        countries.add("LV");
        countries.add("LT");
        countries.add("LU");
        countries.add("MT");
        countries.add("NL");
        countries.add("PL");
        countries.add("PT");
        countries.add("RO");
        countries.add("SK");
        countries.add("SI");
        countries.add("ES");
        countries.add("SE");
        countries.add("ES");

        // The list also covers GB, IS, LI, NO and CH, so a true result is not limited to EEA
        // members.
        countries.add("GB");
        countries.add("IS");
        countries.add("LI");
        countries.add("NO");
        countries.add("CH");

        boolean checkFailed = false;

        try
        {
            // A value that is null or not two letters, such as an empty string, is stored as "--"
            // and counts as no match, not as a failure.
            mSimCountry = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

            if ((mSimCountry != null) && (mSimCountry.length() == 2))
            {
                mSimCountry = mSimCountry.toUpperCase();
                for (int a = 0; a < countries.size(); a++)
                {
                    if (countries.get(a).equalsIgnoreCase(mSimCountry))
                    {
                        Log.i("AIFACTORYLOG", "is EU User (sim)");
                        return true;
                    }
                }
            }
            else
            {
                mSimCountry = "--";
            }
        }
        catch (Exception e)
        {
            checkFailed = true;
        }

        try
        {
            TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            // The network country is not read on CDMA phones, and mNetworkCountry then keeps its
            // earlier value.
            if (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                mNetworkCountry = mgr.getNetworkCountryIso();

                if ((mNetworkCountry != null) && (mNetworkCountry.length() == 2))
                {
                    mNetworkCountry = mNetworkCountry.toUpperCase();
                    for (int a = 0; a < countries.size(); a++)
                    {
                        if (countries.get(a).equalsIgnoreCase(mNetworkCountry))
                        {
                            Log.i("AIFACTORYLOG", "is EU User (net)");
                            return true;
                        }
                    }
                }
                else
                {
                    mNetworkCountry = "--";
                }
            }
        }
        catch (Exception e)
        {
            checkFailed = true;
        }

        try
        {
            TimeZone tz = TimeZone.getDefault();
            String timeZone = tz.getID();
            timeZone = timeZone.toLowerCase();

            // A time zone ID shorter than 10 characters, such as "UTC", sets checkFailed and so
            // leads to true. A longer one matches by substring, so "Europe/London" matches "euro"
            // and "Etc/GMT+1" matches "etc".
            if (timeZone.length() >= 10)
            {
                if ((timeZone.contains("euro")) || (timeZone.contains("gb")) || (timeZone.contains("gmt")) || (timeZone.contains("greenwich")) || (timeZone.contains("eire")) || (timeZone.contains("etc")))
                {
                    Log.i("AIFACTORYLOG", "is EU User (time)");
                    return true;
                }
            }
            else
            {
                checkFailed = true;
            }
        }
        catch (Exception e)
        {
            checkFailed = true;
        }

        try
        {
            // Repeats the check with the Calendar instance's zone.
            Calendar tz2 = Calendar.getInstance();
            TimeZone tz3 = tz2.getTimeZone();
            String timeZone = tz3.getID();
            timeZone = timeZone.toLowerCase();


            if (timeZone.length() >= 10)
            {
                if ((timeZone.contains("euro")) || (timeZone.contains("gb")) || (timeZone.contains("gmt")) || (timeZone.contains("greenwich")) || (timeZone.contains("eire")) || (timeZone.contains("etc")))
                {
                    Log.i("AIFACTORYLOG", "is EU User (time)");
                    return true;
                }
            }
            else
            {
                checkFailed = true;
            }
        }
        catch (Exception e)
        {
            checkFailed = true;
        }

        // When a lookup fails or a short time zone ID gives no answer, the method assumes the user
        // is in the listed region.
        if (checkFailed)
        {
            Log.i("AIFACTORYLOG", "is EU User (err)");
            return true;
        }

        return false;
    }

    /**
     * Same sources and order as isInEEA, checking only for "US". The time zone test also accepts
     * "etc" and "gmt", and any failed check likewise returns true.
     */
    protected boolean isInUSA()
    {
        List<String> countries = new ArrayList<String>();
        countries.add("US");
        boolean checkFailed = false;

        try
        {
            mSimCountry = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

            if ((mSimCountry != null) && (mSimCountry.length() == 2))
            {
                mSimCountry = mSimCountry.toUpperCase();
                for (int a = 0; a < countries.size(); a++)
                {
                    if (countries.get(a).equalsIgnoreCase(mSimCountry))
                    {
                        Log.i("AIFACTORYLOG", "is USA User (sim)");
                        return true;
                    }
                }
            }
            else
            {
                mSimCountry = "--";
            }
        }
        catch (Exception e)
        {
            checkFailed = true;
        }

        try
        {
            TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            if (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                mNetworkCountry = mgr.getNetworkCountryIso();

                if ((mNetworkCountry != null) && (mNetworkCountry.length() == 2))
                {
                    mNetworkCountry = mNetworkCountry.toUpperCase();
                    for (int a = 0; a < countries.size(); a++)
                    {
                        if (countries.get(a).equalsIgnoreCase(mNetworkCountry))
                        {
                            Log.i("AIFACTORYLOG", "is USA User (net)");
                            return true;
                        }
                    }
                }
                else
                {
                    mNetworkCountry = "--";
                }
            }
        }
        catch (Exception e)
        {
            checkFailed = true;
        }

        try
        {
            TimeZone tz = TimeZone.getDefault();
            String timeZone = tz.getID();
            timeZone = timeZone.toLowerCase();

            if (timeZone.length() >= 10)
            {
                if ((timeZone.contains("america")) || (timeZone.contains("us/")) || (timeZone.contains("etc")) || (timeZone.contains("gmt")))
                {
                    Log.i("AIFACTORYLOG", "is USA User (time)");
                    return true;
                }
            }
            else
            {
                checkFailed = true;
            }
        }
        catch (Exception e)
        {
            checkFailed = true;
        }

        try
        {
            Calendar tz2 = Calendar.getInstance();
            TimeZone tz3 = tz2.getTimeZone();
            String timeZone = tz3.getID();
            timeZone = timeZone.toLowerCase();


            if (timeZone.length() >= 10)
            {
                if ((timeZone.contains("america")) || (timeZone.contains("us/")) || (timeZone.contains("etc")) || (timeZone.contains("gmt")))
                {
                    Log.i("AIFACTORYLOG", "is USA User (time)");
                    return true;
                }
            }
            else
            {
                checkFailed = true;
            }
        }
        catch (Exception e)
        {
            checkFailed = true;
        }

        if (checkFailed)
        {
            Log.i("AIFACTORYLOG", "is USA User (err)");
            return true;
        }

        return false;
    }

    /**
     * The stubs below are overridden by subclasses that support them. Their base results are no
     * underground build, failed loads and saves, existing stats reported, and no other file type
     * accepted.
     */
    public boolean IsAmazonUnderground()
    {
        return false;
    }

    public boolean loadStatsFromStream(InputStream output, boolean isExternal)
    {
        return false;
    }

    public boolean saveStatsToStream(OutputStream output)
    {
        return false;
    }

    /**
     * Returning true makes every stats import ask for confirmation first.
     */
    public boolean userHasExistingStats()
    {
        return true;
    }

    /**
     * Shows the explanation only until its Continue button sets mNewStatsSystemExplainDone.
     */
    public void showNewStatsExplain()
    {
        if (!mNewStatsSystemExplainDone) showDialog(BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN);
    }

    public boolean isOtherFileNameExtensionOk(String fileName)
    {
        return false;
    }
    public boolean exportOtherFileToStream(OutputStream output){return false;}
    public boolean importOtherFileFromStream(InputStream input, String fileName, long lastModifiedFromImport)
    {
        return false;
    }

    protected void prepareMoreGamesLayout()
    {

    }

    protected void processMoreGamesIconClick(int index)
    {

    }

    /**
     * Asks for write access only when read access is already held and write access is not; the
     * request uses the save-stats code.
     */
    protected void giveWritePermissionIfReadGranted()
    {
        if ((ContextCompat.checkSelfPermission(mActivityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(mActivityContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(mActivityContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_SAVE_STATS);
        }
    }

    /**
     * With IsAmazonVersion() true, the store counts as installed so the rating prompt can still
     * appear; otherwise the installed packages are searched for com.android.vending.
     */
    void CheckGooglePlayInstalled()
    {
        if (IsAmazonVersion())
        {
            mGooglePlayStoreInstalled = true;
            return;
        }

        final List<PackageInfo> list = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for(final PackageInfo packageInfo : list)
        {
            if(packageInfo.packageName.equals("com.android.vending"))
            {
                mGooglePlayStoreInstalled = true;
                break;
            }
        }
    }

    public void PostCloseXmasDialog(){}

    /**
     * Opens this app's store page, using the amzn scheme when IsAmazonVersion() is true. When no
     * app can handle the URI, the exception is swallowed and nothing opens.
     */
    public void openStoreURLForThisApp()
    {
        String appPackageName = getApplicationContext().getPackageName();
        String url = "market://details?id=" + appPackageName;

        if (IsAmazonVersion())
        {
            url = "amzn://apps/android?p=" + appPackageName;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            safedk_Activity_startActivity(this, i);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Does nothing in the paid version.
     */
    public void openStoreURLForPaidApp()
    {

        if (IsVersionPaid())
        {
            return;
        }

        //target the paid package: its name is the free one without the last 4 chars
        String appPackageName = getApplicationContext().getPackageName();
        appPackageName = appPackageName.substring(0, appPackageName.length() - 4);

        String url = "market://details?id=" + appPackageName;

        if (IsAmazonVersion())
        {
            url = "amzn://apps/android?p=" + appPackageName;
        }

        // Adds a referrer parameter whose percent-encoded parts, once decoded, read
        // utm_source=<Get_AppName()>&utm_campaign=privacy.
        url += "&referrer=utm_source%3D" + Get_AppName() + "%26utm_campaign%3Dprivacy";


        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            safedk_Activity_startActivity(this, i);
        }
        catch (Exception e)
        {

        }
    }

    protected abstract boolean usingNewPermissionSystemForExternalStorage();

    /**
     * Reads the flags saveSettings_Base writes; each key must stay spelled the same in both
     * methods, or the value silently falls back to its default.
     */
    public void loadSettings_Base(SharedPreferences mPrefs)
    {


        mFestiveMode = mPrefs.getBoolean("mFestiveMode", false);
        mFestiveMode_DontAsk = mPrefs.getBoolean("mFestiveMode_DontAsk", false);
        mFestiveMode_Basic_Done = mPrefs.getBoolean("mFestiveMode_Basic_Done", false);
        mRevertPopupDone = mPrefs.getBoolean("mRevertPopupDone", false);
        // Preferences saved before this key existed take the user's current theme state as
        // acceptance.
        mFestiveMode_Accepted = mPrefs.getBoolean("mFestiveMode_Accepted", mFestiveMode);

        mShownPermissionExplainFirstTime = mPrefs.getBoolean("mShownPermissionExplainFirstTime", false);
        mPreviousPermission = mPrefs.getString("mPreviousPermissionExplained", null);
        mPreviousPermissionIDExplained = mPrefs.getInt("mPreviousPermissionIDExplained", 0);

        mRatingMessageCounterBase = mPrefs.getInt("mRatingMessageCounterBase", 0);
        mNewStatsSystemExplainDone = mPrefs.getBoolean("mNewStatsSystemExplainDone", false);

        // When the key is absent, the default is the result of GetRunCounter() >= -1.
        mNeedToShowNewNamePopup = mPrefs.getBoolean("mNeedToShowNewNamePopup", GetRunCounter() >= -1);
        mForceFloatingDialogsOff = mPrefs.getBoolean("mForceFloatingDialogsOff", false);
        mForceFloatingDialogsOn = mPrefs.getBoolean("mForceFloatingDialogsOn", false);


        // A stored count of 0 also covers a missing key, so older installs fall back to the
        // "ratingCounter" key.
        if (mRatingMessageCounterBase == 0)
        {
            mRatingMessageCounterBase = mPrefs.getInt("ratingCounter", 0); //fall back to the older rating counter key
        }

        mRevertTo1 = mPrefs.getInt("mRevertTo1", 0);
        mRevertTo2 = mPrefs.getInt("mRevertTo2", 0);
        mRevertTo3 = mPrefs.getInt("mRevertTo3", 0);
        mRevertTo4 = mPrefs.getInt("mRevertTo4", 0);

        // Uri.parse can throw IllegalArgumentException; the exception is caught and printed, and
        // paths not parsed yet stay null.
        try
        {
            mRevert_CustomBackgroundPath = null;
            String storedPath = mPrefs.getString("revert_customBackground", null);
            if (storedPath != null)
            {
                mRevert_CustomBackgroundPath = Uri.parse(storedPath);
            }

            mRevert_Path2 = null;
            storedPath = mPrefs.getString("revert_customCardBack", null);
            if (storedPath != null)
            {
                mRevert_Path2 = Uri.parse(storedPath);
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The caller supplies the editor and must commit or apply it; this method only stages the
     * values.
     */
    public void saveSettings_Base(SharedPreferences.Editor mEditor)
    {

        mEditor.putBoolean("mFestiveMode", mFestiveMode);
        mEditor.putBoolean("mFestiveMode_DontAsk", mFestiveMode_DontAsk);
        mEditor.putBoolean("mFestiveMode_Basic_Done", mFestiveMode_Basic_Done);
        mEditor.putBoolean("mRevertPopupDone", mRevertPopupDone);
        mEditor.putBoolean("mFestiveMode_Accepted", mFestiveMode_Accepted);

        mEditor.putBoolean("mShownPermissionExplainFirstTime", mShownPermissionExplainFirstTime);
        mEditor.putString("mPreviousPermissionExplained", mPreviousPermission);
        mEditor.putInt("mPreviousPermissionIDExplained", mPreviousPermissionIDExplained);
        mEditor.putInt("mRatingMessageCounterBase", mRatingMessageCounterBase);
        mEditor.putBoolean("mNewStatsSystemExplainDone", mNewStatsSystemExplainDone);
        mEditor.putBoolean("mNeedToShowNewNamePopup", mNeedToShowNewNamePopup);
        mEditor.putBoolean("mForceFloatingDialogsOff", mForceFloatingDialogsOff);
        mEditor.putBoolean("mForceFloatingDialogsOn", mForceFloatingDialogsOn);
        mEditor.putInt("mRevertTo1", mRevertTo1);
        mEditor.putInt("mRevertTo2", mRevertTo2);
        mEditor.putInt("mRevertTo3", mRevertTo3);
        mEditor.putInt("mRevertTo4", mRevertTo4);

        // Putting a null string removes the key, so a cleared revert path loads back as null.
        if (mRevert_CustomBackgroundPath != null)
        {
            mEditor.putString("revert_customBackground", mRevert_CustomBackgroundPath.toString());
        }
        else
        {
            mEditor.putString("revert_customBackground", null);
        }

        if (mRevert_Path2 != null)
        {
            mEditor.putString("revert_customCardBack", mRevert_Path2.toString());
        }
        else
        {
            mEditor.putString("revert_customCardBack", null);
        }
    }

    abstract protected void responseToRestoreOldStats(boolean accepted);


    /**
     * Call once per counted event. It advances the counter and, on an exact threshold hit, posts a
     * rating message with a 1 s delay and returns true. Always false while the store is not
     * detected.
     */
    public boolean testShowRatingDialog()
    {
        if (!mGooglePlayStoreInstalled)
        {
            return false; //can't rate if no google play store
        }

        int[] popupLevels = ratingMessageThresholds_Free; //free

        if (IsVersionPaid())
        {
            popupLevels = ratingMessageThresholds_Paid; //paid
        }


        //for the games that appear in more than one version, show it less often
        String currentpackagename = getApplicationContext().getPackageName();
        // Packages containing "zalnovik.rr" use double thresholds and "zalnovik.fial" triple; for
        // example, the free first prompt moves from count 2 to 4 or 6.
        int multi = 1;

        if (currentpackagename.contains("zalnovik.rr"))
        {
            multi = 2;
        }
        else
        if (currentpackagename.contains("zalnovik.fial"))
        {
            multi = 3;
        }

        // Only exact equality counts, so a counter that is already past every threshold, such as
        // 100000, never fires again. The largest threshold is 400 times 3 = 1200.
        mRatingMessageCounterBase++;
        boolean found = false;
        // The loop body always ends with break, so the thresholds are scanned once.
        while (!found)
        {
            for (int a = 0; a < popupLevels.length; a++)
            {
                if (mRatingMessageCounterBase == popupLevels[a] * multi)
                {
                    found = true;
                    break;
                }
            }
            break;
        }

        if (found)
        {
            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_BASE_RATING_POPUP), 1000);
            return true;
        }
        return false;
    }

    /**
     * Shows the rename notice when it is still pending, otherwise resumes the UI directly; either
     * way resumeUI eventually runs.
     */
    public void showNewNamePopup()
    {
        if (mNeedToShowNewNamePopup)
        {
            showDialog(BASE_DIALOG_NEW_NAME);
        }
        else
        {
            resumeUI();
        }
    }

    /**
     * Builds the base dialogs in two passes: the first chooses the layout, background,
     * cancelability and fonts, and the second fills text and wires buttons. An unknown ID returns
     * null so a subclass can build its own.
     */
    protected Dialog onCreateDialog_Base(final int dialogID)
    {
        Dialog dialog = null;

        switch (dialogID)
        {
            // Every dialog except the rating one cannot be cancelled, so only its buttons close
            // it.
            case BASE_DIALOG_XMAS:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas);
                dialog.setCancelable(false);

                // Images are set only when the layout has that view; the background, text and
                // button views are cast without a check and must exist.
                if (dialog.findViewById(R.id.ImageView01) != null)
                {
                    ((ImageView) dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
                }

                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackgroundXmas());


                // When GetFont() returns null, the layout's own typeface is kept.
                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(),Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(),Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(),Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.MaybeButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            case BASE_DIALOG_XMAS_REVERT:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas_revert);
                dialog.setCancelable(false);
                if (dialog.findViewById(R.id.ImageView01) != null)
                {
                    ((ImageView) dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
                }

                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackgroundXmas());

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text3)).setTypeface(GetFont(),Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.RevertButton)).setTypeface(GetFont(),Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.KeepButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;


            case BASE_DIALOG_XMAS_BASIC:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas_basic);
                dialog.setCancelable(false);
                if (dialog.findViewById(R.id.ImageView01) != null)
                {
                    ((ImageView) dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
                }
                if (dialog.findViewById(R.id.ImageView02) != null)
                {
                    ((ImageView) dialog.findViewById(R.id.ImageView02)).setImageResource(GetDialogImageXmas_Settings());
                }

                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackgroundXmas());

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(),Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.MaybeButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            // Several prompts share one single-button layout, and their text is filled in during
            // the second pass.
            case BASE_DIALOG_EXPLAIN_PERMISSION:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            case BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN:
                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            case BASE_DIALOG_PERMISSION_MISSING: //missing permission

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            // The two yes/no dialogs share one layout and get their text and button labels in the
            // second pass.
            case BASE_DIALOG_RESTORE_STATS_QUESTION:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_yesno);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            case BASE_DIALOG_STATS_LOAD_ERROR:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            case BASE_DIALOG_STATS_LOAD_CONFIRM:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_yesno);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            case BASE_DIALOG_ERROR_MESSAGE:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            case BASE_DIALOG_WRONG_FILE_TYPE:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;


            case BASE_DIALOG_NEW_NAME:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;

            case BASE_DIALOG_SAMSUNG_DIALOG_BUG:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);

                if (GetFont() != null)
                {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(),Typeface.BOLD);
                }

                break;





            // The only cancelable dialog. Its fonts are set without the null check used elsewhere.
            case BASE_DIALOG_RATING:

                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_rating);
                dialog.setCancelable(true);

                String ratingText = getRateMeText();
                // Check whether to use the paid version text
                if (IsVersionPaid()) {
                    // In the paid version the first occurrence and every later one of " Free" is
                    // removed from the text.
                    ratingText = ratingText.replace(" Free", "");
                }

                ((TextView) dialog.findViewById(R.id.Text)).setText(ratingText);

                ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(),Typeface.BOLD);

                ((TextView) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(),Typeface.BOLD);
                ((TextView) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(),Typeface.BOLD);

                break;
        }

        // IDs not handled above stop here before any listener is attached.
        if (dialog == null)
        {
            return null;
        }

        // Managed dialogs are cached after creation; removeDialog discards the cached one so the
        // next showDialog rebuilds it with current text. Each button and the cancel path therefore
        // call removeDialog.
        dialog.setOnCancelListener(new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface arg0)
            {
                removeDialog(dialogID);
            }
        });

        switch (dialogID)
        {
            // The basic notice's only button marks it done so that showXMasModeDialog does not
            // show it again.
            case BASE_DIALOG_XMAS_BASIC:

                dialog.findViewById(R.id.MaybeButton).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        mFestiveMode_Basic_Done = true;
                        removeDialog(dialogID);
                        leaveIntroScreen(true);
                    }
                });
                break;


            case BASE_DIALOG_XMAS:

                // No and Yes both set mFestiveMode_DontAsk, which stops the prompt; Yes also
                // records acceptance, which later allows the revert dialog.
                dialog.findViewById(R.id.NoButton).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        mFestiveMode_DontAsk = true;
                        mFestiveMode = false;
                        removeDialog(dialogID);
                        leaveIntroScreen(true);
                        PostCloseXmasDialog();
                    }
                });

                dialog.findViewById(R.id.YesButton).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        mFestiveMode_DontAsk = true;
                        mFestiveMode_Accepted = true;
                        mFestiveMode = true;
                        switchToFestiveMode();
                        removeDialog(dialogID);
                        leaveIntroScreen(true);
                        PostCloseXmasDialog();
                    }
                });

                // Maybe changes no flag, so the prompt can return on the next call in the season.
                dialog.findViewById(R.id.MaybeButton).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        removeDialog(dialogID);
                        leaveIntroScreen(true);
                        PostCloseXmasDialog();
                    }
                });

                break;


            // Either button sets mRevertPopupDone; only Revert turns the theme off.
            case BASE_DIALOG_XMAS_REVERT:

                dialog.findViewById(R.id.RevertButton).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();

                        mRevertPopupDone = true;
                        mFestiveMode = false;
                        switchOffFestiveMode();
                        removeDialog(dialogID);

                        PostCloseXmasDialog();


                    }
                });

                dialog.findViewById(R.id.KeepButton).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        mRevertPopupDone = true;
                        removeDialog(dialogID);

                        PostCloseXmasDialog();
                    }
                });

                break;


            // The text comes from the request code stored by checkPermission before it showed this
            // dialog.
            case BASE_DIALOG_EXPLAIN_PERMISSION:

                ((TextView) dialog.findViewById(R.id.Text)).setText(getPermissionExplanation(mPreviousPermissionIDExplained));

                ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        removeDialog(dialogID);
                        // Set before the request, so later checks treat a missing rationale as a
                        // refusal instead of showing this explanation again.
                        mShownPermissionExplainFirstTime = true;

                        // The request is skipped when no permission was stored or it has been
                        // granted meanwhile, and then no result callback runs.
                        if ((mPreviousPermission != null) && (ContextCompat.checkSelfPermission(mActivityContext, mPreviousPermission) != PackageManager.PERMISSION_GRANTED))
                        {
                            ActivityCompat.requestPermissions(mActivityContext, new String[]{mPreviousPermission}, mPreviousPermissionIDExplained);


                        }
                    }
                });

                break;

            // Shown after read access for stats is granted and an external stats file exists.
            // Either answer goes to responseToRestoreOldStats and then resumes the app.
            case BASE_DIALOG_RESTORE_STATS_QUESTION:

                String temp = getString(R.string.restore_stats_question);
                String temp2 = "";
                // The extra sentence is added only when internal stats are already logged.
                if (areThereExistingInternalStatsLogged())
                {
                    temp2 = getString(R.string.restore_stats_question_extra);
                }
                ((TextView) dialog.findViewById(R.id.Text)).setText(temp + temp2);
                ((TextView) dialog.findViewById(R.id.YesButton)).setText(getString(R.string.store_stats_question_yes));
                ((TextView) dialog.findViewById(R.id.NoButton)).setText(getString(R.string.no_thanks));

                ((Button) dialog.findViewById(R.id.YesButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        responseToRestoreOldStats(true);
                        ShowGDPRorResumeApp();
                        removeDialog(dialogID);
                    }
                });

                ((Button) dialog.findViewById(R.id.NoButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        responseToRestoreOldStats(false);
                        ShowGDPRorResumeApp();
                        removeDialog(dialogID);
                    }
                });

                break;

            // Shown when a stats file was picked while stats already exist; mImportStream is still
            // open from onActivityResult.
            case BASE_DIALOG_STATS_LOAD_CONFIRM:

                temp = getString(R.string.load_confirm);
                ((TextView) dialog.findViewById(R.id.Text)).setText(temp);

                ((TextView) dialog.findViewById(R.id.YesButton)).setText(getString(R.string.base_import));
                ((TextView) dialog.findViewById(R.id.NoButton)).setText(getString(R.string.base_cancel));


                ((Button) dialog.findViewById(R.id.YesButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        removeDialog(dialogID);

                        // As in the direct import path, a failed load reloads the local stats and
                        // then shows the error.
                        if (!loadStatsFromStream(mImportStream, true))
                        {
                            loadLocalStatsFile();
                            showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                        }
                    }
                });

                ((Button) dialog.findViewById(R.id.NoButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Closing and dropping the stream cancels the pending import.
                        try
                        {
                            if (mImportStream != null) mImportStream.close();
                        }
                        catch (IOException e)
                        {
                        }
                        mImportStream = null;
                        PlayButtonSFX();
                        removeDialog(dialogID);
                    }
                });

                break;


            case BASE_DIALOG_STATS_LOAD_ERROR:
                temp = getString(R.string.import_error);
                ((TextView) dialog.findViewById(R.id.Text)).setText(temp);

                ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        removeDialog(dialogID);
                    }
                });

                break;

            case BASE_DIALOG_WRONG_FILE_TYPE:
                temp = getString(R.string.wrong_file_type);
                ((TextView) dialog.findViewById(R.id.Text)).setText(temp);

                ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        removeDialog(dialogID);
                    }
                });

                break;

            // Fills the new_names format string with the values for indexes 0, 1, 2 and 3 in that
            // order, so index 0 is its first placeholder.
            case BASE_DIALOG_NEW_NAME:

                String oldName = Get_AppName_OldAndNew(2);
                String oldName2 = Get_AppName_OldAndNew(3);
                String newName = Get_AppName_OldAndNew(0);
                String newName2 = Get_AppName_OldAndNew(1);

                String tempCasino = String.format(getString(R.string.new_names), newName, newName2, oldName, oldName2);
                ((TextView) dialog.findViewById(R.id.Text)).setText(tempCasino);

                ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mNeedToShowNewNamePopup = false;
                        PlayButtonSFX();
                        removeDialog(dialogID);

                        resumeUI();    // <- resume code - LEAVE AT END!!
                    }
                });

                break;


            case BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN:

                temp = getString(R.string.new_stats_explain);
                ((TextView) dialog.findViewById(R.id.Text)).setText(temp);

                ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mNewStatsSystemExplainDone = true;
                        PlayButtonSFX();
                        removeDialog(dialogID);
                    }
                });

                break;


            // This notice's button also clears the rename-popup flag.
            case BASE_DIALOG_SAMSUNG_DIALOG_BUG:

                temp = getString(R.string.samsung_bug_explain);
                ((TextView) dialog.findViewById(R.id.Text)).setText(temp);

                ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mNeedToShowNewNamePopup = false;
                        PlayButtonSFX();
                        removeDialog(dialogID);
                    }
                });

                break;


            // Continue runs checkPermission again, which may show the system prompt, show the
            // explanation again, or resume the app if access was granted meanwhile.
            case BASE_DIALOG_PERMISSION_MISSING:

                String permissionText = getPermissionMissingText(mPreviousPermission, mPreviousPermissionIDExplained);

                ((TextView) dialog.findViewById(R.id.Text)).setText(permissionText);

                ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        removeDialog(dialogID);

                        checkPermission(mPreviousPermission, mPreviousPermissionIDExplained);
                    }
                });

                break;


            case BASE_DIALOG_ERROR_MESSAGE:

                // Shows the stored message, a blank line, then "Error: " and the stored code.
                String temp3 = mErrorText + "\n\n" + "Error: " + mErrorCode;

                ((TextView) dialog.findViewById(R.id.Text)).setText(temp3);

                ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();
                        removeDialog(dialogID);
                    }
                });

                break;



            // Yes opens the store and moves the counter past every threshold, so
            // testShowRatingDialog never prompts again; No only closes the dialog.
            case BASE_DIALOG_RATING:

                ((Button) dialog.findViewById(R.id.YesButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();

                        openStoreURLForThisApp();

                        //Don't need to rate any more now
                        mRatingMessageCounterBase = 100000;

                        removeDialog(dialogID);
                    }
                });

                ((Button) dialog.findViewById(R.id.NoButton)).setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayButtonSFX();

                        removeDialog(dialogID);
                    }
                });


                break;

        }

        // Subclasses call this from their own dialog creation and handle any ID for which it
        // returns null.
        return dialog;
    }

}
