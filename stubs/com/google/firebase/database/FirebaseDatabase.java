// Stand-in for Firebase Realtime Database, which no registry serves and whose server can't be had
// here: one in-memory tree, shared by every screen for the life of the process. Only the members
// that the app calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>();
    private final List<Query.Listening> listening = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean persistenceEnabled;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** Kept for the app's sake; the tree lives in memory either way. */
    public void setPersistenceEnabled(boolean enabled) {
        // Firebase throws DatabaseException when this comes after the instance is first used, but
        // this stub accepts it at any time.
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference(String path) {
        // The path is kept as given, so a leading slash makes an empty first key here, while
        // Firebase normalises the path.
        return new DatabaseReference(this, path);
    }

    /** The node at path: a map of children, a leaf value, or null where nothing is stored. */
    Object read(String path) {
        Object node = root;
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Stores value at path (null removes it), then tells each listener whose result changed. */
    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) {
                node.put(keys[i], new TreeMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(keys[i]);
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
        for (Query.Listening l : new ArrayList<>(listening)) {
            l.refresh();
        }
    }

    void listen(Query.Listening l) {
        listening.add(l);
    }

    void unlisten(ValueEventListener listener) {
        for (Query.Listening l : new ArrayList<>(listening)) {
            if (l.listener == listener) {
                listening.remove(l);
            }
        }
    }

    /** As deliver below, if l is still listening when the call comes. */
    void deliver(final Query.Listening l, final DataSnapshot snapshot) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listening.contains(l)) {
                    l.listener.onDataChange(snapshot);
                }
            }
        });
    }

    /** Calls back on the main thread, after the calling code has returned, as the service does. */
    void deliver(final ValueEventListener listener, final DataSnapshot snapshot) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
