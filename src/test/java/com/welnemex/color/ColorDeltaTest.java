/*
 * Checks ColorDelta's formulas: CIEDE2000 against reference pairs, and the 1976, 1994 and CMC
 * differences against one hand-worked pair of Labs.
 */
package com.welnemex.color;

import static com.welnemex.color.ColorDelta.Types.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorDeltaTest {
    /** Sharma, Wu and Dalal (2005), table 1, pairs 1, 7, 11, 13, 17 and 25. */
    @Test
    public void ciede2000MatchesSharmaPairs() {
        // Each row holds L, a and b of the first colour, then of the second, then the expected
        // difference.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644}};
        for (double[] p : pairs) {
            assertEquals(p[6], ColorDelta.delta2000(p[0], p[1], p[2], p[3], p[4], p[5]), 1e-4);
            // Swapping the colours must give the same value.
            assertEquals(p[6], ColorDelta.delta2000(p[3], p[4], p[5], p[0], p[1], p[2]), 1e-4);
        }
    }

    /** Worked by hand: dL -2, dC 0, dH² 10, C1 5, h1 53.13°. */
    @Test
    public void cie76Cie94AndCmcByHand() {
        Lab reference = new Lab(50, 3, 4, Illuminants.D50);
        Lab sample = new Lab(52, 0, 5, Illuminants.D50);
        // da -3, db 1 and dL 2 give √(4 + 9 + 1) = √14.
        assertEquals(Math.sqrt(14), reference.compare(DeltaE_1976, sample), 1e-9);
        // graphic arts: kL 1, SC 1.225, SH 1.075; textiles: kL 2, SH 1.07
        assertEquals(Math.sqrt(4 + 10 / (1.075 * 1.075)), reference.compare(Delta_1994_GraphicArts, sample), 1e-9);
        // dC is 0 since both chromas are 5, so graphic arts is √(4 + 10/SH²); kL 2 for textiles
        // halves dL, dropping the L term to 1.
        assertEquals(Math.sqrt(1 + 10 / (1.07 * 1.07)), reference.compare(DeltaE_1994_Textiles, sample), 1e-9);
        // SL 1.088313, SC 0.937390, F 0.497519, T 0.373050, SH 0.645001
        assertEquals(5.23585, reference.compare(DeltaCMC_1_1, sample), 1e-5);
        // Doubling the lightness weight for CMC 2:1 shrinks the L term, lowering the result from
        // 5.23585 to 4.98811.
        assertEquals(4.98811, reference.compare(DeltaCMC_2_1, sample), 1e-5);
        // the sample is adapted to the reference's illuminant first
        assertEquals(0, reference.compare(DeltaE2000, reference.toLab(Illuminants.D65)), 1e-3);
    }
}
