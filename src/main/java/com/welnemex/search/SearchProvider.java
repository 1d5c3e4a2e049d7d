/*
 * Declares what a search backend supplies: filter values for the filter sets and the results of a
 * ProductSearch, whose execute calls searchColor or searchText. fetchAllFilters and fetchFilters
 * take the inspiration flag and declare no checked exceptions, while the inspiration- and
 * product-specific fetches declare IOException for their caller to handle.
 */
package com.welnemex.search;

import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Source of filters and search results: the product database (RealmSearchProvider) or the product
 * API (RetrofitSearchProvider).
 */
interface SearchProvider {

    /**
     * Every filter with its values, one SearchFilter per key.
     */
    Collection<SearchFilter> fetchAllFilters(boolean isInspiration, Collection<SearchFilter> mandatoryFilters);

    /**
     * Filter key to the translated values still offered by products that match every mandatory
     * filter. Empty when nothing matches.
     */
    Map<String, Collection<String>> fetchFilters(boolean isInspiration, Collection<SearchFilter> mandatoryFilters);

    Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> mandatoryFilters) throws IOException;

    Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> mandatoryFilters) throws IOException;

    List<SearchResult> searchColor(ProductSearch search);

    List<SearchResult> searchText(ProductSearch search);
}
