/*
 * Provides a developer dialog with three toggles that write straight into static flags, which
 * ScreenMetrics also reads. It also shows a toast listing those flags with the SDK level and
 * version code. The dialog is offered on every seventh counted launch, and the count is a static
 * field, so it restarts from zero with the process.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import config.BuildConfig;

import com.welnora.finddifference2.R;

import analytics.Analytics;

public abstract class DebugMenu {
    public static boolean altScreen = false;
    public static boolean overrideNoAds = false;

    static final String[] debugOptions = {"DEBUG MODE", "ALT. SCREEN", "OVERRIDE NO ADS"};
    static int launchCount = 0;

    public static void showBuildInfo(Context context) {
        String versionCode = "";
        try {
            // If the package lookup fails, the version code stays empty in the toast.
            versionCode = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Analytics.logException(e);
            e.printStackTrace();
        }

        AppUtils.showToast(context, "TEST: " + altScreen + " DEBUG: " + BuildConfig.DEBUG + " SDK: " + Build.VERSION.SDK_INT + " BUILD: " + versionCode);
    }

    public static void showOptionsDialog(AppCompatActivity activity) {
        // The order must match debugOptions and the indexes in setOption, so each checkbox starts
        // from its flag's current value.
        boolean[] values = {BuildConfig.DEBUG, altScreen, overrideNoAds};

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("SELECT: ");
        dialogBuilder.setMultiChoiceItems(debugOptions, values, DebugMenu::setOption)
                .setPositiveButton(activity.getString(R.string.button_ok), (dialog, id) -> DebugMenu.onOptionConfirmed(activity, dialog, id));
        // Not cancelable, so the dialog closes only through OK, which shows the build info toast.
        dialogBuilder.setCancelable(false);
        AlertDialog optionsDialog = dialogBuilder.create();
        optionsDialog.show();
    }

    private static void setOption(DialogInterface dialog, int which, boolean isChecked) {
        // The flags change on each tick, before OK is pressed.
        if (which == 2) overrideNoAds = isChecked;
        else if (which == 1) altScreen = isChecked;
        else if (which == 0) BuildConfig.DEBUG = isChecked;
    }

    private static void onOptionConfirmed(AppCompatActivity activity, DialogInterface dialog, int which) {
        showBuildInfo(activity);
    }

    public static void showDialogEvery7thLaunch(AppCompatActivity activity) {
        launchCount++;
        // True on calls 7, 14, 21 and so on.
        boolean everySeventh = (launchCount % 7) == 0;

        if (everySeventh) {
            showOptionsDialog(activity);
        }
    }
}
