// Stand-in for Play Games' leaderboards client (the games service cannot run here).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Intents are bare actions, the board id only an extra; each fails with no account.
 */
public class LeaderboardsClient
{
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private final GoogleSignInAccount mAccount;

    LeaderboardsClient(GoogleSignInAccount account)
    {
        mAccount = account;
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Games.forAccount(mAccount, new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId)
    {
        return Games.forAccount(mAccount, new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }
}
