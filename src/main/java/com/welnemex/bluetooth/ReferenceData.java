/*
 * Holds one device's reference tile values, filled by Gson from the keys "measured", "two_degree"
 * and "ten_degree", and corrects Lab readings with them. adapt picks the certified triple for the
 * requested observer and adds its offset from the measured triple to each channel.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.SerializedName;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.Objects;

/**
 * A device's Lab reading of its reference tile beside the tile's certified Lab for each observer.
 */
final class ReferenceData {
    double[] measured;
    @SerializedName("two_degree")
    double[] twoDegree;
    @SerializedName("ten_degree")
    double[] tenDegree;

    /**
     * Shifts a reading by the tile's certified-minus-measured difference for the observer. The
     * result keeps the reading's illuminant and takes the given observer.
     */
    Lab adapt(Lab lab, Observer observer) {
        // Any observer other than TEN_DEGREE takes the two degree values, and a missing array for
        // the chosen observer fails here with a NullPointerException. Example: measured L 50,
        // certified L 51 and a reading of L 60 give L 61.
        double[] certified = Objects.requireNonNull(observer == Observer.TEN_DEGREE ? tenDegree : twoDegree,
                "no reference for observer " + observer);
        return new Lab(lab.getL() + certified[0] - measured[0],
                lab.getA() + certified[1] - measured[1],
                lab.getB() + certified[2] - measured[2], lab.getIlluminant(), observer);
    }
}
