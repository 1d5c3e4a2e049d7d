/*
 * Checks that reflectance curves give the expected CIE Lab colours under every illuminant and
 * observer. Flat curves give neutral white and grey, shaped curves give red and blue hues, and 20
 * nm sampling matches 10 nm sampling. The curve helper samples a lambda at evenly spaced
 * wavelengths, so each case states reflectance only as a function of nanometres.
 */
package com.welnemex.color;

import static com.welnemex.color.ColorConversionTest.assertLab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SpectralCurveTest {
    /**
     * Samples reflectance at start, start + step and so on for count points; curve(380, 10, 41, f)
     * covers 380 to 780 nm.
     */
    static SpectralCurve curve(int start, int step, int count, java.util.function.IntToDoubleFunction reflectance) {
        double[] values = new double[count];
        for (int i = 0; i < count; i++) values[i] = reflectance.applyAsDouble(start + i * step);
        return new SpectralCurve("b", values, start, step);
    }

    @Test
    public void flatSpectraGiveWhiteAndGreyForEveryIlluminantAndObserver() {
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                assertLab(100, 0, 0, curve(380, 400, 2, nm -> 1).toLab(illuminant, observer), 1e-9);
                // 400–700 nm only: the end values hold outside it
                Lab grey = curve(400, 10, 31, nm -> 0.5).toLab(illuminant, observer);
                // Reflecting half at every wavelength gives Y/Yn = 0.5, so L* = 116 * cbrt(0.5) -
                // 16 ≈ 76.0693, with a* and b* zero for a neutral curve.
                assertLab(76.0693, 0, 0, grey, 1e-4);
                assertEquals(illuminant, grey.getIlluminant());
                assertEquals(observer, grey.getObserverAngle());
                // Curves of 0.2 every 10 nm and 0.8 every 20 nm must average to that same 0.5
                // grey.
                SpectralCurve mean = SpectralCurve.average(Arrays.asList(curve(380, 10, 41, nm -> 0.2), curve(380, 20, 21, nm -> 0.8)));
                assertLab(76.0693, 0, 0, mean.toLab(illuminant, observer), 1e-4);
            }
        }
    }

    @Test
    public void shapedSpectraGiveTheirHues() {
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                Lab red = curve(380, 10, 41, nm -> nm >= 600 ? 0.8 : 0.05).toLab(illuminant, observer);
                assertTrue(red.toString(), red.getA() > 30 && red.getB() > 0);
                Lab blue = curve(380, 10, 41, nm -> nm <= 480 ? 0.8 : 0.05).toLab(illuminant, observer);
                assertTrue(blue.toString(), blue.getB() < -30);
                // a ramp read at 20 nm is interpolated to the same colour as at 10 nm
                Lab coarse = curve(380, 20, 21, nm -> (nm - 380) / 400.0).toLab(illuminant, observer);
                Lab fine = curve(380, 10, 41, nm -> (nm - 380) / 400.0).toLab(illuminant, observer);
                assertLab(fine.getL(), fine.getA(), fine.getB(), coarse, 1e-9);
            }
        }
        assertLab(76.0693, 0, 0, curve(380, 400, 2, nm -> 0.5).getLabColor(), 1e-4);
    }
}
