// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient
{
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options)
    {
        this.options = options;
    }

    public Intent getSignInIntent()
    {
        // This is shared static state that the real client lacks: the next result built grants
        // these scopes.
        GoogleSignIn.requestedScopes = options.getScopeArray();

        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    // Only the last signed-in account can be restored, and only when it holds every scope asked for
    public Task<GoogleSignInAccount> silentSignIn()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);

        if(account == null || GoogleSignIn.hasPermissions(account, options.getScopeArray()) == false)
            return Task.failure(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required"));

        return Task.success(account);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.setLastSignedInAccount(null);

        return Task.success(null);
    }
}
