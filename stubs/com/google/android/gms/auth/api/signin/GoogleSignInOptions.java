// Stand-in for Google Sign-In's options (sign-in cannot run here): the scopes to ask for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only scopes: DEFAULT_GAMES_SIGN_IN has none, and Builder copies the given options' scopes,
 * appending requested ones.
 */
public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new ArrayList<>());

    private final List<Scope> mScopes;

    private GoogleSignInOptions(List<Scope> scopes)
    {
        mScopes = scopes;
    }

    public Scope[] getScopeArray()
    {
        return mScopes.toArray(new Scope[0]);
    }

    public static class Builder
    {
        private final List<Scope> mScopes;

        public Builder(GoogleSignInOptions options)
        {
            mScopes = new ArrayList<>(options.mScopes);
        }

        public Builder requestScopes(Scope... scopes)
        {
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(mScopes);
        }
    }
}
