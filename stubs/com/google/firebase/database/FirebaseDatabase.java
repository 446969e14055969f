// Stand-in for Firebase Realtime Database: an in-memory JSON tree, one per FirebaseApp, shared by
// every reference of the process (so a test, or a second client, can write where the app listens).
// Writes notify the value listeners of the locations they change; as the real client does, events
// are delivered on the main thread (posted to the main Looper), the first one when a listener is
// added.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseApp instanceApp;
    private static FirebaseDatabase instance;

    /** Stored values are String, Boolean, Long or a TreeMap of children. */
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp current = FirebaseApp.getInstance();
        if (instance == null || instanceApp != current) {
            instance = new FirebaseDatabase();
            instanceApp = current;
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        // Accepts any characters; the real getReference throws for paths containing '.', '#', '$',
        // '[' or ']'.
        return new DatabaseReference(this, normalize(path));
    }

    // ---- the tree (used by the references) ----

    static String normalize(String path) {
        StringBuilder result = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (result.length() > 0) result.append('/');
            result.append(segment);
        }
        return result.toString();
    }

    /** A copy of the stored value at the path, or null. */
    synchronized Object read(String path) {
        Object node = root;
        if (!path.isEmpty()) {
            for (String segment : path.split("/")) {
                if (!(node instanceof TreeMap)) return null;
                node = ((TreeMap<?, ?>) node).get(segment);
            }
        }
        return copy(node);
    }

    void write(String path, Object value) {
        Object node = toNode(value);
        synchronized (this) {
            set(root, path.split("/"), 0, node);
            for (Registration r : registrations) {
                if (!r.single && related(r.path, path)) {
                    Object now = read(r.path);
                    if (!Objects.equals(now, r.last)) {
                        r.last = now;
                        deliver(r, now);
                    }
                }
            }
        }
    }

    /**
     * Only onDataChange is ever called here; the real client calls onCancelled when a read is
     * denied.
     */
    synchronized void addListener(String path, ValueEventListener listener, boolean single) {
        Registration r = new Registration(path, listener, single);
        registrations.add(r);
        r.last = read(path);
        deliver(r, r.last);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private void deliver(final Registration r, final Object value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (FirebaseDatabase.this) {
                if (!r.active) return;
                if (r.single) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
            r.listener.onDataChange(new DataSnapshot(new DatabaseReference(this, r.path), value));
        });
    }

    /** Sets (or with null removes) the node at segments[i..] under parent; drops emptied parents. */
    private static void set(TreeMap<String, Object> parent, String[] segments, int i, Object node) {
        String key = segments[i];
        if (i == segments.length - 1) {
            if (node == null) parent.remove(key);
            else parent.put(key, node);
            return;
        }
        Object child = parent.get(key);
        if (!(child instanceof TreeMap)) {
            if (node == null) return;
            child = new TreeMap<String, Object>();
            parent.put(key, child);
        }
        TreeMap<String, Object> childMap = castMap(child);
        set(childMap, segments, i + 1, node);
        if (childMap.isEmpty()) parent.remove(key);
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** A value (String, Boolean, a number, a Map of those) to the stored form: numbers as Long, TreeMaps. */
    private static Object toNode(Object value) {
        // Numbers become Long, so 2.5 is stored and read back as 2; the real database keeps
        // Doubles.
        if (value instanceof Number) return ((Number) value).longValue();
        // Lists and other objects are stored as given; the real client serializes Lists and bean
        // objects into children.
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), toNode(e.getValue()));
        // An empty Map is kept as an empty node; the real database treats it as null and removes
        // the location.
        return map;
    }

    static Object copy(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> result = new TreeMap<>();
        for (Map.Entry<String, Object> e : castMap(node).entrySet()) result.put(e.getKey(), copy(e.getValue()));
        return result;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> castMap(Object node) {
        return (TreeMap<String, Object>) node;
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;
        Object last;

        Registration(String path, ValueEventListener listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }
}
