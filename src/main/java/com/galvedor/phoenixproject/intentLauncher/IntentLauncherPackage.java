/*
 * Gives React Native one new IntentLauncherModule for the context passed to createNativeModules,
 * and no view managers.
 */
package com.galvedor.phoenixproject.intentLauncher;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Package registration for IntentLauncher module
 */
public class IntentLauncherPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list comes from Arrays.asList, so it is fixed-size and holds only this one module.
        return Arrays.<NativeModule>asList(new IntentLauncherModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because this package contributes no native views.
        return Collections.emptyList();
    }
}
