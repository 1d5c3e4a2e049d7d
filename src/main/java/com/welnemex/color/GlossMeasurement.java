/*
 * Builds a gloss measurement either from server JSON or from a spectral scan plus device
 * calibration. The create path picks a gloss output format from the calibration and sends it to
 * one of two builders by its batch name. Each builder multiplies sense values by white-reference
 * values, runs the format's networks, derives an offset from ambient or gloss readings, and
 * evaluates the format's polynomial at the first network output. toMap writes the same keys that
 * the JSON constructor reads, so a map turned back into JSON can rebuild the object.
 */
package com.welnemex.color;

import android.util.Log;

import app.torvonex.ProductColorExporter;
import matrix.MatrixMath;

import com.google.gson.JsonObject;
import com.welnemex.Variable;
import com.welnemex.bluetooth.CalibrationData;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.bluetooth.spectro.SpectroModel.ModelInfo;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.StreamSupport;

public class GlossMeasurement {
    /**
     * Ambient sense values: in createGloss, after their white-tile correction; in createGlossV2,
     * as the scan gave them.
     */
    private final float[] senseValues;
    private final double[] glossCoefficients;
    private final double gloss;
    /**
     * Nullable; null when the scan or the server JSON has no such value.
     */
    private final Float fifthElement;

    /**
     * "sense_values", "gloss_coefficients" and "gloss" are read unconditionally; a missing "gloss"
     * makes get return null, so getAsDouble throws a NullPointerException.
     */
    public GlossMeasurement(JsonObject serverData) {
        senseValues = ProductColorExporter.toFloatArray(serverData.getAsJsonArray("sense_values"));
        glossCoefficients = ProductColorExporter.toDoubleArray(serverData.getAsJsonArray("gloss_coefficients"));
        gloss = serverData.get("gloss").getAsDouble();
        fifthElement = serverData.has("fifth_element") ? serverData.get("fifth_element").getAsFloat() : null;
    }

    private GlossMeasurement(float[] senseValues, double[] glossCoefficients, Float fifthElement, double gloss) {
        this.senseValues = senseValues;
        this.glossCoefficients = glossCoefficients;
        this.gloss = gloss;
        this.fifthElement = fifthElement;
    }

    /**
     * Coefficients run from the highest degree down, each term in powers of (x - angleOffset);
     * e.g. {2, 3, 1}, x = 5, offset = 3 gives 2·2² + 3·2 + 1 = 15. An empty array gives 0.
     */
    static double evaluatePolynomial(double[] coefficients, double x, double angleOffset) {
        double result = 0;

        for (int i = 0; i < coefficients.length; i++) {
            double coefficient = coefficients[i];
            int polynomialDegree = coefficients.length - (i + 1);
            result += coefficient * Math.pow(x - angleOffset, polynomialDegree);
        }
        // A NaN result, e.g. from a NaN offset, is reported as -100; infinite results pass through
        // unchanged.
        return Double.isNaN(result) ? -100 : result;
    }

    public static GlossMeasurement create(SpectralScanEvent scanEvent, CalibrationData calibration) {
        float[] ambientSenseValues = scanEvent.getAmbientSenseValues();
        // No ambient readings means no gloss, checked before any format lookup.
        if (ambientSenseValues == null) return null;

        // Sorted by ascending getPriority, so the format with the smallest priority number wins.
        var highestPriority = StreamSupport.stream(
                        SpectroInfo.requireOutputSpaces(calibration.getSpectroInfo()))
                .filter(ModelInfo::isGlossFormat)
                .sorted((lhs, rhs) -> lhs.getPriority() - rhs.getPriority())
                .findFirst();

        // Calibrations with no gloss format yield null rather than an exception.
        if (highestPriority.isEmpty()) return null;

        ModelInfo format = highestPriority.get();


        // Only the batches "gloss" and "gloss_v2" produce a measurement; any other gloss batch
        // returns null.
        switch (format.getBatch()) {
            case "gloss":
                return createGloss(scanEvent, calibration, format);
            case "gloss_v2":
                return createGlossV2(scanEvent, calibration, format);
            default:
                return null;
        }
    }

