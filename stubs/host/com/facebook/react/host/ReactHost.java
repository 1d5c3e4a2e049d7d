// Stand-in for React Native's JavaScript side (its runtime is not served): registers every module of the given
// packages by getName(), calls @ReactMethods with JSON arguments as the bridge does, and reports each resolve,
// reject and emitted event as one JSON line.
package com.facebook.react.host;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.robolectric.Shadows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ReactHost implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    // Like React Native, native methods run on their own thread with a looper, not on the main thread.
    private final HandlerThread moduleThread = new HandlerThread("mqt_native_modules");
    private final Handler moduleHandler;
    private final Consumer<String> out;
    private int nextId;

    public ReactHost(Context app, List<ReactPackage> packages, Consumer<String> out) {
        this.out = out;
        ReactApplicationContext context = new ReactApplicationContext(app);
        // The one JavaScript module the app calls: RCTDeviceEventEmitter.emit(name, data).
        context.setJSCallHandler((module, method, args) -> {
            JsonObject line = new JsonObject();
            line.addProperty("event", String.valueOf(args[0]));
            line.add("data", args.length > 1 ? json(args[1]) : JsonNull.INSTANCE);
            print(line);
        });
        for (ReactPackage p : packages) {
            // A later module with the same getName() silently replaces an earlier one here; React
            // Native throws instead, unless the new module is allowed to override the old.
            for (NativeModule m : p.createNativeModules(context)) modules.put(m.getName(), m);
        }
        moduleThread.start();
        moduleHandler = new Handler(moduleThread.getLooper());
    }

    public NativeModule getModule(String name) {
        return modules.get(name);
    }

    /** One JavaScript call on its way: done once the method returned and its promise (if any) settled. */
    public final class Call {
        final JsonObject head = new JsonObject();
        volatile boolean returned, settled, hasPromise;

        Call(String module, String method) {
            head.addProperty("id", ++nextId);
            head.addProperty("module", module);
            head.addProperty("method", method);
        }

        public boolean isDone() {
            return returned && (settled || !hasPromise);
        }

        void report(String key, JsonElement value) {
            JsonObject line = head.deepCopy();
            line.add(key, value);
            print(line);
        }

        void fail(Throwable t) {
            report("error", new JsonPrimitive(String.valueOf(t)));
            settled = true;
        }

        Promise promise() {
            return new Promise() {
                @Override public void resolve(Object value) { report("resolve", json(value)); settled = true; }
                @Override public void reject(String code, String message) { reject(code, message, null); }
                @Override public void reject(String code, Throwable t) { reject(code, null, t); }
                @Override public void reject(Throwable t) { reject("EUNSPECIFIED", null, t); }

                @Override
                public void reject(String code, String message, Throwable t) {
                    JsonObject r = new JsonObject();
                    r.addProperty("code", code);
                    r.addProperty("message", message != null ? message : t == null ? null
                            : t.getMessage() != null ? t.getMessage() : t.toString());
                    report("reject", r);
                    settled = true;
                }
            };
        }
    }

    /** Calls module.method with a JSON array of arguments; the trailing Promise, if the method takes one, is supplied. */
    public Call call(String module, String method, String jsonArgs) {
        Call c = new Call(module, method);
        try {
            NativeModule m = modules.get(module);
            if (m == null) throw new IllegalArgumentException("No native module " + module);
            Method target = null;
            for (Method candidate : m.getClass().getMethods()) {
                // Among overloads carrying @ReactMethod, one is picked without error; React Native
                // refuses two native methods of the same name in one module.
                if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)) target = candidate;
            }
            if (target == null) throw new IllegalArgumentException("No @ReactMethod " + module + "." + method);
            JsonArray args = jsonArgs == null || jsonArgs.trim().isEmpty() ? new JsonArray() : JsonParser.parseString(jsonArgs).getAsJsonArray();
            Class<?>[] types = target.getParameterTypes();
            c.hasPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            int n = types.length - (c.hasPromise ? 1 : 0);
            if (args.size() != n) throw new IllegalArgumentException(module + "." + method + " takes " + n + " arguments, got " + args.size());
            Object[] values = new Object[types.length];
            for (int i = 0; i < n; i++) values[i] = fromJson(args.get(i), types[i]);
            if (c.hasPromise) values[n] = c.promise();
            Method invoked = target;
            moduleHandler.post(() -> {
                try {
                    invoked.invoke(m, values);
                } catch (InvocationTargetException e) {
                    c.fail(e.getCause());
                } catch (Exception e) {
                    c.fail(e);
                } finally {
                    c.returned = true;
                }
            });
        } catch (RuntimeException e) {
            c.fail(e);
            c.returned = true;
        }
        return c;
    }

    /** Idles the (paused) main looper until the call is done or the time is up; false (and a line) on timeout. */
    public boolean await(Call c, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (c.isDone()) return true;
            if (System.currentTimeMillis() > end) {
                c.report("timeout", new JsonPrimitive(timeoutMs));
                return false;
            }
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        moduleThread.quitSafely();
    }

    private void print(JsonObject line) {
        synchronized (out) {
            out.accept(line.toString());
        }
    }

    /** A JavaScript value as the parameter type takes it (the types the modules' methods take: map, string, integer). */
    @SuppressWarnings("unchecked")
    static Object fromJson(JsonElement e, Class<?> type) {
        // Only ReadableMap, String and Integer parameters are filled here; React Native's bridge
        // also takes booleans, doubles, arrays and callbacks.
        if (e.isJsonNull()) return null;
        Object v = GSON.fromJson(e, Object.class); // objects to Maps, numbers to Double
        if (type == ReadableMap.class && v instanceof Map) return Arguments.makeNativeMap((Map<String, Object>) v);
        if (type == String.class && v instanceof String) return v;
        if (type == Integer.class && v instanceof Double) return (int) (double) (Double) v;
        throw new IllegalArgumentException("Cannot pass " + e + " as " + type.getSimpleName());
    }

    static JsonElement json(Object v) {
        if (v instanceof ReadableMap) v = ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) v = ((ReadableArray) v).toArrayList();
        try {
            return GSON.toJsonTree(v);
        } catch (RuntimeException e) {
            return new JsonPrimitive(String.valueOf(v));
        }
    }
}
