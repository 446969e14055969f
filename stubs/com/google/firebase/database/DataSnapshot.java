// Stand-in for Firebase Realtime Database: an unchanging copy of a location's value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /** String, Long, Map&lt;String, Object&gt;...; null when nothing is stored here. */
    public Object getValue() {
        return plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        Object value = plain(node);
        // Only Integer gets a conversion, so asking for Double.class or a POJO class throws
        // ClassCastException here, where the real client converts the number or maps the fields.
        return valueType.cast(valueType == Integer.class && value != null ? ((Long) value).intValue() : value);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object child = node;
        String relative = FirebaseDatabase.normalize(path);
        if (!relative.isEmpty()) {
            for (String segment : relative.split("/")) {
                child = child instanceof TreeMap ? ((TreeMap<?, ?>) child).get(segment) : null;
            }
        }
        return new DataSnapshot(childRef, child);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof TreeMap) {
            for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(node).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    private static Object plain(Object node) {
        if (!(node instanceof TreeMap)) return node;
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(node).entrySet()) result.put(e.getKey(), plain(e.getValue()));
        return result;
    }
}
