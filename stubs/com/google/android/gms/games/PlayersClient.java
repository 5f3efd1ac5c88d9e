// Stand-in for Play Games' players client (the games service cannot run here): the current
// player is the signed-in account's.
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

    public Task<Player> getCurrentPlayer()
    {
        // The account id serves as the player id here, unlike Play Games player ids.
        return Games.forAccount(mAccount, (mAccount == null) ? null : new Player(mAccount.getId(), mAccount.getPhotoUrl()));
    }

    public Task<Intent> getPlayerSearchIntent()
    {
        return Games.forAccount(mAccount, new Intent(ACTION_SEARCH_PLAYERS));
    }
}
