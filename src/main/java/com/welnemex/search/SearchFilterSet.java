package com.welnemex.search;

import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.product.ProductAttribute;
import com.welnemex.util.ThreadMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * A set of filters used to execute product search.
 */
@SuppressWarnings("unused")
public final class SearchFilterSet {

    /**
     * Keys compare ignoring case, so "Color" and "color" are one entry and every get or
     * containsKey on these maps is case-insensitive. Refreshes run on worker threads while
     * callers read and add, so each call on the maps is synchronized, and refreshes and removals
     * run one at a time.
     */
    private final Map<String, SearchFilter> selectedFilters = Collections.synchronizedMap(new TreeMap<>(String::compareToIgnoreCase));
    private final Map<String, SearchFilter> availableFilters = Collections.synchronizedMap(new TreeMap<>(String::compareToIgnoreCase));
    private final Map<String, SearchFilter> allFilters = Collections.synchronizedMap(new TreeMap<>(String::compareToIgnoreCase));
    private SearchProvider provider;
    private boolean inspirationsMode = false;

    /**
     * Construct an empty set using the offline filter provider.
     */
    public SearchFilterSet() {
        // Reads the global configuration, so the SDK configuration must be set up before this
        // constructor runs.
        preferOnline(false);
    }

    /**
     * Construct with predefined set.
     *
     * @param all       filters all available filters for the app.
     * @param available filters all available filters for the current set of generated filters.
     * @param selected  filters the currently selected filter set.
     */
    public SearchFilterSet(Collection<SearchFilter> all, Collection<SearchFilter> available, Collection<SearchFilter> selected) {
        preferOnline(false);
        // Each merge fills its own map, so the three can run side by side; join blocks until all
        // three are done.
        CompletableFuture.allOf(
                CompletableFuture.supplyAsync(() -> mergeFilters(all, allFilters)),
                CompletableFuture.supplyAsync(() -> mergeFilters(available, availableFilters)),
                CompletableFuture.supplyAsync(() -> mergeFilters(selected, selectedFilters))
        ).join();
    }

    /**
     * Search all filters for a specific attribute value and filter key.
     *
     * @param filterSet a group of filters. This can be used to search any pool of filters
     * @param filter_key the filter to search in
     * @param value      the desired value
     * @return the ProductAttribute  matching the provided filter and key
     */
    private static ProductAttribute findAttribute(Map<String, SearchFilter> filterSet, String filter_key, String value) {

        // A value matches by either its translated or its raw form.
        final Predicate<ProductAttribute> value_predicate = pa ->
                Objects.equals(pa.getTranslatedValue(), value) ||
                        Objects.equals(pa.getValue(), value);

        // When the key names a filter directly, that filter's answer is returned as is, null
        // included, and the scan below is skipped.
        if (filterSet.containsKey(filter_key)) {
            //noinspection ConstantConditions
            return filterSet.get(filter_key).getAttribute(value_predicate);
        }

        // The scan matches the translated key exactly, with case, unlike the map lookup above.
        final Predicate<ProductAttribute> predicate = pa ->
                Objects.equals(pa.getTranslatedKey(), filter_key) &&
                        value_predicate.test(pa);

        ProductAttribute attr;
        for (SearchFilter sf : filterSet.values()) {
            if ((attr = sf.getAttribute(predicate)) != null) {
                return attr;
            }
        }

        // Null when nothing matches. add and deselectAttribute use the result without a null
        // check, so the key and value must exist in allFilters.
        return null;
    }

    /**
     * Looks up by map key first, then by any attribute whose raw or translated key matches. The
     * owning filter is then looked up by translated key, then by raw key. Returns null when
     * nothing matches.
     */
    private static SearchFilter findFilter(Map<String, SearchFilter> filterSet, String key) {
        SearchFilter filter = filterSet.get(key);
        if (filter != null) {
            return filter;
        }

        ProductAttribute attr = null;
        for (SearchFilter sf : filterSet.values()) {
            // availableFilters can hold null values, because refreshAvailable copies a possibly
            // absent entry.
            if (sf == null) {
                continue;
            }

            if ((attr = sf.getAttribute(pa -> Objects.equals(pa.getKey(), key) || Objects.equals(pa.getTranslatedKey(), key))) != null) {
                break;
            }
        }

        if (null == attr) {
            return null;
        }

        filter = filterSet.get(attr.getTranslatedKey());
        if (filter != null) {
            return filter;
        }
        return filterSet.get(attr.getKey());
    }

