// Stand-in for React Native's bridge (com.facebook.react, not served): builds bridged maps and arrays.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.Collection;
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

    public static WritableArray makeNativeArray(List objects) {
        JavaOnlyArray result = new JavaOnlyArray();
        if (objects != null) {
            for (Object o : objects) {
                result.add(fromJava(o));
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static WritableMap fromBundle(Bundle bundle) {
        JavaOnlyMap result = new JavaOnlyMap();
        for (String key : bundle.keySet()) {
            result.put(key, fromJava(bundle.get(key)));
        }
        return result;
    }

    /** A Java value as a bridged one: maps, bundles, collections and Java arrays are converted deeply. */
    @SuppressWarnings("unchecked")
    static Object fromJava(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Number
                || v instanceof ReadableMap || v instanceof ReadableArray) {
            return v;
        }
        if (v instanceof Map) return makeNativeMap((Map<String, Object>) v);
        if (v instanceof Bundle) return fromBundle((Bundle) v);
        if (v instanceof Character || v instanceof Enum) return v.toString();
        JavaOnlyArray array = new JavaOnlyArray();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) array.add(fromJava(o));
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) array.add(fromJava(Array.get(v, i)));
        } else {
            throw new IllegalArgumentException("Could not convert " + v.getClass());
        }
        return array;
    }
}
