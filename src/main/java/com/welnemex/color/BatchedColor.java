/*
 * Common view of a batch's color that lets callers get Lab whether the color is stored as Lab or
 * as a spectral curve, which only curve holders expose.
 */
package com.welnemex.color;

/**
 * A color measured or corrected for one batch, held either as Lab or as a spectral curve.
 */
public interface BatchedColor {
    String getBatch();

    /**
     * @return the color under the illuminant and observer, or null when it cannot be given for
     * that observer
     */
    LabColor toLab(Illuminants illuminant, Observer observer);

    LabColor getLabColor();

    /**
     * @return the curve, or null for a color held as Lab
     */
    SpectralCurve getSpectralCurve();
}
