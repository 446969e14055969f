package games.service;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * Callback that completes a task with the result
 * bundle, or fails it with the status code.
 */
final class BundleResultCallback extends AbstractGamesCallbacks {

    final com.google.android.gms.tasks.TaskCompletionSource taskSource;

    BundleResultCallback(com.google.android.gms.tasks.TaskCompletionSource tcs) {
        this.taskSource = tcs;
    }

    @Override
    public final void onBundleResult(int statusCode, android.os.Bundle bundle) {
        // Only status 0 succeeds. On any other code the bundle is dropped and the task fails
        // instead.
        if (statusCode == 0) {
            taskSource.setResult(bundle);
        } else {
            this.taskSource.setException(new ApiException(new Status(statusCode)));
        }
    }
}
