// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The game's achievements, in the order the host defined them. The achievements screen is the
 * host's: it is started with ACTION_SHOW_ACHIEVEMENTS and answers through onActivityResult.
 */
public final class AchievementsClient
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    /**
     * These are static and shared by all accounts, where Play services keep achievements per
     * player.
     */
    private static final LinkedHashMap<String, Achievement> achievements = new LinkedHashMap<>();

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account)
    {
        this.account = account;
    }

    /**
     * The host's entry: (re)defines an achievement in its initial state. A total of 1 step makes
     * it a standard achievement, more an incremental one.
     */
    public static void define(String id, String name, int totalSteps)
    {
        achievements.put(id, new Achievement(id, name, totalSteps, 0));
    }

    private static Achievement find(String id)
    {
        Achievement achievement = achievements.get(id);

        if(achievement == null)
            throw new IllegalArgumentException("Unknown achievement " + id);

        return achievement;
    }

    public Task<Void> unlockImmediate(String id)
    {
        return Games.call(account, () -> {
            Achievement achievement = find(id);

            achievements.put(id, new Achievement(id, achievement.getName(), achievement.getTotalSteps(), achievement.getTotalSteps()));

            return null;
        });
    }

    public Task<Void> setSteps(String id, int steps)
    {
        return Games.call(account, () -> {
            Achievement achievement = find(id);

            if(achievement.getType() != Achievement.TYPE_INCREMENTAL)
                throw new IllegalArgumentException("Not incremental: " + id);

            // The steps are stored as given, even below the current count, while Play services'
            // setSteps only ever raises them.
            achievements.put(id, new Achievement(id, achievement.getName(), achievement.getTotalSteps(), steps));

            return null;
        });
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
    {
        return Games.call(account, () -> new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Games.call(account, () -> new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
