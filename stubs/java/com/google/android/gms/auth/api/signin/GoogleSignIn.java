// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;

/**
 * Holds the device's last signed-in account. The sign-in screen is the host's: it is started with
 * ACTION_SIGN_IN and answers with a result intent that names the chosen account in EXTRA_ACCOUNT_ID
 * and, optionally, its photo uri in EXTRA_PHOTO_URI.
 */
public final class GoogleSignIn
{
    public static final String ACTION_SIGN_IN   = "com.google.android.gms.auth.SIGN_IN";
    public static final String EXTRA_ACCOUNT_ID = "account.id";
    public static final String EXTRA_PHOTO_URI  = "account.photo.uri";

    private static GoogleSignInAccount lastAccount;
    // The scopes the last sign-in screen was asked for, granted to the account it answers with
    static Scope[]                     requestedScopes;

    private GoogleSignIn()
    {

    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        // The context is ignored, and the account lives in memory only, where Play services keep
        // it across restarts.
        return lastAccount;
    }

    /**
     * Also the host's entry for a sign-in, sign-out (null) or account switch made outside the app.
     */
    public static void setLastSignedInAccount(GoogleSignInAccount account)
    {
        lastAccount = account;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        // A null account throws here, where Play services answer false.
        return account.scopes.containsAll(Arrays.asList(scopes));
    }
}
