/*
 * Loads, caches and applies per-serial calibration data, and rebuilds scans from raw readings.
 * loadCalibration reads a Realm-cached record and returns it unless CalibrationRepository reports
 * it stale. Otherwise it downloads model files, reads their info JSON into the record and saves
 * it. fetchCalibrationAsync prefers a cached record, refreshing its batch, and otherwise fetches
 * from CalibrationRepository and stores both record and batch. recalculate chooses between these
 * paths by model family and delivers the result on the main thread.
 */
package com.welnemex.bluetooth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.DownloadErrors;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import matrix.MatrixMath;

public class ColorScanUtility {


    /**
     * Returns null when there is no "$$". Otherwise the text after the first "$$" must exactly
     * name a constant: "11.0$$m1" gives m1, while "11.0$$x" or an empty suffix makes valueOf throw
     * IllegalArgumentException.
     */
    public static ColorInstrument.MeasurementModes parseMeasurementMode(String serial, String model){
        if (!model.contains("$$"))
            return null;
        else {
            final String mode = model.substring(model.indexOf("$$") + 2);
            return ColorInstrument.MeasurementModes.valueOf(mode);
        }
    }

    static CalibrationData loadCalibration(Context context, String serialNumber, ProgressListener progressListener) throws VariableException {


        CalibrationData calibrationData = null;
        // Starting from true means any exception while reading the cache, caught below, leads to a
        // download.
        boolean fetch = true;

        //assume fetch is required, so true, check cache
        try(Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())){
            calibrationData = realm.where(CalibrationData.class).equalTo("serialNumber", serialNumber).findFirst();

            if (calibrationData!=null){
                // Copying detaches the record, so it stays usable after the Realm closes and can
                // be modified outside a transaction.
                calibrationData = realm.copyFromRealm(calibrationData);
                fetch = CalibrationRepository.isStale(serialNumber, calibrationData.getTimestamp());
            }

        } catch (Exception e) {
            // Cache errors are only printed, and the method carries on with whatever
            // calibrationData holds by then.
            e.printStackTrace();
        }

        if (!fetch) {
            return calibrationData;
        }


        try {
            // Progress is forwarded only when a listener was supplied, since recalculate passes
            // null.
            SpectroModel.downloadModels(context, serialNumber, progress -> {
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            });
        } catch (IOException e) {
            //if calibration didn't load from cache...
            if (calibrationData == null) {
                // These typed errors are raised only when nothing was cached. With a stale cached
                // record, any download failure falls through to the generic VariableException
                // instead of returning the stale record.
                if (DownloadErrors.CALIBRATION_NOT_FOUND.equals(e)) {
                    //throw no calibration found error
                    throw new CalibrationException(serialNumber);
                } else if (DownloadErrors.DOWNLOAD_FAILED.equals(e) || DownloadErrors.CONNECTION_FAILED.equals(e)) {
                    //throw a network connection exception
                    throw new NetworkException(9014, "failed to fetch calibration", e);
                }
            }

            //otherwise wtf error
            throw new VariableException(-1, "Unknown Error");
        }



        // The info file is read from the serial's model directory after a download that succeeded.
        final File file = new File(SpectroModel.getDirectory(context, serialNumber), "info_v2.json");

        JsonObject jsonObject;

        try (FileReader fileReader = new FileReader(file)) {
            jsonObject = JsonParser.parseReader(fileReader).getAsJsonObject();
        } catch (IOException e) {
            // A missing or unreadable file raises an IOException and becomes code 9004. Malformed
            // JSON or a non-object root throws Gson's runtime exceptions, which pass through
            // unchanged.
            throw new NetworkException(9004, "failure to parse json info", e);
        }

        // A stale cached record is reused, so fields not set below, such as the batch ID, keep
        // their cached values.
        if (calibrationData==null){
            calibrationData = new CalibrationData();
        }


        calibrationData.setData(jsonObject.toString().getBytes());
        calibrationData.setSerialNumber(serialNumber);
        // The timestamp is in epoch milliseconds from Date.getTime, and it is the value isStale
        // compares on later loads.
        calibrationData.setTimestamp(new Date().getTime());

        // Both keys are optional, and a missing key leaves the previous value on a reused record.
        if (jsonObject.has("native_batch")){
            calibrationData.setNativeBatch(jsonObject.get("native_batch").getAsString());
        }

        if (jsonObject.has("model_number")){
            calibrationData.setModelNumber(jsonObject.get("model_number").getAsString());
        }

