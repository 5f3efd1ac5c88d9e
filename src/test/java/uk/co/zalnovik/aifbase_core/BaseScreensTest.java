/*
 * Tests the base dialogs and helpers that MainActivity inherits from AIFBase_Core, each reached
 * the way the game reaches it. start installs the store package, sets up the host and device, and
 * keeps the ActivityController so tests can finish or stop the activity later. Dialogs are read
 * through Host.dialogTexts and answered with Host.clickInDialog; started intents come from the
 * application's or the activity's shadow. Three subclasses shape what the base sees. StatsGame
 * records what reaches the stats hooks, ReversiGame reports another package name, and Pictures
 * serves one image file through a content URI, while temporary files act as the picked documents
 * and images.
 */
package uk.co.zalnovik.aifbase_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import uk.co.zalnovik.gofree.Host;
import uk.co.zalnovik.gofree.MainActivity;

/** The base screens and calls of AIFBase_Core, made the way the game makes them. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest
{
    /** a game with stats of its own, to see what reaches its hooks */
    public static class StatsGame extends MainActivity
    {
        /**
         * Text the base passed into loadStatsFromStream; it stays null until an import actually
         * reaches the hook.
         */
        String mLoaded;
        /**
         * A Boolean rather than a boolean, so null shows that responseToRestoreOldStats was never
         * called.
         */
        Boolean mRestoreAnswer;

        @Override
        public boolean checkIfExternalStatsFileExists()
        {
            // Together with userHasExistingStats returning false, this leads a granted read
            // permission to the restore prompt, and lets an import load without a confirmation.
            return true;
        }

        @Override
        public boolean userHasExistingStats()
        {
            return false;
        }

        @Override
        public boolean saveStatsToStream(OutputStream output)
        {
            // try-with-resources closes the stream the base handed over; a failed write makes the
            // hook report false instead of throwing.
            try (OutputStream out = output)
            {
                out.write("my stats".getBytes(StandardCharsets.US_ASCII));
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }

        @Override
        public boolean loadStatsFromStream(InputStream input, boolean isExternal)
        {
            try (InputStream in = input)
            {
                mLoaded = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        }

        @Override
        protected void responseToRestoreOldStats(boolean accepted)
        {
            mRestoreAnswer = accepted;
        }
    }

    /** a game sold in more than one version, whose package is uk.co.zalnovik.rrfree */
    public static class ReversiGame extends MainActivity
    {
        @Override
        public Context getApplicationContext()
        {
            // Wraps the real application context so that only getPackageName changes; the rating
            // test shows the base reading "rrfree" and doubling every threshold.
            return new ContextWrapper(super.getApplicationContext())
            {
                @Override
                public String getPackageName()
                {
                    return "uk.co.zalnovik.rrfree";
                }
            };
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each start call, so it always holds the most recently launched activity, whichever
     * game class it was.
     */
    private ActivityController<? extends MainActivity> mController;

    @After
    public void tearDown()
    {
        // Resets the JVM default time zone after every test, so a zone set during one test does
        // not carry into the next.
        TimeZone.setDefault(null);
    }

    private <T extends MainActivity> T start(Class<T> game)
    {
        // Installs com.android.vending before launch so the base finds a store present; the rating
        // test still sees no review info.
        Host.installApp("com.android.vending");
        Host.startedBefore(1);
        Host.device("us", "America/New_York");
        mController = Host.launch(game);
        Host.run(1000);
        // The controller is held as a wildcard type, so the activity is cast back to the requested
        // class.
        return game.cast(mController.get());
    }

    private static String string(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String nextStartedUrl()
    {
        // Consumes the next started intent; if no activity was started this throws a
        // NullPointerException instead of returning null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    // Rating

    @Test
    public void withoutInAppReviewTheRatingDialogComesOnItsRunAndItsYesOpensTheStore()
    {
        MainActivity activity = start(MainActivity.class);
        assertNotNull(activity.mReviewManager);
        assertNull("the review flow fails without the Play Store", activity.mReviewInfo);

        // Each call counts one run: run 1 shows nothing and run 2 shows the dialog, matching the
        // first entry of the thresholds below.
        assertFalse(activity.testShowRatingDialog());
        assertTrue(activity.testShowRatingDialog());
        // The rating dialog appears only after a delay, so the host clock is advanced before the
        // dialog is read.
        Host.run(1500);
        assertEquals(string(R.string.rate_me), Host.dialogTexts().get(0));

        Host.clickInDialog(R.id.YesButton);
        assertEquals("market://details?id=uk.co.zalnovik.gofree", nextStartedUrl());
        // Accepting pushes the counter base to 100000, far beyond the last threshold of 240, so
        // the dialog does not come back.
        assertEquals(100000, activity.mRatingMessageCounterBase);
    }

    private static List<Integer> ratingRuns(MainActivity activity)
    {
        List<Integer> runs = new ArrayList<>();
        // Sets the counter base before each call and records base + 1 whenever the dialog would
        // show; for example a base of 1 shows and is recorded as run 2.
        for (int count = 0; count < 500; count++)
        {
            activity.mRatingMessageCounterBase = count;
            if (activity.testShowRatingDialog())
            {
                runs.add(count + 1);
            }
        }
        return runs;
    }

    @Test
    public void theRatingThresholdsAreMultipliedForGamesSoldInMoreVersions()
    {
        assertEquals(Arrays.asList(2, 6, 15, 30, 60, 120, 240), ratingRuns(start(MainActivity.class)));
        // Finishes the first activity before launching the second game, so the rating checks below
        // reach only the newer activity.
        mController.get().finish();
        assertEquals(Arrays.asList(4, 12, 30, 60, 120, 240, 480), ratingRuns(start(ReversiGame.class)));

        MainActivity activity = mController.get();
        // With no store installed the call returns false and leaves the counter at 1, so runs
        // without a store do not count.
        activity.mGooglePlayStoreInstalled = false;
        activity.mRatingMessageCounterBase = 1;
        assertFalse("no store, no rating", activity.testShowRatingDialog());
        assertEquals(1, activity.mRatingMessageCounterBase);
    }

    // Festive mode

    @Test
    public void theFestivePromptsButtonsSetTheFlagsThatAreSaved()
    {
        MainActivity activity = start(MainActivity.class);
        // Forces the season on, so the prompt depends only on the flags and not on the device
        // clock.
        activity.isChristmasPeriod = true;

        assertTrue(activity.showXMasModeDialog(false));
        // Index 1 is read because the festive question is the second text of its dialog; the first
        // text is not checked here.
        assertEquals(string(R.string.xmas_question), Host.dialogTexts().get(1));
        Host.clickInDialog(R.id.YesButton);
        // Writes the flags to the default shared preferences, where the next line reads
        // mFestiveMode back.
        activity.SaveAppSettings();

        assertTrue(activity.mFestiveMode && activity.mFestiveMode_Accepted && activity.mFestiveMode_DontAsk);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("mFestiveMode", false));
    }

    @Test
    public void whichFestivePromptShowsAndWhatItsOtherButtonsDo()
    {
        MainActivity activity = start(MainActivity.class);
        activity.isChristmasPeriod = false;
        assertFalse("outside the season", activity.showXMasModeDialog(false));
        activity.isChristmasPeriod = true;

        // Passing true selects the basic prompt; its Maybe button only sets
        // mFestiveMode_Basic_Done, which suppresses the basic prompt from then on.
        assertTrue(activity.showXMasModeDialog(true));
        assertEquals(string(R.string.xmas_basic_text), Host.dialogTexts().get(1));
        Host.clickInDialog(R.id.MaybeButton);
        assertTrue(activity.mFestiveMode_Basic_Done);
        assertFalse("the basic prompt shows once", activity.showXMasModeDialog(true));

        // The full prompt's No button sets mFestiveMode_DontAsk and keeps the mode off, so the
        // question is not repeated.
        activity.showXMasModeDialog(false);
        Host.clickInDialog(R.id.NoButton);
        assertTrue(activity.mFestiveMode_DontAsk);
        assertFalse(activity.mFestiveMode);
        assertFalse("not asked again", activity.showXMasModeDialog(false));

        // With the mode on and accepted, the revert prompt shows even though mFestiveMode_DontAsk
        // is still set from the No above.
        activity.mFestiveMode = true;
        activity.mFestiveMode_Accepted = true;
        assertTrue(activity.showXMasModeDialog(false));
        assertEquals(string(R.string.xmas_revert_question), Host.dialogTexts().get(1));
        Host.clickInDialog(R.id.KeepButton);
        assertTrue(activity.mFestiveMode && activity.mRevertPopupDone);
        assertFalse("the revert prompt shows once", activity.showXMasModeDialog(false));

        // Clearing mRevertPopupDone lets the revert prompt show again, so that its other button
        // can be tested.
        activity.mRevertPopupDone = false;
        activity.showXMasModeDialog(false);
        Host.clickInDialog(R.id.RevertButton);
        assertFalse(activity.mFestiveMode);
    }

    // Storage permission

    @Test
    public void theStoragePermissionIsExplainedFirstThenRequested()
    {
        MainActivity activity = start(MainActivity.class);

        // The first check finds the permission missing and, instead of requesting at once, shows
        // the explanation; the request follows only after Continue, with the same request code.
        assertFalse(activity.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS));
        assertEquals(string(R.string.permission_warning), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(activity.mShownPermissionExplainFirstTime);

        // mShownPermissionExplainFirstTime is now set, so the second check requests straight away,
        // this time with the save request code.
        activity.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_SAVE_STATS);
        assertTrue("asked straight away the second time", Host.dialogTexts().isEmpty());
        assertEquals(AIFBase_Core.MY_PERMISSIONS_REQUEST_SAVE_STATS, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void theMissingPermissionDialogAddsTheHintOnlyOnceTheUserSaidDoNotAskAgain()
    {
        MainActivity activity = start(MainActivity.class);

        // When the permission is found missing, Continue runs the normal check again, which shows
        // the first-time explanation once more.
        activity.checkPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS);
        assertEquals(string(R.string.permission_missing), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);
        assertEquals("it goes back through the check", string(R.string.permission_warning), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);

        // A request has now been made and the system gives no rationale, which the base reads as
        // the user having refused for good, so it appends the extra hint.
        activity.checkPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS);
        assertEquals(string(R.string.permission_missing) + "\n\n" + string(R.string.permission_missing_extra), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);

        // Once the system says it would show a rationale again, the hint is dropped, because the
        // user can still be asked.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.checkPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE, AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS);
        assertEquals("the system would still ask", string(R.string.permission_missing), Host.dialogTexts().get(0));
    }

    @Test
    public void aGrantedReadPermissionAsksForWriteAndOffersToRestoreStats()
    {
        StatsGame activity = start(StatsGame.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // A granted read permission for loading stats makes the base request write next and then
        // offer a restore; Yes reaches the game's hook as true.
        activity.onRequestPermissionsResult(AIFBase_Core.MY_PERMISSIONS_REQUEST_LOAD_STATS,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run(500);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(string(R.string.restore_stats_question), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.YesButton);
        assertEquals(Boolean.TRUE, activity.mRestoreAnswer);
    }

    // Stats and file export and import

    private Intent picked(String name) throws IOException
    {
        // The file is written only if it is absent, so a file the export just produced is not
        // overwritten before the import reads it back.
        File file = new File(folder.getRoot(), name);
        if (!file.exists())
        {
            Files.write(file.toPath(), "my stats".getBytes(StandardCharsets.US_ASCII));
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    private void pickerReturns(Activity activity, String expectedAction, Intent result)
    {
        // Takes the next picker intent, checks its action, and feeds a RESULT_OK answer back to
        // the activity as if the user had picked the given file.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(expectedAction, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        Host.run(500);
    }

    @Test
    public void statsGoThroughTheDocumentPickerToTheGamesHooks() throws IOException
    {
        StatsGame activity = start(StatsGame.class);

        activity.startExportStatsIntent();
        // The picker is offered a title ending in ".stats" before it is answered.
        assertEquals("Go Free.stats", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        pickerReturns(activity, Intent.ACTION_CREATE_DOCUMENT, picked("saved.stats"));
        // The export hook wrote "my stats" through the stream the base opened on the picked file.
        assertEquals("my stats", new String(Files.readAllBytes(new File(folder.getRoot(), "saved.stats").toPath()), StandardCharsets.US_ASCII));

        activity.startImportStatsIntent();
        pickerReturns(activity, Intent.ACTION_OPEN_DOCUMENT, picked("saved.stats"));
        assertEquals("my stats", activity.mLoaded);
        // StatsGame reports no existing stats, so the import loads without a confirmation dialog.
        assertTrue(Host.dialogTexts().isEmpty());
    }

    @Test
    public void wrongFilesAreRefusedAndAnImportOverExistingStatsIsConfirmed() throws IOException
    {
        MainActivity activity = start(MainActivity.class);

        activity.startExportStatsIntent();
        // Only ".stats" names are accepted: an export to a .txt file is refused with
        // wrong_file_type, and an import from one with import_error.
        pickerReturns(activity, Intent.ACTION_CREATE_DOCUMENT, picked("saved.txt"));
        assertEquals(string(R.string.wrong_file_type), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);

        activity.startImportStatsIntent();
        pickerReturns(activity, Intent.ACTION_OPEN_DOCUMENT, picked("saved.txt"));
        assertEquals(string(R.string.import_error), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);

        activity.startImportStatsIntent();
        pickerReturns(activity, Intent.ACTION_OPEN_DOCUMENT, picked("saved.stats"));
        // The plain game gets a load confirmation before its hook runs; its hook then loads
        // nothing, so the base reports import_error.
        assertEquals(string(R.string.load_confirm), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.YesButton);
        assertEquals("the game's hook loaded nothing", string(R.string.import_error), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);

        // For this game an .sgf export and import are refused in the same way as a .txt file.
        activity.startExportFileIntent("match.sgf");
        pickerReturns(activity, Intent.ACTION_CREATE_DOCUMENT, picked("match.sgf"));
        assertEquals(string(R.string.wrong_file_type), Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);
        activity.startImportFileIntent();
        pickerReturns(activity, Intent.ACTION_OPEN_DOCUMENT, picked("match.sgf"));
        assertEquals(string(R.string.import_error), Host.dialogTexts().get(0));
    }

    // Error, new-stats and new-name dialogs

    @Test
    public void theErrorDialogShowsTheTextAndCodeButNotOnceStopped()
    {
        MainActivity activity = start(MainActivity.class);

        activity.showErrorDialog("Could not open the match.", "E42");
        // The message, a blank line and "Error: " followed by the code are joined into a single
        // dialog text.
        assertEquals("Could not open the match.\n\nError: E42", Host.dialogTexts().get(0));
        Host.clickInDialog(R.id.ContinueButton);

        // Once the activity has been paused and stopped, the error dialog is skipped rather than
        // shown.
        mController.pause().stop();
        activity.showErrorDialog("Too late.", "E43");
        assertTrue(Host.dialogTexts().isEmpty());
    }

    @Test
    public void theNewStatsExplanationShowsUntilItIsRead()
    {
        MainActivity activity = start(MainActivity.class);

        activity.showNewStatsExplain();
        assertEquals(string(R.string.new_stats_explain), Host.dialogTexts().get(0));
        // Reading the explanation through Continue marks it as read, so the second call shows no
        // dialog.
        Host.clickInDialog(R.id.ContinueButton);
        activity.showNewStatsExplain();
        assertTrue(Host.dialogTexts().isEmpty());
    }

    // Custom background image

    private Uri image(int width, int height) throws IOException
    {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // A blank bitmap of the requested size is compressed to PNG, so only its dimensions
            // matter to the tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aCustomBackgroundIsDownsampledScaledToTheScreenAndStored() throws IOException
    {
        MainActivity activity = start(MainActivity.class);
        int screenWidth = activity.mScreenSize[0];
        int longSide = Math.max(activity.mScreenSize[0], activity.mScreenSize[1]);

        // An image four times the screen's long side is decoded down to the long side itself,
        // while the copy that gets stored is scaled to the screen width.
        activity.loadBackgroundCustomImage(image(longSide * 4, 16), false);

        assertEquals(longSide, activity.mCustomBackground.getWidth());
        File stored = new File(activity.getExternalFilesDir(null), "custombackground.tmp");
        assertEquals(Uri.fromFile(stored), activity.mCustomBackgroundPath);
        assertEquals(screenWidth, BitmapFactory.decodeFile(stored.getPath()).getWidth());

        // Reloading from the stored path keeps the screen width, so the stored copy is neither
        // downsampled nor scaled again.
        activity.loadBackgroundCustomImage(activity.mCustomBackgroundPath, false);
        assertEquals("the stored copy is used as it is", screenWidth, activity.mCustomBackground.getWidth());
    }

    @Test
    public void theSampleSizeIsRoundedUpToAPowerOfTwo() throws IOException
    {
        MainActivity activity = start(MainActivity.class);
        int longSide = Math.max(activity.mScreenSize[0], activity.mScreenSize[1]);

        // Each pair is a size factor and the power-of-two sample size it should give, for example
        // 3 rounds up to 4, so the width becomes 3 * longSide / 4.
        for (int[] factors : new int[][]{{2, 2}, {3, 4}, {6, 8}, {9, 16}, {40, 64}})
        {
            activity.loadBackgroundCustomImage(image(longSide * factors[0], 64), false);
            assertEquals(longSide * factors[0] / factors[1], activity.mCustomBackground.getWidth());
        }
    }

    /** a picture provider answering with one file and its path, as the gallery's does */
    public static class Pictures extends ContentProvider
    {
        /**
         * Static because Robolectric creates the provider instance itself; a test sets the file
         * before registering the provider.
         */
        static File sFile;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // Only a path under /document gets an empty cursor with no data column; every other
            // URI gets one row holding sFile's path.
            if (uri.getPath().startsWith("/document"))    // a document provider's answer has no path
            {
                return new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sFile.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Serves sFile whatever the URI, which is enough because each test registers one file
            // at a time.
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri)
        {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    @Test
    public void aPictureTakenSidewaysIsTurnedByItsExifOrientation() throws IOException
    {
        MainActivity activity = start(MainActivity.class);
        Pictures.sFile = folder.newFile("sideways.jpg");
        try (FileOutputStream out = new FileOutputStream(Pictures.sFile))
        {
            // A 400 by 100 JPEG is tagged as rotated by 90 degrees, so a correct load must swap
            // its width and height.
            Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(Pictures.sFile.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Robolectric.setupContentProvider(Pictures.class, "uk.co.zalnovik.pictures");

        activity.loadBackgroundCustomImage(Uri.parse("content://uk.co.zalnovik.pictures/1"), false);

        assertEquals(100, activity.mCustomBackground.getWidth());
        assertEquals(400, activity.mCustomBackground.getHeight());
    }

    @Test
    public void aPictureWithoutAPathIsLoadedUnturned() throws IOException
    {
        MainActivity activity = start(MainActivity.class);
        Pictures.sFile = new File(image(400, 100).getPath());
        Robolectric.setupContentProvider(Pictures.class, "uk.co.zalnovik.pictures");

        // The /document path makes the query return no file path, so no orientation can be read
        // and the image keeps its 400 width.
        activity.loadBackgroundCustomImage(Uri.parse("content://uk.co.zalnovik.pictures/document/1"), false);

        assertEquals(400, activity.mCustomBackground.getWidth());
    }

    /** a JPEG file holding only an EXIF orientation */
    private String jpegWithOrientation(int orientation) throws IOException
    {
        byte[] exif = {'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The last two header bytes give the table's length plus two, with the high byte fixed
            // at zero, which works only while the table stays below 254 bytes.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, (byte) (exif.length + 2)});
            out.write(exif);
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD9});
        }
        return file.getPath();
    }

    @Test
    public void theExifOrientationGivesTheRotation() throws IOException
    {
        // Orientations 6, 3 and 8 map to 90, 180 and 270 degrees; 1 gives 0, and a file that does
        // not exist gives 0 rather than throwing.
        assertEquals(90, AIFBase_Core.getExifRotation(jpegWithOrientation(6)));
        assertEquals(180, AIFBase_Core.getExifRotation(jpegWithOrientation(3)));
        assertEquals(270, AIFBase_Core.getExifRotation(jpegWithOrientation(8)));
        assertEquals(0, AIFBase_Core.getExifRotation(jpegWithOrientation(1)));
        assertEquals(0, AIFBase_Core.getExifRotation("/no/such/file.jpg"));
    }

    // Store links, notification channel and region checks

    @Test
    public void storeLinksForThisAndThePaidAppAndTheRemindersChannel()
    {
        MainActivity activity = start(MainActivity.class);

        activity.openStoreURLForThisApp();
        assertEquals("market://details?id=uk.co.zalnovik.gofree", nextStartedUrl());
        activity.openStoreURLForPaidApp();
        // The paid-app link points to the package without "free" and adds a referrer whose
        // campaign is "privacy", not the grid's "crossprom".
        assertEquals("market://details?id=uk.co.zalnovik.go&referrer=utm_source%3Dgofree%26utm_campaign%3Dprivacy", nextStartedUrl());

        // The channel is looked up by its id "AIF_REMINDERS", so its name and importance can be
        // checked after it is created.
        activity.createNotificationChannel();
        NotificationChannel channel = ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("AIF_REMINDERS");
        assertEquals(string(R.string.reminders), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    // settings

    @Test
    public void theBaseSettingsSurviveASaveAndALoad()
    {
        MainActivity activity = start(MainActivity.class);
        activity.mFestiveMode = true;
        activity.mFestiveMode_DontAsk = true;
        activity.mRevertTo3 = 7;
        activity.mShownPermissionExplainFirstTime = true;
        activity.mPreviousPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        activity.mRatingMessageCounterBase = 5;
        activity.mForceFloatingDialogsOn = true;
        activity.mRevert_CustomBackgroundPath = Uri.parse("file:///sdcard/back.png");
        // Every field set above is saved, and then a fresh activity is launched that must read
        // them all back.
        activity.SaveAppSettings();

        MainActivity again = Host.launch().get();
        assertTrue(again.mFestiveMode && again.mFestiveMode_DontAsk && again.mShownPermissionExplainFirstTime && again.mForceFloatingDialogsOn);
        assertEquals(7, again.mRevertTo3);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, again.mPreviousPermission);
        assertEquals(5, again.mRatingMessageCounterBase);
        assertEquals(Uri.parse("file:///sdcard/back.png"), again.mRevert_CustomBackgroundPath);
        // mRevert_Path2 was never set, so after the load it is still null.
        assertNull(again.mRevert_Path2);
    }

    @Test
    public void olderSettingsFallBackToTheirEarlierKeys()
    {
        // Only the older keys are written before launch, so loading can find these values through
        // its fallbacks alone.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ratingCounter", 9).putBoolean("mFestiveMode", true).commit();

        MainActivity activity = start(MainActivity.class);

        assertEquals(9, activity.mRatingMessageCounterBase);
        assertTrue("festive mode from before counts as accepted", activity.mFestiveMode_Accepted);
    }
}
