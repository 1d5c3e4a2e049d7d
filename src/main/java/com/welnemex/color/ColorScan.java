/*
 * Parses a stored scan JSON string into one of two implementations and sends raw recalculation on
 * to ColorScanUtility. Implementations supply adjusted Lab values, gloss, measurement mode,
 * spectral curve and a map form.
 */
package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.bluetooth.SpectroScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.search.ColorSearchTerm;

import java.util.Collection;
import java.util.Map;

public interface ColorScan extends ColorSearchTerm, Colorable {
    /**
     * Delegates entirely; results arrive through listener or errorListener rather than a return
     * value.
     */
    static void calculate(String serialNumber, String modelNumber, double[] rawColor, ColorScanUtility.OnReCalculationCompleteListener listener, OnErrorListener errorListener) {
        ColorScanUtility.recalculate(serialNumber, modelNumber, rawColor, listener, errorListener);
    }

    static ColorScan create(String scan) {
        JsonObject response = new Gson().fromJson(scan, JsonObject.class);
        // Any object carrying a "curve" key becomes a SpectroScan, whatever its other fields.
        if (response.has("curve")) {
            return new SpectroScan(response);
        }

        return new DefaultColorScan(response);
    }

    LabColor getAdjustedLabColor(Illuminants illuminant, Observer observerAngle);

    GlossMeasurement getGloss();

    ColorInstrument.MeasurementModes getMeasurementMode();

    String getModel();

    double[] getRawColor();

    SpectralCurve getSpectralCurve();

    Map<String, Object> toMap();

    <T extends BatchedColor> Collection<T> getBatchedColors();
}
