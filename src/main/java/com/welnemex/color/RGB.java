/*
 * Represents an 8-bit color in a color space and converts it to Lab. toLAB linearizes each channel
 * with the space's transfer curve, multiplies by the space's RGB-to-XYZ matrix and hands the
 * result to XYZ. XYZ.toRGB uses the inverse matrix and encode for the way back. The only space is
 * sRGB with D65, whose matrices map linear RGB to XYZ with Y = 1 for white.
 */
package com.welnemex.color;

import java.util.Locale;

import matrix.MatrixMath;

/**
 * An 8-bit RGB color in a color space.
 */
public class RGB {
    private final int red;
    private final int green;
    private final int blue;
    private final ColorSpace colorSpace;

    /**
     * @param color ARGB color int in sRGB; alpha is ignored
     */
    public RGB(int color) {
        // Shifts and masks pull out each byte; 0xFF336699 gives red 0x33, green 0x66 and blue
        // 0x99.
        this((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, ColorSpace.sRGB);
    }

    public RGB(int red, int green, int blue, ColorSpace colorSpace) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.colorSpace = colorSpace;
    }

    /**
     * @return opaque ARGB color int
     */
    public int getColor() {
        // Channels must be 0–255 for the packing to hold, and the alpha byte is always FF.
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public String toHexString() {
        return String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue);
    }

    /**
     * Lab under the color space's illuminant with the two degree observer.
     */
    public Lab toLAB() {
        double[] linear = {colorSpace.decode(red), colorSpace.decode(green), colorSpace.decode(blue)};
        double[] xyz = MatrixMath.multiplyVector(colorSpace.toXYZ, linear);
        // Scaling by 100 puts XYZ on the 0–100 scale that XYZ.toLab expects; white 255, 255, 255
        // gives Y 100 and L 100.
        return new XYZ(xyz[0] * 100, xyz[1] * 100, xyz[2] * 100, colorSpace.illuminant, Observer.TWO_DEGREE).toLab();
    }

    public enum ColorSpace {
        // IEC 61966-2-1 primaries with the D65 white.
        sRGB(Illuminants.D65,
                new double[][]{
                        {0.4124564, 0.3575761, 0.1804375},
                        {0.2126729, 0.7151522, 0.0721750},
                        {0.0193339, 0.1191920, 0.9503041}},
                new double[][]{
                        {3.2404542, -1.5371385, -0.4985314},
                        {-0.9692660, 1.8760108, 0.0415560},
                        {0.0556434, -0.2040259, 1.0572252}});

        final Illuminants illuminant;
        final double[][] toXYZ;
        final double[][] fromXYZ;

        ColorSpace(Illuminants illuminant, double[][] toXYZ, double[][] fromXYZ) {
            this.illuminant = illuminant;
            this.toXYZ = toXYZ;
            this.fromXYZ = fromXYZ;
        }

        /**
         * 8-bit channel to linear light, 0 to 1.
         */
        double decode(int channel) {
            double c = channel / 255.0;
            // Example: channel 10 is 0.039, under the 0.04045 knee, so the linear segment gives
            // about 0.003.
            return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }

        /**
         * Linear light to an 8-bit channel, clipped to 0–255.
         */
        int encode(double linear) {
            double c = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
            // Clipping happens after encoding, so linear light below 0 or above 1 from
            // out-of-gamut XYZ becomes 0 or 255.
            return (int) Math.round(Math.max(0, Math.min(1, c)) * 255);
        }
    }
}
