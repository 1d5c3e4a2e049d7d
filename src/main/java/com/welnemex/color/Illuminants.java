/*
 * Stores, for each illuminant, the two white points and the 41-entry relative power table covering
 * 380 to 780 nm in 10 nm steps. XYZ and Lab conversions read the white points through
 * getWhitePoint. SpectralCurve.toXYZ reads spectralPower directly and indexes it in step with the
 * observer's color matching table.
 */
package com.welnemex.color;

import java.util.Locale;

/**
 * CIE standard illuminants. Each holds its white point (Y = 1) for both observers, as ASTM E308
 * tabulates it, and its CIE relative spectral power from 380 to 780 nm in 10 nm steps.
 * Parcels carry the ordinal, so keep the order.
 */
public enum Illuminants {
    D50(new double[]{0.96422, 1.0, 0.82521}, new double[]{0.96720, 1.0, 0.81427}, new double[]{
            24.49, 29.87, 49.31, 56.51, 60.03, 57.82, 74.82, 87.25, 90.61, 91.37, 95.11,
            91.96, 95.72, 96.61, 97.13, 102.10, 100.75, 102.32, 100.00, 97.74, 98.92, 93.50,
            97.69, 99.27, 99.04, 95.72, 98.86, 95.67, 98.19, 103.00, 99.13, 87.38, 91.60,
            92.89, 76.85, 86.51, 92.58, 78.23, 57.69, 82.92, 78.27}),
    D65(new double[]{0.95047, 1.0, 1.08883}, new double[]{0.94811, 1.0, 1.07304}, new double[]{
            49.9755, 54.6482, 82.7549, 91.4860, 93.4318, 86.6823, 104.865, 117.008, 117.812, 114.861, 115.923,
            108.811, 109.354, 107.802, 104.790, 107.689, 104.405, 104.046, 100.000, 96.3342, 95.7880, 88.6856,
            90.0062, 89.5991, 87.6987, 83.2886, 83.6992, 80.0268, 80.2146, 82.2778, 78.2842, 69.7213, 71.6091,
            74.3490, 61.6040, 69.8856, 75.0870, 63.5927, 46.4182, 66.8054, 63.3828});

    private final double[] white2;
    private final double[] white10;
    /**
     * Package-private and not copied, so readers must not change it; index i stands for 380 + 10·i
     * nm.
     */
    final double[] spectralPower;

    Illuminants(double[] white2, double[] white10, double[] spectralPower) {
        this.white2 = white2;
        this.white10 = white10;
        this.spectralPower = spectralPower;
    }

    /**
     * Accepts the constant name in any case, e.g. "d65".
     */
    public static Illuminants fromString(String name) {
        // Surrounding spaces are trimmed; a name matching no constant makes valueOf throw
        // IllegalArgumentException, and a null name fails at trim.
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * @return a new array holding the white point, Y = 1
     */
    double[] getWhitePoint(Observer observer) {
        // Any observer other than TEN_DEGREE gets the two degree white, and the clone keeps
        // callers from altering the enum's arrays.
        return (observer == Observer.TEN_DEGREE ? white10 : white2).clone();
    }
}
