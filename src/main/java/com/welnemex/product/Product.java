/*
 * Interface for a product with attributes, images, colors and a UUID, serializable to a map. Both
 * static create methods return a ProductImpl, parsing either a JSON object or a JSON string.
 */
package com.welnemex.product;

import com.google.gson.JsonObject;
import com.welnemex.color.Colorable;

import java.util.List;
import java.util.Map;

public interface Product extends Colorable {
    <T extends ProductAttribute> List<T> getAttributes();

    List<String> getImages();

    <T extends ProductColor> List<T> getProductColors();

    <T extends SpectralProductColor> List<T> getSpectralColors();

    String getUUID();

    <T extends ProductColor> List<T> internalProductColors();

    Map<String, Object> toMap();

    static Product create(JsonObject jsonObject) {
        return new ProductImpl(jsonObject);
    }

    static Product create(String json) {
        return new ProductImpl(json);
    }
}
