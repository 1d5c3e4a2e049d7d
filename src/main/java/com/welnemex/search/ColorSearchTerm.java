package com.welnemex.search;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * A colour that products can be searched by: a scan or a product colour.
 */
public interface ColorSearchTerm {
    /**
     * The colour adjusted for the product batches (D50 / 2°), or null when there is none.
     */
    LabColor getAdjustedLabColor();

    /**
     * The colour as seen by each batch under the given illuminant and observer. May return null
     * when there are none.
     */
    <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer);
}
