/*
 * Stand-in for the native game engine: records MoregamesManager's native callbacks in
 * NativeRecord.
 */
package engine;

import com.hg.coreframework.moregames.MoregamesManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Takes effect only in Robolectric tests that register this shadow.
 */
@Implements(MoregamesManager.class)
public class ShadowMoregamesManager
{
    @Implementation
    protected static void fireOnIconLoaded(byte[] data) { NativeRecord.add("fireOnIconLoaded", data); }

    @Implementation
    protected static void fireOnInitCompleted() { NativeRecord.add("fireOnInitCompleted"); }

    @Implementation
    protected static void fireOnPlayButtonClickedJNI() { NativeRecord.add("fireOnPlayButtonClickedJNI"); }
}
