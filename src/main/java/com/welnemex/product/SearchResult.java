/*
 * Holds a product a search matched, the index of the matched color, and optionally the delta E and
 * matching batch; the two-argument constructor leaves both optional values null.
 * getMatchedProductColor looks up the color with that index among the product's getProductColors.
 */
package com.welnemex.product;

import java.util.Objects;

import java8.util.stream.StreamSupport;

/**
 * Result value for a search operation
 */
public class SearchResult {
    private final Double deltaE;
    private final int matchedColorIndex;

    private final Product product;

    private final String matchingBatch;

    public SearchResult(Product product, int matchedIndex) {
        this.deltaE = null;
        matchedColorIndex = matchedIndex;
        this.product = product;
        matchingBatch = null;
    }

    public SearchResult(Product product, Double deltaE, int matchedColorIndex, String matchingBatch) {
        this.product = product;
        this.deltaE = deltaE;
        this.matchedColorIndex = matchedColorIndex;
        this.matchingBatch = matchingBatch;
    }

    public Double getDeltaE() {
        return deltaE;
    }

    public int getMatchedColorIndex() {
        return matchedColorIndex;
    }

    /**
     * Searches only getProductColors, which in ProductImpl keeps just the "adjusted" batch; when
     * no color has the index, the Optional's get throws NoSuchElementException.
     */
    public ProductColor getMatchedProductColor() {
        //noinspection OptionalGetWithoutIsPresent
        return Objects.requireNonNull(StreamSupport.<ProductColor>stream(product.getProductColors())
                        .filter(pc -> pc.getIndex() == matchedColorIndex)
                        .findFirst()
                        .get(),
                "matched product in search result is missing the product color at the matched color index.");
    }

    public String getMatchingBatch() {
        return matchingBatch;
    }

    public Product getProduct() {
        return product;
    }
}
