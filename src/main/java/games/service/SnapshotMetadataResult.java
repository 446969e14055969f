/*
 * Builds a Result over a DataHolder. While it is being constructed, it reads the holder's first
 * row through a SnapshotMetadataBuffer into a SnapshotMetadataEntity copy that it keeps.
 */
package games.service;

import com.google.android.gms.common.api.internal.DataHolderResult;
import com.google.android.gms.games.snapshot.SnapshotMetadataEntity;

/**
 * Data holder result that copies the first snapshot metadata row, if any,
 * when it is built.
 */
final class SnapshotMetadataResult extends DataHolderResult {

    private final com.google.android.gms.games.snapshot.SnapshotMetadata metadata;

    SnapshotMetadataResult(com.google.android.gms.common.data.DataHolder buffer) {
        super(buffer);
        com.google.android.gms.games.snapshot.SnapshotMetadataBuffer entries = new com.google.android.gms.games.snapshot.SnapshotMetadataBuffer(buffer);
        try {
            // The row is copied before release so metadata stays valid afterwards. It is null when
            // the holder is empty.
            this.metadata = entries.getCount() > 0
                    ? new SnapshotMetadataEntity(entries.get(0))
                    : null;
        } finally {
            // The temporary buffer is released in finally, so the release happens even when
            // reading or copying the row throws.
            entries.release();
        }
    }
}
