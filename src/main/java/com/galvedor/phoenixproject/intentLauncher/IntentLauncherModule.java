/*
 * Exposes one bridge method that turns a JavaScript map into an Android Intent and starts it,
 * settling the caller's promise exactly once. Each optional key of the map becomes one part of the
 * intent. The intent is checked against the package manager before it is started, so an unhandled
 * intent is rejected rather than thrown. A Number extra becomes an int or a double depending on
 * its value.
 */
package com.galvedor.phoenixproject.intentLauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

/**
 * Native module "IntentLauncher": starts an activity from an intent that the JavaScript side describes.
 */
public class IntentLauncherModule extends ReactContextBaseJavaModule {
    /**
     * Promise error code for an intent that nothing resolves, whether found before the start or
     * thrown by it.
     */
    static final String E_ACTIVITY_NOT_FOUND = "ACTIVITY_NOT_FOUND";
    /**
     * Promise error code for any other failure, including an extra of a type that putExtras does
     * not support.
     */
    static final String E_LAUNCH_FAILED = "LAUNCH_FAILED";

    public IntentLauncherModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "IntentLauncher";
    }

    /**
     * params: action, data (a URI), type, category, flags, packageName (with className for one component) and
     * extras (strings, booleans, numbers). Resolves once the activity is started; rejects with
     * ACTIVITY_NOT_FOUND when no activity handles the intent.
     */
    @ReactMethod
    public void startActivity(ReadableMap params, Promise promise) {
        try {
            Intent intent = new Intent();
            String action = string(params, "action");
            if (action != null) intent.setAction(action);
            String data = string(params, "data");
            // Data and type are set in one call because Intent.setData clears the type and setType
            // clears the data. When both are absent, both are set to null.
            intent.setDataAndType(data != null ? Uri.parse(data) : null, string(params, "type"));
            String category = string(params, "category");
            if (category != null) intent.addCategory(category);
            String packageName = string(params, "packageName");
            String className = string(params, "className");
            // className is used only together with packageName. A className given alone is
            // ignored.
            if (packageName != null && className != null) intent.setClassName(packageName, className);
            else if (packageName != null) intent.setPackage(packageName);
            // Flags are added to the flags already present, so FLAG_ACTIVITY_NEW_TASK added below
            // combines with them.
            if (params.hasKey("flags") && !params.isNull("flags")) intent.addFlags(params.getInt("flags"));
            if (params.hasKey("extras") && !params.isNull("extras")) putExtras(intent, params.getMap("extras"));

            // Started from the current activity when there is one, else from the app as a new task.
            Activity activity = getCurrentActivity();
            Context context = activity != null ? activity : getReactApplicationContext();
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-activity context such as the application.
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking resolution first turns "nothing handles this" into a clean rejection with
            // the intent's description.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                promise.reject(E_ACTIVITY_NOT_FOUND, "No activity handles " + intent);
                return;
            }
            context.startActivity(intent);
            promise.resolve(null);
        } catch (ActivityNotFoundException e) {
            // Still caught, because resolution and the actual start can disagree.
            promise.reject(E_ACTIVITY_NOT_FOUND, e);
        } catch (Exception e) {
            promise.reject(E_LAUNCH_FAILED, e);
        }
    }

    private static String string(ReadableMap map, String key) {
        // An absent key and an explicit null both read as null.
        return map.hasKey(key) && !map.isNull(key) ? map.getString(key) : null;
    }

    /** Whole numbers go in as int extras, other numbers as double. */
    private static void putExtras(Intent intent, ReadableMap extras) {
        ReadableMapKeySetIterator keys = extras.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            switch (extras.getType(key)) {
                // The cast selects the String overload, so a null extra is stored as a null
                // string.
                case Null: intent.putExtra(key, (String) null); break;
                case String: intent.putExtra(key, extras.getString(key)); break;
                case Boolean: intent.putExtra(key, extras.getBoolean(key)); break;
                case Number:
                    double d = extras.getDouble(key);
                    // Example: 3.0 becomes int 3; 3.5 becomes a double; 3e10 becomes a double,
                    // because its magnitude exceeds Integer.MAX_VALUE.
                    if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) intent.putExtra(key, (int) d);
                    else intent.putExtra(key, d);
                    break;
                // Nested maps and arrays end up here. The exception reaches the catch in
                // startActivity and is rejected as LAUNCH_FAILED.
                default: throw new IllegalArgumentException("Unsupported extra: " + key);
            }
        }
    }
}
