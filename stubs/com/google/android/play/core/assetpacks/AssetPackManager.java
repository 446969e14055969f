// Stand-in for Play Asset Delivery: asks about, downloads and locates asset packs.
package com.google.android.play.core.assetpacks;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * No cancel or removePack methods, unlike Play's AssetPackManager, which has both.
 */
public interface AssetPackManager {
    Task<AssetPackStates> getPackStates(List<String> packNames);

    Task<AssetPackStates> fetch(List<String> packNames);

    /** Null when the pack is not installed. */
    AssetPackLocation getPackLocation(String packName);

    void registerListener(AssetPackStateUpdateListener listener);

    void unregisterListener(AssetPackStateUpdateListener listener);

    void clearListeners();

    /** Asks whether to download over mobile data; the Task gives Activity.RESULT_OK or RESULT_CANCELED. */
    Task<Integer> showCellularDataConfirmation(Activity activity);
}
