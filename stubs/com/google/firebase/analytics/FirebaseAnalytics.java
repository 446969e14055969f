// Stand-in for Firebase Analytics: events and user properties are only written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + (params == null ? "" : " " + params));
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property " + name + " = " + value);
    }

    /** Names of the suggested events. */
    public static class Event {
        public static final String LEVEL_END = "level_end";
        public static final String LEVEL_START = "level_start";
        public static final String SELECT_CONTENT = "select_content";

        protected Event() {
        }
    }

    /** Names of the suggested event parameters. */
    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String LEVEL = "level";
        public static final String LEVEL_NAME = "level_name";
        public static final String SCORE = "score";
        public static final String SUCCESS = "success";
        public static final String VALUE = "value";

        protected Param() {
        }
    }
}
