package games.service;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * Callback that relays a single boolean result (or a status code) to a
 * {@link com.google.android.gms.tasks.TaskCompletionSource}.
 */
final class BooleanResultCallback extends AbstractGamesCallbacks {

    final com.google.android.gms.tasks.TaskCompletionSource taskSource;

    BooleanResultCallback(com.google.android.gms.tasks.TaskCompletionSource tcs) {
        this.taskSource = tcs;
    }

    @Override
    public final void onBooleanResult(int statusCode, boolean result) {
        // Only status 0 completes with result. On any other code result is dropped and the task
        // fails.
        if (statusCode == 0) {
            this.taskSource.setResult(result);
        } else {
            this.taskSource.setException(new ApiException(new Status(statusCode)));
        }
    }
}
