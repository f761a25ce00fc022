// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The account's player: its id is the account's, its icon the account's photo.
 */
public final class Player
{
    private final GoogleSignInAccount account;

    Player(GoogleSignInAccount account)
    {
        this.account = account;
    }

    public String getPlayerId()
    {
        return account.getId();
    }

    public boolean hasIconImage()
    {
        return account.getPhotoUrl() != null;
    }

    public Uri getIconImageUri()
    {
        return account.getPhotoUrl();
    }
}
