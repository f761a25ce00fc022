// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public final class PlayersClient
{
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account)
    {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer()
    {
        return Games.call(account, () -> new Player(account));
    }

    // Only the account's own player is known here
    public Task<AnnotatedData<Player>> loadPlayer(String playerId)
    {
        return Games.call(account, () -> {
            if(playerId.equals(account.getId()) == false)
                throw new IllegalArgumentException("Unknown player " + playerId);

            return new AnnotatedData<>(new Player(account));
        });
    }
}
