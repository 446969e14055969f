package games.service;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * Callback that completes a task with a buffer over the returned data
 * holder. Status 3 is still delivered, flagged as stale; any other non-zero
 * status fails the task.
 */
final class DataResultCallback extends AbstractGamesCallbacks {

    private final com.google.android.gms.tasks.TaskCompletionSource taskSource;

    DataResultCallback(com.google.android.gms.tasks.TaskCompletionSource tcs) {
        this.taskSource = tcs;
    }

    @Override
    public final void onDataHolderResult(com.google.android.gms.common.data.DataHolder buffer) {
        int status = buffer.getStatusCode();
        // Status 3 is delivered like success, with stale set to true, instead of failing the task.
        boolean stale = (status == 3);
        if (status != 0 && !stale) {
            this.taskSource.setException(new ApiException(new Status(status)));
            // The holder is closed only on failure. On success it goes to the buffer handed to the
            // task.
            buffer.close();
            return;
        }
        com.google.android.gms.games.snapshot.SnapshotMetadataBuffer dataBuffer = new com.google.android.gms.games.snapshot.SnapshotMetadataBuffer(buffer);
        this.taskSource.setResult(new com.google.android.gms.games.AnnotatedData(dataBuffer, stale));
    }
}
