// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.LinkedHashSet;

public final class GoogleSignInOptions
{
    /**
     * Carries only scopes; the Play services builder also holds settings such as requestEmail and
     * requestIdToken.
     */
    public static final class Builder
    {
        private final LinkedHashSet<Scope> scopes;

        public Builder(GoogleSignInOptions options)
        {
            scopes = new LinkedHashSet<>(Arrays.asList(options.scopes));
        }

        public Builder requestScopes(Scope... scopes)
        {
            this.scopes.addAll(Arrays.asList(scopes));

            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(scopes.toArray(new Scope[0]));
        }
    }

    // The default options for Play Games sign-in
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new Scope("games"));

    private final Scope[] scopes;

    private GoogleSignInOptions(Scope... scopes)
    {
        this.scopes = scopes;
    }

    public Scope[] getScopeArray()
    {
        return scopes.clone();
    }
}
