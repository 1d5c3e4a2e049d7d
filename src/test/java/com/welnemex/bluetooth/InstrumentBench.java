/*
 * Starts the SDK fresh for each Robolectric test and gives subclasses helpers that drive it
 * through the shared connection manager. startSdk resets the EventBus, grants Bluetooth
 * permissions, enables the adapter, calls CalibrationStandIn.install() and initializes Variable.
 * It then polls until the BLE service is bound. Every SDK callback posted to the main looper runs
 * only inside await's idle calls, so connect and connectError make progress only while awaiting.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.error.VariableException;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.instrument.Instrument;
import standin.server.CalibrationStandIn;

/** The SDK started with direct keys as the app starts it, its services bound as on a phone, with the stand-ins. */
public abstract class InstrumentBench {
    /**
     * Counts startSdk runs in this JVM so each test gets its own subscription ID: the first gets
     * 9001, the second 9002.
     */
    private static int installs;
    protected Application app;
    protected ConnectionManager manager;

    @Before
    public void startSdk() throws Exception {
        // Reset before initialize so nothing an earlier test registered receives this test's
        // events.
        newEventBus();
        // Must be set before Variable.initialize binds its services; the wait below depends on the
        // BLE service being bound.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        // Granted and enabled up front so the connect paths run as on a device with Bluetooth on
        // and allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CalibrationStandIn.install();
        // The initialize callback can arrive later on the looper, so its result is held here and
        // polled.
        AtomicReference<Variable> sdk = new AtomicReference<>();
        Variable.initialize(new Configuration.Builder(app).setDeviceApiKey("device-key").setSessionToken("session")
                .setPlatformKey("platform").setSubscriptionID(9000 + ++installs).setPackageID(1).create(), sdk::set, null);
        // Both conditions are needed: the SDK object can arrive before its connection manager has
        // a bound BLE service.
        await(() -> sdk.get() != null && sdk.get().getConnectionManager().getBluetoothLEService() != null);
        manager = sdk.get().getConnectionManager();
    }

    @After
    public void stopSdk() throws Exception {
        // Cleared so tests that follow don't inherit real service binding.
        System.clearProperty("robolectric.bindRealServices");
        newEventBus();
    }

    /** The default EventBus outlives a Robolectric test; each test is a new install with a bus of its own. */
    private static void newEventBus() throws Exception {
        // Sets the static defaultInstance to null; the next EventBus.getDefault() then builds a
        // new bus.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the paused main looper until done, for at most 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked only after a failed poll, so a condition already true returns
        // even past it.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs everything posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep lets background threads move before the next idle.
            Thread.sleep(5);
        }
    }

    /** Connects through the connection manager; the states it passed through go into steps. */
    protected ColorInstrument connect(BluetoothDevice device, List<String> steps) throws InterruptedException {
        AtomicReference<ColorInstrument> ready = new AtomicReference<>();
        manager.connect(device, new DeviceConnectionListener() {
            @Override
            public void onDeviceReady(ColorInstrument colorInstrument) {
                ready.set(colorInstrument);
            }

            @Override
            public void onStateChange(int state, int step, Object data) {
                // Recorded as "state/step", so state 5 step 6 becomes "5/6", the form the tests
                // compare with.
                steps.add(state + "/" + step);
            }
        }, e -> {
            // Any connect error fails the test, with that error as the cause.
            throw new AssertionError(e);
        });
        await(() -> ready.get() != null);
        return ready.get();
    }

    protected ColorInstrument connect(Instrument instrument) throws InterruptedException {
        return connect(instrument.device(), new ArrayList<>());
    }

    /** The error code a connect ends with. */
    protected int connectError(Instrument instrument) throws InterruptedException {
        AtomicReference<VariableException> error = new AtomicReference<>();
        manager.connect(instrument.device(), new DeviceConnectionListener() {
            @Override
            public void onDeviceReady(ColorInstrument colorInstrument) {
                // A successful connect fails a test that expects an error.
                throw new AssertionError("ready");
            }

            @Override
            public void onStateChange(int state, int step, Object data) {
            }
        }, error::set);
        await(() -> error.get() != null);
        // Only the code is returned; the message is dropped.
        return error.get().getCode();
    }
}
