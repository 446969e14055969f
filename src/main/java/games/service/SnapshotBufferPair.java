package games.service;

/**
 * Result that keeps the first item of one data holder, frozen, and a buffer
 * over a second data holder.
 */
final class SnapshotBufferPair extends DataHolderResult {

    private final q4.c_2 snapshot;
    private final q4.f_2 metadataBuffer;

    /**
     * metadata backs both the base result and metadataBuffer. Only the view over contents is
     * released in this constructor.
     */
    SnapshotBufferPair(com.google.android.gms.common.data.DataHolder contents, com.google.android.gms.common.data.DataHolder metadata) {
        super(metadata);
        q4.b_2 snapshots = new q4.b_2(contents);
        try {
            // freeze gives a copy that stays usable after release. snapshot is null when contents
            // has no rows.
            this.snapshot = snapshots.getCount() > 0
                    ? (q4.c_2) ((q4.a_2) snapshots.get(0)).freeze()
                    : null;
        } finally {
            snapshots.release();
        }
        this.metadataBuffer = new q4.f_2(metadata);
    }
}
