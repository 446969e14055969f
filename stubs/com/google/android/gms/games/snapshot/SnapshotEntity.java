// Stand-in for the Play Games type of this name (the library is not served): only the members the project calls.
package com.google.android.gms.games.snapshot;

/**
 * A frozen saved game: holds a copy of its metadata.
 */
public final class SnapshotEntity implements Snapshot {

    private final SnapshotMetadataEntity metadata;

    public SnapshotEntity(SnapshotMetadata metadata) {
        // Only the metadata is copied; the real entity also holds the saved game's contents.
        this.metadata = new SnapshotMetadataEntity(metadata);
    }

    @Override
    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    @Override
    public Snapshot freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }
}
