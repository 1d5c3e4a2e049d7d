// Stand-in for React Native's bridge (com.facebook.react, not served): a JavaScript array as read by native code.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    double getDouble(int index);

    ReadableMap getMap(int index);

    /** Nested maps become HashMaps and nested arrays ArrayLists. */
    ArrayList<Object> toArrayList();
}
