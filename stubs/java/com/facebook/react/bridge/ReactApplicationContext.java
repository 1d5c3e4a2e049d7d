// Stand-in for React Native's bridge (com.facebook.react, not served): the app context that native modules are bound to.
package com.facebook.react.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Proxy;

/**
 * Follows the app's activities to know the current one. Calls on JavaScript modules (getJSModule) go to the
 * JavaScript side's handler; without one (no JavaScript running) they are dropped.
 */
public class ReactApplicationContext extends ContextWrapper {
    /** The JavaScript side: receives each call on a JavaScript module, e.g. RCTDeviceEventEmitter.emit(name, data). */
    public interface JSCallHandler {
        void invoke(String module, String method, Object[] args);
    }

    private volatile Activity currentActivity;
    private volatile JSCallHandler jsCallHandler;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        if (getBaseContext() instanceof Application) {
            ((Application) getBaseContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) { currentActivity = a; }
                @Override public void onActivityStarted(Activity a) { }
                @Override public void onActivityResumed(Activity a) { currentActivity = a; }
                @Override public void onActivityPaused(Activity a) { }
                @Override public void onActivityStopped(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                @Override public void onActivityDestroyed(Activity a) { if (currentActivity == a) currentActivity = null; }
            });
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * React Native's own context has no such setter; it routes JavaScript module calls through its
     * running JavaScript instance.
     */
    public void setJSCallHandler(JSCallHandler handler) {
        jsCallHandler = handler;
    }

    /**
     * Without a handler each call is logged and dropped here, whereas React Native's getJSModule
     * itself throws IllegalStateException while its JavaScript instance is not set up.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        String module = moduleInterface.getSimpleName();
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : module;
                    }
                    JSCallHandler handler = jsCallHandler;
                    if (handler != null) {
                        handler.invoke(module, method.getName(), args == null ? new Object[0] : args);
                    } else {
                        Log.w("ReactNative", "No JavaScript side: dropped " + module + "." + method.getName());
                    }
                    return null;
                }));
    }
}
