package games.service;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * Callback that relays a single string result (or a status code) to a
 * {@link com.google.android.gms.tasks.TaskCompletionSource}.
 */
final class StringResultCallback extends AbstractGamesCallbacks {

    private final com.google.android.gms.tasks.TaskCompletionSource taskSource;

    StringResultCallback(com.google.android.gms.tasks.TaskCompletionSource tcs) {
        this.taskSource = tcs;
    }

    @Override
    public final void onStringResult(int statusCode, String result) {
        // Status 0 delivers result as given, null included. Any other code fails the task and
        // ignores result.
        if (statusCode == 0) {
            this.taskSource.setResult(result);
        } else {
            this.taskSource.setException(new ApiException(new Status(statusCode)));
        }
    }
}
