/*
 * Drives the Spectro-family instrument classes end to end. Each test connects a SpectroInstrument
 * through the bench's manager, places reflectance curves from DevicePackages on it, and checks the
 * scans, calibrations and stored files that come out. The scan, scanError and calibrate helpers
 * come from ConnectionManagerTest, and every wait goes through the bench's await on the main
 * looper. Files under SpectroModel.getDirectory and the stored calibration are keyed by serial and
 * survive a reconnect within a test.
 */
package com.welnemex.bluetooth;

import static com.welnemex.bluetooth.ConnectionManagerTest.calibrate;
import static com.welnemex.bluetooth.ConnectionManagerTest.scan;
import static com.welnemex.bluetooth.ConnectionManagerTest.scanError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.DevicePackages.BLUE;
import static standin.server.DevicePackages.GREEN;
import static standin.server.DevicePackages.WHITE;

import android.os.Looper;

import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.BatchedColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.controllers.BlueGeckoController;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import matrix.MatrixMath;
import standin.instrument.Instrument;
import standin.instrument.SpectroInstrument;
import standin.server.DevicePackages;

/** The Spectro family (types 2, 3, 7, 18) connected, calibrated and scanning through the connection manager. */
@RunWith(RobolectricTestRunner.class)
public class SpectroDeviceTest extends InstrumentBench {
    /**
     * The serial for every plain Spectro here; the model directory and stored calibration are
     * looked up by it.
     */
    private static final String SERIAL = DevicePackages.SPECTRO;

    private static SpectroInstrument spectro() {
        // Model "11.1" with the "gloss" package, which stores the gloss.pb checked in the first
        // test.
        return new SpectroInstrument(SERIAL, Instrument.SPECTRO, "11.1", "gloss");
    }

    @Test
    public void connectingASpectroStoresItsPackageReadsItsScanCountsAndFetchesANewCalibration() throws Exception {
        SpectroInstrument unit = spectro();
        List<String> steps = new ArrayList<>();
        ColorInstrument spectro = connect(unit.device(), steps);
        assertSame(SpectroDevice.class, spectro.getClass());
        // The connect must pass through 5/5 and end on 5/6; the listener appends states in the
        // order they arrive.
        assertTrue(steps.contains("5/5"));
        assertEquals("5/6", steps.get(steps.size() - 1));
        assertEquals("11.1", spectro.getModel());
        assertEquals("SP11-native", ((AbstractColorInstrument) spectro).getBatch());
        assertTrue(new File(SpectroModel.getDirectory(app, SERIAL), "gloss.pb").length() > 0);
        // A new instrument reports zero scans since calibration.
        assertEquals(0, spectro.getScanCounts().getLastCalibrationScanCount());

        // The counts were new, so the instrument's stored white tile scan was fetched into the record.
        assertEquals(1, unit.calibrationReads());
        CalibrationData data = ColorScanUtility.loadCalibration(app, SERIAL, null);
        assertArrayEquals(DevicePackages.senseValues(SERIAL, WHITE), data.getCalibrationSenseValues(), 1e-4f);
        assertArrayEquals(DevicePackages.ambientValues(WHITE, DevicePackages.WHITE_TILE_GLOSS), data.getAmbientWhiteReferenceValues(), 0.5f);
        assertTrue(spectro.isCalibrated());

        // Connected again with the same counts, the stored calibration is kept.
        spectro.disconnect();
        await(() -> !spectro.isConnected());
        connect(unit);
        assertEquals(1, unit.calibrationReads());
    }

