// Stand-in for the Play Games type of this name (the library is not served): only the members the project calls.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.data.DataBufferRef;
import com.google.android.gms.common.data.DataHolder;

/**
 * One metadata row of a data holder, read in place (column "unique_name").
 */
public final class SnapshotMetadataRef extends DataBufferRef implements SnapshotMetadata {

    public SnapshotMetadataRef(DataHolder dataHolder, int row) {
        super(dataHolder, row);
    }

    @Override
    public String getUniqueName() {
        return getString("unique_name");
    }

    @Override
    public SnapshotMetadata freeze() {
        // The frozen copy keeps only the unique name, so it stays readable after the holder
        // closes; the real freeze copies every column.
        return new SnapshotMetadataEntity(this);
    }
}
