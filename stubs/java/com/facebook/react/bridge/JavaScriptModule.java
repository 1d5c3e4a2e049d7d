// Stand-in for React Native's bridge (com.facebook.react, not served): marks an interface implemented on the JavaScript side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
