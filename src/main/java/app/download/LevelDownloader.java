/*
 * Drives a Play Asset Delivery download of level packs while a progress dialog is on screen. The
 * constructor or attachActivity picks the pack names, shows the dialog and calls startDownload.
 * startDownload queries getPackStates, and onPackStatesReady passes the packs not yet COMPLETED to
 * downloadPacks, which registers a state listener and then calls fetch. Each update reaches
 * onStateUpdate, which moves the progress bar and text on the UI thread, reacts to failure,
 * cancellation and Wi-Fi waits, and on completion may raise the saved device level and schedules a
 * RestartTask 500 ms later. That task reads this object's dialog, activity and callback
 * references, while release unregisters the listener and nulls the manager and the activity,
 * context, view and manager references.
 */
package app.download;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import config.BuildConfig;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.welnora.finddifference2.ErrorDialogs;
import com.welnora.finddifference2.GamePrefs;
import com.welnora.finddifference2.R;

import app.ui.AppUtils;

import analytics.Analytics;

import game.ui.GameListener;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Downloads level packs through Play Asset Delivery and shows the progress in a dialog.
 *
 * <p>Android objects are held through soft and weak references. {@link #release()}
 * unregisters the download listener and clears the held references.
 */
public class LevelDownloader {

    /** Play Asset Delivery entry point. Nulled in {@link #release()}. */
    AssetPackManager assetPackManager;

    /** Names of the level packs to query ("apack300", "apack400", …). */
    List packNames;

    /**
     * Soft reference, so the activity can still be collected; each use here and in RestartTask
     * checks the result for null first.
     */
    SoftReference activityRef;
    /**
     * Holds the application context used for toasts and preferences.
     */
    WeakReference contextRef;
    /**
     * The GameListener that RestartTask tells to reload levels after a completed download; release
     * leaves it set.
     */
    SoftReference callbackRef;
    /**
     * These three point into the dialog currently shown and are replaced each time attachActivity
     * shows a new one.
     */
    WeakReference progressBarRef;
    WeakReference textViewRef;
    WeakReference dialogRef;

    /**
     * Set alongside assetPackManager and cleared in release.
     */
    WeakReference managerRef;

    /**
     * Kept so release and attachActivity can unregister exactly the instance that was registered.
     */
    AssetPackStateUpdateListener listener;
    /**
     * Limits the cellular-data confirmation to one prompt per dialog; attachActivity resets it.
     */
    boolean promptShown = false;
    /**
     * Names from the latest getPackStates query whose status was not COMPLETED; fetched by
     * downloadPacks and fetched again after the user accepts mobile data.
     */
    ArrayList pendingPacks = new ArrayList();
    /**
     * Read by onPackStatesReady to reach this object when calling downloadPacks.
     */
    SoftReference selfRef;
    /**
     * The pkgLevel of the current request, or null for a download up to the device level.
     */
    Integer requestedLevel = null;

    /**
     * Shows the download dialog and starts querying the packs.
     *
     * @param pkgLevel level to download, or {@code null} to download the packs up to the device level.
     */
    public LevelDownloader (Activity activity, GameListener gameListener, Integer pkgLevel)
    {
        // Shown first so the progress views below can be looked up inside it.
        AlertDialog dialog = DownloadDialogs.showDownloadDialog(activity, this);

        selfRef = new SoftReference(this);

        assetPackManager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        managerRef = new WeakReference(assetPackManager);
        activityRef = new SoftReference(activity);

        callbackRef = new SoftReference(gameListener);

        // A null level asks for the packs above 200 up to the one after the device level;
        // otherwise only the pack holding pkgLevel is queried, e.g. 350 gives apack400.
        if (pkgLevel == null) {
            packNames = buildPackNames(activity.getApplicationContext());
        } else {
            packNames = Collections.singletonList(packName(pkgLevel));
        }

        contextRef = new WeakReference(activity.getApplicationContext());

        ContentLoadingProgressBar progressBar = dialog.findViewById(R.id.levels_slot_download_level_progressBar);
        AppCompatTextView textView = dialog.findViewById(R.id.levels_slot_download_level_text);

        progressBarRef = new WeakReference(progressBar);
        textViewRef = new WeakReference(textView);
        dialogRef = new WeakReference(dialog);
        // ContentLoadingProgressBar.show may wait a short delay before the bar appears.
        progressBar.show();
        startDownload(dialog, activity.getApplicationContext(), packNames, pkgLevel);
    }

    /**
     * Returns the pack names for the levels above 200, counting down in steps of 100
     * from the level after {@link GamePrefs#getDeviceLevel(android.content.Context)}.
     */
    public static List buildPackNames(Context context) {
        // Example: device level 450 gives 451, then 451, 351 and 251 yield apack500, apack400 and
        // apack300, and 151 ends the loop.
        int highestLevel = GamePrefs.getInstance(context).getDeviceLevel(context) + 1;
        ArrayList result = new ArrayList();

        int level = highestLevel;
        // The loop stops once level is 200 or less, so a device level of 199 or lower gives an
        // empty list.
        while (level > 200) {
            result.add(packName(level));
            level -= 100;
        }

        return result;
    }

    /** Returns the upper bound of the hundred that contains the level, e.g. 250 gives 300. */
    public static int roundUpToPack(int level) {
        // Integer division drops the remainder first, so an exact hundred moves up a pack: 300
        // gives 400, while 299 gives 300.
        return level / 100 * 100 + 100;
    }

    /** Returns the Play Asset Delivery pack name for the given level, e.g. {@code "apack200"}. */
    public static String packName(int level) {
        return "apack" + roundUpToPack(level);
    }

    /** Returns {@code true} for levels below 200. */
    public static boolean isEarlyPack(int level) {
        // Level 200 itself is not early.
        return level < 200;
    }

    private void updateProgress(AssetPackState state) {
        if (progressBarRef == null) return;
        ContentLoadingProgressBar bar = (ContentLoadingProgressBar)progressBarRef.get();
        if (bar == null) return;
        // The long byte count is multiplied by 100.0, so the division is done in double before the
        // cast; 3,000,000 of 12,000,000 bytes gives 25.
        int progress = (int)(state.bytesDownloaded() * 100.0 / state.totalBytesToDownload());
        bar.setProgress(progress);
    }

    /**
     * Used once the bytes are downloaded and being moved into place: the bar is filled, then
     * hidden, and the text changes.
     */
    private void showTransferring() {
        if (textViewRef != null) {
            AppCompatTextView textView = (AppCompatTextView)textViewRef.get();
            if (textView != null) {
                textView.setText(R.string.dlmlv_message_text_transferring);
            }
        }

        if (progressBarRef != null) {
            ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar)progressBarRef.get();
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.hide();
            }
        }
    }

    /**
     * View changes for DOWNLOADING and TRANSFERRING are posted with runOnUiThread; the other
     * branches dismiss the dialog and show toasts directly. currentLevel is the level captured
     * when the listener was registered.
     */
    private void onStateUpdate(Integer currentLevel, AssetPackState state) {
        switch(state.status()) {
            case AssetPackStatus.UNKNOWN:
                if (BuildConfig.DEBUG) {
                    Log.d("SARAZA", "onStateUpdate: UNKNOWN");
                }

                // UNKNOWN is handled as an error: the dialog is dismissed, then the download error
                // toast shown, each step stopping quietly if its reference is gone.
                if (dialogRef == null) return;
                AlertDialog dialogUnknown = (AlertDialog)dialogRef.get();
                if (dialogUnknown == null) return;
                dialogUnknown.dismiss();
                if (contextRef == null) return;
                Context contextUnknown = (Context)contextRef.get();
                if (contextUnknown == null) return;
                DownloadDialogs.showDownloadError(contextUnknown);
                break;
            case AssetPackStatus.PENDING:
                if (BuildConfig.DEBUG) {
                    Log.i("AssetPackManager", "Pending");
                }
                break;
            case AssetPackStatus.DOWNLOADING:
                if (activityRef != null) {
                    Activity activity = (Activity)activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            updateProgress(state);
                        });
                    }
                }

                if (BuildConfig.DEBUG) {
                    Log.d("SARAZA", "onStateUpdate: DOWNLOADING");
                }
                break;
            case AssetPackStatus.TRANSFERRING:
                if (activityRef != null) {
                    Activity activity = (Activity)activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            showTransferring();
                        });
                    }
                }

                if (BuildConfig.DEBUG) {
                    Log.d("SARAZA", "onStateUpdate: TRANSFERRING");
                }
                break;
            case AssetPackStatus.COMPLETED:
                // increaseDeviceLevel runs for a download with no requested level, or when the
                // requested level is above the saved one. Example: with 450 saved, a request for
                // 350 leaves it, while a request for 520 raises it.
                if (contextRef.get() != null) {
                    Context context = (Context)contextRef.get();
                    if (context != null) {
                        int savedLevel = GamePrefs.getInstance(context).getDeviceLevel(context);
                        if (currentLevel == null || currentLevel > savedLevel) {
                            GamePrefs.getInstance(context).increaseDeviceLevel(context);
                        }
                    }
                }

                // Dismissing the dialog, notifying the listener and restarting the activity happen
                // in RestartTask 500 ms later on a Timer thread; each COMPLETED update creates its
                // own Timer.
                RestartTask restartTask = new RestartTask(this);
                Timer timer = new Timer();
                timer.schedule(restartTask, 500L);

                if (BuildConfig.DEBUG) {
                    Log.d("SARAZA", "onStateUpdate: COMPLETED");
                }
                break;
            case AssetPackStatus.FAILED:
                // The toast comes before the dialog checks, so it still shows when the dialog
                // reference is gone.
                if (contextRef != null) {
                    Context contextFailed = (Context)contextRef.get();
                    if (contextFailed != null) {
                        DownloadDialogs.showDownloadError(contextFailed);
                    }
                }

                if (BuildConfig.DEBUG) {
                    Log.d("SARAZA", "onStateUpdate: FAILED");
                }

                if (dialogRef == null) return;
                AlertDialog dialogFailed = (AlertDialog)dialogRef.get();
                if (dialogFailed == null) return;
                dialogFailed.dismiss();
                break;
            case AssetPackStatus.CANCELED:
                if (BuildConfig.DEBUG) {
                    Log.d("SARAZA", "onStateUpdate: CANCELED");
                }

                // Cancellation only dismisses the dialog, with no toast.
                if (dialogRef == null) return;
                AlertDialog dialogCanceled = (AlertDialog)dialogRef.get();
                if (dialogCanceled == null) return;
                dialogCanceled.dismiss();
                break;
            case AssetPackStatus.WAITING_FOR_WIFI:
                // promptShown is set only once an activity is available, so a later
                // WAITING_FOR_WIFI update can still show the prompt if the first one found none.
                if (!promptShown) {
                    Activity activityWaiting = (Activity)activityRef.get();
                    if (activityWaiting == null) return;
                    promptShown = true;
                    checkConnection(activityWaiting);
                }
                break;
            case AssetPackStatus.NOT_INSTALLED:
                if (BuildConfig.DEBUG) {
                    Log.d("SARAZA", "onStateUpdate: NOT_INSTALLED");
                }
        }

    }

    /**
     * Called when {@code getPackStates} completes. Collects names of packs that still need
     * to be downloaded, then starts the actual download or shows an error if none are needed.
     */
    private void onPackStatesReady(WeakReference dialogRefCapture,
                                    Context contextCapture, Task task)
    {
        // A failed query is reported by onSetupFailed alone.
        if (task.getException() != null) return;
        try {
            AssetPackStates states = (AssetPackStates)task.getResult();
            // Only this query's packs are kept, so names from an earlier query are not fetched again.
            pendingPacks.clear();

            Iterator iterator = states.packStates().entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                AssetPackState state = (AssetPackState)entry.getValue();
                int status = state.status();
                if (BuildConfig.DEBUG) {
                    Log.d("SARAZA", "status: " + status
                            + ", name: " + state.name()
                            + ", errorCode: " + state.errorCode()
                            + ", bytesDownloaded: " + state.bytesDownloaded()
                            + ", totalBytesToDownload: " + state.totalBytesToDownload()
                            + ", transferProgressPercentage: " + state.transferProgressPercentage());
                }

                // Insufficient storage on any pack ends the whole query: the storage toast shows,
                // the dialog closes and nothing is fetched, even for packs already collected.
                if (state.errorCode() == AssetPackErrorCode.INSUFFICIENT_STORAGE) {
                    DownloadDialogs.showStorageError((Context)contextRef.get());
                    ((AlertDialog)dialogRefCapture.get()).dismiss();
                    return;
                }

                // The map keys are the pack names, which is what fetch takes.
                if (status != AssetPackStatus.COMPLETED) {
                    Log.d("SARAZA", "setUpDownloader: getKey " + entry.getKey());
                    Log.d("SARAZA", "setUpDownloader: name " + state.name());
                    pendingPacks.add(entry.getKey());
                }
            }

            LevelDownloader downloader = (LevelDownloader)selfRef.get();
            // When every pack is already COMPLETED there is nothing to fetch, and the download
            // error toast is shown instead.
            if (pendingPacks.size() > 0) {
                downloader.downloadPacks(pendingPacks, requestedLevel);
            } else {
                AppUtils.showToastResourceWithDuration(
                        (Context)contextRef.get(), R.string.error_downloading_pack, Toast.LENGTH_LONG);
                ((AlertDialog)dialogRefCapture.get()).dismiss();
            }
        } catch (Exception ex) {
            // Any exception thrown while processing the states is logged; the dialog is dismissed,
            // its message is toasted and the pack is marked canceled in the preferences.
            Analytics.logException(ex);
            AlertDialog dialog = (AlertDialog)dialogRefCapture.get();
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ex2) {
                    Analytics.logException(ex2);
                }
            }

            if (contextRef == null) return;
            Context context = (Context)contextRef.get();
            if (context == null) return;
            AppUtils.showToastWithDuration(context, ex.getMessage(), Toast.LENGTH_LONG);
            GamePrefs.getInstance(context).setPackCanceled(true, contextCapture);
        }
    }

    /** Called when {@code getPackStates} fails. */
    private void onSetupFailed(WeakReference dialogRefCapture,
                                Context contextCapture, Exception ex)
    {
        // Does the same cleanup as the catch in onPackStatesReady, plus a log line and stack
        // trace; onPackStatesReady returns early for a failed task, so this runs once.
        Analytics.logException(ex);
        AlertDialog dialog = (AlertDialog)dialogRefCapture.get();
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ex2) {
                Analytics.logException(ex2);
            }
        }

        if (contextRef == null) return;
        Context context = (Context)contextRef.get();
        if (context == null) return;
        AppUtils.showToastWithDuration(context, ex.getMessage(), Toast.LENGTH_LONG);
        Log.e("SARAZA",
                "setUpDownloader: " + ex.getMessage()
                        + " cause: " + ex.getCause());
        ex.printStackTrace();
        // Uses the context captured by startDownload, while the toast above uses contextRef.
        GamePrefs.getInstance(contextCapture).setPackCanceled(true, contextCapture);
    }

    /**
     * Returns the file path of the given level image inside its pack.
     *
     * @param resolution {@code "a"} selects a JPG file, any other value a PNG file.
     */
    public static String levelImagePath(AssetPackManager assetPackManager,
                                        int level, String resolution)
            throws PackageManager.NameNotFoundException, IOException
    {
        String packName = packName(level);
        // getPackLocation gives null when the pack is not available on the device, and this
        // becomes NameNotFoundException for the caller.
        AssetPackLocation location = assetPackManager.getPackLocation(packName);
        if (location == null) {
            throw new PackageManager.NameNotFoundException();
        }

        // Only exactly "a" selects JPG; a null resolution throws NullPointerException here.
        String extension = resolution.equals("a") ? ".jpg" : ".png";
        // Level 12 with "a" gives "/level_12a.jpg". This is appended to what location.assetsPath() returns.
        String filename = "/" + String.format("level_%1$s%2$s", level, resolution) + extension;
        return location.assetsPath() + filename;
    }

    public void checkConnection(Activity activity) {
        // The text is read before the asynchronous call, so the failure listener does not need the
        // activity.
        String errorMsg = activity.getResources().getString(R.string.error_connection);
        // Asks the user to allow the download over mobile data; the Task result is an Activity
        // result code.
        assetPackManager.showCellularDataConfirmation(activity).addOnSuccessListener(new OnSuccessListener() {
            public void onConnectionChecked(Integer value) {
                // RESULT_OK fetches the same pending packs again, reported to the listener already
                // registered for them. RESULT_CANCELED shows the connection toast. Any other value
                // does nothing.
                if (value == Activity.RESULT_OK) {
                    assetPackManager.fetch(pendingPacks);
                } else if (value == Activity.RESULT_CANCELED) {
                    AppUtils.showToastResourceWithDuration(
                            (Context)contextRef.get(), R.string.error_online_connection, Toast.LENGTH_LONG);
                }

            }

            // The result arrives as Object and is cast to Integer for onConnectionChecked.
            @Override
            public void onSuccess(Object result) { onConnectionChecked((Integer)result); }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // The connection error text is shown with "102" in front of it.
                AppUtils.showToastWithDuration(
                        (Context)contextRef.get(), "102" + errorMsg, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Unregisters the download listener and clears the held references.
     * After calling this method, this object must not be used again.
     */
    public void release() {
        // Fields are nulled as well as cleared, so later calls find null and stop early;
        // dialogRef, callbackRef and selfRef stay set, and RestartTask still reads dialogRef.
        packNames = null;
        if (assetPackManager != null) {
            if (listener != null) {
                assetPackManager.unregisterListener(listener);
            }
            // clearListeners removes every listener on this manager, not only the one registered
            // here.
            assetPackManager.clearListeners();
            assetPackManager = null;
        }
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
        if (textViewRef != null) {
            textViewRef.clear();
            textViewRef = null;
        }
        if (progressBarRef != null) {
            progressBarRef.clear();
            progressBarRef = null;
        }
        if (managerRef != null) {
            managerRef.clear();
            managerRef = null;
        }
    }

    public void registerListener(Integer currentLevel) {
        // Each call makes a new lambda capturing currentLevel; the field keeps only the latest
        // one.
        listener = (state) -> onStateUpdate(currentLevel, state);

        if (assetPackManager != null) {
            assetPackManager.registerListener(listener);
        } else {
            if (contextRef == null) return;
            Context context = (Context)contextRef.get();
            if (context == null) return;
            ErrorDialogs.showGenericError(context);
        }

    }

    /**
     * A null dialog ends the call here, and a missing manager only dismisses the dialog. Otherwise
     * the pack states are queried, and the result goes to onPackStatesReady or onSetupFailed.
     */
    public void startDownload(AlertDialog dialog, Context context, List packNames, Integer pkgLevel) {
        if (dialog == null) {
            return;
        }

        if (assetPackManager == null) {
            dialog.dismiss();
            return;
        }

        requestedLevel = pkgLevel;
        AppUtils.showToastResourceWithDuration(context.getApplicationContext(),
                R.string.dlmlv_icon_message, Toast.LENGTH_SHORT);

        // The callbacks get their own weak reference to this dialog, so they dismiss the dialog
        // that started the query even if attachActivity has replaced dialogRef meanwhile.
        WeakReference dialogRefCapture = new WeakReference(dialog);
        dialog.show();

        // addOnCompleteListener fires on success and on failure, while onPackStatesReady returns
        // at once on failure, so only onSetupFailed handles a failed query.
        assetPackManager.getPackStates(packNames)
                .addOnCompleteListener((task) -> onPackStatesReady(dialogRefCapture, context, task))
                .addOnFailureListener((ex) -> onSetupFailed(dialogRefCapture, context, ex));
    }



    public void downloadPacks(List remainingPacks, Integer currentLevel) {
        // The listener is registered before fetch so that no state update from this fetch is
        // missed.
        registerListener(currentLevel);
        assetPackManager.fetch(remainingPacks);
    }

    /**
     * Binds the given activity, shows a new download dialog and starts querying the packs again.
     *
     * @param pkgLevel level to download, or {@code null} to download the packs up to the device level.
     */
    public void attachActivity(Activity activity, Integer pkgLevel) {
        // Lets the new dialog show the mobile-data prompt again.
        promptShown = false;
        AlertDialog downloadDialog = DownloadDialogs.showDownloadDialog(activity, this);

        if (selfRef == null) {
            selfRef = new SoftReference(this);
        }

        if (assetPackManager == null) {
            assetPackManager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        } else if (listener != null) {
            assetPackManager.unregisterListener(listener);
        }

        if (managerRef == null) {
            managerRef = new WeakReference(assetPackManager);
        }

        if (pkgLevel == null) {
            packNames = buildPackNames(activity.getApplicationContext());
            requestedLevel = null;
        } else {
            packNames = Collections.singletonList(packName(pkgLevel));
            requestedLevel = pkgLevel;
        }

        // References are rebound to the new activity and dialog, so views of an earlier dialog are
        // no longer updated.
        activityRef = new SoftReference(activity);
        contextRef = new WeakReference(activity.getApplicationContext());

        ContentLoadingProgressBar progressBar = downloadDialog.findViewById(R.id.levels_slot_download_level_progressBar);
        AppCompatTextView textView = downloadDialog.findViewById(R.id.levels_slot_download_level_text);

        progressBarRef = new WeakReference(progressBar);
        textViewRef = new WeakReference(textView);
        dialogRef = new WeakReference(downloadDialog);

        startDownload(downloadDialog, activity.getApplicationContext(), packNames, pkgLevel);
    }
}
