// Stand-in for Firebase Realtime Database (see FirebaseDatabase): data read at one moment.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The children in the order of the query that read them. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    /** Builds the object with its no-argument constructor, then calls a setter for each stored property. */
    public <T> T getValue(Class<T> type) {
        if (!(value instanceof Map)) {
            // A stored value that is not a map is only cast, unlike Firebase, which converts
            // numbers, so getValue(Integer.class) on a stored long throws ClassCastException here.
            return type.cast(value);
        }
        try {
            T object = type.getConstructor().newInstance();
            for (Method setter : type.getMethods()) {
                Object property = setter.getName().startsWith("set") && setter.getParameterTypes().length == 1
                        ? ((Map<?, ?>) value).get(DatabaseReference.propertyName(setter.getName())) : null;
                if (property != null) {
                    setter.invoke(object, converted(property, setter.getParameterTypes()[0]));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            // Firebase throws DatabaseException when it can't map a class. This stub throws
            // IllegalArgumentException, and it fills objects only through setters, never public
            // fields.
            throw new IllegalArgumentException("Can't read " + type + " from " + value, e);
        }
    }

    private static Object converted(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        return type == double.class || type == Double.class ? (Object) number.doubleValue() : value;
    }
}
