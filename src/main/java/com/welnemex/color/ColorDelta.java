/*
 * Computes the CIE76, CIE94, CMC l:c and CIEDE2000 color differences. Each formula has a LabColor
 * form that first brings the sample onto the reference's illuminant through adapt, then calls the
 * raw-number form with the reference as the first triple. The raw forms share the private helpers
 * sq and hue. CIE94 and CMC weight by the reference's chroma, so swapping their arguments can
 * change the result.
 */
package com.welnemex.color;

/**
 * Color differences between two Lab colors; the first is the reference (standard), the second
 * the sample. The LabColor forms adapt the sample to the reference's illuminant first.
 */
public final class ColorDelta {
    /** delta1994's application: 1 textiles, 2 graphic arts. */
    private static final int TEXTILES = 1;

    private ColorDelta() { }

    /**
     * Formula choices a caller names for LabColor.compare; the two CIE94 applications and CMC at
     * 1:1 and 2:1 are separate constants.
     */
    public enum Types {
        DeltaE_1976, Delta_1994_GraphicArts, DeltaE_1994_Textiles, DeltaCMC_1_1, DeltaCMC_2_1, DeltaE2000
    }

    public static double delta1976(LabColor reference, LabColor sample) {
        // Only the sample is adapted, so the reference's illuminant sets the space in which both
        // colors are compared.
        sample = adapt(reference, sample);
        return delta1976(reference.getL(), reference.getA(), reference.getB(), sample.getL(), sample.getA(), sample.getB());
    }

    public static double delta1976(double l1, double a1, double b1, double l2, double a2, double b2) {
        // Plain Euclidean distance in Lab; for example, (50, 0, 0) against (53, 4, 0) gives 5.
        return Math.sqrt(sq(l1 - l2) + sq(a1 - a2) + sq(b1 - b2));
    }

    /**
     * @param application 1 textiles, 2 graphic arts
     */
    public static double delta1994(int application, LabColor reference, LabColor sample) {
        sample = adapt(reference, sample);
        return delta1994(application, reference.getL(), reference.getA(), reference.getB(), sample.getL(), sample.getA(), sample.getB());
    }

    /**
     * CIE94 with kC = kH = 1: graphic arts use kL 1, K1 0.045, K2 0.015; textiles kL 2, K1 0.048,
     * K2 0.014.
     */
    public static double delta1994(int application, double l1, double a1, double b1, double l2, double a2, double b2) {
        // Any application value other than 1, including 2 or 0, gets the graphic arts constants.
        boolean textiles = application == TEXTILES;
        double kL = textiles ? 2 : 1;
        double k1 = textiles ? 0.048 : 0.045;
        double k2 = textiles ? 0.014 : 0.015;

        double c1 = Math.hypot(a1, b1);
        double dC = c1 - Math.hypot(a2, b2);
        // ΔH² is what remains of Δa² + Δb² after ΔC². Rounding can make it slightly negative for
        // near-equal hues, so it is clamped to keep it from subtracting from the sum.
        double dH2 = Math.max(0, sq(a1 - a2) + sq(b1 - b2) - sq(dC));
        // The chroma and hue weights use c1 alone, the reference's chroma.
        return Math.sqrt(sq((l1 - l2) / kL) + sq(dC / (1 + k1 * c1)) + dH2 / sq(1 + k2 * c1));
    }

    public static double deltaCMC(double lightness, double chroma, LabColor reference, LabColor sample) {
        sample = adapt(reference, sample);
        return deltaCMC(lightness, chroma, reference.getL(), reference.getA(), reference.getB(), sample.getL(), sample.getA(), sample.getB());
    }

