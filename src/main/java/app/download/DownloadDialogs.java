/*
 * Builds and shows the non-cancelable level-download dialog, and shows long toasts for download
 * and storage errors. showDownloadDialog resets the shared dialogDismissed flag for each new
 * dialog. If building or showing fails, it reports the exception to analytics and returns null
 * instead of throwing.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.welnora.finddifference2.R;

import analytics.Analytics;

import app.ui.AppUtils;

public abstract class DownloadDialogs {

    /**
     * Static, so one flag is shared by every dialog this class shows.
     */
    public static boolean dialogDismissed = false;

    public static AlertDialog showDownloadDialog(Activity activity, LevelDownloader levelDownloader) {
        AlertDialog dialog;
        try {
            String title =
                    activity.getResources().getString(R.string.dlmlv_message_text_title);
            View dialogLayout = activity.getLayoutInflater()
                    .inflate(R.layout.levels_slot_download_levels, activity.findViewById(R.id.activity_levels), false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            // Not cancelable, so back presses and outside touches leave the dialog open until code
            // dismisses it.
            builder = builder.setTitle(title)
                    .setView(dialogLayout).setCancelable(false);
            dialog = builder.create();
            dialogDismissed = false;
            dialog.setOnShowListener((dialogInterface) -> {
                onDialogShown(dialogInterface);
            });
            dialog.show();
        } catch (Exception e) {
            Analytics.logException(e);
            Log.e("lvdmess: ", "error trying showing lv download message");
            return null;
        }

        return dialog;
    }

    public static void showDownloadError(Context context) {
        AppUtils.showToastResourceWithDuration(context, R.string.error_downloading_pack, Toast.LENGTH_LONG);
    }

    public static void showStorageError(Context context) {
        AppUtils.showToastResourceWithDuration(context, R.string.error_storage_error, Toast.LENGTH_LONG);
    }

    private static void onDialogShown(DialogInterface dialogInterface) {
    }
}
