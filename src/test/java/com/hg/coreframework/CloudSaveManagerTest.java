/*
 * Checks CloudSaveManager through the native callbacks it sends. Each test signs in, or only
 * starts the app, through PlayGamesManagerTest helpers. It then drives slots through init, set,
 * save, delete and refresh, and compares the calls NativeRecord captured as strings. The sign-in
 * and snapshot classes hold state in static fields, so they are reset before every test along with
 * the managers.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import engine.NativeRecord;

import java.util.List;

import org.junit.Test;

public class CloudSaveManagerTest extends AppTest
{
    @Override
    protected Class<?>[] statefulClasses()
    {
        // Adds the sign-in and snapshot classes, so a slot saved in one test is not seen by the
        // next.
        return new Class<?>[] { GoogleSignIn.class, SnapshotsClient.class };
    }

    private static String record()
    {
        // Gives the whole record as one string, for example [fireOnInitFinished(0, 0, null)], so a
        // whole sequence of calls is compared in one assertion.
        return NativeRecord.calls().toString();
    }

    /** Signed in, three slots, slots 0 and 1 saved with metadata {'m', slot} and data {'s', slot}. */
    private static void saveTwoSlots()
    {
        // A signed-in account is needed for saving, as the last test shows when saving while
        // signed out.
        PlayGamesManagerTest.signedIn(null);
        CloudSaveManager.init(3);
        for(int slot = 0; slot < 2; slot++)
        {
            // Each value is two bytes long, so refresh later reports 2 bytes per slot, and the
            // second byte tells the slots apart.
            CloudSaveManager.setMetaData(slot, new byte[] { 'm', (byte) slot });
            CloudSaveManager.setSaveData(slot, new byte[] { 's', (byte) slot });
            CloudSaveManager.saveSlot(slot);
        }
    }

    @Test
    public void initOnlyOnce()
    {
        PlayGamesManagerTest.signedIn(null);
        CloudSaveManager.init(3);
        CloudSaveManager.init(3);
        // The second init still fires fireOnInitFinished, now with 1 and AlreadyInitialized where
        // the first had 0 and null.
        assertEquals("[fireOnInitFinished(0, 0, null), fireOnInitFinished(1, 0, AlreadyInitialized)]", record());
    }

    @Test
    public void saveSlotStoresTheSlot()
    {
        // Taken before saving, so the modified time of the slot must fall between this value and
        // the time read afterwards.
        long before = System.currentTimeMillis();
        saveTwoSlots();
        // One save callback per slot, each with the slot number as its last argument.
        assertEquals("[fireOnInitFinished(0, 0, null), fireOnSlotSaved(0, 0, null, 0), fireOnSlotSaved(0, 0, null, 1)]", record());
        assertTrue(CloudSaveManager.slotExists(1));
        long modified = CloudSaveManager.getModifiedTime(1);
        assertTrue(before <= modified && modified <= System.currentTimeMillis());
    }

    @Test
    public void refreshReadsTheSavedSlotsBack() throws Exception
    {
        saveTwoSlots();
        // A new session: the manager's caches start empty
        clear(CloudSaveManager.class);
        CloudSaveManager.init(3);
        // Drops the init callback, so the record starts with the refresh.
        NativeRecord.clear();

        CloudSaveManager.refresh();
        // Reads all three slots, including slot 2, which was never saved.
        for(int slot = 0; slot < 3; slot++)
        {
            CloudSaveManager.getMetaData(slot);
            CloudSaveManager.getSaveData(slot);
        }

        // Slot 2 answers each read with 1, an empty message and 0 bytes instead of throwing.
        assertEquals("[fireOnRefreshFinished(0, 0, null), "
            + "fireOnSlotMetaDataReceived(0, 0, null, 0, 2 bytes), fireOnSlotSaveDataReceived(0, 0, null, 0, 2 bytes), "
            + "fireOnSlotMetaDataReceived(0, 0, null, 1, 2 bytes), fireOnSlotSaveDataReceived(0, 0, null, 1, 2 bytes), "
            + "fireOnSlotMetaDataReceived(1, 0, , 2, 0 bytes), fireOnSlotSaveDataReceived(1, 0, , 2, 0 bytes)]", record());
        List<NativeRecord.Call> calls = NativeRecord.calls();
        for(int slot = 0; slot < 2; slot++)
        {
            // The bytes are argument 4 of each call. Slot s appears at indexes 1 + 2s and 2 + 2s
            // after the refresh call at index 0; for example, slot 1 is at indexes 3 and 4.
            assertArrayEquals(new byte[] { 'm', (byte) slot }, (byte[]) calls.get(1 + 2 * slot).args[4]);
            assertArrayEquals(new byte[] { 's', (byte) slot }, (byte[]) calls.get(2 + 2 * slot).args[4]);
        }
    }

    @Test
    public void deleteSlotRemovesTheSlot()
    {
        saveTwoSlots();
        NativeRecord.clear();
        // Deletes slot 0 and then refreshes; slot 1 must survive.
        CloudSaveManager.deleteSlot(0);
        CloudSaveManager.refresh();

        // Delete and refresh each answer exactly once, in the order they were called.
        assertEquals("[fireOnSlotDeleted(0, 0, null, 0), fireOnRefreshFinished(0, 0, null)]", record());
        assertFalse(CloudSaveManager.slotExists(0));
        assertTrue(CloudSaveManager.slotExists(1));
    }

    @Test
    public void unreadableSlotEndsTheRefreshWithOneError()
    {
        saveTwoSlots();
        // The service keeps slot 0, but its contents can no longer be read
        Games.getSnapshotsClient(null, PlayGamesManager.getSignInAccount()).commitAndClose(new Snapshot(new SnapshotMetadata("slot0", "", 0),
            new SnapshotContents((byte[]) null)), new SnapshotMetadataChange.Builder().setDescription("").build());
        // Only the refresh that follows should be recorded.
        NativeRecord.clear();
        CloudSaveManager.refresh();
        // One unreadable slot fails the whole refresh: there is a single callback with 1 and the
        // exception text, and no callbacks for any slot.
        assertEquals("[fireOnRefreshFinished(1, 0, java.io.IOException: Contents can't be read)]", record());
    }

    /** Slot 0 deleted and slot 2 never set: each call answers with an error, and none throws. */
    @Test
    public void absentSlotsAnswerWithErrors()
    {
        saveTwoSlots();
        CloudSaveManager.deleteSlot(0);
        NativeRecord.clear();
        // Asking for the modified time of a deleted slot gives 0 and sends no callback.
        assertEquals(0, CloudSaveManager.getModifiedTime(0));
        // Each of the next three calls fails with 1 and an empty message and keeps its slot number
        // last: a second delete, saving a deleted slot, and saving a slot that was never set.
        CloudSaveManager.deleteSlot(0);
        CloudSaveManager.saveSlot(0);
        CloudSaveManager.saveSlot(2);
        assertEquals("[fireOnSlotDeleted(1, 0, , 0), fireOnSlotSaved(1, 0, , 0), fireOnSlotSaved(1, 0, , 2)]", record());
    }

    @Test
    public void accountStatusFollowsTheSignIn()
    {
        PlayGamesManagerTest.signedIn(null);
        CloudSaveManager.getAccountStatus();
        PlayGamesManager.signOut();
        CloudSaveManager.getAccountStatus();
        // Status is 1 while signed in and 3 after signOut; signOut's own callback,
        // fireOnSignOut(user), comes between the two.
        assertEquals("[fireOnAccountStatusRecieved(0, 0, null, 1), fireOnSignOut(user), fireOnAccountStatusRecieved(0, 0, null, 3)]", record());
    }

    @Test
    public void outOfRangeSlotsAndSavingSignedOutFail()
    {
        // Starts the app without signing in, so the range checks run first and the in-range save
        // at the end meets a signed-out state.
        PlayGamesManagerTest.started();
        CloudSaveManager.init(3);
        NativeRecord.clear();
        // After init(3) the valid slots are 0 to 2, so 3 and -1 are out of range and the setters
        // return false without sending a callback.
        assertFalse(CloudSaveManager.setMetaData(3, new byte[1]));
        assertFalse(CloudSaveManager.setSaveData(-1, new byte[1]));
        // slotExists and getModifiedTime answer directly with false and 0, again without a
        // callback.
        assertFalse(CloudSaveManager.slotExists(3));
        assertEquals(0, CloudSaveManager.getModifiedTime(3));
        // Each of these four calls answers with one error callback that carries the out-of-range
        // slot.
        CloudSaveManager.saveSlot(3);
        CloudSaveManager.deleteSlot(-1);
        CloudSaveManager.getMetaData(3);
        CloudSaveManager.getSaveData(3);

        CloudSaveManager.setMetaData(0, new byte[1]);
        CloudSaveManager.setSaveData(0, new byte[1]);
        // Signed out, this save must fail with an error that differs from the range errors above.
        CloudSaveManager.saveSlot(0);

        List<NativeRecord.Call> calls = NativeRecord.calls();
        assertEquals("[fireOnSlotSaved(1, 0, , 3), fireOnSlotDeleted(1, 0, , -1), "
            + "fireOnSlotMetaDataReceived(1, 0, , 3, 0 bytes), fireOnSlotSaveDataReceived(1, 0, , 3, 0 bytes)]", calls.subList(0, 4).toString());
        assertEquals("fireOnSlotSaved", calls.get(4).name);
        // Argument 0 must be 100, argument 1 must be 4 and argument 3 must be slot 0; argument 2
        // is left out of the comparison.
        assertEquals(List.of(100, 4, 0), List.of(calls.get(4).args[0], calls.get(4).args[1], calls.get(4).args[3]));
        // Exactly five calls: the four range errors and the signed-out save.
        assertEquals(5, calls.size());
    }
}
