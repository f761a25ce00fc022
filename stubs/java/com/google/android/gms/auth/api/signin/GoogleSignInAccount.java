// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.List;

/**
 * An account with the scopes granted to it; accounts are equal when their ids are.
 */
public final class GoogleSignInAccount
{
    private final String    id;
    private final Uri       photoUrl;
    final List<Scope>       scopes;

    public GoogleSignInAccount(String id, Uri photoUrl, Scope... scopes)
    {
        this.id       = id;
        this.photoUrl = photoUrl;
        this.scopes   = Arrays.asList(scopes);
    }

    public String getId()
    {
        return id;
    }

    public Uri getPhotoUrl()
    {
        return photoUrl;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof GoogleSignInAccount && ((GoogleSignInAccount) other).id.equals(id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }
}
