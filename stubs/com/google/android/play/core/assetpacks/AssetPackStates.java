// Stand-in for Play Asset Delivery: the states of the packs asked about, by pack name.
package com.google.android.play.core.assetpacks;

import java.util.Collections;
import java.util.Map;

/**
 * Lacks totalBytes(), which Play's AssetPackStates has.
 */
public class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = Collections.unmodifiableMap(packStates);
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
