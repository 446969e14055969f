package games.service;

/**
 * Callback that completes a task with the value decoded from a result
 * bundle, or fails it with the status code.
 */
final class BundleResultCallback extends AbstractGamesCallbacks {

    final com.google.android.gms.tasks.TaskCompletionSource taskSource;

    BundleResultCallback(com.google.android.gms.tasks.TaskCompletionSource tcs) {
        this.taskSource = tcs;
    }

    @Override
    public final void onBundleResult(int statusCode, android.os.Bundle bundle) {
        // Only status 0 succeeds. On any other code the bundle is not decoded and the task fails
        // instead.
        if (statusCode == 0) {
            taskSource.setResult(t4.a_2.a(bundle));
        } else {
            l4.h_2.a(this.taskSource, statusCode);
        }
    }
}
