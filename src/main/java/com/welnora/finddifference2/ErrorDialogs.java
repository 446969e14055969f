/*
 * Reports errors to the user in two ways: short toasts through the application context, and
 * AlertDialogs built on an activity with the game dialog themes. Some errors may be raised from a
 * worker thread: bitmap, out-of-memory, restore and restoring-level. Their entry methods log, skip
 * a null or finishing activity and post to the UI thread, where a private helper checks the
 * activity again before building the dialog. Most dialog buttons either pass the click to a
 * caller's listener or call onBackPressed. The restore, load-all-levels and user-left dialogs
 * cannot be cancelled, so a button must be pressed.
 */
package com.welnora.finddifference2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import analytics.Analytics;
import app.ui.AppUtils;

public abstract class ErrorDialogs {
    public static void showDatabaseCreateError(Context context) {
        // Unlike the other toasts, this one uses a fixed text instead of a string resource.
        AppUtils.showToast(context.getApplicationContext(), "ERROR CREATING DATABASE");
    }

    public static void showGenericError(Context context) {
        AppUtils.showToastResource(context.getApplicationContext(), R.string.error_generic);
    }

    public static void showLevelsAskError(Activity activity) {
        AppUtils.showToastResource(activity.getApplicationContext(), R.string.levels_ask_error_review);
    }

    public static void showLicenseError(Activity activity) {
        AppUtils.showToastResource(activity.getApplicationContext(), R.string.picture_info_error_view_license);
    }

