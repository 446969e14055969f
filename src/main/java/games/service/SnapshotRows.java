/*
 * Exposes each row of a DataHolder as a Snapshot view. get makes a fresh reference on every call,
 * getMetadata makes a metadata reference over the same holder row, and freeze builds a
 * SnapshotEntity from that metadata.
 */
package games.service;

import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.common.data.DataBufferRef;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotEntity;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataRef;

/**
 * Buffer of the snapshot rows of a data holder; each row is read in place until frozen.
 */
final class SnapshotRows extends AbstractDataBuffer<Snapshot> {

    SnapshotRows(DataHolder dataHolder) {
        super(dataHolder);
    }

    @Override
    public Snapshot get(int row) {
        // Nothing is read here: the reference reads this row's columns only when asked, so the
        // holder must still be open at that point.
        return new SnapshotRef(mDataHolder, row);
    }

    private static final class SnapshotRef extends DataBufferRef implements Snapshot {

        SnapshotRef(DataHolder dataHolder, int row) {
            super(dataHolder, row);
        }

        @Override
        public SnapshotMetadata getMetadata() {
            return new SnapshotMetadataRef(mDataHolder, mDataRow);
        }

        @Override
        public Snapshot freeze() {
            return new SnapshotEntity(getMetadata());
        }
    }
}
