// Stand-in for Play Asset Delivery: gives the app's AssetPackManager, whose packs are folders (see
// FolderAssetPackManager). Stand-in settings, for tests and the app's run: the source folder the
// "download" copies packs from (default: the system property assetpacks.source, else the
// project's src/main/packs as seen from the working directory), the free space it reports and the
// size above which a download on mobile data waits for Wi-Fi.
package com.google.android.play.core.assetpacks;

import android.content.Context;

import java.io.File;

public final class AssetPackManagerFactory {
    /** Downloads bigger than this wait for Wi-Fi on mobile data until the user agrees. */
    public static final long DEFAULT_CELLULAR_LIMIT_BYTES = 200L * 1024 * 1024;

    private static volatile File sourceFolder = new File(System.getProperty("assetpacks.source", "src/main/packs"));
    private static volatile long freeSpaceBytes = -1;
    private static volatile long cellularLimitBytes = DEFAULT_CELLULAR_LIMIT_BYTES;

    private static Context instanceContext;
    private static AssetPackManager instance;

    private AssetPackManagerFactory() {
    }

    public static synchronized AssetPackManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instanceContext != app) {
            instance = new FolderAssetPackManager(app);
            instanceContext = app;
        }
        return instance;
    }

    /** Stand-in setting: the folder holding one sub-folder per pack (e.g. apack300/level_200a.jpg). */
    public static void setSourceFolder(File folder) {
        sourceFolder = folder;
    }

    public static File getSourceFolder() {
        return sourceFolder;
    }

    /** Stand-in setting: the free space to report in bytes; negative means the real free space. */
    public static void setFreeSpaceBytes(long bytes) {
        freeSpaceBytes = bytes;
    }

    static long getFreeSpaceBytes() {
        return freeSpaceBytes;
    }

    /** Stand-in setting: downloads above this size wait for Wi-Fi on mobile data. */
    public static void setCellularLimitBytes(long bytes) {
        cellularLimitBytes = bytes;
    }

    static long getCellularLimitBytes() {
        return cellularLimitBytes;
    }
}