    static GlossMeasurement createGloss(SpectralScanEvent scanEvent, CalibrationData calibration, ModelInfo format) {
        var senseValues = scanEvent.getSenseValues();

        float[] ambientSenseValues = scanEvent.requireAmbientSenseValues();
        // The loop below indexes this array by sense-value position, so it must be at least as
        // long as senseValues.
        float[] whiteReferenceValues = format.applyWhiteReference(scanEvent.getSerial(), calibration.getWhiteReferenceValues(), false);

        var normalizedSenseValues = new float[senseValues.length];
        for (int i = 0; i < normalizedSenseValues.length; i++) {
            normalizedSenseValues[i] = senseValues[i] * whiteReferenceValues[i];
        }

        // Only element 0 of the network output is used, as the polynomial's x.
        var networkOutput = SpectroModel.runNetworks(
                Variable.instance().getConfiguration().getApplicationContext(),
                format.getNetworks(),
                normalizedSenseValues,
                null,
                0);

        var factoryWhiteReferenceValues = calibration.getAmbientWhiteReferenceValues();
        var fieldVerificationValues = Objects.requireNonNull(format.getVerificationFloats("white"), "missing white tile for gloss device data");

        // Rescales the ambient array in place, reading verification values from index
        // senseValues.length - 1 onward; e.g. 8 sense values and 2 ambient values read indices 7
        // and 8, so the white tile needs at least 9 entries.
        for (int i = 0; i < ambientSenseValues.length; i++) {
            ambientSenseValues[i] *= fieldVerificationValues[senseValues.length - 1 + i] / factoryWhiteReferenceValues[i];
        }

        var glossCoefficients = format.getCoefficients();
        // The corrected ambient values, reduced by MatrixMath.toScalar, become the polynomial's
        // offset.
        var gloss = evaluatePolynomial(glossCoefficients, networkOutput[0], MatrixMath.toScalar(ambientSenseValues));

        return new GlossMeasurement(
                ambientSenseValues,
                glossCoefficients,
                scanEvent.getAdditionalAmbientSenseValue(),
                gloss);
    }

    /**
     * Needs the additional ambient value, which serves as the measured gloss; without it the
     * result is null.
     */
    private static GlossMeasurement createGlossV2(SpectralScanEvent scanEvent, CalibrationData calibration, ModelInfo format) {
        if (scanEvent.getAdditionalAmbientSenseValue() == null)
            return null;

        float measuredGloss = format.normalizeGloss(scanEvent.getAdditionalAmbientSenseValue());
        float calibratedInternalGloss = format.normalizeGloss(calibration.getInternalGlossReference());

        Log.e("Variable-SDK", "GlossMeasurement.createV2 fieldCalibrationNormalizedGloss not implemented");

        // Scan and factory white reference are cut with the same slice arguments, so their
        // elements pair up index by index.
        var senseValues = MatrixMath.slice(scanEvent.getSenseValues(), 24, 8);
        var factoryWhiteReferenceValues = MatrixMath.slice(calibration.getWhiteReferenceValues(), 24, 8);

        var whiteReferenceValues = format.applyWhiteReference(scanEvent.getSerial(), factoryWhiteReferenceValues, false);

        var normalizedSenseValues = new float[whiteReferenceValues.length];
        for (int i = 0; i < normalizedSenseValues.length; i++) {
            normalizedSenseValues[i] = whiteReferenceValues[i] * senseValues[i];
        }

        var networkOutput = SpectroModel.runNetworks(
                Variable.instance().getConfiguration().getApplicationContext(),
                format.getNetworks(),
                normalizedSenseValues,
                null,
                0);

        var fieldVerificationValues = Objects.requireNonNull(format.getVerificationFloats("white"), "missing white tile for device package");

        var glossCoefficients = format.getCoefficients();
        // Scales measured gloss by the white tile's last value over the calibrated internal gloss;
        // e.g. 40 · (90 / 60) = 60. A zero calibrated value makes this infinite or NaN, and a NaN
        // polynomial result comes back as -100.
        var refinedNetworkOutputGlossValue = measuredGloss * (fieldVerificationValues[fieldVerificationValues.length - 1] / calibratedInternalGloss);


        var gloss = evaluatePolynomial(glossCoefficients, networkOutput[0], refinedNetworkOutputGlossValue);

        // Unlike createGloss, this stores the ambient values without any correction.
        return new GlossMeasurement(
                scanEvent.requireAmbientSenseValues(),
                glossCoefficients,
                scanEvent.getAdditionalAmbientSenseValue(),
                gloss);
    }

    public Float getFifthElement() {
        return this.fifthElement;
    }

    public double getGloss() {
        return gloss;
    }

    /**
     * Keys match the JSON constructor; "fifth_element" is left out when null, which the
     * constructor reads back as null.
     */
    public Map<String, Object> toMap() {
        var map = new HashMap<String, Object>();
        map.put("gloss", gloss);
        map.put("gloss_coefficients", glossCoefficients);
        map.put("sense_values", senseValues);
        if (fifthElement != null)
            map.put("fifth_element", fifthElement);

        return map;
    }

    public float[] getSenseValues() {
        return senseValues;
    }
}
