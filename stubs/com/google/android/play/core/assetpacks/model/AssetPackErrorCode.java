// Stand-in for Play Asset Delivery: the error codes of an asset pack download (the real values).
package com.google.android.play.core.assetpacks.model;

/**
 * Holds only five of Play's codes.
 */
public @interface AssetPackErrorCode {
    int NO_ERROR = 0;
    int PACK_UNAVAILABLE = -2;
    int NETWORK_ERROR = -6;
    int INSUFFICIENT_STORAGE = -10;
    int INTERNAL_ERROR = -100;
}
