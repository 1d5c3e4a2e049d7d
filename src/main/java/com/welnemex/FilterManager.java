/*
 * Builds SearchFilterSet objects as futures for the React module. fetchFilterSet creates a fresh
 * set and initializes it, while performFilterOperation rebuilds a set from a serialized map and
 * adds or removes one filter. Both run on the default async pool and pick the online preference
 * from an online_mode value, with a default that depends on the kind of set. Each holds its pool
 * thread on a latch until the set's callback fires, so the future completes with a set whose work
 * has finished.
 */
package com.welnemex;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import java8.util.concurrent.CompletableFuture;

public class FilterManager {
    static final String TAG = "Variable-SDK";
    static final boolean D = false;
    /**
     * The instance has no fields, so every call goes through this one shared object without
     * per-call state.
     */
    private static final FilterManager INSTANCE = new FilterManager();

    public static FilterManager instance() {
        return FilterManager.INSTANCE;
    }

    public CompletableFuture<SearchFilterSet> fetchFilterSet(boolean isInspirations, ReadableMap config) {
        return CompletableFuture.supplyAsync(() -> {
            // The latch holds the pool thread until initialize calls back. If the fetch fails, join
            // rethrows its exception and the future completes exceptionally. An interrupt returns
            // whatever ref holds, possibly null.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<SearchFilterSet> ref = new AtomicReference<>();
            SearchFilterSet set = new SearchFilterSet().isInspirationsFilterSet(isInspirations);

            // By default inspirations sets prefer online and product sets do not, unless
            // online_mode overrides this.
            boolean usePreferOnline = isInspirations;
            if(config != null) {
                if(config.hasKey("online_mode")) {
                    String onlineMode = config.getString("online_mode");
                    // Only the exact strings online and offline change the default; any other
                    // value keeps it.
                    switch (onlineMode) {
                        case "online":
                            usePreferOnline = true;
                            break;
                        case "offline":
                            usePreferOnline = false;
                            break;
                    }
                }
                // Both IDs must be present and are read as strings. Long.parseLong throws
                // NumberFormatException on a non-numeric value, which completes the future
                // exceptionally. If only one ID is present, the set gets the preference alone.
                if(config.hasKey("subscription_id") && config.hasKey("package_id")) {
                    set.preferOnline(usePreferOnline,
                            Long.parseLong(config.getString("subscription_id")),
                            Long.parseLong(config.getString("package_id")));
                } else {
                    set.preferOnline(usePreferOnline);
                }
            } else {
                // With no config map at all the set always prefers online, whatever isInspirations
                // is.
                set.preferOnline(true);
            }

            set.initialize(filterSet -> {
                ref.set(filterSet);
                latch.countDown();
            }).join();

            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
            return ref.get();
        });
    }

    public CompletableFuture<SearchFilterSet> performFilterOperation(ReadableMap map, ReadableMap filterSetMap, boolean apply) {
            return CompletableFuture.supplyAsync(() -> {
                // The set is rebuilt from these three lists, so the result is that state plus this
                // one change.
                Collection<SearchFilter> available = JSONUtility.parseSearchFilters(filterSetMap, "availableFilters");
                Collection<SearchFilter> selected = JSONUtility.parseSearchFilters(filterSetMap, "selectedFilters");
                Collection<SearchFilter> all = JSONUtility.parseSearchFilters(filterSetMap, "allFilters");
                // kt and vt give the key and value passed to add or remove.
                String key = map.getString("kt");
                String value = map.getString("vt");
                boolean isInspirationsFilterSet = filterSetMap.getBoolean("isInspirationsFilterSet");
                // Uses the same default and online_mode rules as fetchFilterSet, with the
                // inspirations flag read from the map.
                boolean usePreferOnline = isInspirationsFilterSet;
                if(filterSetMap.hasKey("online_mode")) {
                    String onlineMode = filterSetMap.getString("online_mode");
                    switch (onlineMode) {
                        case "online":
                            usePreferOnline = true;
                            break;
                        case "offline":
                            usePreferOnline = false;
                            break;
                    }
                }
                // Counted down by the add or remove callback. Without it the set would be returned
                // before the operation finished. A failed add or removal rethrows from join instead.
                CountDownLatch latch = new CountDownLatch(1);
                SearchFilterSet filterSet = new SearchFilterSet(all, available, selected)
                        .isInspirationsFilterSet(isInspirationsFilterSet);

                if(filterSetMap.hasKey("subscription_id") && filterSetMap.hasKey("package_id")) {
                    filterSet.preferOnline(usePreferOnline,
                            Long.parseLong(filterSetMap.getString("subscription_id")),
                            Long.parseLong(filterSetMap.getString("package_id")));
                } else {
                    filterSet.preferOnline(usePreferOnline);
                }

                if (apply) {
                    filterSet.add(key, value, ignored -> {
                        latch.countDown();
                    }).join();
                } else {
                    filterSet.remove(key, value, ignored -> {
                        latch.countDown();
                    }).join();
                }

                try {
                    latch.await();
                } catch (InterruptedException ignored) {
                }
                // Returns the object that add or remove acted on, not the value handed to their
                // callback.
                return filterSet;
            });
    }
}
