// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games.achievement;

/**
 * An achievement's state follows from its steps: it is unlocked once they reach its total.
 */
public final class Achievement
{
    public static final int TYPE_STANDARD    = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED   = 0;
    public static final int STATE_REVEALED   = 1;
    public static final int STATE_HIDDEN     = 2;

    private final String id;
    private final String name;
    private final int    totalSteps;
    private final int    currentSteps;

    public Achievement(String id, String name, int totalSteps, int currentSteps)
    {
        this.id           = id;
        this.name         = name;
        this.totalSteps   = totalSteps;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return totalSteps == 1 ? TYPE_STANDARD : TYPE_INCREMENTAL;
    }

    public int getState()
    {
        // This never gives STATE_HIDDEN: any achievement not yet unlocked counts as revealed,
        // unlike Play services, where hidden ones exist.
        return currentSteps >= totalSteps ? STATE_UNLOCKED : STATE_REVEALED;
    }

    public int getCurrentSteps()
    {
        return currentSteps;
    }

    public int getTotalSteps()
    {
        return totalSteps;
    }
}
