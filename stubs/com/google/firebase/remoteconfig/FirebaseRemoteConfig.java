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

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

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
        // Complete on return; Firebase's Task completes only after the defaults are stored.
        return Tasks.forResult(null);
    }

    /** Replaces the defaults set in code; each value is kept as its string form. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        synchronized (this) {
            // Firebase keeps one set of defaults, so each setDefaultsAsync call replaces all
            // earlier ones, XML or Map; here the two are stored apart, and this call leaves the
            // XML defaults in place.
            mapDefaults = values;
        }
        return Tasks.forResult(null);
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        return value != null && TRUE.matcher(value).matches();
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(value(key).trim());
        } catch (RuntimeException notANumber) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(value(key).trim());
        } catch (RuntimeException notANumber) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? DEFAULT_VALUE_FOR_STRING : value;
    }

    /** The value set in code, else the XML one; null when neither is set. */
    private synchronized String value(String key) {
        return mapDefaults.containsKey(key) ? mapDefaults.get(key) : xmlDefaults.get(key);
    }
}
