/*
 * Holds one batch's sampled reflectance and turns it into XYZ and Lab. valueAt resamples the curve
 * at any wavelength. That lets toXYZ read it on the fixed 380–780 nm, 10 nm grid of the
 * Illuminants and Observer tables whatever the curve's own start and step, and lets average
 * combine curves sampled differently. Lab results come from XYZ.toLab, so they are relative to the
 * chosen illuminant's white.
 */
package com.welnemex.color;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reflectance curve (1.0 = perfect white) sampled from start in steps of step nanometres, for
 * one batch.
 */
public class SpectralCurve implements BatchedColor {
    // Wavelengths of the Illuminants and Observer tables.
    private static final int TABLE_START = 380;
    private static final int TABLE_STEP = 10;

    private final String batch;
    private final double[] rawData;
    private final int start;
    private final int step;

    public SpectralCurve(String batch, double[] curve, int start, int step) {
        this.batch = batch;
        // The array is kept as given, not copied, and getRawData hands out the same array.
        this.rawData = curve;
        this.start = start;
        this.step = step;
    }

    /**
     * Point by point mean on the first curve's wavelengths and batch; the others are read at those
     * wavelengths. Returns null for no curves.
     */
    public static SpectralCurve average(List<SpectralCurve> curves) {
        if (curves == null || curves.isEmpty()) {
            return null;
        }
        SpectralCurve first = curves.get(0);
        // The output length follows the first curve only; each mean point is built by adding value
        // divided by count for every curve.
        double[] mean = new double[first.rawData.length];
        for (SpectralCurve curve : curves) {
            for (int i = 0; i < mean.length; i++) {
                // Example: two curves reading 0.4 and 0.6 at a point give 0.2 + 0.3 = 0.5.
                mean[i] += curve.valueAt(first.start + i * first.step) / curves.size();
            }
        }
        return new SpectralCurve(first.batch, mean, first.start, first.step);
    }

    /**
     * Linear between samples; outside the measured range the end values hold (ASTM E308).
     */
    double valueAt(double wavelength) {
        double position = (wavelength - start) / step;
        // Example with start 400 and step 20: 380 gives position -1 and returns the first value,
        // and 410 gives 0.5, halfway between the first two samples.
        if (position <= 0) {
            return rawData[0];
        }
        if (position >= rawData.length - 1) {
            return rawData[rawData.length - 1];
        }
        int i = (int) position;
        double fraction = position - i;
        return rawData[i] * (1 - fraction) + rawData[i + 1] * fraction;
    }

    /**
     * Sums illuminant × color matching function × reflectance over 380–780 nm. Each weight set is
     * scaled so that a perfect white gives the illuminant's tabulated white point, as ASTM E308
     * does for its weighting tables.
     */
    public XYZ toXYZ(Illuminants illuminant, Observer observer) {
        double[] power = illuminant.spectralPower;
        double[] white = XYZ.getWhitePointReference(observer, illuminant);
        double[] xyz = new double[3];
        for (int c = 0; c < 3; c++) {
            double[] cmf = observer.colorMatching[c];
            double weights = 0;
            double sum = 0;
            // The loop length comes from the illuminant table's 41 entries, so each color matching
            // row must have at least as many.
            for (int i = 0; i < power.length; i++) {
                double weight = power[i] * cmf[i];
                weights += weight;
                sum += weight * valueAt(TABLE_START + i * TABLE_STEP);
            }
            // Dividing by the summed weights normalizes the result: a perfect white, with
            // reflectance 1 everywhere, gives sum equal to weights and so 100 × white, for example
            // Y = 100.
            xyz[c] = 100 * white[c] * sum / weights;
        }
        return new XYZ(xyz, illuminant, observer);
    }

    @Override
    public Lab toLab(Illuminants illuminant, Observer observer) {
        return toXYZ(illuminant, observer).toLab();
    }

    /**
     * D50 with the two degree observer.
     */
    @Override
    public LabColor getLabColor() {
        // Fixed to D50 and two degrees; other conditions need toLab.
        return toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return this;
    }

    @Override
    public String getBatch() {
        return batch;
    }

    public double[] getRawData() {
        return rawData;
    }

    public int getWavelengthStart() {
        return start;
    }

    public int getStep() {
        return step;
    }

    /**
     * The keys SpectroScan reads back for a batched curve: "curve", "start" and "step".
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The raw array goes in as it is, and LinkedHashMap keeps the curve, start, step order.
        map.put("curve", rawData);
        map.put("start", start);
        map.put("step", step);
        return map;
    }
}
