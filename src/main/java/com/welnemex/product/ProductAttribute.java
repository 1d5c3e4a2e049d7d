/*
 * Interface for a key/value product attribute with translated key and value and a filter flag. The
 * static hashCode combines all four strings and the flag into one long.
 */
package com.welnemex.product;

import java.util.Map;

public interface ProductAttribute {
    String getKey();

    String getTranslatedKey();

    String getTranslatedValue();

    String getValue();

    /**
     * if true, the "attribute" is a filter.
     */
    boolean isFilterAttribute();

    Map<String, Object> toMap();

    static long hashCode(ProductAttribute attribute) {
        String[] fields = {
                attribute.getKey(),
                attribute.getValue(),
                attribute.getTranslatedKey(),
                attribute.getTranslatedValue()
        };
        // sum of the running 31-based hashes over the fields
        long runningHash = 1L;
        long result = 0L;
        for (String field : fields) {
            runningHash = runningHash * 31L + field.hashCode();
            result += runningHash;
        }
        // A filter's hash is one more than the same attribute's as a non-filter; any null field
        // throws at field.hashCode().
        return result + (attribute.isFilterAttribute() ? 1L : 0L);
    }

}
