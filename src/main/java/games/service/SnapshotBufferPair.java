package games.service;

import com.google.android.gms.common.api.internal.DataHolderResult;
import com.google.android.gms.games.snapshot.SnapshotEntity;

/**
 * Result that keeps the first item of one data holder, frozen, and a buffer
 * over a second data holder.
 */
final class SnapshotBufferPair extends DataHolderResult {

    private final SnapshotEntity snapshot;
    private final com.google.android.gms.games.snapshot.SnapshotMetadataBuffer metadataBuffer;

    /**
     * metadata backs both the base result and metadataBuffer. Only the view over contents is
     * released in this constructor.
     */
    SnapshotBufferPair(com.google.android.gms.common.data.DataHolder contents, com.google.android.gms.common.data.DataHolder metadata) {
        super(metadata);
        SnapshotRows snapshots = new SnapshotRows(contents);
        try {
            // freeze gives a copy that stays usable after release. snapshot is null when contents
            // has no rows.
            this.snapshot = snapshots.getCount() > 0
                    ? (SnapshotEntity) snapshots.get(0).freeze()
                    : null;
        } finally {
            snapshots.release();
        }
        this.metadataBuffer = new com.google.android.gms.games.snapshot.SnapshotMetadataBuffer(metadata);
    }
}
