// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each account's saved games, by unique name. An opened snapshot is a copy: only commitAndClose
 * stores what was written to it. With one writer there is never a conflict.
 */
public final class SnapshotsClient
{
    public static final class DataOrConflict<T>
    {
        private final T data;

        DataOrConflict(T data)
        {
            this.data = data;
        }

        public boolean isConflict()
        {
            return false;
        }

        public T getData()
        {
            return data;
        }
    }

    private static final HashMap<String, Map<String, Snapshot>> accounts = new HashMap<>();

    private final GoogleSignInAccount account;

    SnapshotsClient(GoogleSignInAccount account)
    {
        this.account = account;
    }

    private Map<String, Snapshot> stored()
    {
        return accounts.computeIfAbsent(account.getId(), id -> new HashMap<>());
    }

    private DataOrConflict<Snapshot> openStored(String name)
    {
        Snapshot snapshot = stored().get(name);

        if(snapshot == null)
            throw new IllegalArgumentException("No snapshot " + name);

        return new DataOrConflict<>(new Snapshot(snapshot.getMetadata(), new SnapshotContents(snapshot.getSnapshotContents())));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy)
    {
        // conflictPolicy is ignored, since no conflict is ever raised to resolve.
        return Games.call(account, () -> {
            if(createIfNotFound && stored().containsKey(name) == false)
                stored().put(name, new Snapshot(new SnapshotMetadata(name, "", System.currentTimeMillis()), new SnapshotContents(new byte[0])));

            return openStored(name);
        });
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata, int conflictPolicy)
    {
        return Games.call(account, () -> openStored(metadata.getUniqueName()));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
    {
        return Games.call(account, () -> {
            // The description is always replaced by the change's, even when the change set none,
            // while Play services leave unset fields as they were.
            SnapshotMetadata metadata = new SnapshotMetadata(snapshot.getMetadata().getUniqueName(), change.getDescription(), System.currentTimeMillis());

            stored().put(metadata.getUniqueName(), new Snapshot(metadata, new SnapshotContents(snapshot.getSnapshotContents())));

            return metadata;
        });
    }

    public Task<Void> discardAndClose(Snapshot snapshot)
    {
        return Games.call(account, () -> null);
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload)
    {
        return Games.call(account, () -> {
            ArrayList<SnapshotMetadata> metadata = new ArrayList<>();

            for(Snapshot snapshot : stored().values())
                metadata.add(snapshot.getMetadata());

            return new AnnotatedData<>(new SnapshotMetadataBuffer(metadata));
        });
    }

    // Answers the deleted snapshot's unique name
    public Task<String> delete(SnapshotMetadata metadata)
    {
        return Games.call(account, () -> {
            if(stored().remove(metadata.getUniqueName()) == null)
                throw new IllegalArgumentException("No snapshot " + metadata.getUniqueName());

            return metadata.getUniqueName();
        });
    }
}
