// Stand-in for Firebase Realtime Database: listening at a location of the in-memory tree (whole
// values only; no ordering or limits).
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** The listener gets the current value at once (posted) and then every change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    /** The listener gets the current value once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    /** No event reaches the listener at this location afterwards, not even one already posted. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
