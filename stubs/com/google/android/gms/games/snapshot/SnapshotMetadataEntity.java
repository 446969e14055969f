// Stand-in for the Play Games type of this name (the library is not served): only the members the project calls.
package com.google.android.gms.games.snapshot;

/**
 * A copy of a metadata row that stays valid after its buffer is released.
 */
public final class SnapshotMetadataEntity implements SnapshotMetadata {

    private final String uniqueName;

    public SnapshotMetadataEntity(SnapshotMetadata metadata) {
        // Only the unique name is copied, whereas the real entity copies every metadata field.
        this.uniqueName = metadata.getUniqueName();
    }

    @Override
    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public SnapshotMetadata freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }
}