    /**
     * Merge all of the filters in the given collection into the
     * supplied map.
     *
     * @param list collection of filters
     * @param map  map to add filters to
     * @return true once merging has finished
     */
    private static boolean mergeFilters(Collection<SearchFilter> list, Map<String, SearchFilter> map) {
        // The stream is sequential, so each element is mapped and its future joined before the
        // next one starts. Merges into one map therefore happen one after another.
        StreamSupport.stream(list).map(fi -> CompletableFuture.supplyAsync(() -> mergeFilter(map, fi))).forEach(CompletableFuture::join);
        return true;
    }

    /**
     * Merge the given filter into the map.
     *
     * @param map    map to add the filter to
     * @param filter the filter to add
     * @return true if success
     */
    private static boolean mergeFilter(Map<String, SearchFilter> map, SearchFilter filter) {

        // The first filter seen for a key is stored as is. Later filters with the same key,
        // ignoring case, add their attributes into that stored instance, so the caller's first
        // object is changed.
        SearchFilter old;
        if ((old = map.get(filter.getKey())) == null) {
            map.put(filter.getKey(), filter);
            return true;
        }

        old.addAll(filter.getAttributes());

        return true;
    }

    /**
     * Refresh all current available filter values. This method is
     * called internally after changes to the selected filters are made.
     */
    private synchronized void refreshAvailable(ProductAttribute attr, boolean addFilter) {
        Map<String, SearchFilter> newFilterSet = new HashMap<>();
        long now = System.currentTimeMillis();

        Map<String, Collection<String>> filterMap = provider.fetchFilters(inspirationsMode, selectedFilters.values());

        Log.d("Vendor-SDK", "fetchFilters took " + (System.currentTimeMillis() - now) + " ms");

        // An empty answer means the current selection matches nothing. The attribute just added is
        // deselected, which calls refreshAvailable again with one fewer selection. After a removal
        // nothing is deselected, and the available filters are built from the empty answer.
        if (filterMap.size() == 0 && addFilter) {
            Log.d("Vendor-SDK", "invalid filter set configuration. deselecting until valid");
            deselectAttribute(attr.getKey(), attr.getTranslatedValue());
            return;
        }

        for (Map.Entry<String, Collection<String>> entry : filterMap.entrySet()) {
            SearchFilter filter = findFilter(allFilters, entry.getKey());
            if (filter == null) {
                continue;
            }

            // Keeps only the attributes whose translated value the provider listed for this
            // filter.
            Collection<ProductAttribute> attrList = StreamSupport.parallelStream(filter.getAttributes())
                    .filter(pa -> entry.getValue().contains(pa.getTranslatedValue()))
                    .collect(Collectors.toSet());
            // Stored under the filter's own key, not under the key the provider returned.
            newFilterSet.put(filter.getKey(), new SearchFilter(filter.getKey(), attrList));
        }

        // Keep the filter of the given attribute available, even if it's empty.
        newFilterSet.put(attr.getKey(), availableFilters.get(attr.getKey()));

        // Add last remaining filter
        if (selectedFilters.size() == 1) {
            // With one filter selected, all of its values from allFilters stay on offer, so the
            // user can pick other values in that filter.
            final String key = selectedFilters.keySet().iterator().next();
            final SearchFilter filter = findFilter(allFilters, key);
            if (filter == null) {
                Log.wtf("Vendor-SDK", "did not find search filter (code 100)");
            }
            newFilterSet.put(key, new SearchFilter(key, filter.getAttributes()));
        }

        // The new set is built in a separate HashMap first, then copied into the case-insensitive
        // map.
        availableFilters.clear();
        availableFilters.putAll(newFilterSet);
    }

