// Stand-in for React Native's bridge (com.facebook.react, not served): a JavaScript object as read by native code.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableType getType(String name);

    /** Nested maps become HashMaps and nested arrays ArrayLists. */
    HashMap<String, Object> toHashMap();

    ReadableMapKeySetIterator keySetIterator();
}
