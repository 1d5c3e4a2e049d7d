/*
 * Drives a spectrophotometer that turns raw sensor readings into spectra and colors with
 * per-device calibration data kept in Realm. connect loads that data asynchronously, reads the
 * device's scan counts and, when they call for it, its stored calibration sense values, then
 * reports readiness or an error on the marshalled thread. A scan request stores the listeners,
 * asks for the battery and then triggers the device; the resulting SpectralScanEvent is run
 * through scanSpectrum, the gloss record, addColorResults and verifyCalibration before
 * dispatchResult answers the request once. storeCalibrationScans checks white, green and blue tile
 * scans against certified values before writing the white scan back to the device. Listeners and
 * scanCounts are shared fields updated by requests, bus events and connect.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.NamedLabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.ServiceDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.therma.util.ByteUtilities;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.function.Consumer;
import java8.util.stream.StreamSupport;

import matrix.MatrixMath;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpectroDevice extends AbstractColorInstrument {

    /**
     * Bit flags for scanSpectrum, computeSpectrum and SpectroModel.runNetworks; each is a separate
     * bit, so they combine with OR and are tested with AND.
     */
    public static int FLAG_RAW_SCAN = 0x04;
    public static int FLAG_CORRECTED_SCAN = 0x08;
    public static int FLAG_SKIP_CF = 0x010;

    protected OnColorCaptureListener captureListener;
    protected OnErrorListener errorListener;
    /**
     * Null until connect reads the counts from the device or a SpectroScanCountEvent arrives;
     * incremented locally for each scan and overwritten after a calibration.
     */
    protected ScanCount scanCounts;

    protected SpectroDevice(BluetoothDevice device, BluetoothLeService service) {
        super(device, service);
    }

    /**
     * Builds a consumer that multiplies the readings in place, element by element: readings [100,
     * 200] with scaling [1.1, 0.5] become [110, 100]. A null scaling leaves the readings
     * unchanged, and a scaling array shorter than the readings throws on the first missing index.
     */
    public static Consumer<float[]> createScaler(final float[] scaling) {
        return readings -> {
            if (scaling == null) {
                return;
            }
            for (int i = 0; i < readings.length; ++i) {
                readings[i] *= scaling[i];
            }
        };
    }

    private static void log(String msg) {
        Log.d("Variable-SDK", msg);
    }

    @Override
    protected int getRequiredScanCount() {
        return 3;
    }

    @SuppressWarnings("ConstantConditions")
    protected SpectroScan scanSpectrum(float[] senseValues, final Consumer<float[]> scaler, long flags)
                throws VariableException {


        // Every Realm lookup in this class opens its own instance and closes it with
        // try-with-resources; a serial with no CalibrationData row throws NullPointerException
        // here rather than a VariableException.
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())) {

            // get calibration data for this device
            final CalibrationData deviceData = Objects.requireNonNull(realm
                    .where(CalibrationData.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst());

            final float[] calibrationValues = deviceData.getCalibrationSenseValues();

            // The native output space supplies the networks used for the spectrum and the batch
            // name stamped on the result.
            final SpectroModel.ModelInfo nativeSpace = SpectroInfo.getDeviceNativeOutputSpace(deviceData);


            final double[] spectrum = computeSpectrum(nativeSpace.getNetworks(), senseValues, scaler, flags);

            // The curve starts at 400 with a step of 10, so 31 values span 400 to 700. A native
            // space without white verification floats fails here, and the scan count is -1 while
            // counts are unknown.
            return new SpectroScan(getType(), getSerial(), deviceData.getVersion(), nativeSpace.getBatch(), batteryVoltage, senseValues, calibrationValues, Objects.requireNonNull(nativeSpace.getVerificationFloats("white"), "missing manufacturer white tile scan"), new SpectralCurve(nativeSpace.getBatch(), spectrum, 400, 10), scanCounts != null ? scanCounts.getLifetimeScanCount() : -1L );
        }
    }

    protected GlossMeasurement createScanRecord(SpectralScanEvent waveEvent) {
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())) {
            // get calibration data for this device
            final CalibrationData deviceData = Objects.requireNonNull(realm
                    .where(CalibrationData.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst());

            return GlossMeasurement.create(waveEvent, deviceData);
        }
    }

    protected void writeScan(ColorScan scan) {
        // The buffer is sized for two bytes per spectrum value; gloss sense values, when present,
        // are appended after the spectrum at two bytes each.
        final double[] spectrum = scan.getRawColor();

        try (ByteArrayOutputStream os = new ByteArrayOutputStream(spectrum.length * 2)) {

            writeRawColor(os, spectrum);

            if(scan.getGloss() != null) {
                writeSenseValues(os, scan.getGloss());
            }

            final byte[] bdata = os.toByteArray();
            Log.d("Variable-SDK", " peripheral (" + getSerial() + ") content-length: " + bdata.length + " contents: " + Arrays.toString(bdata));
            // Written to the same characteristic that connect reads the calibration sense values
            // from.
            BleHelper.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a", bdata);
        } catch (IOException e) {
            // An IOException is only printed, so the caller cannot tell whether the write reached
            // the device.
            e.printStackTrace();
        }

    }

    /**
     * Both listeners are cleared after one callback, so each request is answered at most once; a
     * spectral curve selects onSpectrumCapture. A result with no request waiting for it is dropped.
     */
    protected void dispatchResult(ColorScan result, VariableException err) {
        ThreadMarshaller.dispatch(() -> {
            if(result != null && captureListener != null) {
                if(result.getSpectralCurve() != null) {
                    captureListener.onSpectrumCapture(this, result);
                } else {
                    captureListener.onColorCapture(this, result);
                }
            } else if (err != null && errorListener != null) {
                errorListener.onError(err);
            }
            // clean up
            errorListener = null;
            captureListener = null;
        });
    }

    protected void writeRawColor(ByteArrayOutputStream os, double[] spectrum) throws IOException {
        for (int i = 0; i < spectrum.length; i++) {
            // Each value is offset by 0.2, scaled to 16 bits, rounded and written as two
            // big-endian bytes: 0.7 gives 0.5 × 65535 = 32767.5, rounded to 32768 (0x8000), and
            // 1.2 gives 65535 (0xFFFF).
            os.write(ByteUtilities.charToByteArrayBE((char) Math.round((spectrum[i] - 0.2) * 65535.0)));
        }
    }

    @Override
    void connect(String serial, DeviceConnectionListener listener, OnErrorListener errorListener) {
        // Loading progress is reported as a change from state 5 to state 5 carrying the progress
        // value, until the last stage reports 5 to 6.
        ColorScanUtility
                .loadCalibrationAsync(Objects.requireNonNull(Objects.requireNonNull(Variable.instance()).getConfiguration().getApplicationContext()), serial, progress -> {
                    ThreadMarshaller.dispatch(() -> listener.onStateChange(
                        5,
                        5,
                         progress
                    ));
                })
                .handle((calibrationData, ex) -> {
                    if (ex != null) {
                        // Unwraps two levels of the async wrapper; the next stage finds the
                        // VariableException among the causes again.
                        throw new RuntimeException(ex.getCause().getCause());
                    }

                    log("-> fetching info.json from file");

                    final JsonObject infoJson = SpectroInfo.getInfoJson(calibrationData);

                    final SpectroModel.ModelInfo nativeSpace = SpectroInfo.getNativeOutputSpace(infoJson);

                    // Without a certified white tile the device is treated as legacy: the
                    // scan-count and calibration fetches are skipped and connect still succeeds,
                    // leaving scanCounts as it was.
                    if (nativeSpace.getVerificationFloats("white") == null) {
                        Log.w("Variable-SDK", "legacy spectro. remote content");
                        return calibrationData;
                    }

                    log("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");

                    BlueGeckoController controller = BleHelper.requireBle(getPeripheral());
                    // Firmware that lacks the scan-count characteristic is also treated as legacy
                    // and skips the same steps.
                    if (!controller.has("baf9126c-68d0-413a-884f-d1da34bee3fc")) {
                        Log.w("Variable-SDK", "legacy spectro. firmware");
                        return calibrationData;
                    }


                    log("---> fetching SPECTRO_SCAN_COUNTS");
                    // fetch device lifetime properties
                    long ts = System.currentTimeMillis();
                    byte[] spectroCountVals = null;
                    // Retries for up to 5 s: each get waits up to 5 s and a null reply sleeps 1 s
                    // before the next try. A device that has not answered by then fails the
                    // connect.
                    while (spectroCountVals == null && System.currentTimeMillis() - ts < 5_000) {
                        spectroCountVals = controller.get("baf9126c-68d0-413a-884f-d1da34bee3fc", 5_000);
                        if (spectroCountVals == null) {
                            SystemClock.sleep(1_000);
                        }
                    }
                    if (spectroCountVals == null) {
                        throw new RuntimeException(new ServiceDiscoveryException(getPeripheral()));
                    }

                    final SpectroScanCountEvent scanCountEvent = new SpectroScanCountEvent(getPeripheral(), spectroCountVals);
                    log("result: " + (System.currentTimeMillis() - ts) + " data: " + Arrays.toString(spectroCountVals));

                    // The assignment inside the call sets the scanCounts field as it is stored;
                    // storeScanCount's return value decides whether the calibration sense values
                    // must be fetched from the device.
                    final boolean requiresCalibration = SpectroInfo.storeScanCount(calibrationData, scanCounts = new ScanCount(scanCountEvent.getLifetimeScanCount(), scanCountEvent.getLastCalibratedScanCount()));

                    log("----> requires CalibrationSenseValuesFetch: " + requiresCalibration);

                    if(requiresCalibration) {

                        log("-----> fetching calibration sense values from device");

                        // Waits up to 8 s for the calibration sense values, which
                        // CalibrationSenseValueEvent splits into sense and ambient values before
                        // they are stored with the calibration data.
                        final byte[] calSenseVals = controller.get("5357adb6-c11c-4c19-8bc0-a7c146003e5a", 8_000);

                        log("------> storing calibration sense values");

                        final CalibrationSenseValueEvent calEvent = new CalibrationSenseValueEvent(getPeripheral(), calSenseVals);

                        // store sense values
                        SpectroInfo.storeCalibration(calibrationData, infoJson, calEvent.getSenseValues(), calEvent.getAmbientSenseValues());
                    }

                    log("-------> COMPLETE");
                    return calibrationData;
                })
                .handle((o, ex) -> {
                    // Both outcomes reach the listeners on the marshalled thread; the stage
                    // returns null because nothing follows it in the chain.
                    ThreadMarshaller.dispatch(() -> {
                        if (ex != null) {
                            Log.e("Variable-SDK", "error in initialization of device", ex);
                            // The VariableException is two causes deep; any other failure reaches
                            // errorListener as an unknown error.
                            errorListener.onError(ColorScanUtility.toVariableException(ex));
                        } else {
                            log("--------> FINISHED CONNECTION SUCCESS");
                            listener.onStateChange(5, 6, null);
                            listener.onDeviceReady(this);
                        }
                    });
                    return null;
                });
    }

    protected void addColorResults(final float[] senseValues,final SpectroScan scan) {
        // The instance form takes the serial from this device.
        addColorResults(getSerial(), senseValues, scan);
    }

    // Static for ColorScanUtility.recalculate, which has a serial but no device.
    static void addColorResults(final String serial, final float[] senseValues,final SpectroScan scan) {

        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())) {
            final CalibrationData deviceData = Objects.requireNonNull(
                    realm.where(CalibrationData.class)
                            .equalTo("serialNumber", serial)
                            .findFirst());


            final JsonObject infoJson = SpectroInfo.getInfoJson(deviceData);

            Map<String, List<SpectralCurve>> spectraWaves = new HashMap<>();
            // Only searchable output spaces are used, in ascending priority: priorities 3, 1 and 2
            // run in the order 1, 2, 3, which is also the order curves enter their batch lists.
            StreamSupport.stream(SpectroInfo.requireOutputSpaces(infoJson))
                    .filter(SpectroModel.ModelInfo::canSearch)
                    .sorted((modelSpaceA, modelSpaceB) -> modelSpaceA.getPriority() - modelSpaceB.getPriority())
                    .forEach(modelSpace -> {


                        final float[] calibrationSenseValues = deviceData.getCalibrationSenseValues();
                        // Each space derives its own scaling factors from the stored calibration
                        // sense values through its white reference, instead of the device-wide
                        // correction factors computeSpectrum loads.
                        float[] scalingFactors = modelSpace.applyWhiteReference(deviceData.getSerialNumber(), calibrationSenseValues, true);
                        Log.d("Variable-SDK", String.format("CF in use for space %s  - %s", modelSpace, Arrays.toString(scalingFactors)));

                        // run scaling factors + raw scan through model
                        float[] spectrumData = SpectroModel.runNetworks(
                                Variable.instance().getConfiguration().getApplicationContext(),
                                modelSpace.getNetworks(),
                                senseValues,
                                createScaler(scalingFactors),
                                FLAG_RAW_SCAN);

                        // A Lab space adds one named color built from the first three network
                        // outputs; a spectrum space contributes a curve to its batch for averaging
                        // below; a space in any other format adds nothing.
                        if(modelSpace.isLabFormat()) {
                            Pair<Illuminants, Observer> illuObs = modelSpace.getIlluminantAndObserver();

                            LabColor outLab = new Lab(spectrumData[0], spectrumData[1], spectrumData[2], illuObs.first, illuObs.second);
                            scan.addBatchedColor(new NamedLabColor(modelSpace.getBatch(), outLab));
                        } else if(modelSpace.isSpectrumFormat()) {
                            Pair<Integer, Integer> startStep = modelSpace.getStartAndStep();
                            SpectralCurve wave = new SpectralCurve(modelSpace.getBatch(), MatrixMath.toDoubleArray(spectrumData),  startStep.first, startStep.second);

                            // Curves are grouped by batch name, so spectrum spaces that share a
                            // batch are averaged together.
                            List<SpectralCurve> colors = spectraWaves.get(wave.getBatch());
                            if(colors ==null) {
                                colors = new ArrayList<>();
                            }
                            colors.add(wave);
                            spectraWaves.put(wave.getBatch(), colors);
                        }
                    });

            // create averaged batches
            for (Map.Entry<String, List<SpectralCurve>> batchCurves : spectraWaves.entrySet()) {
                // Each batch adds its averaged curve, then a Lab color for every illuminant under
                // both the 2° and the 10° observer: with four illuminants, one batch adds 1 + 8 =
                // 9 colors. HashMap iteration leaves the order of batches unspecified.
                final SpectralCurve averagedCurve = Objects.requireNonNull(SpectralCurve.average(batchCurves.getValue()));
                scan.addBatchedColor(averagedCurve);
                StreamSupport.stream(Arrays.asList(Illuminants.values())).forEach(illuminant -> {
                    scan.addBatchedColor(new NamedLabColor(batchCurves.getKey(), averagedCurve.toLab(illuminant, Observer.TWO_DEGREE)));
                    scan.addBatchedColor(new NamedLabColor(batchCurves.getKey(), averagedCurve.toLab(illuminant, Observer.TEN_DEGREE)));
                });
            }

        }
    }

    /**
     * Any exception inside, including a VariableException, is logged and turned into false instead
     * of propagating.
     */
    protected boolean verifyCalibration(SpectralScanEvent waveEvent, GlossMeasurement gloss) throws VariableException {

        // true when the stored calibration scan and the current scan differ by less than 0.5 dE2000
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())) {
            final float[] calibrationValues = Objects.requireNonNull(
                    Objects.requireNonNull(realm.where(CalibrationData.class)
                            .equalTo("serialNumber", getSerial())
                            .findFirst())
                            .getCalibrationSenseValues(), "missing calibration sense values");

            // scan with field values
            ColorScan scan = scanSpectrum(calibrationValues, null, FLAG_SKIP_CF);
            // scan with sense values
            ColorScan currentScan = scanSpectrum(waveEvent.getSenseValues(), null, FLAG_SKIP_CF);

            final double error =  scan.getAdjustedLabColor(Illuminants.D65, Observer.TEN_DEGREE).compare(ColorDelta.Types.DeltaE2000, currentScan.getAdjustedLabColor(Illuminants.D65, Observer.TEN_DEGREE));


            Log.d("Variable-SDK", "field_cal_sense_vals: " + Arrays.toString(calibrationValues));
            Log.d("Variable-SDK", "dE is " + error);
            // The threshold is strict: a dE of 0.3 gives true, and exactly 0.5 gives false.
            return (error < 0.5);
        } catch (Exception e) {
            Log.e("Variable-SDK", "error", e);
        }
        return false;
    }

    protected double[] computeSpectrum(List<SpectroModel.AnnNetwork> activeNetwork, float[] senseValues, Consumer<float[]> scaler, long flags) throws VariableException {
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())) {
            // get calibration data for this device
            final CalibrationData deviceData = Objects.requireNonNull(realm
                    .where(CalibrationData.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst());

            // Correction factors are loaded only when the caller gave no scaler and the skip bit
            // is clear: FLAG_RAW_SCAN (0x04) & 0x10 is 0, so they apply, while FLAG_SKIP_CF leaves
            // the readings unscaled.
            if (scaler == null && (flags & FLAG_SKIP_CF) != FLAG_SKIP_CF) {
                float[] scalingFactors = deviceData.getCorrectionFactors();
                Log.d("Variable-SDK", "CF in use: " + Arrays.toString(scalingFactors));
                scaler = createScaler(scalingFactors);
            }


            final float[] nativeSpectrumData = SpectroModel.runNetworks(
                    Variable.instance().getConfiguration().getApplicationContext(),
                    activeNetwork,
                    senseValues,
                    scaler,
                    flags);

            double[] spectrumData = new double[nativeSpectrumData.length];
            for (int i = 0; i < spectrumData.length; ++i) {
                // Negative network outputs are clamped to zero while being widened to double.
                spectrumData[i] = Math.max(0.f, nativeSpectrumData[i]);
            }
            return spectrumData;
        }
    }

    protected float[] writeSenseValues(ByteArrayOutputStream os, GlossMeasurement gloss) throws IOException {
        final float[] sense_vals = gloss.getSenseValues();
        for (float sense_val : sense_vals) {
            // Each sense value is rounded to a short and written as two big-endian bytes: 1234.6
            // becomes 1235, which is 0x04 0xD3.
            os.write(ByteUtilities.shortToByteArrayBE((short) Math.round(sense_val)));
        }
        return sense_vals;
    }

    protected SpectroScan.ScanMode getType() {
        // This type is stamped on each SpectroScan that scanSpectrum builds.
        return SpectroScan.ScanMode.SPECTRO;
    }

    @Override
    protected <T extends ColorScan> void storeCalibrationScans(Collection<T> scans) throws VariableException {

        // Scans are read in order as white, then green, then blue tile; the white scan is
        // required, since next() on an empty collection throws, while green and blue are checked
        // only when present.
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())) {

            CalibrationData deviceData = realm
                    .where(CalibrationData.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst();

            if (deviceData == null) {
                throw new VariableException(9009, "missing device data in db");
            }

            final JsonObject infoJson = SpectroInfo.getInfoJson(deviceData);

            SpectroModel.ModelInfo nativeSpace = SpectroInfo.getNativeOutputSpace(infoJson);

            // white tile
            Iterator<T> spectroScanIterator = scans.iterator();
            ColorScan scan1 = spectroScanIterator.next();
            final float[] senseValues = MatrixMath.toFloatArray(scan1.getRawColor());

            // process white tile results
            final LabColor labWhiteMeasured = scanSpectrum(senseValues, null, FLAG_SKIP_CF).getAdjustedLabColor(Illuminants.D65, Observer.TEN_DEGREE);
            final LabColor labWhiteCertified =  nativeSpace.toSpectralCurve("white").toLab(Illuminants.D65, Observer.TEN_DEGREE);
            double whiteTolerance = SpectroInfo.getDoubleOrDefault(infoJson,"white_tile_tolerance", 6.0);

            if (labWhiteCertified.compare(ColorDelta.Types.DeltaE2000, labWhiteMeasured) > whiteTolerance) {
                throw new VariableException(9009, "failed white tile tolerance");
            }
            // The white reference built from this white scan scales the green and blue scans;
            // because a scaler is passed, computeSpectrum does not load the stored correction
            // factors.
            float[] scale = nativeSpace.applyWhiteReference(getSerial(), senseValues, true);

            // process green tile results
            if (spectroScanIterator.hasNext()) {
                ColorScan scan2 = spectroScanIterator.next();
                final float[] senseValues_green = MatrixMath.toFloatArray(scan2.getRawColor());

                final LabColor labGreenMeasured = scanSpectrum(senseValues_green, createScaler(scale), FLAG_CORRECTED_SCAN | FLAG_RAW_SCAN).getAdjustedLabColor(Illuminants.D65, Observer.TEN_DEGREE);
                final LabColor labGreenCertified = nativeSpace.toSpectralCurve("green").toLab(Illuminants.D65, Observer.TEN_DEGREE);
                // Green and blue each default to a 1.0 tolerance, which is stricter than the white
                // tile's default.
                double greenTolerance = SpectroInfo.getDoubleOrDefault(infoJson,"green_tile_tolerance", 1.0);

                if (labGreenCertified.compare(ColorDelta.Types.DeltaE2000, labGreenMeasured) > greenTolerance) {
                    throw VariableException.GREEN_VERIFICATION_ERROR;
                }
            }

            // process blue tile results
            if (spectroScanIterator.hasNext()) {
                ColorScan scan3 = spectroScanIterator.next();
                final float[] senseValues_blue = MatrixMath.toFloatArray(scan3.getRawColor());

                final LabColor labBlueMeasured = scanSpectrum(senseValues_blue, createScaler(scale), FLAG_CORRECTED_SCAN | FLAG_RAW_SCAN).getAdjustedLabColor(Illuminants.D65, Observer.TEN_DEGREE);
                final LabColor labBlueCertified = nativeSpace.toSpectralCurve("blue").toLab(Illuminants.D65, Observer.TEN_DEGREE);
                double blueTolerance = SpectroInfo.getDoubleOrDefault(infoJson,"blue_tile_tolerance", 1.0);

                if (labBlueCertified.compare(ColorDelta.Types.DeltaE2000, labBlueMeasured) > blueTolerance) {
                    throw VariableException.BLUE_VERIFICATION_ERROR;
                }
            }

            // request last scan count
            BlueGeckoController controller = BleHelper.requireBle(getPeripheral());

            // The white scan is written to the device and counts are read back only after every
            // tolerance check has passed; scanCounts must already be set by connect or a count
            // event, or this throws NullPointerException.
            writeScan(scan1);
            byte[] spectro_counts_vals = controller.get("baf9126c-68d0-413a-884f-d1da34bee3fc");
            final SpectroScanCountEvent countEvent = new SpectroScanCountEvent(getPeripheral(), spectro_counts_vals);
            Objects.requireNonNull(scanCounts).setScanCounts(countEvent.getLifetimeScanCount(), countEvent.getLastCalibratedScanCount());

            SpectroInfo.storeScanCount(deviceData, scanCounts);
            // Counts are stored before the white scan, and both go into the same calibration
            // record.
            SpectroInfo.storeScan(deviceData, infoJson, scan1);

        }
    }

    @Override
    public ScanCount getScanCounts() {
        return scanCounts;
    }

    @Override
    public boolean isCalibrated() {


        if(scanCounts == null) {
            return false;
        }

        // Counts as calibrated while at most 500 scans have passed since calibration: 1,300
        // lifetime and 900 at calibration give 400 and true, while 1,500 gives 600 and false.
        return (scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount()) <= 500;
    }
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothErrorCodeEvent event) {
        if(!event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }
        if(event.isScanError()) {
            if(errorListener != null) {
                // Only scan errors fail the pending request, with code 9016; other codes leave it
                // waiting.
                errorListener.onError(new VariableException(9016, "failed to scan"));
            }
            errorListener = null;
            captureListener = null;
        }
    }

    @Override
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // The superclass handler runs for every event, before the address filter.
        super.onEvent(event);
        if(!event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }

        // Runs on every connection state change of this device, failing any pending request and
        // clearing its listeners.
        if(errorListener != null) {
            errorListener.onError(new VariableException(9900, "device not connected"));
        }

        errorListener = null;
        captureListener = null;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SpectralScanEvent waveEvent) {
        if(!waveEvent.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }

        if(scanCounts != null) {
            // Counted locally as soon as the device reports a scan, whether or not processing then
            // succeeds.
            scanCounts.incrementLifetimeScanCount();
        }
        try {
            // Order matters: batched colors are cleared before addColorResults fills them, and the
            // shutter flag takes verifyCalibration's result, true only when this scan is within
            // 0.5 dE of the stored calibration scan.
            final SpectroScan scan = scanSpectrum(waveEvent.getSenseValues(), null, FLAG_RAW_SCAN);
            scan.setGloss(createScanRecord(waveEvent));
            scan.clearBatchedColors();
            addColorResults(waveEvent.getSenseValues(), scan);
            scan.setShutterClosed(verifyCalibration(waveEvent, scan.getGloss()));
            dispatchResult(scan, null);
        }
        catch(VariableException e) {
            dispatchResult(null, e);
        }
        catch(UncheckedIOException e) {
            // A network of the device package cannot be read, as once the cache was cleared.
            dispatchResult(null, ColorScanUtility.toVariableException(e));
        }

    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SpectroScanCountEvent countEvent) {
        if(!countEvent.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }
        // The counts the device reports replace the current object wholesale.
        scanCounts = new ScanCount(countEvent.getLifetimeScanCount(), countEvent.getLastCalibratedScanCount());
    }

    @Override
    public void requestCalibration(OnColorCaptureListener captureListener, OnErrorListener errorListener) {
        // A calibration request takes the same path as a plain color scan.
        requestColorScan(captureListener , errorListener);
    }

    @Override
    public void requestColorScan(ColorInstrument.MeasurementModes mode, OnColorCaptureListener captureListener, OnErrorListener errorListener) {
        // This device accepts no explicit mode: the request is refused with INCOMPATIBLE_MODE on
        // the marshalled thread, the stored listeners are untouched, and a null errorListener
        // means no callback at all.
        if(errorListener != null) {
            ThreadMarshaller.dispatch(() -> errorListener.onError(VariableException.INCOMPATIBLE_MODE));
        }
    }

    @Override
    public void requestColorScan(OnColorCaptureListener captureListener, OnErrorListener errorListener) {

        this.captureListener = captureListener;
        this.errorListener = errorListener;

        // The scan is triggered only from the battery callback, by writing a single space to the
        // scan characteristic, so a battery request that never answers means the scan never
        // starts.
        requestBattery((instrument, percent, voltage) -> BleHelper.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", " "));
    }
}
