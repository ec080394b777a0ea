// Stand-in for the Firebase Realtime Database's DatabaseReference: a path into FirebaseDatabase's in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) { this.database = database; this.path = path; }

    /**
     * One unchecked key here; Firebase splits on slashes and validates.
     */
    public DatabaseReference child(String pathString) {
        String[] p = Arrays.copyOf(path, path.length + 1);
        p[path.length] = pathString;
        return new DatabaseReference(database, p);
    }

    public void keepSynced(boolean keepSynced) {}

    public Task<Void> setValue(Object value) {
        database.set(path, value);
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { database.listen(path, listener, false); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, true);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(path, listener, true);
        return listener;
    }

    /** Test hook: what the tree holds at this path now, as DataSnapshot.getValue would give it. */
    public Object getValueForTest() { return FirebaseDatabase.normalize(database.get(path)); }
}
