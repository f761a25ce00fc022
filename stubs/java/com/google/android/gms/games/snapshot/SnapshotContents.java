// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * The bytes of an opened snapshot, held in memory.
 */
public final class SnapshotContents
{
    private byte[] bytes;

    public SnapshotContents(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] readFully() throws IOException
    {
        return bytes;
    }

    public void writeBytes(byte[] bytes)
    {
        this.bytes = bytes;
    }
}
