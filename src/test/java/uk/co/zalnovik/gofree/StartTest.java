/*
 * Robolectric tests of MainActivity's launch. The two privacy tests give Host.device a country and
 * a time zone, then share startAndReadDialog, which checks the main screen, the game labels and
 * the service binding and returns the texts of the dialog left showing. The third test records
 * what AudioTrack is given while PlayButtonSFX runs and compares it with SfxContainer's button
 * sound.
 */
package uk.co.zalnovik.gofree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import uk.co.zalnovik.aifbase_core.SfxContainer;

/** The start runs the package check, loads settings, binds AIFNET and asks for privacy. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @After
    public void restoreTimeZone()
    {
        // A null argument resets the JVM's default time zone to the one it started with, so a zone
        // set during one test does not carry into later tests in the same JVM.
        TimeZone.setDefault(null);
    }

    /**
     * Shared by both privacy tests. It fails unless the activity survived its start, the root view
     * shows the version label and the privacy link text, and every one of the 12 game slots holds
     * a known name. It returns the texts of the latest dialog, which must be showing.
     */
    private static List<String> startAndReadDialog()
    {
        MainActivity activity = Host.launch().get();
        Host.run(1000);

        // A finishing activity is taken to mean the start gave up at the package check.
        assertFalse("the package check failed", activity.isFinishing());
        List<String> screen = Host.texts(activity.findViewById(R.id.MainRoot));
        assertTrue(screen.contains("v 2.44"));
        assertTrue(screen.contains(activity.getString(R.string.privacy_policy_and_ads)));
        List<String> games = Arrays.asList("Chess", "Checkers", "Backgammon", "Four in a Line", "Reversi", "Solitaire",
                "Move it!", "Sticky Blocks", "Sudoku", "Spades", "Hearts", "Gin Rummy", "Go", "Euchre", "Tic Tac Toe", "Gomoku");
        // Only twelve slots are checked against sixteen names, so the test fixes neither which
        // games appear nor their order.
        for (int i = 1; i <= 12; i++)
        {
            // The ids are looked up by name at run time, so a slot missing from the resources
            // gives id 0 here.
            int id = activity.getResources().getIdentifier("GameText" + i, "id", activity.getPackageName());
            assertTrue(games.contains(((TextView) activity.findViewById(id)).getText().toString()));
        }
        // Robolectric's application shadow keeps each connection passed to bindService, so an
        // empty list means nothing was bound.
        assertFalse("AIFNET is not bound", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void aDeviceInTheEeaIsAskedWithTheEeaPrivacyDialog()
    {
        Host.device("de", "Europe/Berlin");

        List<String> dialog = startAndReadDialog();

        // The EEA case expects privacy_text as the dialog's first text; the US case below expects
        // privacy_basic_text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privacy_text), dialog.get(0));
    }

    @Test
    public void aDeviceInTheUsIsAskedWithTheBasicPrivacyDialog()
    {
        Host.device("us", "America/New_York");

        List<String> dialog = startAndReadDialog();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privacy_basic_text), dialog.get(0));
    }

    @Test
    public void theButtonSoundComesFromTheSoundPack() throws Exception
    {
        List<byte[]> played = new ArrayList<>();
        // The listener collects every buffer written to an AudioTrack while it is registered; only
        // the first buffer is compared.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.add(audio);
        ShadowAudioTrack.addAudioDataListener(listener);
        MainActivity activity = Host.launch().get();

        activity.PlayButtonSFX();

        // Removing the listener before the assertion means a failing assertion cannot leave it
        // registered for later tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
        // If PlayButtonSFX wrote nothing, played.get(0) throws, so that case fails as well.
        assertArrayEquals(new SfxContainer(activity).getSound("button"), played.get(0));
    }
}
