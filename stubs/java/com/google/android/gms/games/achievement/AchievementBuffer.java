// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer
{
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements)
    {
        this.achievements = achievements;
    }

    public int getCount()
    {
        return achievements.size();
    }

    public Achievement get(int index)
    {
        return achievements.get(index);
    }

    /** Frees the loaded data: the buffer is empty afterwards. */
    public void release()
    {
        achievements.clear();
    }
}