    /**
     * Deselect the given value and update the available filters.
     *
     * @param key      the filter key
     * @param value    the value to deselect
     */
    private synchronized void deselectAttribute(String key, String value) {
        ProductAttribute attr = findAttribute(allFilters, key, value);

        //noinspection ConstantConditions
        SearchFilter filter = selectedFilters.get(attr.getKey());
        if (filter == null) {
            return;
        }

        // Removing the last value drops the whole filter from the selection.
        if (filter.sizeOfValues() == 1) {
            //noinspection ConstantConditions
            selectedFilters.remove(attr.getKey());
            availableFilters.put(attr.getKey(), availableFilters.get(attr.getKey()));
        } else {
            // Matches on the raw value, not the translated one.
            filter.remove(pa -> Objects.equals(pa.getValue(), attr.getValue()));
        }

        // With nothing selected, every filter is offered again and the provider is not called.
        if (selectedFilters.size() == 0) {
            availableFilters.clear();
            availableFilters.putAll(allFilters);
            return;
        }

        refreshAvailable(attr, false);
    }

    /**
     * Add the given attribute ID to the Filter Set.
     *
     * @param key      filter key
     * @param value    attribute value to add to the filter with the given ID.
     * @param callback callback which will be executed once the filter has been applied.
     * @return completes once the filter has been applied, exceptionally when that failed
     */
    public CompletableFuture<Void> add(String key, String value, OnSearchFilterFetchListener callback) {
        final ProductAttribute attr = findAttribute(allFilters, key, value);

        SearchFilter filter = findFilter(selectedFilters, key);
        if (filter == null) {
            filter = new SearchFilter(attr.getKey(), Arrays.asList(attr));
            // Stored under the raw key, where deselectAttribute looks it up, whichever key the
            // caller gave.
            selectedFilters.put(attr.getKey(), filter);
        } else if (filter.containsValue(pa -> pa.getTranslatedValue().equalsIgnoreCase(attr.getTranslatedValue()))) {
            // no change to result set
            ThreadMarshaller.dispatch(() -> callback.onFilterFetch(this));
            return CompletableFuture.completedFuture(null);
        } else if (!availableFilters.containsKey(attr.getKey())) {
            // filter not available
            ThreadMarshaller.dispatch(() -> callback.onFilterFetch(this));
            return CompletableFuture.completedFuture(null);
        } else {
            filter.add(attr);
        }

        // The selection has already changed at this point. The refresh runs on a background
        // thread, and the callback is handed to ThreadMarshaller only after the refresh completes;
        // a failed refresh completes the returned future exceptionally instead.
        return CompletableFuture.runAsync(() -> {
            refreshAvailable(attr, true);
            ThreadMarshaller.dispatch(() -> callback.onFilterFetch(this));
        });
    }

    /**
     * Get all filters/values available for this app.
     *
     * @return collection of all filters
     */
    public Collection<SearchFilter> getAllFilters() {
        // These getters return live views of the maps, so later refreshes show through them.
        return allFilters.values();
    }

    /**
     * Get the available filters given the currently selected filters.
     *
     * @return collection of relevant filters
     */
    public Collection<SearchFilter> getAvailableFilters() {
        return availableFilters.values();
    }

    /**
     * Get all available filter keys.
     *
     * @return a collection of String keys
     */
    public Collection<String> getAvailableKeys() {
        return availableFilters.keySet();
    }

    /**
     * Get all available attributes from the available filter with the given key.
     *
     * @param key a specific key
     * @return the search filter
     */
    public SearchFilter getAvailableSearchFilter(String key) {
        return findFilter(availableFilters, key);
    }

    /**
     * Get the currently selected filters as well as their associated attribute
     * values.
     *
     * @return collection of filters
     */
    public Collection<SearchFilter> getSelectedFilters() {
        return selectedFilters.values();
    }

