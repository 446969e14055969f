package games.service;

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
            l4.h_2.a(this.taskSource, statusCode);
        }
    }
}
