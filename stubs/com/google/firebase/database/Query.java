// Stand-in for Firebase Realtime Database (see FirebaseDatabase): the children of a path, ordered
// by key or by one child's value, filtered to a range and limited, as the service answers them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private String orderByChild;
    private String startAt, endAt;
    private int limitToLast;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderByChild = orderByChild;
        query.startAt = startAt;
        query.endAt = endAt;
        query.limitToLast = limitToLast;
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderByChild = null;
        return query;
    }

    public Query orderByChild(String child) {
        Query query = copy();
        // A later orderBy call replaces the earlier one here, where Firebase throws
        // IllegalArgumentException on a second orderBy.
        query.orderByChild = child;
        return query;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    public Query startAt(String value) {
        Query query = copy();
        query.startAt = value;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.endAt = value;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        // Here zero or a negative limit means no limit, unlike Firebase, which throws
        // IllegalArgumentException for a limit that is not positive.
        query.limitToLast = limit;
        return query;
    }

    /** Called back with the current result, then again each time the result changes, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Listening listening = new Listening(listener);
        database.listen(listening);
        database.deliver(listening, listening.last);
        return listener;
    }

    /** From now on listener is not called back, not even with a result already on its way. */
    public void removeEventListener(ValueEventListener listener) {
        // This drops the listener from every query it was added to, at any path, while Firebase
        // removes it only from this query.
        database.unlisten(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliver(listener, snapshot());
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderByChild == null) {
            return child.getKey();
        }
        return child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderByChild) : null;
    }

    /** The service's order: nothing, then booleans, numbers, strings, and objects last. */
    private static int compare(Object a, Object b) {
        int byType = Integer.compare(typeRank(a), typeRank(b));
        if (byType != 0 || a == null || a instanceof Map) {
            return byType;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : ((Boolean) a).compareTo((Boolean) b);
    }

    private static int typeRank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    DataSnapshot snapshot() {
        Object node = database.read(path);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                Object value = orderValue(child);
                if ((startAt == null || compare(value, startAt) >= 0) && (endAt == null || compare(value, endAt) <= 0)) {
                    children.add(child);
                }
            }
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int byValue = Query.compare(orderValue(a), orderValue(b));
                return byValue != 0 ? byValue : a.getKey().compareTo(b.getKey());
            }
        });
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), copyOf(child.getValue()));
        }
        // A leaf value at path reads as no data here, because only a map's children are collected,
        // whereas Firebase gives the leaf value itself.
        return new DataSnapshot(new DatabaseReference(database, path), result.isEmpty() ? null : result);
    }

    /** A snapshot keeps the data as it was, whatever is written later. */
    private static Object copyOf(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) child.getKey(), copyOf(child.getValue()));
        }
        return copy;
    }

    /** A value listener and the result it was last given. */
    class Listening {
        final ValueEventListener listener;
        private DataSnapshot last = snapshot();

        Listening(ValueEventListener listener) {
            this.listener = listener;
        }

        void refresh() {
            DataSnapshot now = snapshot();
            if (!Objects.equals(entries(now), entries(last))) {
                last = now;
                database.deliver(this, now);
            }
        }

        /** The children in order, since the order is part of the result. */
        private List<?> entries(DataSnapshot snapshot) {
            return snapshot.exists() ? new ArrayList<>(((Map<?, ?>) snapshot.value).entrySet()) : null;
        }
    }
}
