// Stand-in for the Firebase Realtime Database: one in-memory tree kept in this process. Writes replace
// subtrees (old subtrees are never changed, so snapshots stay as they were); listeners hear of each change
// on the main looper, as with the real service.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance = new FirebaseDatabase();
    private Object root;
    private final List<Object[]> listeners = new ArrayList<>(); // {path, listener, value last told}

    public static FirebaseDatabase getInstance() { return instance; }

    /**
     * Ignored here: data lives only in memory, whereas Firebase keeps a disk cache when this is
     * enabled.
     */
    public void setPersistenceEnabled(boolean enabled) {}

    public DatabaseReference getReference() { return new DatabaseReference(this, new String[0]); }

    synchronized Object get(String[] path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    synchronized void set(String[] path, Object value) {
        root = put(root, path, 0, normalize(value));
        for (Object[] l : listeners) {
            Object now = get((String[]) l[0]);
            if (!Objects.equals(now, l[2])) tell(l[1], (String[]) l[0], l[2], now);
            l[2] = now;
        }
    }

    synchronized void listen(String[] path, Object listener, boolean keep) {
        Object now = get(path);
        if (keep) listeners.add(new Object[]{path, listener, now});
        tell(listener, path, null, now);
    }

    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        HashMap<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null) copy.remove(path[i]); else copy.put(path[i], child);
        return copy.isEmpty() ? null : copy;
    }

    /** Deep copy into the types the service hands back: HashMap, ArrayList, Long, Double, String, Boolean; empty is null. */
    static Object normalize(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalize(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object v : (List<?>) value) list.add(normalize(v));
            return list.isEmpty() ? null : list;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        return value;
    }

    private static void tell(Object listener, String[] path, Object before, Object now) {
        Handler main = new Handler(Looper.getMainLooper());
        String key = path.length == 0 ? null : path[path.length - 1];
        if (listener instanceof ValueEventListener) {
            DataSnapshot snapshot = new DataSnapshot(key, now);
            main.post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            return;
        }
        ChildEventListener l = (ChildEventListener) listener;
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new HashMap<>(), cur = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
        for (Map.Entry<?, ?> e : old.entrySet()) {
            DataSnapshot s = new DataSnapshot((String) e.getKey(), e.getValue());
            if (!cur.containsKey(e.getKey())) main.post(() -> l.onChildRemoved(s));
        }
        for (Map.Entry<?, ?> e : cur.entrySet()) {
            DataSnapshot s = new DataSnapshot((String) e.getKey(), e.getValue());
            // previousChildName is always null here, while Firebase passes the key of the
            // preceding sibling, with null only for the first.
            if (!old.containsKey(e.getKey())) main.post(() -> l.onChildAdded(s, null));
            else if (!e.getValue().equals(old.get(e.getKey()))) main.post(() -> l.onChildChanged(s, null));
        }
    }
}
