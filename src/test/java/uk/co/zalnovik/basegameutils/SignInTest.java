/*
 * Drives Google Play Games sign-in on a launched MainActivity through Robolectric's activity
 * shadow, then checks what the activity opens and remembers. start marks the app as run before and
 * lets the main looper run for a second. signInAs starts a user sign-in, checks the request it
 * issues, answers it and runs half a second more; nextScreen then takes the activity started after
 * that. The tests reach into the activity's fields both to choose the screen wanted after sign-in
 * and to read the signed-in account and players.
 */
package uk.co.zalnovik.basegameutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.zalnovik.gofree.Host;
import uk.co.zalnovik.gofree.MainActivity;

/** Google Play Games sign-in on the started activity, with the sign-in and games stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    private void start()
    {
        // One earlier run, with the privacy notice accepted and the new names shown, keeps
        // first-run popups from opening before the sign-in tests.
        Host.startedBefore(1);
        mController = Host.launch();
        mActivity = mController.get();
        // Host.run also hands started services to HelperService and waits for AsyncTask threads,
        // so the launch's background work is done before a test looks.
        Host.run(1000);
    }

    /** what the sign-in screen hands back for this player */
    private static Intent signedIn(String id, Uri photo)
    {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id)
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, (photo == null) ? null : photo.toString());
    }

    private void signInAs(Intent result)
    {
        mActivity.beginUserInitiatedSignIn();
        // Taking the sign-in request off the shadow's queue here means nextScreen later sees only
        // what was opened after the result.
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
        assertEquals(GooglePlusGameActivity_4.RC_SIGN_IN, request.requestCode);
        // The request is answered as the sign-in screen would answer it, with RESULT_OK and the
        // given intent, which the shadow passes to the activity's onActivityResult.
        shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Host.run(500);
    }

    private String nextScreen()
    {
        ShadowActivity.IntentForResult screen = shadowOf(mActivity).getNextStartedActivityForResult();
        return (screen == null) ? null : screen.intent.getAction();
    }

    @Test
    public void signingInOpensTheRequestedScreenOnceAndStaysForTheNextStart()
    {
        start();
        // Signing out first makes the user-initiated sign-in start from no session, whatever the
        // launch did.
        mActivity.signOut();
        mActivity.mMoveToAfterSignIn = 1;

        signInAs(signedIn("player-1", null));

        assertTrue(mActivity.isSignedIn());
        assertEquals("player-1", mActivity.mGoogleSignInAccount.getId());
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, nextScreen());
        assertEquals(-1, mActivity.mMoveToAfterSignIn);
        // A default of false means the flag must have been written true; at the later check the
        // default is true, so there it must have been written false.
        assertTrue(mActivity.getSharedPreferences("GOOGLE_PLAY_GAMES_2", 0).getBoolean("mConnectOnStart", false));

        // Finishing and starting again launches a new activity over the same preferences, which
        // should now sign in without showing the sign-in screen.
        mActivity.finish();
        start();
        assertTrue("signed in silently", mActivity.isSignedIn());
        assertNull("nothing requested this time", nextScreen());

        mActivity.signOut();
        Host.run(100);
        assertFalse(mActivity.isSignedIn());
        assertFalse(mActivity.getSharedPreferences("GOOGLE_PLAY_GAMES_2", 0).getBoolean("mConnectOnStart", true));
        mActivity.finish();
        start();
        assertFalse(mActivity.isSignedIn());
    }

    @Test
    public void aFailedSignInSaysWhyAndACancelledOneSaysNothing()
    {
        start();
        mActivity.signOut();

        mActivity.beginUserInitiatedSignIn();
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        // A cancelled result with no data must not raise the error dialog.
        shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An OK result without an account id is the failing case: no sign-in, and a dialog whose
        // message says why.
        signInAs(new Intent());
        assertFalse(mActivity.isSignedIn());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Sign-in failed"));
    }

    @Test
    public void theLeaderboardScreensOpenAfterSignIn()
    {
        start();
        mActivity.signOut();
        mActivity.mMoveToAfterSignIn = 2;
        signInAs(signedIn("player-1", null));
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, nextScreen());

        // Value 3 opens one board, named by mMoveToAfterSignIn_specific and sent as the
        // leaderboard id extra, with RC_UNUSED as its request code.
        mActivity.mMoveToAfterSignIn = 3;
        mActivity.mMoveToAfterSignIn_specific = "board-7";
        signInAs(signedIn("player-1", null));
        ShadowActivity.IntentForResult board = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.intent.getAction());
        assertEquals("board-7", board.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        assertEquals(GooglePlusGameActivity_4.RC_UNUSED, board.requestCode);
    }

    @Test
    public void thePlayersImageLoadsAndPlayerSearchHandsOnTheChosenPlayer() throws IOException
    {
        File photo = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            // An 8 × 8 PNG in a temporary file gives the sign-in result a photo URL that the
            // activity can load into mThisPlayerImage.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        mActivity.signOut();
        signInAs(signedIn("player-1", Uri.fromFile(photo)));

        mActivity.getCurrentPlayerSignedIn(mActivity.mGoogleSignInAccount, false);
        Host.run(500);
        assertEquals("player-1", mActivity.mThisPlayer.getPlayerId());
        assertNotNull(mActivity.mThisPlayerImage);

        mActivity.searchPlayer();
        Host.run(500);
        ShadowActivity.IntentForResult search = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(PlayersClient.ACTION_SEARCH_PLAYERS, search.intent.getAction());
        // The chosen player comes back in the result as a parcelable list under
        // "player_search_results".
        Intent chosen = new Intent().putParcelableArrayListExtra("player_search_results",
                new ArrayList<>(Arrays.asList(new Player("player-2", null))));
        shadowOf(mActivity).receiveResult(search.intent, Activity.RESULT_OK, chosen);
        assertEquals("player-2", mActivity.mSearchForPlayer.getPlayerId());
    }

    @Test
    public void aPlayerAndASearchThatFailToLoadLeaveNoPlayerAndOpenNothing()
    {
        start();
        mActivity.signOut();
        signInAs(signedIn("player-1", null));
        // A players client built with a null account makes both loading the player and the search
        // fail.
        mActivity.mPlayersClient = Games.getPlayersClient(mActivity, null);    // the session has expired

        mActivity.getCurrentPlayerSignedIn(mActivity.mGoogleSignInAccount, false);
        mActivity.searchPlayer();
        Host.run(500);

        assertNull(mActivity.mThisPlayer);
        assertNull(nextScreen());
    }
}
