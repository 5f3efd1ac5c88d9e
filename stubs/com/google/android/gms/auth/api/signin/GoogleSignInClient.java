// Stand-in for Google Sign-In's client (sign-in cannot run here): silentSignIn gives the last
// account when it holds the asked scopes, else a failure.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * silentSignIn contacts no service, returning the static last account only if it holds every
 * option scope; getSignInIntent stores those scopes.
 */
public class GoogleSignInClient
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options)
    {
        mOptions = options;
    }

    public Intent getSignInIntent()
    {
        GoogleSignIn.sRequestedScopes = mOptions.getScopeArray();
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.sLastAccount = null;
        return Tasks.forResult(null);
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        if (GoogleSignIn.hasPermissions(GoogleSignIn.sLastAccount, mOptions.getScopeArray()))
        {
            return Tasks.forResult(GoogleSignIn.sLastAccount);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in required")));
    }
}
