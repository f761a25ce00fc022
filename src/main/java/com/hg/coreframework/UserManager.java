/*
 * Declares the native entry points through which Java code reports sign-in, achievement and avatar
 * results to the engine; the class has no Java logic and cannot be instantiated.
 */
package com.hg.coreframework;

/**
 * The engine's entry for user events. Each event carries the identifier that was given to
 * PlayGamesManager.init.
 */
public final class UserManager
{
    private UserManager()
    {

    }

    /**
     * This is the only event here that carries no user identifier.
     */
    public static native void fireOnInitFinished();
    public static native void fireOnSignIn(String userIdentifier);
    public static native void fireOnSignInFailed(String userIdentifier);
    public static native void fireOnSignOut(String userIdentifier);
    public static native void fireOnSignOutFailed(String userIdentifier);
    public static native void fireOnAchievementsReceived(String userIdentifier, String[] achievements);
    public static native void fireOnAchievementsFailed(String userIdentifier);
    /**
     * width and height describe the image whose bytes are passed in data.
     */
    public static native void fireOnAvatarReceived(String userIdentifier, int width, int height, byte[] data);
    public static native void fireOnAvatarFailed(String userIdentifier);
    public static native void fireOnShowAchievementsFinished(String userIdentifier);
    public static native void fireOnShowAchievementsFailed(String userIdentifier);
}
