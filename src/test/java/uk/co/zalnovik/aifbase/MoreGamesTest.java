/*
 * Tests the start screen's more-games grid under Robolectric. Each test launches a game through
 * start, which sets up the host and device before the launch. checkGrid then clicks each of the
 * twelve grid places and compares three things with what the install state predicts: the data URL
 * of the started activity, the tick's visibility and the button's image alpha. The tests differ
 * only in what feeds the grid: a plain launch, every listed package installed, a subclass that
 * reports the other edition, or a promo server whose file marks games as new or updated.
 */
package uk.co.zalnovik.aifbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import uk.co.zalnovik.gofree.Host;
import uk.co.zalnovik.gofree.MainActivity;
import uk.co.zalnovik.onlinepromo.PromoServer;

/** The more-games grid of the start, its marks and its store links. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest
{
    /** the Amazon edition of the game */
    public static class AmazonGame extends MainActivity
    {
        @Override
        public boolean IsAmazonVersion()
        {
            return true;
        }
    }

    /**
     * Suffixes after "uk.co.zalnovik."; the list includes "go", the launched game itself, so
     * installing them all also marks this game's own package as present.
     */
    private static final List<String> PACKAGES = Arrays.asList("chess", "checkers", "backgammon", "fial", "rr", "solitaire",
            "moveit", "stickyblocks", "sudoku", "spades", "hearts", "ginrummy", "go", "euchre", "tictactoe", "gomoku");

    @After
    public void tearDown()
    {
        // Resets the JVM default time zone after every test, so a zone set during one test does
        // not carry into the next.
        TimeZone.setDefault(null);
    }

    private static <T extends MainActivity> T start(Class<T> game)
    {
        // Host is set up before Host.launch so the values are already in place when the activity
        // is created; the run afterwards gives startup work its turn before any grid is read.
        Host.startedBefore(1);
        Host.device("us", "America/New_York");
        T activity = Host.launch(game).get();
        Host.run(1000);
        return activity;
    }

    /** the id of the grid's view of this kind at this place */
    private static int id(MainActivity activity, String kind, int place)
    {
        // Grid views carry one-based suffixes, so place 0 resolves "GameButton1"; an unknown name
        // makes getIdentifier return 0, and findViewById would then find nothing.
        return activity.getResources().getIdentifier(kind + (place + 1), "id", activity.getPackageName());
    }

    /** clicks each game of the grid and checks the store page it opens, and its tick */
    private static void checkGrid(MainActivity activity, String store, boolean paidInstalled)
    {
        boolean goShown = false;
        // Only the first 12 entries of the randomised arrays are placed in the grid; the edition
        // test reads entries up to index 15, which lie outside it.
        for (int m = 0; m < 12; m++)
        {
            String game = activity.crossProm_Package_Random[m];
            assertEquals(activity.crossProm_Name_Random[m], ((TextView) activity.findViewById(id(activity, "GameText", m))).getText());
            ImageButton button = activity.findViewById(id(activity, "GameButton", m));
            button.performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against only its own launch; it returns null when the click started nothing.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Clicking the running game's own entry starts nothing, so no URL, tick or alpha is
            // checked for that place.
            if (game.equals("go"))
            {
                goShown = true;
                assertNull("no store page for this game itself", opened);
                continue;
            }
            // With the paid app installed the link drops the "free" suffix, so "chess" targets
            // uk.co.zalnovik.chess rather than uk.co.zalnovik.chessfree.
            String target = "uk.co.zalnovik." + game + (paidInstalled ? "" : "free");
            assertEquals(store + target + "&referrer=utm_source%3Dgofree%26utm_campaign%3Dcrossprom", opened.getDataString());
            assertEquals(paidInstalled ? View.VISIBLE : View.INVISIBLE, activity.findViewById(id(activity, "GameTick", m)).getVisibility());
            // Installed games are dimmed to an alpha of 70 out of 255; all others stay fully
            // opaque.
            assertEquals(paidInstalled ? 70 : 255, button.getImageAlpha());
        }
        assertTrue("this game is always in the grid", goShown);
    }

    @Test
    public void theGridLinksEachGameToItsFreeStorePage()
    {
        checkGrid(start(MainActivity.class), "market://details?id=", false);
    }

    @Test
    public void installedGamesAreTickedDimmedAndLinkedToThePaidApp()
    {
        for (String game : PACKAGES)
        {
            Host.installApp("uk.co.zalnovik." + game);
        }
        checkGrid(start(MainActivity.class), "market://details?id=", true);
    }

    @Test
    public void theAmazonEditionLinksToAmazonAndPutsItsLeastWantedGamesLast()
    {
        AmazonGame activity = start(AmazonGame.class);

        // Entries 13 to 15 are the last three of the sixteen, so this edition puts these games
        // after all twelve grid places.
        assertEquals(Arrays.asList("gomoku", "tictactoe", "stickyblocks"), Arrays.asList(activity.crossProm_Package_Random).subList(13, 16));
        checkGrid(activity, "amzn://apps/android?p=", false);
    }

    @Test
    public void aifnetMarksNewAndUpdatedGamesAndBringsThemIntoTheGrid() throws IOException
    {
        PromoServer server = new PromoServer();
        // B.current in the external files directory names the promo server before launch, so the
        // game contacts it during start.
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "B.current")))
        {
            out.write("NETHOST::" + server.url() + "\n");
        }
        // The served file repeats NETHOST and adds one MGN and one MGU entry; the assertions below
        // expect these to mark chess as new and checkers as updated.
        server.file = "NETHOST::" + server.url() + "\nMGN::c\nMGU::k\n";
        MainActivity activity = start(MainActivity.class);
        // The server is stopped only after start, because the fetch happens while the activity
        // starts.
        server.stop();

        // The grid is rebuilt here so that it picks up the marks fetched during start.
        activity.prepareMoreGamesLayout();

        int chess = Arrays.asList(activity.crossProm_Package_Random).indexOf("chess");
        int checkers = Arrays.asList(activity.crossProm_Package_Random).indexOf("checkers");
        // Marks can only be checked on views that exist, so both games must have landed among the
        // first twelve places.
        assertTrue(chess < 12 && checkers < 12);
        ImageView newMark = activity.findViewById(id(activity, "GameTick", chess));
        ImageView updatedMark = activity.findViewById(id(activity, "GameTick", checkers));
        assertEquals(View.VISIBLE, newMark.getVisibility());
        assertEquals(uk.co.zalnovik.gofree.R.drawable.icon_overlay_new, shadowOf(newMark.getDrawable()).getCreatedFromResId());
        assertEquals(uk.co.zalnovik.gofree.R.drawable.icon_overlay_new_version, shadowOf(updatedMark.getDrawable()).getCreatedFromResId());
        assertTrue(newMark.getAnimation() != null);
    }
}
