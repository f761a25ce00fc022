// Stand-in for Google Play services: in memory and synchronous (see README.md).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange
{
    /**
     * Keeps only the description; the Play Games builder also sets cover image, played time and
     * progress.
     */
    public static final class Builder
    {
        private String description;

        public Builder setDescription(String description)
        {
            this.description = description;

            return this;
        }

        public SnapshotMetadataChange build()
        {
            return new SnapshotMetadataChange(description);
        }
    }

    private final String description;

    private SnapshotMetadataChange(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