    /**
     * CMC l:c, e.g. 2:1 for acceptability and 1:1 for perceptibility.
     */
    public static double deltaCMC(double lightness, double chroma, double l1, double a1, double b1, double l2, double a2, double b2) {
        // The reference chroma c1 drives every weight, so this measure is not symmetric.
        double c1 = Math.hypot(a1, b1);
        double dC = c1 - Math.hypot(a2, b2);
        double dH2 = Math.max(0, sq(a1 - a2) + sq(b1 - b2) - sq(dC));

        double h1 = hue(a1, b1);
        // Below L 16 the lightness weight is the fixed 0.511 of the CMC definition.
        double sl = l1 < 16 ? 0.511 : 0.040975 * l1 / (1 + 0.01765 * l1);
        double sc = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638;
        double f = Math.sqrt(Math.pow(c1, 4) / (Math.pow(c1, 4) + 1900));
        // Hue angles from 164 to 345 degrees use the 0.56 and 168 branch, and all others the 0.36
        // and 35 branch; for example, h1 = 200 takes the first.
        double t = h1 >= 164 && h1 <= 345
                ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168)))
                : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
        double sh = sc * (f * t + 1 - f);
        // lightness and chroma divide sl and sc, so larger values tolerate more difference; 2:1
        // quarters the squared lightness term compared with 1:1.
        return Math.sqrt(sq((l1 - l2) / (lightness * sl)) + sq(dC / (chroma * sc)) + dH2 / sq(sh));
    }

    public static double delta2000(LabColor reference, LabColor sample) {
        sample = adapt(reference, sample);
        return delta2000(reference.getL(), reference.getA(), reference.getB(), sample.getL(), sample.getA(), sample.getB());
    }

    /**
     * CIEDE2000 with kL = kC = kH = 1, after Sharma, Wu and Dalal (2005).
     */
    public static double delta2000(double l1, double a1, double b1, double l2, double a2, double b2) {
        // G, taken from the mean of the two unprimed chromas, stretches a* to correct the
        // near-neutral region, as CIEDE2000 defines it.
        double cBar7 = Math.pow((Math.hypot(a1, b1) + Math.hypot(a2, b2)) / 2, 7);
        double g = 0.5 * (1 - Math.sqrt(cBar7 / (cBar7 + Math.pow(25, 7))));
        double ap1 = (1 + g) * a1;
        double ap2 = (1 + g) * a2;
        double cp1 = Math.hypot(ap1, b1);
        double cp2 = Math.hypot(ap2, b2);
        double hp1 = hue(ap1, b1);
        double hp2 = hue(ap2, b2);
        // When either primed chroma is zero the hue is undefined. The hue difference then stays 0
        // and the mean hue is the plain sum, as CIEDE2000 prescribes.
        boolean chromatic = cp1 * cp2 != 0;

        double dh = 0;
        if (chromatic) {
            dh = hp2 - hp1;
            // Takes the shorter way round the hue circle; hp1 350 and hp2 10 give -340, which
            // becomes 20.
            if (dh > 180) dh -= 360;
            else if (dh < -180) dh += 360;
        }
        double dL = l2 - l1;
        double dC = cp2 - cp1;
        double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(Math.toRadians(dh / 2));

        double lBar = (l1 + l2) / 2;
        double cpBar = (cp1 + cp2) / 2;
        double hBar = hp1 + hp2;
        if (chromatic) {
            // Mean hue across the 0/360 seam: 350 and 10 sum to 360, which is not below 360, so
            // 360 is subtracted and the mean is 0 rather than 180.
            if (Math.abs(hp1 - hp2) > 180) hBar += hBar < 360 ? 360 : -360;
            hBar /= 2;
        }

        double t = 1 - 0.17 * Math.cos(Math.toRadians(hBar - 30)) + 0.24 * Math.cos(Math.toRadians(2 * hBar))
                + 0.32 * Math.cos(Math.toRadians(3 * hBar + 6)) - 0.20 * Math.cos(Math.toRadians(4 * hBar - 63));
        double dTheta = 30 * Math.exp(-sq((hBar - 275) / 25));
        double cpBar7 = Math.pow(cpBar, 7);
        double rc = 2 * Math.sqrt(cpBar7 / (cpBar7 + Math.pow(25, 7)));
        double sl = 1 + 0.015 * sq(lBar - 50) / Math.sqrt(20 + sq(lBar - 50));
        double sc = 1 + 0.045 * cpBar;
        double sh = 1 + 0.015 * cpBar * t;
        // The rotation term couples the chroma and hue differences for blues near 275 degrees.
        double rt = -Math.sin(Math.toRadians(2 * dTheta)) * rc;

        return Math.sqrt(sq(dL / sl) + sq(dC / sc) + sq(dH / sh) + rt * (dC / sc) * (dH / sh));
    }

    private static LabColor adapt(LabColor reference, LabColor sample) {
        // Compares enum constants; a sample already under the reference's illuminant is used as it
        // is.
        return sample.getIlluminant() == reference.getIlluminant() ? sample : sample.toLab(reference.getIlluminant());
    }

    // Hue angle in degrees within [0, 360).
    private static double hue(double a, double b) {
        // atan2 returns values in (-180, 180], and negatives move up by 360; for example, a 0 and
        // b -1 give -90, then 270.
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0 ? h + 360 : h;
    }

    private static double sq(double v) {
        return v * v;
    }
}