    public static void showBitmapError(Activity activity) {
        Log.w("ErrorsController ", "couldNotGetBitmapImage");
        // The warning is logged even when no dialog can be shown. The post to the UI thread lets
        // callers on worker threads use this method.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showRestoreErrorFromBitmap(activity));
        }
    }

    /**
     * Retry and close share one listener, and onLoadErrorClick tells them apart by the button
     * code. The activity must be non-null, because its resources are read before the try block.
     */
    public static void showLoadAllLevelsError(final Activity activity, final LevelsDialogs.DismissAction dialogCallback) {
        String errorTitle = activity.getResources().getString(R.string.error_generic);

        String errorMessage = activity.getString(R.string.error_loading_all_levels);

        String tryAgain = activity.getResources().getString(R.string.button_try_again);

        String close = activity.getResources().getString(R.string.button_close);

        DialogInterface.OnClickListener callback = (dialog, which) -> onLoadErrorClick(dialogCallback, activity, dialog, which);

        // A failure while building or showing the dialog is logged and reported instead of
        // crashing. In that case the user sees no dialog, and neither the retry nor the back
        // navigation runs.
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.DialogTheme);
            alertDialog.setMessage(errorMessage);
            alertDialog.setTitle(errorTitle);
            alertDialog.setPositiveButton(tryAgain, callback);
            alertDialog.setNegativeButton(close, callback);
            // With cancelling off, back presses and outside taps do not close the dialog, so it
            // only closes through one of the two buttons.
            alertDialog.setCancelable(false);

            // Showing Alert Message
            alertDialog.create().show();

        } catch (Exception exception) {
            exception.printStackTrace();
            Analytics.logException(exception);
            Log.e("dialogDisplay: ", "error displaying dialog");
        }
    }

    /**
     * The single OK button passes the click to the caller's listener. The dialog stays cancelable,
     * and a cancel does not reach that listener.
     */
    public static void showConnectDatabaseError(Context context, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context, R.style.DialogThemeGame);
        dlgAlert.setMessage(R.string.error_online_connectDatabase);
        dlgAlert.setTitle(R.string.error_generic);
        dlgAlert.setPositiveButton(R.string.button_ok, clickListener);
        dlgAlert.create().show();
    }

    public static void showOnlineConnectionError(Activity activity, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity, R.style.DialogThemeGame);
        dlgAlert.setMessage(R.string.error_online_connection);
        dlgAlert.setTitle(R.string.error_generic);
        dlgAlert.setPositiveButton(R.string.button_ok, clickListener);
        dlgAlert.create().show();
    }

    public static void showConnectionError(Activity activity, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity, R.style.DialogThemeGame);
        dlgAlert.setMessage(R.string.error_connection);
        dlgAlert.setTitle(R.string.error_generic);
        dlgAlert.setPositiveButton(R.string.button_ok, clickListener);
        dlgAlert.create().show();
    }

    public static void showUserLeftError(Activity activity, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity, R.style.DialogThemeGame);
        dlgAlert.setMessage(R.string.error_online_userLeft);
        // A null listener means Continue only closes the dialog, while OK runs the caller's
        // listener. Cancelling is off, so the user must pick one.
        dlgAlert.setNegativeButton(R.string.game_finish_continue, null);
        dlgAlert.setPositiveButton(R.string.button_ok, clickListener);
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }

    /**
     * Returns without posting when the activity is null or finishing. The deferred helper checks
     * again on the UI thread, since the activity can start finishing in between.
     */
    static void showRestoreErrorSafely(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> showRestoreErrorDeferred(activity));
    }

    private static void showRestoreErrorFromBitmap(final Activity activity) {
        showRestoreError(activity);
    }

    private static void onLoadErrorClick(LevelsDialogs.DismissAction dialogCallback, Activity activity, DialogInterface dialog, int which) {
        // Only the positive (try again) button calls dismiss on the caller's action. Every other
        // button code, including close, navigates back.
        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                dialogCallback.dismiss();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                activity.onBackPressed();

        }
    }

    private static void showRestoreErrorDeferred(final Activity activity) {
        showRestoreError(activity);
    }

    private static void showPictureErrorDeferred(final Activity activity) {
        showPictureError(activity);
    }

    private static void onPictureErrorClick(Activity activity, DialogInterface dialog, int which) {
        // Requests a garbage collection before leaving the screen, as showPictureError also does
        // before building the dialog.
        System.gc();
        activity.onBackPressed();
    }

    private static void showRestoringLevelErrorDeferred(Activity activity) {
        showRestoreError(activity);
    }

    private static void onRestoreErrorClick(Activity activity, DialogInterface dialog, int which) {
        activity.onBackPressed();
    }

    public static void showMusicError(Context context) {
        AppUtils.showToastResource(context.getApplicationContext(), R.string.error_loading_music);
    }

    /**
     * Used for out-of-memory failures. It shows the picture-loading dialog, not the restore
     * dialog, and follows the same null, finishing and UI-thread rules as the other posted errors.
     */
    static void showOutOfMemoryError(final Activity activity) {
        Log.w("ErrorsController ", "outOfMemoryErrorMessage");

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(() -> showPictureErrorDeferred(activity));
    }

    private static void showPictureError(Activity activity) {
        // The collection request runs before the activity check, so it happens even when no dialog
        // is shown.
        System.gc();

        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity, R.style.DialogThemeGame);

        dlgAlert.setMessage(R.string.error_loading_picture);
        dlgAlert.setTitle(R.string.error_generic);

        dlgAlert.setPositiveButton(R.string.button_ok, (dialog, which) -> onPictureErrorClick(activity, dialog, which));

        // isFinishing is checked a second time, after the builder work and just before show.
        if (!activity.isFinishing())
            dlgAlert.create().show();
    }

    /**
     * LevelFlow calls this from its background loading task. It posts to the UI thread, and the
     * path ends at showRestoreError.
     */
    public static void showRestoringLevelError(final Activity activity) {

        Log.w("ErrorsController ", "restoringLevelErrorMessage");

        if (activity == null || activity.isFinishing())
            return;

        activity.runOnUiThread(() -> showRestoringLevelErrorDeferred(activity));
    }

    /**
     * Shared by the bitmap, restore and restoring-level paths. OK leads back through
     * onBackPressed, and cancelling is off.
     */
    private static void showRestoreError(Activity activity) {

        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity, R.style.DialogThemeGame);
        dlgAlert.setMessage(R.string.error_restoring);
        dlgAlert.setTitle(R.string.error_generic);

        dlgAlert.setPositiveButton(R.string.button_ok, (dialog, which) -> onRestoreErrorClick(activity, dialog, which));
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }

}
