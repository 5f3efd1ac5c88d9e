// Stand-in for Play Games' achievements client (the games service cannot run here).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Gives a bare action intent; fails with no account.
 */
public class AchievementsClient
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final GoogleSignInAccount mAccount;

    AchievementsClient(GoogleSignInAccount account)
    {
        mAccount = account;
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Games.forAccount(mAccount, new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
