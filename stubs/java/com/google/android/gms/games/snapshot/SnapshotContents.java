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

    /** A copy, as an opened or a committed snapshot holds. */
    public SnapshotContents(SnapshotContents contents)
    {
        this.bytes = contents.bytes == null ? null : contents.bytes.clone();
    }

    /** Null bytes stand for contents whose file can't be read. */
    public byte[] readFully() throws IOException
    {
        if(bytes == null)
            throw new IOException("Contents can't be read");

        return bytes;
    }

    public void writeBytes(byte[] bytes)
    {
        // Unlike Play services' boolean success, this returns nothing, and the array is kept
        // rather than copied.
        this.bytes = bytes;
    }
}
