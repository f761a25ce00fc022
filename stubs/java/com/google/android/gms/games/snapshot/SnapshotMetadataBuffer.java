// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games.snapshot;

import java.util.List;

public final class SnapshotMetadataBuffer
{
    private final List<SnapshotMetadata> metadata;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> metadata)
    {
        this.metadata = metadata;
    }

    public int getCount()
    {
        return metadata.size();
    }

    public SnapshotMetadata get(int index)
    {
        return metadata.get(index);
    }
}
