/*
 * Stand-in for the native game engine: records UserManager's native events in NativeRecord.
 */
package engine;

import com.hg.coreframework.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Takes effect only in Robolectric tests that register this shadow.
 */
@Implements(UserManager.class)
public class ShadowUserManager
{
    /**
     * Same recorded name as CloudSaveManager's callback, told apart only by having no arguments.
     */
    @Implementation
    protected static void fireOnInitFinished() { NativeRecord.add("fireOnInitFinished"); }

    @Implementation
    protected static void fireOnSignIn(String id) { NativeRecord.add("fireOnSignIn", id); }

    @Implementation
    protected static void fireOnSignInFailed(String id) { NativeRecord.add("fireOnSignInFailed", id); }

    @Implementation
    protected static void fireOnSignOut(String id) { NativeRecord.add("fireOnSignOut", id); }

    @Implementation
    protected static void fireOnSignOutFailed(String id) { NativeRecord.add("fireOnSignOutFailed", id); }

    @Implementation
    protected static void fireOnAchievementsReceived(String id, String[] achievements) { NativeRecord.add("fireOnAchievementsReceived", id, achievements); }

    @Implementation
    protected static void fireOnAchievementsFailed(String id) { NativeRecord.add("fireOnAchievementsFailed", id); }

    @Implementation
    protected static void fireOnAvatarReceived(String id, int width, int height, byte[] data) { NativeRecord.add("fireOnAvatarReceived", id, width, height, data); }

    @Implementation
    protected static void fireOnAvatarFailed(String id) { NativeRecord.add("fireOnAvatarFailed", id); }

    @Implementation
    protected static void fireOnShowAchievementsFinished(String id) { NativeRecord.add("fireOnShowAchievementsFinished", id); }

    @Implementation
    protected static void fireOnShowAchievementsFailed(String id) { NativeRecord.add("fireOnShowAchievementsFailed", id); }
}
