// Stand-in for Google Sign-In (sign-in cannot run here): the sign-in result, when it carries an
// account, signs that account in with the scopes the sign-in intent asked for; the last account
// stays signed in until sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class GoogleSignIn
{
    /** extras of a sign-in result: the account's id, server auth code and photo */
    public static final String EXTRA_ACCOUNT_ID = "googleSignInAccount.id";
    public static final String EXTRA_SERVER_AUTH_CODE = "googleSignInAccount.serverAuthCode";
    public static final String EXTRA_PHOTO_URL = "googleSignInAccount.photoUrl";

    /**
     * Kept in memory only, unlike the SDK's last account, which outlives the process.
     */
    static GoogleSignInAccount sLastAccount = null;
    static Scope[] sRequestedScopes = new Scope[0];

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Activity activity)
    {
        return sLastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_ID) == null)
        {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in failed")));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        sLastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ACCOUNT_ID),
                data.getStringExtra(EXTRA_SERVER_AUTH_CODE), (photo == null) ? null : Uri.parse(photo), sRequestedScopes);
        return Tasks.forResult(sLastAccount);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }
}
