// Stand-in for React Native's bridge (com.facebook.react, not served): the map behind ReadableMap and WritableMap.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Values: null, String, Boolean, Number, ReadableMap, ReadableArray (see Arguments.fromJava). */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * A missing key or a null value gives an IllegalArgumentException naming the key here, whereas
     * React Native's JavaOnlyMap casts and unboxes the stored value directly and so throws a
     * NullPointerException.
     */
    private Object need(String name) {
        Object v = values.get(name);
        if (v == null) {
            throw new IllegalArgumentException((values.containsKey(name) ? "Null value for key: " : "No such key: ") + name);
        }
        return v;
    }

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean isNull(String name) { return values.get(name) == null; }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public int getInt(String name) { return ((Number) need(name)).intValue(); }
    @Override public double getDouble(String name) { return ((Number) need(name)).doubleValue(); }
    @Override public boolean getBoolean(String name) { return (Boolean) need(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }
    @Override public ReadableType getType(String name) { return JavaOnlyArray.typeOf(values.get(name)); }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            map.put(e.getKey(), JavaOnlyArray.plain(e.getValue()));
        }
        return map;
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
}
