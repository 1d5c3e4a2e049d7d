/*
 * Checks the colour conversions against fixed values: RGB to Lab and hex, adaptation between D50
 * and D65, round trips from Lab to XYZ and LCH, and the white points that the illuminant and
 * observer tables give. Plain JUnit with no Android runtime.
 */
package com.welnemex.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reference values from the CIE formulas with the IEC 61966-2-1 sRGB matrix and Bradford adaptation. */
public class ColorConversionTest {
    /**
     * Compares L, a and b as one array, so a failure shows all three.
     */
    static void assertLab(double l, double a, double b, LabColor lab, double tolerance) {
        assertArrayEquals(new double[]{l, a, b}, new double[]{lab.getL(), lab.getA(), lab.getB()}, tolerance);
    }

    @Test
    public void srgbLabAndBradford() {
        Lab red = new RGB(0xFFFF0000).toLAB();
        assertEquals(Illuminants.D65, red.getIlluminant());
        assertLab(53.2408, 80.0925, 67.2032, red, 1e-3);
        assertLab(100, 0, 0, new RGB(0xFFFFFFFF).toLAB(), 1e-3);
        assertEquals("#FF0000", red.toHex());
        LabColor d50 = red.toLab(Illuminants.D50);
        assertLab(54.2917, 80.8124, 69.8851, d50, 2e-3);
        // Adapting back from D50 must return the D65 values within 2e-3.
        assertLab(53.2408, 80.0925, 67.2032, d50.toLab(Illuminants.D65), 2e-3);
        // toRGB adapts a D50 colour to sRGB's D65 first: the D50 white stays white
        assertEquals("#FFFFFF", new Lab(100, 0, 0, Illuminants.D50).toHex());
        // Mid grey goes through RGB to Lab, adaptation to D50 and back to an RGB int unchanged.
        assertEquals(0xFF808080, new RGB(0xFF808080).toLAB().toLab(Illuminants.D50).toColor());
    }

    @Test
    public void labXyzAndLchRoundTrips() {
        // above and below the 216/24389 cut-off
        for (Lab lab : new Lab[]{new Lab(60, 20, -30, Illuminants.D65, Observer.TEN_DEGREE), new Lab(5, 10, -10, Illuminants.D50)}) {
            // L 60 lies above the cut-off and L 5 below it, so both branches are tested; the
            // observer must also survive the round trip.
            XYZ xyz = lab.toXYZ();
            assertLab(lab.getL(), lab.getA(), lab.getB(), xyz.toLab(), 1e-9);
            assertEquals(lab.getObserverAngle(), xyz.toLab().getObserverAngle());
        }
        // L 50 gives f(Y) = (50 + 16) / 116 = 66/116, so Y = 100·(66/116)³ ≈ 18.42; with a and b
        // zero, X and Z are the D50 white point times that same Y.
        double y = 100 * Math.pow(66 / 116.0, 3); // L 50
        assertArrayEquals(new double[]{0.96422 * y, y, 0.82521 * y}, new Lab(50, 0, 0, Illuminants.D50).toXYZ().toArray(), 1e-9);
        LCH lch = new Lab(50, 0, -5, Illuminants.D50).toLCH();
        // a 0 and b -5 give chroma 5 and hue atan2(-5, 0) = -90°, reported as 270.
        assertArrayEquals(new double[]{50, 5, 270}, new double[]{lch.getLightness(), lch.getChroma(), lch.getHue()}, 1e-9);
        assertLab(50, 0, -5, lch.toLAB(), 1e-9);
    }

    /** ASTM E308 white points, and the illuminant and observer tables must sum to them. */
    @Test
    public void whitePointsMatchPublishedAndTables() {
        // Rows follow the loops' order: illuminant outer, observer inner.
        double[][] published = {{0.96422, 1, 0.82521}, {0.96720, 1, 0.81427}, {0.95047, 1, 1.08883}, {0.94811, 1, 1.07304}};
        int n = 0;
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                double[] white = published[n++];
                // Tolerance 0: the stored white points must match exactly.
                assertArrayEquals(white, XYZ.getWhitePointReference(observer, illuminant), 0);
                double[] sums = new double[3];
                // Each channel sums power times colour matching over 41 samples; dividing by the Y
                // sum scales Y to 1.
                for (int c = 0; c < 3; c++)
                    for (int i = 0; i < 41; i++) sums[c] += illuminant.spectralPower[i] * observer.colorMatching[c][i];
                assertArrayEquals(white, new double[]{sums[0] / sums[1], 1, sums[2] / sums[1]}, 1e-3);
            }
        }
    }
}
