// Stand-in for React Native's bridge (com.facebook.react, not served): the JavaScript module that device events go to.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * Unlike React Native's, not itself a native module.
 */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** Reached through ReactApplicationContext.getJSModule; each emit becomes a JavaScript event. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
