// Stand-in for Google Sign-In's options (sign-in cannot run here): the scopes to ask for.
// c = DEFAULT_GAMES_SIGN_IN, n1() = getScopeArray; Builder.d = requestScopes, Builder.a = build.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions c = new GoogleSignInOptions(new ArrayList<>());

    private final List<Scope> mScopes;

    private GoogleSignInOptions(List<Scope> scopes)
    {
        mScopes = scopes;
    }

    public Scope[] n1()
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

        public Builder d(Scope... scopes)
        {
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions a()
        {
            return new GoogleSignInOptions(mScopes);
        }
    }
}
