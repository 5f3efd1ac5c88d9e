// Stand-in for Play Games' players client (the games service cannot run here).
// c() = getCurrentPlayer (the signed-in account's player), d() = getPlayerSearchIntent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient
{
    public static final String ACTION_SEARCH_PLAYERS = "com.google.android.gms.games.SEARCH_PLAYERS";

    private final GoogleSignInAccount mAccount;

    PlayersClient(GoogleSignInAccount account)
    {
        mAccount = account;
    }

    public Task<Player> c()
    {
        return Games.forAccount(mAccount, (mAccount == null) ? null : new Player(mAccount.p1(), mAccount.getPhotoUrl()));
    }

    public Task<Intent> d()
    {
        return Games.forAccount(mAccount, new Intent(ACTION_SEARCH_PLAYERS));
    }
}
