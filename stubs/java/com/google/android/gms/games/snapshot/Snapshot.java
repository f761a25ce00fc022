// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games.snapshot;

public final class Snapshot
{
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents)
    {
        this.metadata = metadata;
        this.contents = contents;
    }

    public SnapshotMetadata getMetadata()
    {
        return metadata;
    }

    public SnapshotContents getSnapshotContents()
    {
        return contents;
    }
}
