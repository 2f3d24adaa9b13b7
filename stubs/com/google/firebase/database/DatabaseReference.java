// Stand-in for Firebase Realtime Database (see FirebaseDatabase): a path in the in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores a String, number or Boolean as it is, any other object as its getters' properties. */
    public void setValue(Object value) {
        // This returns nothing, where Firebase returns a Task. A Map or List is read through its
        // getters as well, so it stores nothing, while Firebase stores its entries as children.
        database.write(path, toTree(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return value instanceof Double || value instanceof Float ? (Object) ((Number) value).doubleValue() : (Object) ((Number) value).longValue();
        }
        Map<String, Object> node = new TreeMap<>();
        try {
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                Object property = getter.getParameterTypes().length == 0 && name.startsWith("get") && !name.equals("getClass") ? toTree(getter.invoke(value)) : null;
                if (property != null) {
                    node.put(propertyName(name), property);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't store " + value.getClass(), e);
        }
        return node.isEmpty() ? null : node;
    }

    /** get_ringNo and set_ringNo name "_ringNo"; getOwenerUID names "owenerUID". */
    static String propertyName(String accessor) {
        return Character.toLowerCase(accessor.charAt(3)) + accessor.substring(4);
    }
}
