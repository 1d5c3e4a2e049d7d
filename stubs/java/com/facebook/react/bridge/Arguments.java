// Stand-in for React Native's bridge (com.facebook.react, not served): builds bridged maps and arrays.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap makeNativeMap(Map<String, Object> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                result.put(e.getKey(), fromJava(e.getValue()));
            }
        }
        return result;
    }

    private static WritableArray makeNativeArray(List<?> objects) {
        JavaOnlyArray result = new JavaOnlyArray();
        if (objects != null) {
            for (Object o : objects) {
                result.add(fromJava(o));
            }
        }
        return result;
    }

    /** A Java value (as parsed from JSON) as a bridged one: maps and lists are converted deeply. */
    @SuppressWarnings("unchecked")
    private static Object fromJava(Object v) {
        // React Native's own conversion turns Float, Long, Short and Byte values into doubles and
        // Java arrays into bridged arrays; this stub keeps every Number as it is and refuses a
        // Java array with IllegalArgumentException.
        if (v instanceof Map) return makeNativeMap((Map<String, Object>) v);
        if (v instanceof List) return makeNativeArray((List<?>) v);
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Number
                || v instanceof ReadableMap || v instanceof ReadableArray) {
            return v;
        }
        throw new IllegalArgumentException("Could not convert " + v.getClass());
    }
}
