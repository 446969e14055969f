// Stand-in for Play Asset Delivery: where an installed pack's files are.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String path;
    private final String assetsPath;

    AssetPackLocation(String path, String assetsPath) {
        this.path = path;
        this.assetsPath = assetsPath;
    }

    /** The pack's folder. */
    public String path() {
        return path;
    }

    /** The folder holding the pack's assets. */
    public String assetsPath() {
        return assetsPath;
    }
}
