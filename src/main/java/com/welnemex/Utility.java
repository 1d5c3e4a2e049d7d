/*
 * Emits a named event with a map payload through the React context's RCTDeviceEventEmitter
 * JavaScript module.
 */
package com.welnemex;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends events to the JavaScript side, where DeviceEventEmitter listeners receive them by name.
 */
public class Utility {
    public static void sendEvent(ReactApplicationContext reactContext, String eventName, WritableMap params) {
        // The payload map is handed to the bridge as is and should not be reused after this call.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
