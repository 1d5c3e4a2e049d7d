/*
 * Checks that ColorScan.create returns a SpectroScan when the JSON has a curve and a
 * DefaultColorScan when it does not, and how each answers for its Labs. The test JSON is written
 * with single quotes, which create turns into double quotes.
 */
package com.welnemex.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welnemex.bluetooth.SpectroScan;

import java.util.List;

import org.junit.Test;

public class ColorScanTest {
    /**
     * Two batched Labs, both under D65 and the ten-degree observer; b1 shares the spectro scan's
     * batch.
     */
    private static final String LABS = "'batched_labs':[{'batch':'b1','L':1,'a':0,'b':0,'illuminant':'D65','observer':'TEN_DEGREE'},"
            + "{'batch':'b2','L':40,'a':1,'b':2,'illuminant':'D65','observer':'TEN_DEGREE'}]";

    private static ColorScan create(String json) {
        // Replaces every single quote, so the test strings can't hold one as data.
        return ColorScan.create(json.replace('\'', '"'));
    }

    @Test
    public void aScanWithACurveIsASpectroScan() {
        // Start 400 and step 100 put the four samples at 400, 500, 600 and 700.
        ColorScan scan = create("{'serial':'S1','model':'11.0','batch':'b1','start':400,'step':100,'raw_color':[1,2],"
                + "'curve':[0.5,0.5,0.5,0.5]," + LABS + "}");
        assertTrue(scan instanceof SpectroScan);
        assertEquals("11.0", scan.getModel());
        assertArrayEquals(new double[]{1, 2}, scan.getRawColor(), 0);
        assertArrayEquals(new double[]{0.5, 0.5, 0.5, 0.5}, scan.getSpectralCurve().getRawData(), 0);
        // A flat 0.5 reflectance gives Y at half of white, so L = 116·0.5^(1/3) − 16 ≈ 76.07.
        assertEquals(76.0693, scan.getAdjustedLabColor().getL(), 1e-4);
        // its own batch comes from the curve, the b1 entry is skipped
        List<BatchedLabColor> labs = scan.getBatchedLabColors(Illuminants.D65, Observer.TEN_DEGREE);
        assertEquals(2, labs.size());
        assertEquals("b1", labs.get(0).getBatch());
        // The b1 entry's L of 1 is replaced by the curve's 76.0693.
        assertEquals(76.0693, labs.get(0).getL(), 1e-4);
        assertEquals("b2", labs.get(1).getBatch());
        assertEquals(40, labs.get(1).getL(), 0);
    }

    @Test
    public void aScanWithoutACurveIsADefaultColorScan() {
        ColorScan scan = create("{'model':'5.0','raw_color':[3],'adjusted_lab':{'L':50,'a':10,'b':-10,'illuminant':'D50','observer':'TWO_DEGREE'},"
                + "'adjusted_lab_10_degree':{'d50L':51,'d50a':11,'d50b':-11,'observer':'TEN_DEGREE'}," + LABS + "}");
        assertTrue(scan instanceof DefaultColorScan);
        assertNull(scan.getSpectralCurve());
        assertEquals("5.0", scan.getModel());
        assertArrayEquals(new double[]{3}, scan.getRawColor(), 0);
        assertEquals(50, scan.getAdjustedLabColor().getL(), 0);
        // The ten-degree D50 Lab is read from adjusted_lab_10_degree, whose keys are d50L, d50a
        // and d50b.
        assertEquals(51, scan.getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).getL(), 0);
        assertEquals(Observer.TEN_DEGREE, scan.getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).getObserverAngle());
        // The two-degree request returns adjusted_lab.
        assertEquals(50, scan.getAdjustedLabColor(Illuminants.D50, Observer.TWO_DEGREE).getL(), 0);
        List<BatchedLabColor> labs = scan.getBatchedLabColors(Illuminants.D65, Observer.TEN_DEGREE);
        assertEquals(2, labs.size());
        // The second entry keeps its stored L of 40.
        assertEquals(40, labs.get(1).getL(), 0);
        // no conversion between observers
        assertTrue(scan.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).isEmpty());
    }
}
