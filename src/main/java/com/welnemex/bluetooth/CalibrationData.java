/*
 * Realm object of one instrument's calibration. It stores fixed fields, the raw JSON package
 * bytes, and two JSON-text blobs: white tile values and scan info. Readers parse the package bytes
 * on every call, so each getter that touches the package pays for a full parse. Several getters
 * are aliases that read the same field.
 */
package com.welnemex.bluetooth;

import app.torvonex.ProductColorExporter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.nio.charset.StandardCharsets;

/**
 * Device realm record of one instrument's calibration, one per serial. data holds the JSON it was
 * built from: the device package's info_v2.json (spectro family) or the repository's calibration
 * record (Muse family). Values measured on the device are kept as JSON text.
 */
public class CalibrationData extends RealmObject {
    // Ratios over a zero output are Infinity, which plain Gson refuses to write.
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /**
     * White tile values of the last calibration.
     */
    static class CalibrationValues {
        /**
         * Sense values of the white tile. Both getCalibrationSenseValues and
         * getWhiteReferenceValues return this array.
         */
        float[] rawColor;
        /**
         * Returned by getCorrectionFactors. It may hold Infinity, which is why GSON accepts
         * special floating-point values.
         */
        float[] whiteTileRatios;
        /**
         * Returned by getAmbientWhiteReferenceValues.
         */
        float[] senseValues;
        /**
         * Boxed so that "not measured" is null rather than 0.
         */
        Float gloss;
    }

    static class ScanInfo {
        ScanCount scanCount;
    }

    /**
     * One record per serial; saving a record with the same serial replaces the previous one.
     */
    @PrimaryKey
    String serialNumber;
    String modelNumber;
    String nativeBatch;
    String batchId;
    long timestamp;
    /**
     * UTF-8 JSON text; getPackageJson requires it to be a JSON object.
     */
    byte[] data;
    RealmList<Double> offsets;
    RealmList<Double> whitePoint;
    /**
     * JSON text of a CalibrationValues; null until setCalibrationValues is called.
     */
    String calibrationValues;
    String scanInfo;

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Same field as getSerialNumber.
     */
    public String getSerial() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getModel() {
        return modelNumber;
    }

    /**
     * The model version, e.g. "11.1", that scans carry as their model.
     */
    public String getVersion() {
        // Same field as getModel.
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBatch() {
        return nativeBatch;
    }

    /**
     * The device's own batch, which the correction batches name as their source.
     */
    public String getSourceBatch() {
        // Same field as getBatch.
        return nativeBatch;
    }

    public void setNativeBatch(String nativeBatch) {
        this.nativeBatch = nativeBatch;
    }

    public String getBatchId() {
        return batchId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getPackageData() {
        return data;
    }

    public JsonObject getPackageJson() {
        // Parsed on every call, and getPackageJson fails when data is null or not a JSON object.
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public JsonObject getSpectroInfo() {
        return getPackageJson();
    }

    public RealmList<Double> getOffsets() {
        return offsets;
    }

    public RealmList<Double> getWhitePoint() {
        return whitePoint;
    }

    /**
     * Reference XYZ rows of the calibration patches, computed from their spectra.
     */
    public double[][] getSpectralMatrix() {
        // Integer.MAX_VALUE as the count means every row is taken.
        return toMatrix(getPackageJson().getAsJsonArray("spectral_matrix"), Integer.MAX_VALUE);
    }

    /**
     * This device's XYZ readings of the first sampleCount calibration patches.
     */
    public double[][] getSpectralMatrix(int sampleCount) {
        return toMatrix(getPackageJson().getAsJsonArray("sample_matrix"), sampleCount);
    }

    private static double[][] toMatrix(JsonArray rows, int count) {
        // The row count is the smaller of the count and the array size. Example: a count of 24
        // with 30 rows gives 24; with 10 rows it gives 10.
        double[][] matrix = new double[Math.min(count, rows.size())][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = ProductColorExporter.toDoubleArray(rows.get(i).getAsJsonArray());
        }
        return matrix;
    }

    ReferenceData getReferenceData() {
        return GSON.fromJson(getPackageJson().get("reference_data"), ReferenceData.class);
    }

    private CalibrationValues values() {
        // When nothing has been stored, a fresh CalibrationValues is used, so every value getter
        // returns null.
        return calibrationValues == null ? new CalibrationValues() : GSON.fromJson(calibrationValues, CalibrationValues.class);
    }

    void setCalibrationValues(CalibrationValues values) {
        calibrationValues = GSON.toJson(values);
    }

    /**
     * Sense values of the white tile read at the last calibration.
     */
    public float[] getCalibrationSenseValues() {
        return values().rawColor;
    }

    public float[] getWhiteReferenceValues() {
        return values().rawColor;
    }

    public float[] getAmbientWhiteReferenceValues() {
        return values().senseValues;
    }

    /**
     * Certified white over measured white per network output, which scales the native output.
     */
    public float[] getCorrectionFactors() {
        return values().whiteTileRatios;
    }

    public Float getInternalGlossReference() {
        return values().gloss;
    }

    ScanInfo getScanInfo() {
        // Null when no scan count has been stored.
        return scanInfo == null ? null : GSON.fromJson(scanInfo, ScanInfo.class);
    }

    void setScanCount(ScanCount scanCount) {
        // The stored scan info is replaced as a whole, not merged.
        ScanInfo info = new ScanInfo();
        info.scanCount = scanCount;
        scanInfo = GSON.toJson(info);
    }
}
