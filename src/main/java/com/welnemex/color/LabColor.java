/*
 * Abstraction of a Lab color with its illuminant and observer, plus a factory that builds the
 * concrete Lab from a plain map.
 */
package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

public interface LabColor extends Colorable {

    /**
     * Reads the layouts the Lab JSON constructor reads (the keys of toMap, "d50L/d50a/d50b" or a
     * nested "lab"). A missing illuminant or observer defaults to D50 and two degrees.
     */
    static LabColor create(Map<String, Object> data) {
        // Round-trips the map through Gson to reuse the Lab JSON constructor; nested maps and
        // arrays become JSON objects and arrays.
        JsonObject json = new Gson().toJsonTree(data).getAsJsonObject();
        // Fills in only keys that are absent, so a stored illuminant or observer always wins over
        // the defaults.
        if (!json.has("illuminant"))
            json.addProperty("illuminant", Illuminants.D50.name());
        if (!json.has("observer"))
            json.addProperty("observer", Observer.TWO_DEGREE.name());
        return new Lab(json);
    }

    double getL();

    double getA();

    double getB();

    Illuminants getIlluminant();

    Observer getObserverAngle();

    double compare(ColorDelta.Types type, LabColor other);

    /**
     * Chromatic adaptation to the target illuminant; the observer stays.
     */
    LabColor toLab(Illuminants target);

    Map<String, Object> toMap();
}
