// Stand-in for Play Asset Delivery: receives the state updates of pack downloads (main thread).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
