/*
 * Receives the SearchFilterSet whose filters were just fetched or refreshed.
 */
package com.welnemex.search;

/**
 * Called (through ThreadMarshaller) once a SearchFilterSet has fetched or refreshed its filters.
 */
public interface OnSearchFilterFetchListener {
    void onFilterFetch(SearchFilterSet filterSet);
}
