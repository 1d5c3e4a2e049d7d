/*
 * Holds an XYZ triple with its illuminant and observer and converts it to Lab, to another
 * illuminant and to RGB. All white points come from Illuminants on a Y = 1 scale, so conversions
 * divide the 0–100 components by white × 100. Illuminant changes go through the Bradford matrix
 * built by adaptationMatrix, which toXYZ, toRGB and d50XYZ2CustomIlluminant share.
 */
package com.welnemex.color;

import matrix.MatrixMath;

/**
 * CIE XYZ on the 0–100 scale (Y = 100 for the white), with its illuminant and observer.
 */
public class XYZ {
    // Bradford cone-response matrix and its inverse.
    private static final double[][] BRADFORD = {
            {0.8951, 0.2664, -0.1614},
            {-0.7502, 1.7135, 0.0367},
            {0.0389, -0.0685, 1.0296}};
    private static final double[][] BRADFORD_INVERSE = {
            {0.9869929, -0.1470543, 0.1599627},
            {0.4323053, 0.5183603, 0.0492912},
            {-0.0085287, 0.0400428, 0.9684867}};

    private final double x;
    private final double y;
    private final double z;
    private final Illuminants illuminant;
    private final Observer observer;

    public XYZ(double x, double y, double z, Illuminants illuminant, Observer observer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    /**
     * Reads the first three entries.
     */
    public XYZ(double[] xyz, Illuminants illuminant, Observer observer) {
        this(xyz[0], xyz[1], xyz[2], illuminant, observer);
    }

    /**
     * @return a new array with the white point of the illuminant for the observer, Y = 1
     */
    public static double[] getWhitePointReference(Observer observer, Illuminants illuminant) {
        return illuminant.getWhitePoint(observer);
    }

    /**
     * Bradford transform that maps colors seen under srcWhite to dstWhite. Both whites must be on
     * the same scale.
     */
    static double[][] adaptationMatrix(double[] srcWhite, double[] dstWhite) {
        // Both whites move into cone space, where the diagonal scales each cone response from
        // source to destination before the inverse returns to XYZ.
        double[] src = MatrixMath.multiplyVector(BRADFORD, srcWhite);
        double[] dst = MatrixMath.multiplyVector(BRADFORD, dstWhite);
        double[][] scale = {
                {dst[0] / src[0], 0, 0},
                {0, dst[1] / src[1], 0},
                {0, 0, dst[2] / src[2]}};
        // Order matters: a vector is multiplied by BRADFORD first, so the product is the inverse
        // times the scale times BRADFORD. Equal whites give a diagonal of ones and a matrix close
        // to the identity.
        return MatrixMath.multiply(MatrixMath.multiply(BRADFORD_INVERSE, scale), BRADFORD);
    }

    /**
     * Adapts the first patchCount rows of a matrix of D50 (2°) XYZ values, one patch a row in its
     * first three columns, to the custom white (Y = 1) with Bradford. The result has patchCount
     * rows of three columns, on the input's scale.
     */
    public static double[][] d50XYZ2CustomIlluminant(double[][] d50XYZ, int patchCount, double[] white) {
        // The source white is always D50 at two degrees, so the rows must hold D50 values; the
        // target white is used as given.
        double[][] adaptation = adaptationMatrix(Illuminants.D50.getWhitePoint(Observer.TWO_DEGREE), white);
        // Rows beyond patchCount and columns beyond the third are ignored, and a patchCount above
        // the row count throws.
        double[][] result = new double[patchCount][];
        for (int i = 0; i < patchCount; i++) {
            result[i] = MatrixMath.multiplyVector(adaptation, new double[]{d50XYZ[i][0], d50XYZ[i][1], d50XYZ[i][2]});
        }
        return result;
    }

    public double[] toArray() {
        return new double[]{x, y, z};
    }

    /**
     * Bradford chromatic adaptation to the target illuminant; the observer stays. The same
     * illuminant returns this instance.
     */
    public XYZ toXYZ(Illuminants target) {
        if (target == illuminant) {
            // The same illuminant skips the matrix and returns this, so callers may get the same
            // object back.
            return this;
        }
        // Both whites use this color's observer, which the result keeps.
        double[][] adaptation = adaptationMatrix(illuminant.getWhitePoint(observer), target.getWhitePoint(observer));
        return new XYZ(MatrixMath.multiplyVector(adaptation, toArray()), target, observer);
    }

    /**
     * CIE Lab against this illuminant's white, the inverse of Lab.toXYZ.
     */
    public Lab toLab() {
        double[] white = getWhitePointReference(observer, illuminant);
        // Normalizes against the white scaled to 100; for example, y 100 on a Y = 1 white gives fy
        // = 1, so L = 116 − 16 = 100.
        double fx = labCompress(x / (white[0] * 100));
        double fy = labCompress(y / (white[1] * 100));
        double fz = labCompress(z / (white[2] * 100));
        return new Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz), illuminant, observer);
    }

    /**
     * Adapts to the color space's white first. Channels outside the gamut are clipped.
     */
    public RGB toRGB(RGB.ColorSpace colorSpace) {
        // Adapting first means the space's matrix, built for its own white, sees values under that
        // white.
        XYZ adapted = toXYZ(colorSpace.illuminant);
        // Dividing by 100 puts XYZ on the Y = 1 scale that the fromXYZ matrix expects.
        double[] linear = MatrixMath.multiplyVector(colorSpace.fromXYZ, new double[]{adapted.x / 100, adapted.y / 100, adapted.z / 100});
        return new RGB(colorSpace.encode(linear[0]), colorSpace.encode(linear[1]), colorSpace.encode(linear[2]), colorSpace);
    }

    // 216/24389 and 24389/27, the same constants Lab.toXYZ uses.
    private static double labCompress(double t) {
        // Above the threshold the cube root is used; below it a linear segment meets the root
        // smoothly and avoids its steep slope near zero.
        return t > 0.008856451679035631 ? Math.cbrt(t) : (903.2962962962963 * t + 16) / 116;
    }
}
