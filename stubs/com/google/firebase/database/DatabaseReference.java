// Stand-in for Firebase Realtime Database: a location of the in-memory tree, to write and listen.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        String child = FirebaseDatabase.normalize(pathString);
        return new DatabaseReference(database, path.isEmpty() ? child : child.isEmpty() ? path : path + "/" + child);
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores the value (String, Boolean, a number, a Map of those); null removes the location. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        // Already complete on return; the real Task completes only when the server confirms the
        // write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
