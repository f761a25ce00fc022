// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games;

import android.view.View;

/**
 * Keeps where the game's popups would show.
 */
public final class GamesClient
{
    private View viewForPopups;
    private int  gravityForPopups;

    GamesClient()
    {

    }

    public void setViewForPopups(View view)
    {
        // Only stored: unlike Play services, no popup is ever shown.
        viewForPopups = view;
    }

    public void setGravityForPopups(int gravity)
    {
        gravityForPopups = gravity;
    }
}
