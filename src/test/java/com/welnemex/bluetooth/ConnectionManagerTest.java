/*
 * Drives the ConnectionManager and the connected instruments against Instrument objects that
 * advertise through Robolectric's Bluetooth shadows, with calibration records served by
 * VendorServer. The tests rely on the bench's manager, app, connect, connectError and await.
 * discover runs a scan by advancing the main looper four seconds. Tests then connect, change what
 * an instrument reports (range, placed colour, battery, firmware, button) and check the answers
 * the instrument objects give. The static helpers at the end turn callback requests into blocking
 * calls: each stores the answer in an AtomicReference, awaits it, and fails the test if the
 * unexpected callback runs.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.welnemex.color.ColorScan;
import com.welnemex.color.LabColor;
import com.welnemex.error.VariableException;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.instrument.Instrument;
import standin.server.CalibrationStandIn;
import standin.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest extends InstrumentBench {

    /**
     * Advances the paused main looper by 4 s of fake time; the tests rely on the scan reporting
     * within that span. Returns null when only the error callback ran.
     */
    private List<BluetoothDevice> discover(AtomicReference<VariableException> error) {
        AtomicReference<List<BluetoothDevice>> found = new AtomicReference<>();
        manager.discoverBluetoothDevices(found::set, error::set);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return found.get();
    }

    @Test
    public void discoveryListsAdvertisingInstrumentsStrongestFirst() {
        Instrument far = new Instrument("ColorMuse", "CM40001", Instrument.COLOR_MUSE, "4.0", -82);
        Instrument near = new Instrument("Spectro", "SP20001", Instrument.SPECTRO, "11.1", -41);
        // A stronger device that is no instrument is left out.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This device is added straight to the scanner shadow with RSSI -30 and a null scan
        // record. It would come first if sorting alone decided, yet it must not appear in the
        // list.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:1A:7D:DA:71:13"), null, -30, 0));
        // Sorted by RSSI, strongest first: -41 before -82.
        assertEquals(List.of(near.device(), far.device()), discover(new AtomicReference<>()));
    }

    @Test
    public void discoveryFailsWithBluetoothOffAndFindsNothingWithoutPermission() {
        new Instrument("ColorMuse", "CM40002", Instrument.COLOR_MUSE, "4.0", -50);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Without the scan permission, discovery reports an empty list rather than an error.
        assertEquals(List.of(), discover(new AtomicReference<>()));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Bluetooth off, and no BLE scans while it is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        AtomicReference<VariableException> error = new AtomicReference<>();
        // With both switched off, only the error callback runs, so discover returns null and the
        // code is 9005.
        assertNull(discover(error));
        assertEquals(9005, error.get().getCode());
    }

    @Test
    public void connectConfirmsTheDeviceTypeAndCachesItsCalibration() throws Exception {
        Instrument muse = new Instrument("ColorMuse", "CM40003", Instrument.COLOR_MUSE, "4.0", -50);
        List<String> steps = new ArrayList<>();
        ColorInstrument instrument = connect(muse.device(), steps);
        assertEquals(List.of("1/3", "3/4", "4/5", "5/6"), steps);
        assertTrue(instrument instanceof CalibratedBluetoothDevice);
        // The device type was confirmed exactly once during connect.
        assertEquals(1, muse.confirms());
        // Model and batch come from the calibration record stored for the serial.
        assertEquals("CM40003", instrument.getSerial());
        assertEquals("4.0", instrument.getModel());
        assertEquals(muse.batch, ((AbstractColorInstrument) instrument).getBatch());
        assertSame(instrument, manager.getConnectedPeripheral());
        // A fresh connection is not calibrated, even though a calibration record was stored for
        // it.
        assertFalse(instrument.isCalibrated());
    }

    @Test
    public void connectReportsAnInstrumentOutOfRangeAndASerialWithoutCalibration() throws Exception {
        Instrument away = new Instrument("ColorMuse", "CM40004", Instrument.COLOR_MUSE, "4.0", -90);
        away.setInRange(false);
        // An instrument out of range at -90 dBm fails connect with 9006.
        assertEquals(9006, connectError(away));
        Instrument unknown = new Instrument("ColorMuse", "CM40005", Instrument.COLOR_MUSE, "4.0", -50).unknownToVendor();
        // unknownToVendor gives a serial with no record in the repository. Connect fails with 9012
        // and leaves no link open.
        assertEquals(9012, connectError(unknown));
        assertFalse(manager.getBluetoothLEService().isDeviceConnected(unknown.device()));
        // An answer of the repository that is no calibration record fails the connect as an unknown error.
        VendorServer.handle(CalibrationStandIn.HOST, exchange -> VendorServer.send(exchange, 200, "{}"));
        // The handler set above replaces the repository's for the rest of the test, so this third
        // connect gets an empty object and code -1.
        assertEquals(-1, connectError(new Instrument("ColorMuse", "CM40007", Instrument.COLOR_MUSE, "4.0", -50)));
    }

    @Test
    public void aColorMuseWhoseRecordWasNotStoredAnswersItsCalibrationScanWithNoReading() throws Exception {
        // Two units of batch 91. The repository's batches are down when the second connects: it connects on the batch
        // that the first stored, and its own record is not stored.
        connect(new Instrument("ColorMuse", "CM40030", Instrument.COLOR_MUSE, "4.0", -50));
        // Only batch paths fail with 503; all other paths still go to CalibrationStandIn.handle.
        VendorServer.handle(CalibrationStandIn.HOST, exchange -> {
            if (exchange.getRequestURI().getPath().contains("/batches/")) VendorServer.fail(exchange, 503, "unavailable");
            else CalibrationStandIn.handle(exchange);
        });
        ColorInstrument second = connect(new Instrument("ColorMuse", "CM40031", Instrument.COLOR_MUSE, "4.0", -50));
        AtomicReference<Object> answer = new AtomicReference<>();
        // The success callback may get a null scan, which is stored as the text no reading. An
        // error is stored as the exception itself, so the reference is filled in every case.
        second.requestCalibration((i, s) -> answer.set(s == null ? "no reading" : s), answer::set);
        await(() -> answer.get() != null);
        assertEquals("no reading", answer.get());
    }

    @Test
    public void aDroppedInstrumentReportsItsDisconnectAndConnectsAgainByItself() throws Exception {
        Instrument muse = new Instrument("ColorMuse", "CM40006", Instrument.COLOR_MUSE, "4.0", -50);
        ColorInstrument instrument = connect(muse);
        AtomicReference<BluetoothDevice> lost = new AtomicReference<>();
        // Set after connecting; the listener gets the device that dropped.
        instrument.setDisconnectListener(lost::set);
        muse.setInRange(false);
        await(() -> lost.get() != null);
        assertEquals(muse.device(), lost.get());
        // A dropped instrument is no longer the manager's connected peripheral.
        assertNull(manager.getConnectedPeripheral());

        muse.setInRange(true);
        // No connect is called here; the test needs the manager to connect again once the
        // instrument is back in range.
        await(() -> manager.getConnectedPeripheral() != null);
        assertEquals("CM40006", manager.getConnectedPeripheral().getSerial());
    }

    /** The README example: discover, connect, calibrate on the white tile, scan. */
    @Test
    public void colorMuseCalibratesThenScansColours() throws Exception {
        Instrument muse = new Instrument("ColorMuse", "CM40010", Instrument.COLOR_MUSE, "4.0", -45);
        List<BluetoothDevice> devices = discover(new AtomicReference<>());
        // This test made only one instrument, so the first device found is that one.
        ColorInstrument instrument = connect(devices.get(0), new ArrayList<>());
        // Before calibration, a colour scan fails with 9008.
        assertEquals(9008, scanError(instrument));

        muse.place(5, 0, 0);
        // A sample at L 5 is refused as a calibration reading with 9009, and the instrument stays
        // uncalibrated.
        assertEquals(9009, calibrate(instrument).getCode());
        assertFalse(instrument.isCalibrated());
        muse.place(Instrument.WHITE_TILE);
        assertNull(calibrate(instrument));
        assertTrue(instrument.isCalibrated());

        muse.place(70, 20, -10);
        ColorScan light = scan(instrument);
        // Once calibrated, the scan comes back as a batch-corrected one.
        assertTrue(light instanceof ColorCorrections.BatchCorrection);
        LabColor lab = light.getAdjustedLabColor();
        // L, a and b must each come back within 1.5 of what was placed.
        assertEquals(70, lab.getL(), 1.5);
        assertEquals(20, lab.getA(), 1.5);
        assertEquals(-10, lab.getB(), 1.5);
        muse.place(40, 20, -10);
        // Lowering the placed L from 70 to 40 must lower the adjusted L by more than 25 of that
        // 30.
        assertTrue(scan(instrument).getAdjustedLabColor().getL() < lab.getL() - 25);
    }

    @Test
    public void aBasicInstrumentScanIsAnIncompatibleMode() throws Exception {
        ColorInstrument basic = connect(new Instrument("Variable", "BC40001", Instrument.BASIC, "1.0", -50));
        assertTrue(basic instanceof BasicColorDevice);
        // A basic instrument refuses colour scans with INCOMPATIBLE_MODE.
        assertEquals(VariableException.INCOMPATIBLE_MODE.getCode(), scanError(basic));

        // Asked twice before the first answer: the last request hears once, and the answer left over is dropped.
        ScanEvents scans = new ScanEvents();
        // Registered after the instruments' own subscribers, so when handled reaches 2 both scan
        // events have already been through them.
        EventBus.getDefault().register(scans);
        AtomicInteger errors = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            // Both requests go out before any answer; the success callback must never run.
            basic.requestColorScan((d, s) -> {
                throw new AssertionError("scanned");
            }, e -> errors.incrementAndGet());
        }
        await(() -> scans.handled.get() == 2);
        // Runs the error callbacks the handlers posted to the main looper before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the later request heard its error; the other answer found no request left to reach.
        assertEquals(1, errors.get());
    }

    /** Counts scans after the instruments have handled them (same background thread, registered later). */
    public static final class ScanEvents {
        /**
         * Incremented on EventBus's background thread and read on the test thread, hence atomic.
         */
        final AtomicInteger handled = new AtomicInteger();

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void onEvent(SpectralScanEvent event) {
            handled.incrementAndGet();
        }
    }

    @Test
    public void readsBatteryChargingSignalFirmwareButtonAndKeepsTheLinkAlive() throws Exception {
        Instrument muse = new Instrument("ColorMuse", "CM40011", Instrument.COLOR_MUSE, "4.0", -47);
        // A battery value of 3840 with charging on. The assertions below expect 60% and 3.84 V
        // from it.
        muse.setBattery(3840, true, false);
        muse.setFirmware(2, 5);
        ColorInstrument instrument = connect(muse);
        // Firmware 2 and 5 are read as the text 2.05.
        assertEquals("2.05", instrument.getFirmwareText(app));

        AtomicReference<String> answer = new AtomicReference<>();
        instrument.requestBattery((i, percent, volts) -> answer.set(percent + "% " + volts + "V"));
        await(() -> answer.get() != null);
        // getAndSet(null) clears the answer, so the next await waits for a fresh value.
        assertEquals("60% 3.84V", answer.getAndSet(null));
        instrument.requestChargingIndication((i, complete, charging) -> answer.set(complete + " " + charging));
        await(() -> answer.get() != null);
        assertEquals("false true", answer.getAndSet(null));
        instrument.requestSignalStrength((i, rssi) -> answer.set(rssi + " dBm"));
        await(() -> answer.get() != null);
        assertEquals("-47 dBm", answer.getAndSet(null));
        // With a second instrument connected, each hears its own signal strength.
        ColorInstrument other = connect(new Instrument("ColorMuse", "CM40012", Instrument.COLOR_MUSE, "4.0", -63));
        AtomicReference<String> otherAnswer = new AtomicReference<>();
        // Both requests go out together. Each listener must get its own instrument's RSSI, -47 and
        // -63, not the other's.
        instrument.requestSignalStrength((i, rssi) -> answer.set(rssi + " dBm"));
        other.requestSignalStrength((i, rssi) -> otherAnswer.set(rssi + " dBm"));
        await(() -> answer.get() != null && otherAnswer.get() != null);
        assertEquals("-47 dBm, -63 dBm", answer.get() + ", " + otherAnswer.get());

        AtomicInteger presses = new AtomicInteger();
        instrument.setButtonPressListener(i -> presses.incrementAndGet());
        muse.pressButton();
        muse.pressButton();
        // Two presses must reach the listener as two separate calls.
        await(() -> presses.get() == 2);

        // 90 s of fake main-looper time. Over it the instrument must confirm its type a second
        // time and stay connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        await(() -> muse.confirms() == 2);
        assertTrue(instrument.isConnected());
    }

    // ---- requests, answered on the main thread

    static ColorScan scan(ColorInstrument instrument) throws InterruptedException {
        AtomicReference<ColorScan> scan = new AtomicReference<>();
        // An error fails the test with the exception; otherwise the helper waits for the scan.
        instrument.requestColorScan((i, s) -> scan.set(s), e -> {
            throw new AssertionError(e);
        });
        await(() -> scan.get() != null);
        return scan.get();
    }

    static int scanError(ColorInstrument instrument) throws InterruptedException {
        AtomicReference<VariableException> error = new AtomicReference<>();
        // The success path throws, so only the error callback can end the wait.
        instrument.requestColorScan((i, s) -> {
            throw new AssertionError("scanned");
        }, error::set);
        await(() -> error.get() != null);
        return error.get().getCode();
    }

    /** A calibration scan, then setCalibrationScans with it; the result's exception, null if accepted. */
    static VariableException calibrate(ColorInstrument instrument) throws InterruptedException {
        AtomicReference<ColorScan> scan = new AtomicReference<>();
        instrument.requestCalibration((i, s) -> scan.set(s), e -> {
            throw new AssertionError(e);
        });
        await(() -> scan.get() != null);
        AtomicReference<Object> result = new AtomicReference<>();
        // On acceptance the callback gets a null exception, stored as the text accepted so the
        // reference is non-null either way.
        instrument.setCalibrationScans(List.of(scan.get()), (i, e) -> result.set(e == null ? "accepted" : e));
        await(() -> result.get() != null);
        // Only a VariableException is passed back; the accepted marker becomes null.
        return result.get() instanceof VariableException ? (VariableException) result.get() : null;
    }
}
