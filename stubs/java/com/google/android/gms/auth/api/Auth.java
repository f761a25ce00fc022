// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth
{
    public static final class SignInApi
    {
        private SignInApi()
        {

        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data)
        {
            // Unlike Play services, this also sets the last signed-in account.
            return new GoogleSignInResult(data);
        }
    }

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth()
    {

    }
}
