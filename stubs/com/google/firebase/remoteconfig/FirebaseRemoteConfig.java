// Stand-in for Firebase Remote Config: typed reads of config values with no backend. Values come
// from the defaults the app sets: setDefaultsAsync(int) reads a defaults XML
// (<defaultsMap><entry><key/><value/></entry>...) through the FirebaseApp's context, and
// setDefaultsAsync(Map) sets values in code (tests point the server URLs at this machine with it;
// those entries win over the XML ones, whichever was set first). One instance per FirebaseApp.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseApp instanceApp;
    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private Map<String, String> xmlDefaults = new HashMap<>();
    private Map<String, String> mapDefaults = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp current = FirebaseApp.getInstance();
        if (instance == null || instanceApp != current) {
            instance = new FirebaseRemoteConfig(current);
            instanceApp = current;
        }
        return instance;
    }

    /** Replaces the defaults read from XML with those of the given res/xml file. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Context context = app.getApplicationContext();
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) values.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults XML " + resourceId, e);
            return Tasks.forException(e);
        }
        synchronized (this) {
            xmlDefaults = values;
        }
        return Tasks.forResult(null);
    }

    /** Replaces the defaults set in code; each value is kept as its string form. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object v = entry.getValue();
            values.put(entry.getKey(), v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v));
        }
        synchronized (this) {
            mapDefaults = values;
        }
        return Tasks.forResult(null);
    }

    /** There is no Remote Config backend here: nothing is fetched, so nothing new is activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public boolean getBoolean(String key) {
        for (String value : candidates(key)) {
            if (TRUE.matcher(value).matches()) return true;
            if (FALSE.matcher(value).matches()) return false;
        }
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public double getDouble(String key) {
        for (String value : candidates(key)) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException ignored) {
                // not a number here: try the next source
            }
        }
        return DEFAULT_VALUE_FOR_DOUBLE;
    }

    public long getLong(String key) {
        for (String value : candidates(key)) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
                // not a whole number here: try the next source
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }

    public String getString(String key) {
        List<String> values = candidates(key);
        return values.isEmpty() ? DEFAULT_VALUE_FOR_STRING : values.get(0);
    }

    /** The values set for the key, the one that wins first. */
    private synchronized List<String> candidates(String key) {
        List<String> result = new ArrayList<>(2);
        if (mapDefaults.containsKey(key)) result.add(mapDefaults.get(key));
        if (xmlDefaults.containsKey(key)) result.add(xmlDefaults.get(key));
        return result;
    }
}
