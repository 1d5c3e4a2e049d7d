/*
 * Builds the result map for a product search: each SearchResult's product map is copied and given
 * its delta E, matched colour index and matched batch, the copies are counted and listed, and
 * JSONUtility.convert turns the whole into a WritableMap for the bridge.
 */
package com.welnemex.json;

import com.facebook.react.bridge.WritableMap;
import com.welnemex.JSONUtility;
import com.welnemex.product.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns search results into the bridge map that a search resolves with.
 */
public final class ProductSerializer {

    /**
     * {"count": n, "products": [product map + "dE", "matched_color_index", "matched_batch"]}, in
     * result order. Text results carry a null or 0 "dE" and a null batch.
     */
    public static WritableMap serialize(List<SearchResult> results) {
        List<Map<String, Object>> products = new ArrayList<>();
        for (SearchResult result : results) {
            // Copying the product's map lets the three keys be added without touching the map
            // toMap returned.
            Map<String, Object> product = new HashMap<>(result.getProduct().toMap());
            product.put("dE", result.getDeltaE());
            product.put("matched_color_index", result.getMatchedColorIndex());
            product.put("matched_batch", result.getMatchingBatch());
            products.add(product);
        }
        Map<String, Object> out = new HashMap<>();
        out.put("count", products.size());
        out.put("products", products);
        return JSONUtility.convert(out);
    }
}
