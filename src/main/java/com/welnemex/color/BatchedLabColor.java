package com.welnemex.color;

import java.util.Map;

public interface BatchedLabColor extends Colorable, BatchedColor {


    /**
     * Expects a "batch" entry and a "lab" entry holding a map. A missing batch throws
     * NullPointerException, and the map cast is unchecked.
     */
    static BatchedLabColor create(Map<String, Object> data) {
        return new NamedLabColor(
                data.get("batch").toString(),
                LabColor.create((Map<String, Object>) data.get("lab"))
        );
    }

    /**
     * @return l component of lab color
     */
    double getL();

    /**
     * @return a component of lab color
     */
    double getA();

    /**
     * @return b component of lab color
     */
    double getB();

    @Override
    String getBatch();

    Observer getObserverAngle();

    double compare(ColorDelta.Types type, LabColor other);

    Illuminants getIlluminant();

    LabColor toLab(Illuminants targetIlluminant);

}
