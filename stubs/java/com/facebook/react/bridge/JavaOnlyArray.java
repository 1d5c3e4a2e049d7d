// Stand-in for React Native's bridge (com.facebook.react, not served): the list behind ReadableArray and WritableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** Values: null, String, Boolean, Number, ReadableMap, ReadableArray (see Arguments.fromJava). */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    void add(Object value) {
        values.add(value);
    }

    /**
     * A null entry gives an IllegalArgumentException here, whereas React Native's JavaOnlyArray
     * casts and unboxes the stored value directly and so throws a NullPointerException.
     */
    private Object need(int index) {
        Object v = values.get(index);
        if (v == null) {
            throw new IllegalArgumentException("Null value at index " + index);
        }
        return v;
    }

    static ReadableType typeOf(Object v) {
        if (v == null) return ReadableType.Null;
        if (v instanceof Boolean) return ReadableType.Boolean;
        if (v instanceof Number) return ReadableType.Number;
        if (v instanceof String) return ReadableType.String;
        if (v instanceof ReadableMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    /** A bridged value as plain Java: maps to HashMap, arrays to ArrayList. */
    static Object plain(Object v) {
        if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
        return v;
    }

    @Override public int size() { return values.size(); }
    @Override public double getDouble(int index) { return ((Number) need(index)).doubleValue(); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>(values.size());
        for (Object v : values) {
            list.add(plain(v));
        }
        return list;
    }

    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushInt(int value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushNull() { values.add(null); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }
    @Override public void pushArray(ReadableArray value) { values.add(value); }
}
