/*
 * Reads the status of a returned DataHolder and completes the task with either an ApiException or
 * the first row as a SnapshotMetadataEntity, or null when the holder has no rows.
 */
package games.service;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataEntity;

/**
 * Callback that completes a task with the first snapshot metadata of the
 * returned data holder, or fails it with the holder's status code.
 */
final class SnapshotMetadataCallback extends AbstractGamesCallbacks {

    private final com.google.android.gms.tasks.TaskCompletionSource taskSource;

    SnapshotMetadataCallback(com.google.android.gms.tasks.TaskCompletionSource tcs) {
        this.taskSource = tcs;
    }

    @Override
    public final void onSnapshotMetadataLoaded(com.google.android.gms.common.data.DataHolder dataHolder) {
        int statusCode = dataHolder.getStatusCode();
        if (statusCode != 0) {
            this.taskSource.setException(new ApiException(new Status(statusCode)));
            // On failure no buffer wraps the holder, so it is closed here directly.
            dataHolder.close();
            return;
        }
        SnapshotMetadataEntity meta = null;

        // The row from get(0) reads from the holder, so the entity is built inside the block,
        // before the buffer closes and releases it.
        try (com.google.android.gms.games.snapshot.SnapshotMetadataBuffer buffer = new com.google.android.gms.games.snapshot.SnapshotMetadataBuffer(dataHolder)) {
            if (buffer.getCount() > 0) {
                SnapshotMetadata foundMetadata = buffer.get(0);
                meta = new SnapshotMetadataEntity(foundMetadata);
            }
        }

        this.taskSource.setResult(meta);
    }
}
