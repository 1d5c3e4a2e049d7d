/*
 * Sets up, for each test, a Robolectric application with the product server started, the SDK's
 * static singletons cleared, real service binding switched on and a ReactHost built from the app's
 * packages, then exposes the "VariableColor" module and every event payload it emits. setUpHost
 * runs before each test and closeHost after it, and both clear the same static fields so no SDK
 * instance or EventBus carries over from one test to the next. Calls into the module take a
 * Promise from promise, which stores the settled value in an AtomicReference. settle drives the
 * paused main looper until that reference is filled, and resolved or rejected then assert which
 * way the promise went.
 */
package com.welnemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.host.ReactHost;
import com.galvedor.phoenixproject.ContainerApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.server.ProductStandIn;

/**
 * The app as the VariableColor tests meet it: the vendor server stand-in up, the SDK's services bound
 * for real, the module "VariableColor" from ReactHost (its events kept), and start's keys.
 */
abstract class VariableColorHost {
    /**
     * The keys start is given: a session token, a subscription id, a device API key, the platform
     * and package 42 as a number. The start tests read session-1 and 42 back from the SDK's
     * configuration.
     */
    static final String START = "{\"session_token\":\"session-1\",\"subscription_id\":7,\"device_api_key\":\"device-key\","
            + "\"platform_id\":\"android\",\"package_id\":42}";
    /**
     * Here package_id is the string "42", while START holds the number 42. The download and
     * isDownloadRequired calls take this map.
     */
    static final String PACKAGE = "{\"package_id\":\"42\"}";
    private static final Gson GSON = new Gson();
    /**
     * Filled from the host's output callback, which need not run on the test thread, hence the
     * copy-on-write list. It keeps only the data object of each line that has an event key, in
     * arrival order.
     */
    final List<JsonObject> events = new CopyOnWriteArrayList<>();
    Application app;
    VariableColorModule module;
    private ReactHost host;

    @Before
    public void setUpHost() throws Exception {
        ProductStandIn.start();
        // Cleared here as well as in closeHost, so this test's app gets its own SDK instance and
        // default EventBus.
        forgetInstall();
        // Robolectric binds the real services, calling onBind with the binding intent, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        // The callback gets each output line as a JSON object string. Only lines with an event key
        // are kept; all others are ignored.
        host = new ReactHost(app, ((ContainerApp) app).getPackages(), line -> {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            if (o.has("event")) events.add(o.getAsJsonObject("data"));
        });
        // The cast fails at once if the module registered under that name is not a
        // VariableColorModule.
        module = (VariableColorModule) host.getModule("VariableColor");
    }

    @After
    public void closeHost() throws Exception {
        // The property is JVM-wide, so it is cleared before anything else can fail and keep it set
        // for later tests.
        System.clearProperty("robolectric.bindRealServices");
        host.close();
        // Runs after close so the state left by this test's host is gone before the next
        // setUpHost.
        forgetInstall();
    }

    /** The SDK instance and the default EventBus (with the services on it) live in static fields, past a test's app. */
    private static void forgetInstall() throws Exception {
        // Both fields are static, so nulling them by reflection is how the previous app's SDK and
        // bus are dropped. A renamed field makes getDeclaredField throw NoSuchFieldException and
        // fails setup.
        for (Field f : new Field[]{Variable.class.getDeclaredField("INSTANCE"), EventBus.class.getDeclaredField("defaultInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @SuppressWarnings("unchecked")
    static ReadableMap map(String json) {
        // Gson reads a JSON object into a map whose numbers are Doubles, so 7 arrives as 7.0
        // before makeNativeMap turns the map into a ReadableMap.
        return Arguments.makeNativeMap(GSON.fromJson(json, Map.class));
    }

    static JsonObject json(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** Keeps what the promise settles with: the answer as JSON, or the rejection's Throwable. */
    static Promise promise(AtomicReference<Object> out) {
        return new Promise() {
            // A null answer is stored as JsonNull so that settle still sees a non-null value. Any
            // other answer must be a ReadableMap; it is turned through its HashMap into a Gson
            // tree that tests compare with json(...).
            @Override public void resolve(Object v) { out.set(v == null ? JsonNull.INSTANCE : GSON.toJsonTree(((ReadableMap) v).toHashMap())); }
            // With no Throwable, the code and the message are joined by one space into a new
            // Exception's message.
            @Override public void reject(String code, String message) { out.set(new Exception(code + " " + message)); }
            @Override public void reject(String code, Throwable t) { out.set(t); }
            @Override public void reject(Throwable t) { out.set(t); }
            // The code and message are dropped here; only the Throwable is kept.
            @Override public void reject(String code, String message, Throwable t) { out.set(t); }
        };
    }

    /** Idles the main looper (paused, as under Robolectric) until done, for at most 30 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is in wall-clock time. Each pass idles the main looper, then sleeps 10 ms
        // so work on other threads can post back to it.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs callbacks posted just as done turned true, and gives done a final
        // check before a timeout is reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns a JsonElement (JsonNull for a null answer) or the rejection's Throwable, whichever
     * the promise settled with first.
     */
    static Object settle(Consumer<Promise> call) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(promise(out));
        idleUntil(() -> out.get() != null);
        return out.get();
    }

    static JsonElement resolved(Consumer<Promise> call) throws InterruptedException {
        Object answer = settle(call);
        // The Throwable becomes the AssertionError's cause, so its stack trace shows in the
        // failure.
        if (answer instanceof Throwable) throw new AssertionError("rejected", (Throwable) answer);
        return (JsonElement) answer;
    }

    static Throwable rejected(Consumer<Promise> call) throws InterruptedException {
        Object answer = settle(call);
        // The failure message carries the resolved answer.
        assertTrue("resolved " + answer, answer instanceof Throwable);
        return (Throwable) answer;
    }

    /**
     * Used by tests that need the SDK started before their own calls; a rejected start fails the
     * test.
     */
    void start() throws InterruptedException {
        resolved(p -> module.start(map(START), p));
    }
}
