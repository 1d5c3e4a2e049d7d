/*
 * Joins Colorable and ColorSearchTerm, so one product colour can be shown with its batch, model,
 * name, share of the product, Lab colour and spectrum, and also set as a ProductSearch's colour
 * term.
 */
package com.welnemex.product;

import com.welnemex.color.Colorable;
import com.welnemex.color.LabColor;
import com.welnemex.color.SpectralCurve;
import com.welnemex.search.ColorSearchTerm;

/**
 * One colour of a product: the composition detail at getIndex, in one batch. A product colour can
 * itself be searched for.
 */
public interface ProductColor extends Colorable, ColorSearchTerm {
    /**
     * Position of the composition detail within the product.
     */
    int getIndex();

    String getBatch();

    /**
     * Instrument model the batch was measured with, "" when unknown.
     */
    String getModel();

    String getName();

    double getPercentageMakeup();

    LabColor getLabColor();

    SpectralCurve getSpectralCurve();
}
