// Stand-in for Play Asset Delivery: packs are folders. A pack is installed when
// <files>/assetpacks/<pack>/assets/ exists; fetch "downloads" it by copying the pack's folder from
// the source folder (AssetPackManagerFactory), posting PENDING, DOWNLOADING (per file),
// TRANSFERRING and COMPLETED, or FAILED (pack not in the source, not enough space, no network,
// copy error), or WAITING_FOR_WIFI (big pack on mobile data, until the confirmation is accepted and
// the pack fetched again) to the registered listeners on the main Looper.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class FolderAssetPackManager implements AssetPackManager {
    private final Context context;
    private final File packsFolder;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /** Last state of the packs fetched and not installed (under way, waiting or failed). */
    private final Map<String, AssetPackState> states = new HashMap<>();
    private volatile boolean cellularAllowed;

    FolderAssetPackManager(Context context) {
        this.context = context;
        this.packsFolder = new File(context.getFilesDir(), "assetpacks");
    }

    @Override
    public AssetPackLocation getPackLocation(String packName) {
        File path = new File(packsFolder, packName);
        File assets = new File(path, "assets");
        return assets.isDirectory() ? new AssetPackLocation(assets.getPath()) : null;
    }

    @Override
    public synchronized Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> result = new HashMap<>();
        for (String name : packNames) result.put(name, currentState(name));
        // The Task is already complete when returned, unlike Play, whose request goes through the
        // Play service and completes later.
        return Tasks.forResult(new AssetPackStates(result));
    }

    @Override
    public synchronized Task<AssetPackStates> fetch(List<String> packNames) {
        Map<String, AssetPackState> result = new HashMap<>();
        for (String name : packNames) {
            AssetPackState state = currentState(name);
            int status = state.status();
            if (status == AssetPackStatus.COMPLETED) {
                AssetPackState installed = state;
                post(() -> notifyListeners(installed));
            } else if (status != AssetPackStatus.PENDING && status != AssetPackStatus.DOWNLOADING
                    && status != AssetPackStatus.TRANSFERRING) {
                state = start(name);
            }
            result.put(name, state);
        }
        return Tasks.forResult(new AssetPackStates(result));
    }

    @Override
    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        final TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the levels over mobile data?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    cellularAllowed = true;
                    result.trySetResult(Activity.RESULT_OK);
                })
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> result.trySetResult(Activity.RESULT_CANCELED))
                .setOnCancelListener(dialog -> result.trySetResult(Activity.RESULT_CANCELED))
                .show();
        return result.getTask();
    }

    // ---- the "download" ----

    private AssetPackState currentState(String name) {
        AssetPackLocation location = getPackLocation(name);
        if (location != null) {
            long size = size(new File(location.assetsPath()));
            return new AssetPackState(name, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, size, size, 100);
        }
        AssetPackState known = states.get(name);
        if (known != null) return known;
        File source = source(name);
        if (source == null) {
            return new AssetPackState(name, AssetPackStatus.UNKNOWN, AssetPackErrorCode.PACK_UNAVAILABLE, 0, 0, 0);
        }
        long size = size(source);
        int error = size > freeSpace() ? AssetPackErrorCode.INSUFFICIENT_STORAGE : AssetPackErrorCode.NO_ERROR;
        return new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, error, 0, size, 0);
    }

    /** Starts the copy of a pack that is not installed; returns its first state. */
    @SuppressWarnings("deprecation")
    private AssetPackState start(String name) {
        File source = source(name);
        if (source == null) return update(name, AssetPackStatus.FAILED, AssetPackErrorCode.PACK_UNAVAILABLE, 0, 0, 0);
        long total = size(source);
        if (total > freeSpace()) {
            return update(name, AssetPackStatus.FAILED, AssetPackErrorCode.INSUFFICIENT_STORAGE, 0, total, 0);
        }
        NetworkInfo network = activeNetwork();
        if (network == null || !network.isConnected()) {
            return update(name, AssetPackStatus.FAILED, AssetPackErrorCode.NETWORK_ERROR, 0, total, 0);
        }
        boolean wifi = network.getType() == ConnectivityManager.TYPE_WIFI
                || network.getType() == ConnectivityManager.TYPE_ETHERNET;
        if (!wifi && !cellularAllowed && total > AssetPackManagerFactory.getCellularLimitBytes()) {
            return update(name, AssetPackStatus.WAITING_FOR_WIFI, AssetPackErrorCode.NO_ERROR, 0, total, 0);
        }
        AssetPackState pending = update(name, AssetPackStatus.PENDING, AssetPackErrorCode.NO_ERROR, 0, total, 0);
        List<String> files = new ArrayList<>();
        list(source, "", files);
        File download = new File(packsFolder, "." + name + ".download");
        post(() -> copyStep(name, source, download, files, 0, 0, total));
        return pending;
    }

    /** Copies files[index] into the download folder, then posts the next step. */
    private void copyStep(String name, File source, File download, List<String> files, int index, long done,
                          long total) {
        try {
            if (index == 0) {
                deleteAll(download);
                if (!new File(download, "assets").mkdirs()) throw new IOException("cannot create " + download);
            }
            if (index < files.size()) {
                File from = new File(source, files.get(index));
                File to = new File(new File(download, "assets"), files.get(index));
                to.getParentFile().mkdirs();
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                long copied = done + from.length();
                notifyListeners(update(name, AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR, copied, total, 0, false));
                post(() -> copyStep(name, source, download, files, index + 1, copied, total));
                return;
            }
            // The transfer percentage stays 0 through TRANSFERRING and jumps to 100 only at
            // COMPLETED, unlike Play, which reports it rising from 0 to 100 while the pack is
            // transferred.
            notifyListeners(update(name, AssetPackStatus.TRANSFERRING, AssetPackErrorCode.NO_ERROR, total, total, 0, false));
            post(() -> {
                File installed = new File(packsFolder, name);
                try {
                    deleteAll(installed);
                    if (!download.renameTo(installed)) throw new IOException("cannot move " + download);
                    AssetPackState completed;
                    synchronized (this) {
                        states.remove(name);
                        completed = new AssetPackState(name, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR,
                                total, total, 100);
                    }
                    notifyListeners(completed);
                } catch (IOException e) {
                    fail(name, download, total);
                }
            });
        } catch (IOException | RuntimeException e) {
            fail(name, download, total);
        }
    }

    private void fail(String name, File download, long total) {
        try {
            deleteAll(download);
        } catch (IOException ignored) {
            // what is left of the download is not a pack: getPackLocation never looks there
        }
        notifyListeners(update(name, AssetPackStatus.FAILED, AssetPackErrorCode.INTERNAL_ERROR, 0, total, 0, false));
    }

    /** Records the state and posts it to the listeners. */
    private AssetPackState update(String name, int status, int error, long done, long total, int transfer) {
        return update(name, status, error, done, total, transfer, true);
    }

    private synchronized AssetPackState update(String name, int status, int error, long done, long total,
                                               int transfer, boolean post) {
        AssetPackState state = new AssetPackState(name, status, error, done, total, transfer);
        states.put(name, state);
        if (post) post(() -> notifyListeners(state));
        return state;
    }

    private void notifyListeners(AssetPackState state) {
        for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
    }

    private File source(String name) {
        File folder = AssetPackManagerFactory.getSourceFolder();
        File pack = folder == null ? null : new File(folder, name);
        return pack != null && pack.isDirectory() ? pack : null;
    }

    private long freeSpace() {
        long set = AssetPackManagerFactory.getFreeSpaceBytes();
        return set >= 0 ? set : context.getFilesDir().getUsableSpace();
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo activeNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity == null ? null : connectivity.getActiveNetworkInfo();
    }

    private static void list(File folder, String prefix, List<String> out) {
        String[] names = folder.list();
        if (names == null) return;
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(folder, name);
            if (file.isDirectory()) list(file, prefix + name + "/", out);
            else out.add(prefix + name);
        }
    }

    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    private static void deleteAll(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        if (file.exists() && !file.delete()) throw new IOException("cannot delete " + file);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
