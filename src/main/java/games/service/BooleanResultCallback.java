package games.service;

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
            l4.h_2.a(this.taskSource, statusCode);
        }
    }
}
