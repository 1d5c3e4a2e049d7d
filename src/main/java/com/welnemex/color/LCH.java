/*
 * Holds a CIE LCh color tagged with its illuminant and observer, converts it back to Lab and
 * carries it through an Android Parcel.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.Locale;

public class LCH implements Parcelable {

    public static final Creator<LCH> CREATOR = new Creator<LCH>() {
        @Override
        public LCH createFromParcel(Parcel in) {
            return new LCH(in);
        }

        @Override
        public LCH[] newArray(int size) {
            return new LCH[size];
        }
    };
    private final double chroma;
    private final double hue;
    private final double lightness;
    private final Illuminants illuminant;
    private final Observer observer;

    public LCH(double l, double c, double h, Illuminants illuminant, Observer observer) {
        this.lightness = l;
        this.chroma = c;
        this.hue = h;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    /**
     * Must read in the order writeToParcel writes: lightness, chroma, hue, then the illuminant and
     * observer ordinals.
     */
    private LCH(Parcel in) {
        this.lightness = in.readDouble();
        this.chroma = in.readDouble();
        this.hue = in.readDouble();
        // The ordinal indexes values(), so writer and reader must share the same enum constant
        // order.
        this.illuminant = Illuminants.values()[in.readInt()];
        this.observer = Observer.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * @return c component of CIE LCH color
     */
    public double getChroma() {
        return chroma;
    }

    /**
     * @return h component of CIE LCH color
     */
    public double getHue() {
        return hue;
    }

    /**
     * @return l component of CIE LCH color
     */
    public double getLightness() {
        return lightness;
    }

    /**
     * For L 50, C 10 and h 90, the result is a ≈ 0 and b = 10.
     */
    public Lab toLAB() {
        // hue is stored in degrees
        double hueRadians = Math.toRadians(hue);
        return new Lab(lightness, chroma * Math.cos(hueRadians), chroma * Math.sin(hueRadians), illuminant, observer);
    }

    public String toShortString() {
        // Rounds to at most two decimals and drops trailing zeros, so 12.50 prints as "12.5" and
        // 3.14159 as "3.14".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return decimalFormat.format(lightness)
                + ", " + decimalFormat.format(chroma)
                + ", " + decimalFormat.format(hue);
    }

    @Override
    public String toString() {
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format(Locale.getDefault(), "L: %.2f, c:%.2f, h:%.2f",
                this.lightness, this.chroma, this.hue);
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeDouble(lightness);
        dst.writeDouble(chroma);
        dst.writeDouble(hue);
        dst.writeInt(illuminant.ordinal());
        dst.writeInt(observer.ordinal());
    }
}
