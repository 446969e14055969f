package games.service;

import com.google.android.gms.games.snapshot.SnapshotMetadataEntity;

/**
 * Data holder result that copies the first snapshot metadata row, if any,
 * when it is built.
 */
final class SnapshotMetadataBuffer extends DataHolderResult {

    private final com.google.android.gms.games.snapshot.SnapshotMetadata metadata;

    SnapshotMetadataBuffer(com.google.android.gms.common.data.DataHolder buffer) {
        super(buffer);
        r4.a_2 entries = new r4.a_2(buffer);
        try {
            // The row is copied before release so metadata stays valid afterwards. It is null when
            // the holder is empty.
            this.metadata = entries.getCount() > 0
                    ? new SnapshotMetadataEntity(entries.get(0))
                    : null;
        } finally {
            entries.release();
        }
    }
}
