/*
 * Holds one spectral measurement: the curve of the scanned batch, colors for other batches, raw
 * and weighting data, and optional battery, scan count, shutter and gloss values. It is built
 * either from JSON in the layout toMap writes or directly from device fields, and toMap serializes
 * it back. Lab results for the scanned batch always come from spectralCurve. Other batches are
 * NamedLabColor or SpectralCurve entries in batchedColors. In SPECTROLESS mode getSpectralCurve
 * returns null, and toMap writes adjusted Lab instead of the curve and drops batched curves.
 */
package com.welnemex.bluetooth;

import app.torvonex.ProductColorExporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedColor;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.NamedLabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.util.ByteUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SpectroScan implements ColorScan
{
    private       GlossMeasurement                  gloss;
    /**
     * Holds other batches only; the JSON constructor skips entries for the scanned batch, which
     * spectralCurve already covers.
     */
    private final Collection<BatchedColor>          batchedColors = new ArrayList<>();
    private final ScanMode                          scanMode;
    private final String                            serial;
    private final String                            model;
    private final String                            batch;
    /**
     * Boxed so that null can mean unknown. The field constructor leaves it null until
     * setShutterClosed runs, while the JSON constructor sets false when the key is absent.
     */
    private       Boolean                           shutterClosed;
    /**
     * -1 marks an unknown level.
     */
    private final float                             battery;
    private final double[]                          rawColor;
    private final float[]                           wtSpectrum;
    private final float[]                           wtNormalized;
    private final SpectralCurve                     spectralCurve;
    /**
     * -1 marks an unknown count, which toMap then omits.
     */
    private final long                              scanCount;
    
    /**
     * Reads the keys toMap writes in SPECTRO mode. serial, model, batch, start and step must be
     * present, because Gson's get returns null for a missing key before getAs is called. The mode
     * is always SPECTRO.
     */
    public SpectroScan(JsonObject jsonObject) {
        scanMode = ScanMode.SPECTRO;
        this.serial = jsonObject.get("serial").getAsString();
        this.model = jsonObject.get("model").getAsString();
        this.batch = jsonObject.get("batch").getAsString();
        this.shutterClosed = jsonObject.has("is_shutter_closed") && jsonObject.get("is_shutter_closed").getAsBoolean();
        int start = jsonObject.get("start").getAsInt();
        int step = jsonObject.get("step").getAsInt();
        battery = jsonObject.has("battery") ? jsonObject.get("battery").getAsFloat() : -1f;
        if (jsonObject.has("wt_normalized"))
            this.wtNormalized = ProductColorExporter.toFloatArray(jsonObject.getAsJsonArray("wt_normalized"));
        else
            this.wtNormalized = null;

        this.rawColor = ProductColorExporter.toDoubleArray(jsonObject.getAsJsonArray("raw_color"));
        // The curve key is checked explicitly, but only after raw_color has been read.
        if (!jsonObject.has("curve"))
            throw new IllegalArgumentException("JSON is missing spectral curve data");

        double[] curve = ProductColorExporter.toDoubleArray(jsonObject.getAsJsonArray("curve"));
        this.spectralCurve = new SpectralCurve(this.batch, curve, start, step);
        this.scanCount = jsonObject.has("scan_count") ? jsonObject.get("scan_count").getAsLong() : -1L;
        if (jsonObject.has("wt_spectrum"))
            this.wtSpectrum = ProductColorExporter.toFloatArray(jsonObject.getAsJsonArray("wt_spectrum"));
        else
            this.wtSpectrum = null;

        // Entries for the scanned batch itself are skipped so it is not listed twice.
        if(jsonObject.has("batched_labs")) {
            JsonArray colors = jsonObject.getAsJsonArray("batched_labs");
            for(int i = 0; i < colors.size(); i++) {
                JsonObject batchedColor = colors.get(i).getAsJsonObject();
                if(batchedColor.get("batch").getAsString().equals(this.batch))
                    continue;
                batchedColors.add(new NamedLabColor(batchedColor.get("batch").getAsString(),
                        new Lab(batchedColor)));
            }
        }

        // The same skip rule applies. Each batched curve carries its own start and step rather
        // than sharing the main curve's.
        if(jsonObject.has("batched_curves")) {
            JsonArray colors = jsonObject.getAsJsonArray("batched_curves");
            for (int i = 0; i < colors.size(); i++) {
                JsonObject batchedColor = colors.get(i).getAsJsonObject();
                if (batchedColor.get("batch").getAsString().equals(this.batch))
                    continue;
                JsonObject curveJson = batchedColor.getAsJsonObject("curve");

                batchedColors.add(new SpectralCurve(batchedColor.get("batch").getAsString(),
                        ProductColorExporter.toDoubleArray(curveJson.getAsJsonArray("curve")),
                        curveJson.get("start").getAsInt(), curveJson.get("step").getAsInt()));
            }
        }
    }

    /**
     * Builds a scan from device data. wtSpectrum must not be null, since requireNonNull throws
     * NullPointerException, but wtNormalized may be. shutterClosed and gloss stay null until their
     * setters run, and batchedColors starts empty.
     */
    public SpectroScan(ScanMode scanMode, String serial, String model, String batch, float battery, float[] rawData, float[] wtNormalized, float[] wtSpectrum, SpectralCurve spectralCurve, long scanCount) {
        this.serial = serial;
        this.batch = batch;
        this.model = model;
        this.spectralCurve = spectralCurve;
        this.scanCount = scanCount;
        this.battery = battery;
        this.rawColor = ByteUtilities.floatArrayToDoubleArray(rawData);
        this.wtNormalized = wtNormalized;
        this.wtSpectrum = Objects.requireNonNull(wtSpectrum);
        this.scanMode = scanMode;
    }

    <T extends BatchedColor> void clearBatchedColors() {
        this.batchedColors.clear();
    }

    <T extends BatchedColor> void addBatchedColor(T batchedColor) {
        this.batchedColors.add(batchedColor);
    }

    void setGloss(GlossMeasurement gloss) {
        this.gloss = gloss;
    }

    void setShutterClosed(Boolean shutterClosed) {
        this.shutterClosed = shutterClosed;
    }

    @Override
    public LabColor getAdjustedLabColor()
    {
        return spectralCurve.toLab(Illuminants.D50,Observer.TWO_DEGREE);
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants referenceIlluminant, Observer referenceObserver)
    {
        return spectralCurve.toLab(referenceIlluminant, referenceObserver);
    }

    @Override
    public Collection<BatchedColor> getBatchedColors()
    {
        return this.batchedColors;
    }

    @Override
    public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants referenceIlluminant, Observer referenceObserver)
    {
        final List<T> batchedLabColors = new ArrayList<>();
        // The scanned batch comes first, computed from spectralCurve, followed by each batched
        // color in collection order. Any color whose toLab gives null is skipped.
        batchedLabColors.add((T) new NamedLabColor(this.batch, spectralCurve.toLab(referenceIlluminant, referenceObserver)));
        for(BatchedColor batchedColor : this.batchedColors) {
            final LabColor labColor = batchedColor.toLab(referenceIlluminant, referenceObserver);
            if(labColor == null)
                continue;

            batchedLabColors.add((T) new NamedLabColor(batchedColor.getBatch(), labColor));
        }

        return batchedLabColors;
    }

    @Override
    public GlossMeasurement getGloss()
    {
        return this.gloss;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode()
    {
        return ColorScanUtility.parseMeasurementMode(this.model, this.batch);
    }

    @Override
    public String getModel()
    {
        return this.model;
    }

    @Override
    public double[] getRawColor()
    {
        return this.rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve()
    {
        // SPECTROLESS scans hide their curve here, yet toLab, toColor and toHex still compute from
        // it.
        if(scanMode == ScanMode.SPECTROLESS)
            return null;

        return this.spectralCurve;
    }

    @Override
    public int toColor() {
        return spectralCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toColor();
    }

    @Override
    public String toHex()
    {
        return getAdjustedLabColor().toHex();
    }

    public LabColor toLab(Illuminants referenceIlluminant, Observer referenceObserver)
    {
        return this.spectralCurve.toLab(referenceIlluminant, referenceObserver);
    }

    @Override
    public Map<String, Object> toMap()
    {
        // Optional values are written only when known: scan_count unless -1, is_shutter_closed
        // unless null, and battery only above -1, so 0 is written but -1 is not.
        Map<String, Object> map = new HashMap<>();
        map.put("serial", this.serial);
        map.put("model", this.model);
        map.put("batch", this.batch);

        if(this.scanCount != -1L)
            map.put("scan_count", this.scanCount);

        if(this.shutterClosed != null)
            map.put("is_shutter_closed", this.shutterClosed);

        if(this.battery > -1)
            map.put("battery", battery);

        if (this.gloss != null)
            map.put("gloss", this.gloss.toMap());

        if (this.wtNormalized != null) {
            JsonArray weights = new JsonArray();
            for (int i = 0; i < this.wtNormalized.length; ++i)
                weights.add(this.wtNormalized[i]);
            map.put("wt_normalized", weights);
        }

        if (this.wtSpectrum != null) {
            JsonArray spectra = new JsonArray();
            for (int i = 0; i < this.wtSpectrum.length; ++i)
                spectra.add(this.wtSpectrum[i]);
            map.put("wt_spectrum", spectra);
        }

        // raw_color goes in as the double array itself, while the weight arrays above are
        // converted to JsonArray.
        map.put("raw_color", this.rawColor);

        // SPECTROLESS mode writes D50 Lab for the 2 and 10 degree observers in place of start,
        // step and curve. SPECTRO mode writes the curve fields the JSON constructor reads back.
        if(scanMode == ScanMode.SPECTROLESS) {
            map.put("adjusted_lab", this.spectralCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toMap());
            map.put("adjusted_lab_10_degree", this.getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).toMap());
        } else {
            map.put("start", this.spectralCurve.getWavelengthStart());
            map.put("step", this.spectralCurve.getStep());
            map.put("curve", this.spectralCurve.getRawData());
        }

        List<Map<String, Object>> labMaps = new ArrayList<>();
        List<Map<String, Object>> curveMaps = new ArrayList<>();
        for (BatchedColor batchedColor : this.batchedColors) {
            // A batched color without a spectral curve is written as Lab. One with a curve is
            // written as a curve in SPECTRO mode and dropped in SPECTROLESS mode.
            if(batchedColor.getSpectralCurve() == null) {
                Map<String, Object> lab = new HashMap<>();
                lab.put("batch", batchedColor.getBatch());
                lab.put("lab", batchedColor.getLabColor().toMap());
                labMaps.add(lab);
            } else {
                if(scanMode == ScanMode.SPECTROLESS)
                    continue;

                Map<String, Object> curve = new HashMap<>();
                curve.put("batch", batchedColor.getBatch());
                curve.put("curve", batchedColor.getSpectralCurve().toMap());
                curveMaps.add(curve);
            }
        }

        // Both lists are always written, even when empty.
        map.put("batched_curves", curveMaps);
        map.put("batched_labs", labMaps);

        return map;
    }

    /**
     * The JSON constructor always uses SPECTRO; the field constructor takes the mode from its
     * caller.
     */
    enum ScanMode
    {
        SPECTROLESS, SPECTRO
    }
}
