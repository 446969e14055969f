package app.download;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.welnora.finddifference2.R;

import java.util.TimerTask;

import game.ui.GameListener;

/**
 * Fired after a download completes. Dismisses the download dialog, notifies the
 * listener and restarts the activity, using the references held by the
 * parent {@link LevelDownloader}.
 */
class RestartTask extends TimerTask {

    /** Provides access to dialogs, activity refs, and callback listener that were saved. */
    final LevelDownloader downloader;

    RestartTask(LevelDownloader downloader) {
        this.downloader = downloader;
    }

    private void notifyAndRestart(Activity activity) {
        // If the listener has been collected, the method returns here, and neither the message nor
        // the restart happens.
        GameListener listener = (GameListener) downloader.callbackRef.get();
        if (listener == null) return;

        // Notify the listener and show the installed message
        listener.reloadLevels();
        listener.showMessage(activity.getResources()
                .getString(R.string.dlmlv_toast_pack_installed));

        if (downloader.activityRef == null) return;
        Activity currentActivity = (Activity) downloader.activityRef.get();
        if (currentActivity == null) return;

        // Restart the activity
        Intent intent = currentActivity.getIntent();
        // The activity is restarted with its own intent, so it reopens with the same extras.
        currentActivity.finish();
        currentActivity.startActivity(intent);
    }
    @Override
    public void run() {
        // Each reference is checked for null and cleared contents, because the downloader may have
        // been released during the delay.
        if (downloader.dialogRef != null) {
            AlertDialog dialog = (AlertDialog) downloader.dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        if (downloader.activityRef != null) {
            Activity activity = (Activity) downloader.activityRef.get();
            if (activity != null) {
                // The listener and the activity restart touch the UI, so they run on the main
                // thread and not on the Timer thread.
                activity.runOnUiThread(() -> notifyAndRestart(activity));
            }
        }

    }
}
