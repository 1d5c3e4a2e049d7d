/*
 * Exercises the device package and calibration code with no instrument connected.
 * ColorScanUtility.loadCalibration fetches and caches a package per serial, SpectroInfo reads its
 * output spaces and versions, and the VariableColor module is called through a ReactHost built
 * from the app's packages. Each host call is awaited, and its reply is the last line the host
 * wrote. The SDK is still started by InstrumentBench, so the configured context and the manager's
 * BLE service exist before setUp runs.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.facebook.react.host.ReactHost;
import com.galvedor.phoenixproject.ContainerApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.ColorScan;
import com.welnemex.error.VariableException;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.DevicePackages;

@RunWith(RobolectricTestRunner.class)
public class SpectroPackageTest extends InstrumentBench {
    /**
     * Every line the host outputs, appended in order; call reads the newest.
     */
    private final List<String> lines = new ArrayList<>();
    private ReactHost host;
    private Context context;

    @Before
    public void setUp() {
        // Built after the bench's startSdk, since JUnit runs a superclass @Before first; the cast
        // needs the application to be a ContainerApp.
        host = new ReactHost(app, ((ContainerApp) app).getPackages(), lines::add);
        // The context the SDK was configured with, used for every loadCalibration call here.
        context = Variable.instance().getConfiguration().getApplicationContext();
    }

    @After
    public void tearDown() {
        // Closed so the host does not outlive the test.
        host.close();
    }

    /** Calls VariableColor.method with one map argument; the JSON line of its answer. */
    private JsonObject call(String method, String map) throws Exception {
        // The single map goes in as a one-element JSON array, "[{...}]"; the call must finish
        // within 30 s.
        assertTrue(host.await(host.call("VariableColor", method, "[" + map + "]"), 30_000));
        // The answer is taken as the last line, so nothing else may be written after it.
        return JsonParser.parseString(lines.get(lines.size() - 1)).getAsJsonObject();
    }

    @Test
    public void loadCalibrationStoresThePackageAndFetchesAStaleOneAgain() throws Exception {
        String serial = DevicePackages.SPECTROLESS;
        // Publishes a package for the serial; the first load has no cached copy and fetches it.
        DevicePackages.publish(serial);
        CalibrationData first = ColorScanUtility.loadCalibration(context, serial, null);
        assertEquals("12.0", first.getModel());
        assertEquals("SP12-native", first.getBatch());
        File dir = SpectroModel.getDirectory(context, serial);
        // All four files must be cached and non-empty after the first load.
        for (String file : new String[]{"info_v2.json", "sense_norm.pb", "spectrum.pb", "lab.pb"}) {
            assertTrue(file, new File(dir, file).length() > 0);
        }
        // The version before a second publish, to compare with afterwards.
        String version = SpectroInfo.parseAnnVersion(serial).getVersion();

        // Not stale: the stored copy comes back without a download.
        assertEquals(first.getTimestamp(), ColorScanUtility.loadCalibration(context, serial, null).getTimestamp());

        // A second publish makes the cached copy stale.
        DevicePackages.publish(serial);
        CalibrationData again = ColorScanUtility.loadCalibration(context, serial, null);
        // The stale copy is fetched again, giving a later timestamp and a new version.
        assertTrue(again.getTimestamp() > first.getTimestamp());
        assertNotEquals(version, SpectroInfo.parseAnnVersion(serial).getVersion());

        // A serial with no published package fails with 9012.
        VariableException e = assertThrows(VariableException.class, () -> ColorScanUtility.loadCalibration(context, "SP9X00000", null));
        assertEquals(9012, e.getCode());
    }

    @Test
    public void selfTestRunsThePackageSamplesAndParseAnnVersionReadsItsVersion() throws Exception {
        String serial = DevicePackages.SPECTRO;
        JsonObject info = ColorScanUtility.loadCalibration(context, serial, null).getPackageJson();
        for (SpectroModel.ModelInfo space : SpectroInfo.requireOutputSpaces(info)) {
            // Every output space passes its self-test on the unmodified package.
            space.runSelfTest();
        }
        assertEquals(info.getAsJsonObject("version").get("version").getAsString(), SpectroInfo.parseAnnVersion(serial).getVersion());
        assertEquals("SP11-ann", SpectroInfo.parseAnnVersion(serial).getName());

        // The expected outputs of the spectrum space's second sample, index 1.
        JsonArray expected = info.getAsJsonObject("ann_structure").getAsJsonObject("spectrum").getAsJsonArray("samples")
                .get(1).getAsJsonObject().getAsJsonArray("output_value");
        // Gson hands back the live array, so nudging element 5 by 0.001 changes the package JSON
        // that info holds.
        expected.set(5, new JsonPrimitive(expected.get(5).getAsFloat() + 0.001f));
        // The native space now sees a mismatch on that sample and throws with this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> SpectroInfo.getNativeOutputSpace(info).runSelfTest());
        assertEquals("Runtime Test have failed", e.getMessage());
    }

    @Test
    public void recomputeRebuildsTheScanWithTheStoredCalibration() throws Exception {
        String serial = DevicePackages.SPECTRO;
        // As SpectroDevice.connect: the package, then the white tile scan that the instrument keeps.
        CalibrationData data = ColorScanUtility.loadCalibration(context, serial, null);
        // Stores the white tile's sense values as the calibration, so recompute has a white
        // reference to work from.
        SpectroInfo.storeCalibration(data, data.getPackageJson(), DevicePackages.senseValues(serial, DevicePackages.WHITE), null);

        // recompute gets green's sense values as raw_colors; the "resolve" object of its reply is
        // the rebuilt scan.
        JsonObject scan = call("recompute", "{\"serial\":\"" + serial + "\",\"model\":\"11.1\",\"raw_colors\":"
                + Arrays.toString(DevicePackages.senseValues(serial, DevicePackages.GREEN)) + "}").getAsJsonObject("resolve");
        assertEquals(serial, scan.get("serial").getAsString());
        assertEquals("SP11-native", scan.get("batch").getAsString());
        JsonArray curve = scan.getAsJsonArray("curve");
        // 31 points, one per entry of GREEN.
        assertEquals(31, curve.size());
        for (int i = 0; i < 31; i++) {
            assertEquals(DevicePackages.GREEN[i], curve.get(i).getAsDouble(), 1e-3);
        }
        assertEquals("SP11-search", scan.getAsJsonArray("batched_curves").get(0).getAsJsonObject().get("batch").getAsString());
        JsonObject lab = scan.getAsJsonArray("batched_labs").get(0).getAsJsonObject();
        assertEquals("SP11-lab", lab.get("batch").getAsString());
        // Green's a must come out below -5 in the lab space.
        assertTrue(lab.getAsJsonObject("lab").get("a").getAsDouble() < -5);

        // An unknown serial ends in "reject" instead, with the code as a string.
        JsonObject reject = call("recompute", "{\"serial\":\"SP9X00000\",\"model\":\"11.1\",\"raw_colors\":[0.5]}").getAsJsonObject("reject");
        assertEquals("9012", reject.get("code").getAsString());
    }

    @Test
    public void calibrationTilesOutsideTheirTolerancesFail() throws Exception {
        String serial = DevicePackages.SPECTRO;
        // Loads the package first, so the serial has a cached calibration before any tile is
        // checked.
        ColorScanUtility.loadCalibration(context, serial, null);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Spectro-" + serial);
        // Type 2 builds a Spectro directly over the bench's BLE service, with no connection made.
        AbstractColorInstrument spectro = AbstractColorInstrument.create(device, manager.getBluetoothLEService(), 2);
        try {
            ColorScan white = tile(serial, DevicePackages.WHITE), green = tile(serial, DevicePackages.GREEN), blue = tile(serial, DevicePackages.BLUE);
            // Green in the white slot fails the white tile check first, with 9009 and this
            // message.
            VariableException e = calibrate(spectro, green, green, blue);
            assertEquals(9009, e.getCode());
            assertEquals("failed white tile tolerance", e.getMessage());
            // The errors are shared constants, so assertSame checks that exact instance comes
            // back.
            assertSame(VariableException.GREEN_VERIFICATION_ERROR, calibrate(spectro, white, blue, blue));
            assertSame(VariableException.BLUE_VERIFICATION_ERROR, calibrate(spectro, white, green, green));
            // Tiles that pass, on an instrument that is not connected: a failure, not an acceptance.
            assertEquals(-1, calibrate(spectro, white, green, blue).getCode());
        } finally {
            // Unregistered in finally, so the instrument stops getting bus events even when an
            // assertion fails.
            EventBus.getDefault().unregister(spectro);
        }
    }

    /** A calibration scan of a tile: its sense values as the instrument reads them. */
    private static ColorScan tile(String serial, double[] reflectance) {
        // raw_color holds the sense values this serial reads for the reflectance, and curve holds
        // the reflectance itself, starting at 400 in steps of 10.
        return new SpectroScan(JsonParser.parseString("{\"serial\":\"" + serial + "\",\"model\":\"11.1\",\"batch\":\"SP11-native\",\"start\":400,\"step\":10,\"raw_color\":"
                + Arrays.toString(DevicePackages.senseValues(serial, reflectance)) + ",\"curve\":" + Arrays.toString(reflectance) + "}").getAsJsonObject());
    }

    private static VariableException calibrate(AbstractColorInstrument instrument, ColorScan... scans) throws InterruptedException {
        AtomicReference<VariableException> result = new AtomicReference<>();
        // Counts listener calls; one element means one call.
        List<Boolean> done = new ArrayList<>();
        instrument.setCalibrationScans(Arrays.asList(scans), (i, e) -> {
            result.set(e);
            done.add(true);
        });
        await(() -> !done.isEmpty());
        // Exactly one call by the time the wait ended.
        assertEquals(List.of(true), done);
        return result.get();
    }
}
