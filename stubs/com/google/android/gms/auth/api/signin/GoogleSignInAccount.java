// Stand-in for Google Sign-In's account (sign-in cannot run here): the signed-in user's id, server
// auth code, photo and granted scopes.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount
{
    private final String mId;
    private final String mServerAuthCode;
    private final Uri mPhotoUrl;
    private final Set<Scope> mGrantedScopes;

    public GoogleSignInAccount(String id, String serverAuthCode, Uri photoUrl, Scope... grantedScopes)
    {
        mId = id;
        mServerAuthCode = serverAuthCode;
        mPhotoUrl = photoUrl;
        mGrantedScopes = new HashSet<>(Arrays.asList(grantedScopes));
    }

    public String getId()
    {
        return mId;
    }

    public String getServerAuthCode()
    {
        return mServerAuthCode;
    }

    public Uri getPhotoUrl()
    {
        return mPhotoUrl;
    }

    public Set<Scope> getGrantedScopes()
    {
        return mGrantedScopes;
    }
}
