// Stand-in for React Native's bridge (com.facebook.react, not served): the JavaScript type of a bridged value.
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
