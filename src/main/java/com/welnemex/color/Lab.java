/*
 * Holds a CIE Lab color tagged with an illuminant and an observer. It is built from numbers,
 * arrays, several JSON layouts or a Parcel. It averages and compares colors through ColorDelta and
 * converts to LCH, XYZ, RGB, hex and a map. Changing the illuminant goes through XYZ, and a color
 * already under the target illuminant is returned as is.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Lab implements Parcelable, LabColor {
    public static final Creator<Lab> CREATOR = new Creator<Lab>() {
        @Override
        public Lab createFromParcel(Parcel in) {
            return new Lab(in);
        }

        @Override
        public Lab[] newArray(int size) {
            return new Lab[size];
        }
    };
    private final Illuminants illuminant;
    private final double aAxis;
    private final double bAxis;
    private final double lightness;
    private final Observer observer;

    /**
     * The observer defaults to TWO_DEGREE.
     */
    public Lab(double L, double a, double b, Illuminants illuminant) {
        this(L, a, b, illuminant, Observer.TWO_DEGREE);
    }

    public Lab(double L, double a, double b, Illuminants illuminant, Observer observer) {
        this.lightness = L;
        this.aAxis = a;
        this.bAxis = b;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    /**
     * Reads in the order writeToParcel writes: the three doubles, then the illuminant and observer
     * ordinals.
     */
    protected Lab(Parcel in) {
        this.lightness = in.readDouble();
        this.aAxis = in.readDouble();
        this.bAxis = in.readDouble();
        this.illuminant = Illuminants.values()[in.readInt()];
        this.observer = Observer.values()[in.readInt()];
    }

    /**
     * Three layouts are tried in order: d50L/d50a/d50b, with illuminant defaulting to D50 and
     * observer to TWO_DEGREE; a nested "lab" object, parsed recursively; otherwise plain L/a/b.
     */
    public Lab(JsonObject node) {
        if (node.has("d50L")) {
            lightness = node.get("d50L").getAsDouble();
            aAxis = node.get("d50a").getAsDouble();
            bAxis = node.get("d50b").getAsDouble();

            illuminant = node.has("illuminant") ? Illuminants.fromString(node.get("illuminant").getAsString()) : Illuminants.D50;
            observer = !node.has("observer") ?
                    Observer.TWO_DEGREE :
                    Observer.fromString(node.get("observer").getAsString());
        } else if (node.has("lab")) {
            Lab other = new Lab(node.getAsJsonObject("lab"));
            this.lightness = other.lightness;
            this.aAxis = other.aAxis;
            this.bAxis = other.bAxis;
            this.illuminant = other.illuminant;
            this.observer = other.observer;
        } else {
            // In this layout illuminant and observer are required; an absent key gives a
            // NullPointerException.
            lightness = node.get("L").getAsDouble();
            aAxis = node.get("a").getAsDouble();
            bAxis = node.get("b").getAsDouble();

            illuminant = Illuminants.fromString(node.get("illuminant").getAsString());
            observer = Observer.fromString(node.get("observer").getAsString());
        }
    }

    /**
     * Only the first three elements are read; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public Lab(double[] lab, Illuminants illuminant, Observer observer) {
        this(lab[0], lab[1], lab[2], illuminant, observer);
    }

    /**
     * other is first converted to this illuminant; the result keeps this color's observer. L 40
     * and L 60 average to 50.
     */
    public Lab average(LabColor other) {
        if (other.getIlluminant() != getIlluminant()) {
            other = other.toLab(this.illuminant);
        }
        return new Lab((other.getL() + lightness) / 2, (other.getA() + aAxis) / 2, (other.getB() + bAxis) / 2, illuminant, observer);
    }

    /**
     * Averages this color with every entry, dividing by others.size() + 1. This L 30 with others
     * 60 and 90 gives 60; an empty list returns this color's own values.
     */
    public Lab average(List<Lab> others) {
        double[] coordinates = new double[]{lightness, aAxis, bAxis};

        for (LabColor color : others) {
            if (color.getIlluminant() != getIlluminant()) {
                color = color.toLab(illuminant);
            }

            coordinates[0] += color.getL();
            coordinates[1] += color.getA();
            coordinates[2] += color.getB();
        }

        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] /= others.size() + 1;
        }

        return new Lab(coordinates, illuminant, observer);
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor other) {
        // Any type not listed falls through to CIEDE2000.
        switch (type) {
            case DeltaCMC_1_1:
                return ColorDelta.deltaCMC(1, 1, this, other);
            case DeltaCMC_2_1:
                return ColorDelta.deltaCMC(2, 1, this, other);
            case DeltaE_1976:
                return ColorDelta.delta1976(this, other);
            case Delta_1994_GraphicArts:
                return ColorDelta.delta1994(2, this, other);
            case DeltaE_1994_Textiles:
                return ColorDelta.delta1994(1, this, other);
            default:
                return ColorDelta.delta2000(this, other);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return a component of CIE Lab color
     */
    @Override
    public double getA() {
        return aAxis;
    }

    /**
     * @return b component of CIE Lab color
     */
    @Override
    public double getB() {
        return bAxis;
    }

    @Override
    public Illuminants getIlluminant() {
        return illuminant;
    }

    /**
     * @return l component of CIE Lab color
     */
    @Override
    public double getL() {
        return lightness;
    }

    @Override
    public Observer getObserverAngle() {
        return observer;
    }

    public double[] toArray() {
        return new double[]{lightness, aAxis, bAxis};
    }

    @Override
    public int toColor() {
        // Goes through XYZ to sRGB.
        return toRGB(RGB.ColorSpace.sRGB).getColor();
    }

    @Override
    public String toHex() {
        return toRGB(RGB.ColorSpace.sRGB).toHexString();
    }

    public LCH toLCH() {
        // Chroma is the length of (a, b); hue comes from atan2 in radians and is turned into
        // degrees in [0, 360). For a = 0 and b = -5, atan2 gives -90°, wrapped to 270.
        double c = Math.sqrt(aAxis * aAxis + bAxis * bAxis);
        double h = Math.atan2(bAxis, aAxis);

        if (c > 0) {
            h = h / Math.PI * 180;
        } else {
            // With a and b both 0 the angle is 0, giving 360 here, which the check below wraps to
            // 0.
            h = 360 - Math.abs(h) / Math.PI * 180;
        }

        if (h < 0) {
            h += 360;
        } else if (h >= 360) {
            h -= 360;
        }

        return new LCH(lightness, c, h, illuminant, observer);
    }

    @Override
    public LabColor toLab(Illuminants target) {
        // Returns this same instance, not a copy.
        if (this.illuminant == target) {
            return this;
        }

        // Converts to XYZ, changes the illuminant there, then converts back to Lab.
        XYZ xyz = this.toXYZ();
        return xyz.toXYZ(target).toLab();
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // These keys are the ones the plain-layout branch of the JSON constructor reads.
        map.put("L", lightness);
        map.put("a", aAxis);
        map.put("b", bAxis);
        map.put("observer", observer.name());
        map.put("illuminant", illuminant.toString());
        return map;
    }

    public RGB toRGB(RGB.ColorSpace colorSpace) {
        return toXYZ().toRGB(colorSpace);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "L:%.5f a:%.5f b:%.5f (%s %s)", this.lightness, this.aAxis, this.bAxis, this.illuminant.toString(), observer.toString());
    }

    /**
     * @return XYZ colors
     */
    public XYZ toXYZ() {
        // These are the CIE f values: f_y = (L + 16) / 116, with a and b offsetting it by a/500
        // and -b/200.
        double Y = (lightness + 16.0) / 116.0;
        double X = aAxis / 500.0 + Y;
        double Z = Y - bAxis / 200.0;

        // The reference white is scaled to the 0 to 100 range of the output.
        double[] whitePoint = XYZ.getWhitePointReference(this.observer, this.illuminant);

        for (int i = 0; i < whitePoint.length; i++) {
            whitePoint[i] = whitePoint[i] * 100;
        }

        // 0.008856... is the CIE epsilon (216/24389) and 903.296... is kappa (24389/27); below
        // epsilon the linear branch replaces the cube. For L = 50, f_y ≈ 0.569 and Y ≈ 0.184, so
        // the output Y is about 18.4 for a white Y of 100.
        X = Math.pow(X, 3) > 0.008856451679035631 ? Math.pow(X, 3) : (X * 116 - 16) / 903.2962962962963;
        // L > 8 is the same cutoff as kappa times epsilon, applied to L directly.
        Y = lightness > (8.0) ? Math.pow(((lightness + 16) / 116), 3) : lightness / 903.2962962962963;
        Z = Math.pow(Z, 3) > 0.008856451679035631 ? Math.pow(Z, 3) : (Z * 116 - 16) / 903.2962962962963;

        return new XYZ(X * whitePoint[0], Y * whitePoint[1], Z * whitePoint[2], this.illuminant, this.observer);
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // The order must match the Parcel constructor: L, a, b, then the illuminant and observer
        // ordinals.
        dst.writeDouble(lightness);
        dst.writeDouble(aAxis);
        dst.writeDouble(bAxis);
        dst.writeInt(illuminant.ordinal());
        dst.writeInt(observer.ordinal());
    }
}
