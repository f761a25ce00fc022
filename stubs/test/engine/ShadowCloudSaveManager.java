/*
 * Stand-in for the native game engine: records CloudSaveManager's native callbacks in
 * NativeRecord.
 */
package engine;

import com.hg.coreframework.CloudSaveManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CloudSaveManager.class)
public class ShadowCloudSaveManager
{
    @Implementation
    protected static void fireOnAccountStatusRecieved(int resultCode, int nativeCode, String nativeDomain, int status) { NativeRecord.add("fireOnAccountStatusRecieved", resultCode, nativeCode, nativeDomain, status); }

    /**
     * Same recorded name as ShadowUserManager's fireOnInitFinished; only the three arguments tell
     * them apart.
     */
    @Implementation
    protected static void fireOnInitFinished(int resultCode, int nativeCode, String nativeDomain) { NativeRecord.add("fireOnInitFinished", resultCode, nativeCode, nativeDomain); }

    @Implementation
    protected static void fireOnRefreshFinished(int resultCode, int nativeCode, String nativeDomain) { NativeRecord.add("fireOnRefreshFinished", resultCode, nativeCode, nativeDomain); }

    @Implementation
    protected static void fireOnSlotDeleted(int resultCode, int nativeCode, String nativeDomain, int slot) { NativeRecord.add("fireOnSlotDeleted", resultCode, nativeCode, nativeDomain, slot); }

    @Implementation
    protected static void fireOnSlotMetaDataReceived(int resultCode, int nativeCode, String nativeDomain, int slot, byte[] metaData) { NativeRecord.add("fireOnSlotMetaDataReceived", resultCode, nativeCode, nativeDomain, slot, metaData); }

    @Implementation
    protected static void fireOnSlotSaveDataReceived(int resultCode, int nativeCode, String nativeDomain, int slot, byte[] saveData) { NativeRecord.add("fireOnSlotSaveDataReceived", resultCode, nativeCode, nativeDomain, slot, saveData); }

    @Implementation
    protected static void fireOnSlotSaved(int resultCode, int nativeCode, String nativeDomain, int slot) { NativeRecord.add("fireOnSlotSaved", resultCode, nativeCode, nativeDomain, slot); }
}
