// Stand-in for React Native's bridge (com.facebook.react, not served): a native view manager (no package here has one).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
