/*
 * Lets a stored spectrum stand for a product colour: it names its composition detail index, batch
 * and instrument model, converts itself to batch-tagged Lab under a chosen illuminant and
 * observer, and serializes back to its JSON form.
 */
package com.welnemex.product;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;

import java.util.List;
import java.util.Map;

/**
 * A product colour measured as a spectrum, in one batch of one instrument model.
 */
public interface SpectralProductColor {
    int getIndex();

    String getBatch();

    String getModel();

    /**
     * The spectrum's Lab under the illuminant and observer, tagged with the batch, in a new
     * modifiable list.
     */
    <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer);

    /**
     * The spectrum as written under an "mcs" entry's "spectrum" key.
     */
    Map<String, Object> toMap();
}