    @Test
    public void aSpectroCalibratesOnTheWhiteGreenAndBlueTiles() throws Exception {
        SpectroInstrument unit = spectro();
        ColorInstrument spectro = connect(unit);
        List<ColorScan> tiles = new ArrayList<>();
        // Tiles go in white, green, blue order; setCalibrationScans reads them by position, as
        // SpectroPackageTest shows by swapping them.
        for (double[] tile : new double[][]{WHITE, GREEN, BLUE}) {
            // Each tile is placed with the white tile's gloss, so only the curve differs between
            // the three scans.
            unit.place(tile, DevicePackages.WHITE_TILE_GLOSS);
            AtomicReference<ColorScan> scan = new AtomicReference<>();
            spectro.requestCalibration((i, s) -> scan.set(s), e -> {
                throw new AssertionError(e);
            });
            await(() -> scan.get() != null);
            tiles.add(scan.get());
        }
        AtomicReference<Object> result = new AtomicReference<>();
        // The listener maps a null error to "accepted", so the wait also ends on a failure, and
        // the assertion below then shows the error.
        spectro.setCalibrationScans(tiles, (i, e) -> result.set(e == null ? "accepted" : e));
        await(() -> result.get() != null);
        assertEquals("accepted", result.get());

        // The white scan went to the instrument, whose counts now start at it, and into the record.
        assertEquals(3, spectro.getScanCounts().getLifetimeScanCount());
        assertEquals(3, spectro.getScanCounts().getLastCalibrationScanCount());
        float[] white = MatrixMath.toFloatArray(tiles.get(0).getRawColor());
        // Tolerance 0: the stored sense values are the white scan's raw color turned into floats,
        // unchanged.
        assertArrayEquals(white, ColorScanUtility.loadCalibration(app, SERIAL, null).getCalibrationSenseValues(), 0);
    }