    /**
     * Return all of the selected values for filter.
     *
     * @param key the desired filter
     * @return a collection of all selected values
     */
    public Collection<String> getSelectedValues(String key) {
        SearchFilter filter = selectedFilters.get(key);
        // Returns a new empty list when the key is not selected, so callers never get null.
        return filter == null ? new ArrayList<>() : filter.getValues();
    }

    /**
     * Fetch all filters for the app executing this method on
     * a different thread.
     *
     * @param callback called once the filters have been fetched
     * @return completes once the fetch has ended, exceptionally when it failed
     */
    public CompletableFuture<Void> initialize(OnSearchFilterFetchListener callback) {
        // Filters with fewer than two values are left out. allFilters and availableFilters share
        // the same filter instances. The callback runs only on success; a rethrown exception
        // completes the returned future exceptionally instead.
        return CompletableFuture.runAsync(() -> {
            Collection<SearchFilter> filters;
            try {
                filters = provider.fetchAllFilters(inspirationsMode, null);
                for (SearchFilter f : filters) {
                    if (f.sizeOfValues() > 1) {
                        allFilters.put(f.getKey(), f);
                        availableFilters.put(f.getKey(), f);
                    }
                }
                ThreadMarshaller.dispatch(() -> callback.onFilterFetch(this));
            } catch (Exception e) {
                throw e;
            }
        });
    }

    /**
     * Configurable state for inspirations access. Inspirations
     * access management is available online only.
     *
     * @param isInspirations true or false
     * @return a chainable configuration instance
     */
    public SearchFilterSet isInspirationsFilterSet(boolean isInspirations) {
        // True also switches to the online provider. False leaves the current provider in place.
        inspirationsMode = isInspirations;
        if (isInspirations) {
            preferOnline(true);
        }
        return this;
    }

    public boolean isInspirationsFilterSet() {
        return inspirationsMode;
    }

    /**
     * True when filters come from the product API (with the database as fallback).
     */
    public boolean isOnline() {
        return provider instanceof RetrofitSearchProvider;
    }

    /**
     * Choose the filter provider using the configured subscription and package IDs.
     *
     * @param online if true, a online filter provider will be used.
     * @return a chainable configuration instance
     */
    @SuppressWarnings("WeakerAccess")
    public SearchFilterSet preferOnline(boolean online) {
        Configuration config = Variable.instance().getConfiguration();
        return preferOnline(online, config.getSubscriptionID(), config.getPackageId());
    }

    /**
     * Choose between the online and the offline filter provider.
     *
     * @param online if true, a online filter provider will be used.
     * @param casSubId       the client's CAS subscription id
     * @param packageId      the ID of the package to access
     * @return a chainable configuration instance
     */

    public SearchFilterSet preferOnline(boolean online, long casSubId, long packageId) {
        // The online provider takes the session token at this moment. The offline provider uses
        // only packageId and ignores casSubId.
        if (online) {
            final Configuration configuration = Variable.instance().getConfiguration();
            provider = new RetrofitSearchProvider(
                    configuration.getSessionToken(),
                    casSubId,
                    packageId);
        } else {
            provider = new RealmSearchProvider(packageId);
        }

        return this;
    }

    /**
     * Remove the given value from the search set.
     *
     * @param key      the filter key
     * @param value    the value to remove. This must match the value in a ProductAttribute
     *                 associate to the given filter ID exactly
     * @param callback OnSearchFilterFetchListener which will be called after the filter has been applied.
     * @return completes once the filter has been removed, exceptionally when that failed
     */
    public CompletableFuture<Void> remove(String key, String value, OnSearchFilterFetchListener callback) {
        // thenApply runs only when deselectAttribute finishes without throwing. Otherwise the
        // listener is not called and the returned future holds the exception.
        return CompletableFuture.runAsync(() -> deselectAttribute(key, value)).thenApply(ignored -> {
            // after removing a filter notify the listener
            ThreadMarshaller.dispatch(() -> callback.onFilterFetch(this));
            return null;
        });
    }
}
