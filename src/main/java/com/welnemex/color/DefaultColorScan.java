/*
 * Rebuilds a scan that has no spectral curve from a Gson JsonObject and serves it through the
 * ColorScan accessors. The constructor reads every field once, and afterwards only the batched
 * list holds entries, all of them NamedLabColor. The color accessors pick the stored 2 or 10
 * degree Lab and adapt it to the requested illuminant. toMap writes the same keys back, so the map
 * can be turned into JSON and read again.
 */
package com.welnemex.color;

import app.torvonex.ProductColorExporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scan without a spectral curve read back from its map form (the keys that
 * BluetoothColorReading.toMap and a spectroless SpectroScan.toMap write). "adjusted_lab" is
 * required; the rest are optional.
 */
public class DefaultColorScan implements ColorScan {
    private final String model;
    private final String batch;
    private final String serial;
    private final double[] rawColor;
    private final float battery;
    private final LabColor adjustedLab;
    private final LabColor adjustedLab10Degree;
    private final GlossMeasurement gloss;
    private final List<BatchedLabColor> batchedColors = new ArrayList<>();

    public DefaultColorScan(JsonObject json) {
        // Absent keys leave model, batch and serial null; a null model later makes
        // getMeasurementMode return null.
        model = json.has("model") ? json.get("model").getAsString() : null;
        batch = json.has("batch") ? json.get("batch").getAsString() : null;
        serial = json.has("serial") ? json.get("serial").getAsString() : null;
        // A missing raw color gives an empty array rather than null, so callers can always read
        // its length.
        rawColor = json.has("raw_color") ? ProductColorExporter.toDoubleArray(json.getAsJsonArray("raw_color")) : new double[0];
        // -1 marks an unknown battery, as in BluetoothColorReading.
        battery = json.has("battery") ? json.get("battery").getAsFloat() : -1f;
        // Read without a has check, unlike the other keys, so every stored scan must carry it.
        adjustedLab = new Lab(json.getAsJsonObject("adjusted_lab"));
        adjustedLab10Degree = json.has("adjusted_lab_10_degree") ? new Lab(json.getAsJsonObject("adjusted_lab_10_degree")) : null;
        gloss = json.has("gloss") ? new GlossMeasurement(json.getAsJsonObject("gloss")) : null;

        if (json.has("batched_labs")) {
            JsonArray colors = json.getAsJsonArray("batched_labs");
            for (int i = 0; i < colors.size(); i++) {
                JsonObject entry = colors.get(i).getAsJsonObject();
                // Each entry holds its batch name beside the Lab values, which the Lab JSON
                // constructor reads from the same object, including the nested "lab" that toMap
                // writes.
                batchedColors.add(new NamedLabColor(entry.get("batch").getAsString(), new Lab(entry)));
            }
        }
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLab;
    }

    /**
     * The 10 degree Lab when asked for and present, otherwise the 2 degree one.
     */
    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observerAngle) {
        // Example: asking for TEN_DEGREE on a scan stored only at two degrees returns the two
        // degree Lab, which keeps its two degree observer.
        LabColor lab = observerAngle == Observer.TEN_DEGREE && adjustedLab10Degree != null ? adjustedLab10Degree : adjustedLab;
        return lab.toLab(illuminant);
    }

    /**
     * Batched colors held for the observer, adapted to the illuminant.
     */
    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        List<BatchedLabColor> colors = new ArrayList<>();
        for (BatchedLabColor color : batchedColors) {
            // NamedLabColor.toLab gives null when the stored observer differs, so entries for the
            // other observer are dropped and the list may be empty.
            LabColor lab = color.toLab(illuminant, observer);
            if (lab != null)
                colors.add(new NamedLabColor(color.getBatch(), lab));
        }
        return colors;
    }

    @Override
    public <T extends BatchedColor> Collection<T> getBatchedColors() {
        // Unchecked: the list holds NamedLabColor.
        return (Collection<T>) (Collection) batchedColors;
    }

    @Override
    public GlossMeasurement getGloss() {
        return gloss;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        // serial may still be null here and is passed on as read.
        return model == null ? null : ColorScanUtility.parseMeasurementMode(serial, model);
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public double[] getRawColor() {
        return rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return null;
    }

    @Override
    public int toColor() {
        return adjustedLab.toColor();
    }

    @Override
    public String toHex() {
        return adjustedLab.toHex();
    }

    /**
     * Writes the keys the constructor reads.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<>();
        data.put("model", model);
        data.put("batch", batch);
        data.put("serial", serial);
        // Stored as the array itself; a scan without raw color writes an empty array, so the key
        // is always present.
        data.put("raw_color", rawColor);
        data.put("adjusted_lab", adjustedLab.toMap());
        if (adjustedLab10Degree != null)
            data.put("adjusted_lab_10_degree", adjustedLab10Degree.toMap());
        // -1 means no battery value was read, so the key is left out and a reload gives -1 again.
        if (battery != -1)
            data.put("battery", battery);
        if (gloss != null)
            data.put("gloss", gloss.toMap());

        List<Map<String, Object>> batchedList = new ArrayList<>();
        for (BatchedLabColor color : batchedColors) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("batch", color.getBatch());
            // Nested under "lab" beside "batch", the layout the constructor reads back.
            entry.put("lab", color.getLabColor().toMap());
            batchedList.add(entry);
        }
        // Written even when empty, so a reload gets an empty list.
        data.put("batched_labs", batchedList);
        return data;
    }
}