    @Test
    public void aSpectroScanGivesTheCurveTheBatchesOfItsSearchableSpacesGlossAndTheShutterState() throws Exception {
        SpectroInstrument unit = spectro();
        ColorInstrument spectro = connect(unit);
        // Green reflectance with gloss 30.
        unit.place(GREEN, 30);
        ColorScan scan = scan(spectro);
        double[] curve = scan.getSpectralCurve().getRawData();
        for (int i = 0; i < GREEN.length; i++) {
            // The curve rebuilt from the sense values must match the placed reflectance to 2e-3 at
            // every point.
            assertEquals(GREEN[i], curve[i], 2e-3);
        }
        // The lab space's Lab, then the search space's curve averaged over its batch, with its Lab under each
        // illuminant and observer.
        Iterator<BatchedColor> batched = scan.getBatchedColors().iterator();
        BatchedColor lab = batched.next();
        LabColor expected = scan.getAdjustedLabColor();
        assertEquals("SP11-lab", lab.getBatch());
        assertEquals(expected.getL(), lab.getLabColor().getL(), 1);
        // Green gives a strongly negative a, so -40 shows the Lab came from the green tile and not
        // a neutral one.
        assertTrue(lab.getLabColor().getA() < -40);
        SpectralCurve search = (SpectralCurve) batched.next();
        assertEquals("SP11-search", search.getBatch());
        assertArrayEquals(curve, search.getRawData(), 2e-3);
        // One entry follows per illuminant and observer, in the enums' declaration order; each
        // must carry the search curve's Lab to 1e-9.
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                BatchedColor named = batched.next();
                assertEquals("SP11-search", named.getBatch());
                assertEquals(search.toLab(illuminant, observer).getB(), named.toLab(illuminant, observer).getB(), 1e-9);
            }
        }
        // Nothing follows: one Lab, one curve and the named entries make up the whole list.
        assertFalse(batched.hasNext());

        assertEquals(30, scan.getGloss().getGloss(), 0.1);
        // The shutter counts as closed when a scan matches the stored white calibration: not on a sample.
        assertEquals(false, scan.toMap().get("is_shutter_closed"));
        // In the cap the reading matches the stored white calibration, so the flag becomes true.
        unit.placeInCap();
        assertEquals(true, scan(spectro).toMap().get("is_shutter_closed"));

        // With the device package gone from the cache, a scan fails instead of passing raw values on as the curve.
        for (File file : SpectroModel.getDirectory(app, SERIAL).listFiles()) {
            assertTrue(file.delete());
        }
        assertEquals(-1, scanError(spectro));
        // A request with no error listener: its failure finds no one to tell and is dropped.
        ConnectionManagerTest.ScanEvents scans = new ConnectionManagerTest.ScanEvents();
        // ScanEvents counts the scan events handled on the bus, which shows the request was
        // processed even though no listener hears of it.
        EventBus.getDefault().register(scans);
        spectro.requestColorScan((i, s) -> {
            throw new AssertionError("scanned");
        }, null);
        // The success listener throws, so getting past this wait means the handled request
        // delivered no scan.
        await(() -> scans.handled.get() == 1);
        // One more idle runs anything still queued, so a late success callback would throw inside
        // this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSpectroThatDoesNotGiveItsScanCountsFailsToConnect() throws Exception {
        SpectroInstrument unit = new SpectroInstrument(SERIAL, Instrument.SPECTRO, "11.1", "gloss") {
            @Override
            protected byte[] read(String uuid) {
                // Null only for the scan counts characteristic; every other read answers as usual.
                return BlueGeckoController.SCAN_COUNTS.equals(uuid) ? null : super.read(uuid);
            }
        };
        // The connect ends with code 9006 instead of reaching onDeviceReady.
        assertEquals(9006, connectError(unit));
    }

    @Test
    public void twoConnectedSpectrosKeepTheirOwnScanCounts() throws Exception {
        // Two scans, so the first instrument's lifetime count is 2 before the second one connects.
        ColorInstrument spectro = connect(spectro());
        scan(spectro);
        scan(spectro);
        // Another connects, which reads its counts, and scans: neither counts on the first.
        scan(connect(new SpectroInstrument(DevicePackages.SPECTROLESS, Instrument.SPECTROLESS, "12.0", "")));
        // Still 2: the SPECTROLESS instrument's counts and its scan stayed its own.
        assertEquals(2, spectro.getScanCounts().getLifetimeScanCount());
    }

    @Test
    public void aSpectrolessScanGivesLabsAndNoCurve() throws Exception {
        SpectroInstrument unit = new SpectroInstrument(DevicePackages.SPECTROLESS, Instrument.SPECTROLESS, "12.0", "");
        ColorInstrument spectroless = connect(unit);
        // This instrument type is built as SpectrolessDevice.
        assertSame(SpectrolessDevice.class, spectroless.getClass());
        unit.place(BLUE, 0);
        ColorScan scan = scan(spectroless);
        assertNull(scan.getSpectralCurve());
        assertNull(scan.getGloss());
        Map<String, Object> map = scan.toMap();
        assertFalse(map.containsKey("curve"));
        Map<?, ?> lab = (Map<?, ?>) map.get("adjusted_lab");
        // Expected Lab: the placed BLUE reflectance as a curve starting at 400 in steps of 10,
        // under D50 and the two-degree observer; the scan must agree on b to 0.5.
        LabColor blue = new SpectralCurve("", BLUE, 400, 10).toLab(Illuminants.D50, Observer.TWO_DEGREE);
        assertEquals(blue.getB(), ((Number) lab.get("b")).doubleValue(), 0.5);
        // No batched curves, yet batched_labs has one entry plus two per illuminant.
        assertEquals(List.of(), map.get("batched_curves"));
        assertEquals(1 + 2 * Illuminants.values().length, ((List<?>) map.get("batched_labs")).size());
    }

    @Test
    public void theCalibrationDeviceScansOnlyWhileItsCalibrationHolds() throws Exception {
        SpectroInstrument unit = new SpectroInstrument(DevicePackages.CALIBRATION, Instrument.CALIBRATION_DEVICE, "16.0", "");
        ColorInstrument device = connect(unit);
        assertSame(CalibrationDevice.class, device.getClass());
        // Not calibrated in this session: no scan.
        assertEquals(9008, scanError(device));
        // A scan before calibrating in this session fails with 9008; calibrate returns null once
        // the tiles are accepted.
        assertNull(calibrate(device));
        unit.place(GREEN, 0);
        // Fifty scans after calibrating, all succeeding.
        for (int i = 0; i < 50; i++) {
            scan(device);
        }
        // The calibration holds for 50 scans since it; the scan after them is its last.
        assertTrue(device.isCalibrated());
        // The fifty-first scan still succeeds but uses up the calibration, so the next request
        // fails with 9008 again.
        scan(device);
        assertFalse(device.isCalibrated());
        assertEquals(9008, scanError(device));
    }

    @Test
    public void aType18InstrumentMeasuresGlossV2() throws Exception {
        // Type 18 with the "gloss_v2" package.
        SpectroInstrument unit = new SpectroInstrument(DevicePackages.TYPE18, Instrument.TYPE_18, "16.1", "gloss_v2");
        ColorInstrument device = connect(unit);
        assertSame(DeviceType18Instrument.class, device.getClass());
        assertNull(calibrate(device));
        unit.place(GREEN, 35);
        ColorScan scan = scan(device);
        assertEquals(35, scan.getGloss().getGloss(), 0.01);
        // The fifth element must equal exactly the reading DevicePackages derives from gloss 35
        // and the haze of green on this serial.
        assertEquals(DevicePackages.glossReading(35, DevicePackages.haze(DevicePackages.TYPE18, GREEN)), scan.getGloss().getFifthElement(), 0);
    }
}
