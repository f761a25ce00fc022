// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public final class Games
{
    private Games()
    {

    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
    {
        // A null account is accepted here and only fails each later call with SIGN_IN_REQUIRED,
        // while Play services require a non-null account when the client is made.
        return new AchievementsClient(account);
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account)
    {
        return new GamesClient();
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
    {
        return new PlayersClient(account);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account)
    {
        return new SnapshotsClient(account);
    }

    /**
     * Runs a client's call as a task: a client made without an account fails with
     * SIGN_IN_REQUIRED, and a throw from the call fails the task.
     */
    static <T> Task<T> call(GoogleSignInAccount account, Callable<T> call)
    {
        if(account == null)
            return Task.failure(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required"));

        try
        {
            return Task.success(call.call());
        }
        catch(Exception e)
        {
            return Task.failure(e);
        }
    }
}