        final CalibrationData toSave = calibrationData;
        Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration());
        try (realm) {
            // insertOrUpdate writes the record whether or not a row for it already exists.
            realm.executeTransaction(transactionRealm -> transactionRealm.insertOrUpdate(toSave));
        }

        return calibrationData;

    }


    /**
     * Rebuilds a scan from its raw values with the calibration stored for the serial (fetched
     * first when none is stored), as the device classes of the model's family do. The listeners
     * get the result on the main thread.
     */
    @Deprecated public static void recalculate(String serial, String modelNumber, double[] reflectance, OnReCalculationCompleteListener onReCalculationCompleteListener, OnErrorListener onErrorListener) {
        // The work runs on the CompletableFuture default executor, so the download and network
        // work stay off the caller's thread.
        CompletableFuture.supplyAsync(() -> {
            // A "$$" suffix names a measurement mode, not part of the model number.
            final String model = modelNumber.contains("$$") ? modelNumber.substring(0, modelNumber.indexOf("$$")) : modelNumber;
            try {
                // A model that is not numeric makes isColorMuse throw NumberFormatException.
                // toVariableException then reports it as "Unknown Error".
                if (ColorInstrument.isColorMuse(model)) {
                    // join rethrows a fetch failure as CompletionException, which leaves the
                    // supplier and reaches handle.
                    return correctReading(fetchCalibrationAsync(serial).join(), reflectance);
                }
                // The spectro path needs the application context from the SDK configuration and
                // may download calibration synchronously on this worker thread.
                final Context context = Variable.instance().getConfiguration().getApplicationContext();
                return rebuildSpectroScan(context, loadCalibration(context, serial, null), model, reflectance);
            } catch (VariableException e) {
                // The checked exception is wrapped so it can leave the lambda, and
                // toVariableException unwraps it again.
                throw new CompletionException(e);
            }
        }).handle((scan, ex) -> {
            ThreadMarshaller.dispatch(() -> {
                if (ex != null) {
                    onErrorListener.onError(toVariableException(ex));
                } else {
                    onReCalculationCompleteListener.onRecalculationComplete(scan);
                }
            });
            return null;
        });
    }

    static VariableException toVariableException(Throwable t) {
        Throwable cause = t;
        // The walk follows causes until it meets a VariableException or the chain ends. For
        // example, CompletionException(RuntimeException(VariableException)) yields the inner
        // VariableException.
        while (!(cause instanceof VariableException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // With no VariableException anywhere in the chain, the deepest cause goes into the message
        // and the original throwable becomes the cause.
        return cause instanceof VariableException ? (VariableException) cause : new VariableException(-1, "Unknown Error: " + cause, t);
    }

    /**
     * As CalibratedBluetoothDevice: raw XYZ through the batch corrections, which exist for model
     * "4.0" only.
     */
    private static ColorScan correctReading(CalibrationData calibrationData, double[] rawXyz) throws VariableException {
        if (!"4.0".equals(calibrationData.getModel())) {
            throw new VariableException(-1, "Cannot build Color Reading for model " + calibrationData.getModel());
        }
        return new ColorCorrections.BatchCorrection(rawXyz, Observer.TWO_DEGREE, calibrationData, -1f);
    }

    /**
     * As SpectroDevice: the native networks scaled by the stored correction factors give the
     * curve, then SpectroDevice.addColorResults adds each searchable output space's batch.
     */
    private static ColorScan rebuildSpectroScan(Context context, CalibrationData calibrationData, String model, double[] rawSenseValues) throws VariableException {
        final float[] calibrationValues = calibrationData.getCalibrationSenseValues();
        // Without stored calibration sense values the scan cannot be built, so it fails with code
        // 9009.
        if (calibrationValues == null) {
            throw new VariableException(9009, "missing locally stored data");
        }
        final float[] senseValues = MatrixMath.toFloatArray(rawSenseValues);
        final JsonObject infoJson = SpectroInfo.getInfoJson(calibrationData);
        final SpectroModel.ModelInfo nativeSpace = SpectroInfo.getNativeOutputSpace(infoJson);
        // The native output space's networks run on the raw values, scaled by a scaler built from
        // the stored correction factors.
        final float[] nativeSpectrum = SpectroModel.runNetworks(context, nativeSpace.getNetworks(), senseValues,
                SpectroDevice.createScaler(calibrationData.getCorrectionFactors()), SpectroDevice.FLAG_RAW_SCAN);
        final double[] spectrum = new double[nativeSpectrum.length];
        // Negative network outputs are clamped to zero, so the curve holds no negative values.
        for (int i = 0; i < spectrum.length; ++i) {
            spectrum[i] = Math.max(0., nativeSpectrum[i]);
        }
        // Models 11.x and 13.x produce SPECTRO scans, and every other model produces SPECTROLESS.
        final SpectroScan.ScanMode mode = ColorInstrument.isSpectro(model) || ColorInstrument.isSpectro2(model)
                ? SpectroScan.ScanMode.SPECTRO : SpectroScan.ScanMode.SPECTROLESS;
        // A missing white verification scan throws NullPointerException with this message. Inside
        // recalculate it reaches the error listener as "Unknown Error".
        final SpectroScan scan = new SpectroScan(mode, calibrationData.getSerialNumber(), calibrationData.getVersion(), nativeSpace.getBatch(), -1f,
                senseValues, calibrationValues, Objects.requireNonNull(nativeSpace.getVerificationFloats("white"), "missing manufacturer white tile scan"),
                new SpectralCurve(nativeSpace.getBatch(), spectrum, 400, 10), -1L);

        // The extra colour results are added to this scan object in place before it is returned.
        SpectroDevice.addColorResults(calibrationData.getSerialNumber(), senseValues, scan);
        return scan;
    }

    public interface OnReCalculationCompleteListener {
        void onRecalculationComplete(ColorScan scan);
    }


    public static CompletableFuture<CalibrationData> fetchCalibrationAsync(String serialNumber){

        return CompletableFuture.supplyAsync(() -> {
            final RealmConfiguration defaultConfiguration = RealmManager.getDefaultConfiguration();

            CalibrationData calibrationData = null;
            try(Realm realm = Realm.getInstance(defaultConfiguration)) {
                calibrationData = realm.where(CalibrationData.class)
                        .equalTo("serialNumber", serialNumber)
                        .findFirst();

                if (calibrationData!=null){
                    calibrationData = realm.copyFromRealm(calibrationData);
                    // If buildBatch throws VariableException, the error is printed and the finally
                    // block still returns the cached record.
                    CalibrationBatch calibrationBatch = CalibrationRepository.buildBatch(calibrationData.getBatchId());
                    realm.executeTransaction(transactionRealm -> transactionRealm.insertOrUpdate(calibrationBatch));
                }

            } catch (VariableException e) {
                e.printStackTrace();
            } finally {
                // a cached record is returned even when refreshing its batch failed
                if (calibrationData != null){
                    return calibrationData;
                }
            }


            // This point is reached only when no record was cached for the serial.
            final CalibrationData fetchedData;
            try {
                fetchedData = CalibrationRepository.fetchCalibration(serialNumber);
            } catch (VariableException e) {
                e.printStackTrace();
                // A failed fetch completes the future exceptionally, with the VariableException as
                // its cause.
                throw new CompletionException(e);
            }



            try {
                Realm realm = Realm.getInstance(defaultConfiguration);

                try(realm){
                    // The batch is built before the transaction, so if building fails, neither the
                    // record nor the batch is written here.
                    CalibrationBatch calibrationBatch = CalibrationRepository.buildBatch(fetchedData.getBatchId());
                    realm.executeTransaction(transactionRealm -> {
                        transactionRealm.insertOrUpdate(fetchedData);
                        transactionRealm.insertOrUpdate(calibrationBatch);
                    });

                }

            } catch (VariableException e) {
                e.printStackTrace();

                //check if partial update was written (aka batch)
                Realm realm = Realm.getInstance(defaultConfiguration);
                try(realm) {
                    CalibrationBatch batch = realm.where(CalibrationBatch.class)
                            .equalTo("batch", fetchedData.getBatchId())
                            .findFirst();
                    // If a batch with this ID is already stored, the fetched record is returned
                    // even though it was not saved. Otherwise the future fails.
                    if (batch==null) {
                        throw new CompletionException(e);
                    }
                }
            }

            return fetchedData;
        });
    }

    public static CompletableFuture<CalibrationData> loadCalibrationAsync(Context context, String serialNumber, ProgressListener progressListener){
        return CompletableFuture.supplyAsync(() -> {
            try {
                return ColorScanUtility.loadCalibration(context, serialNumber, progressListener);
            } catch (VariableException e) {
                // Wrapping in RuntimeException leaves the VariableException two causes deep under
                // join's CompletionException, where toVariableException can still find it.
                throw new RuntimeException(e);
            }
        });
    }
}
