// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * The sign-in screen's answer: the account it names becomes the last signed-in one, with the
 * scopes that screen was asked for.
 */
public final class GoogleSignInResult
{
    private final GoogleSignInAccount account;
    private final Status              status;

    public GoogleSignInResult(Intent data)
    {
        String id = data != null ? data.getStringExtra(GoogleSignIn.EXTRA_ACCOUNT_ID) : null;

        if(id == null)
        {
            account = null;
            status  = new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account chosen");

            return;
        }

        String photo = data.getStringExtra(GoogleSignIn.EXTRA_PHOTO_URI);

        account = new GoogleSignInAccount(id, photo != null ? Uri.parse(photo) : null, GoogleSignIn.requestedScopes);
        status  = new Status(CommonStatusCodes.SUCCESS, null);

        // Unlike Play services, building the result is what stores the account, so nothing counts
        // as signed in until it is built.
        GoogleSignIn.setLastSignedInAccount(account);
    }

    public boolean isSuccess()
    {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount()
    {
        return account;
    }

    public Status getStatus()
    {
        return status;
    }
}
