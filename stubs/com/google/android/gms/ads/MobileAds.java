// Stand-in for Google Mobile Ads: the SDK start-up (there is nothing to start here; it is logged).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialized (stand-in: ads are placeholders that close at once)");
    }
}
