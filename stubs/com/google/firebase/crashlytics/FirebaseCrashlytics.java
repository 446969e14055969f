// Stand-in for Firebase Crashlytics: reported exceptions and messages are only written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        // Only logs; real Crashlytics stores and uploads a non-fatal report.
        Log.w(TAG, "non-fatal exception", throwable);
    }
}
