/*
 * Runs product searches and filter listings against the single Realm picked by a package id,
 * opening and closing a Realm in each public call. Color search gathers the search term's batched
 * Lab colors, and adds D50 rows and the adjusted color when no batch is pinned. For each color it
 * narrows RealmBatchedLab rows with the product filters plus a ±30 Lab box and compares them in
 * parallel, keeping the best delta per product in a shared locked map. Those matches are then
 * ordered by delta, paged and turned into detached product results. Text search filters and sorts
 * OfflineProduct rows directly and pages by index; the filter methods gather key/value sets from
 * product attributes.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.NamedLabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SearchResult;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import java8.util.stream.StreamSupport;

class RealmSearchProvider implements SearchProvider {

    private final RealmConfiguration configuration;

    /**
     * The package id selects the Realm configuration. No Realm is opened until a search or filter
     * call.
     */
    public RealmSearchProvider(long packageId) {
        configuration = RealmManager.getProductConfiguration(packageId);
    }


    /**
     * Conditions reach products through the color row's products backlink, so a row matches when a
     * linking product satisfies them. A null inspiration flag adds no condition, so both kinds of
     * product match.
     */
    private static RealmQuery<RealmBatchedLab> buildSearchQuery(Realm r, ProductSearch search) {
        RealmQuery<RealmBatchedLab> query = r.where(RealmBatchedLab.class);
        if (!search.getSearchFilters().isEmpty()) {
            query.and().beginGroup();
            // each filter matches any of its values; the filters themselves are combined with AND
            for (SearchFilter filter : search.getSearchFilters()) {
                query.beginGroup()
                        .equalTo("products.filters.key", filter.getKey())
                        .in("products.filters.val", filter.toValuesArray())
                        .endGroup();
            }
            query.endGroup();
        }

        if (search.isInspirationSearch() != null) {
            query.beginGroup().equalTo("products.isInspiration", search.isInspirationSearch()).endGroup();
        }
        return query;
    }

    /**
     * The box only narrows candidates before exact deltas are computed; for a color with L 50,
     * rows with d50L from 20 to 80 pass. The batch must equal the color's batch, and illuminant
     * and observer must match, so each search color meets only rows of its own batch and viewing
     * conditions.
     */
    private static RealmQuery<RealmBatchedLab> applyColorFilter(RealmQuery<RealmBatchedLab> query, BatchedLabColor color, Illuminants illuminant, Observer observer) {
        return query.beginGroup()
                .equalTo("batch", color.getBatch())
                .and().between("d50L", (float) color.getL() - 30f, (float) color.getL() + 30f)
                .and().between("d50A", (float) color.getA() - 30f, (float) color.getA() + 30f)
                .and().between("d50B", (float) color.getB() - 30f, (float) color.getB() + 30f)
                .and().equalTo("illuminant", illuminant.name())
                .and().equalTo("observer", observer.name()).endGroup();
    }

    /**
     * Maps each secondary attribute key to the set of its distinct translated values, over
     * products that pass every mandatory filter (inspirations only when inspiration is true). Any
     * failure is logged and whatever was collected so far is returned, possibly an empty map.
     */
    private Map<String, Collection<String>> fetchFilterMap(boolean inspiration, Collection<SearchFilter> mandatoryFilters) {
        final Map<String, Collection<String>> out = new HashMap<>();

        try (Realm r = Realm.getInstance(configuration)) {
            RealmQuery<OfflineProduct> query = r.where(OfflineProduct.class);
            if (inspiration) query.equalTo("isInspiration", true);
            // Each filter adds its own in-clause on kvHash; the clauses are joined with AND, so a
            // product must carry at least one hash from every mandatory filter.
            if (mandatoryFilters != null)
                for (SearchFilter filter : mandatoryFilters)
                    query.in("filters.kvHash", filter.toHashArray());
            long startTime = System.currentTimeMillis();

            // Frozen so the parallel stream's worker threads can read the results, since live
            // Realm results are tied to the thread that opened the Realm.
            RealmResults<OfflineProduct> frozenResults = query.findAll().freeze();

            StreamSupport.parallelStream(frozenResults)
                    .flatMap(offlineProduct -> StreamSupport.stream(offlineProduct.getSecondaryAttributes()))
                    .parallel()
                    .forEach(kv -> {
                        // The workers share out and its sets, so each one writes under its lock.
                        synchronized (out) {
                            String key = kv.getKey();
                            Collection<String> values = out.get(key);
                            if (values == null) {
                                values = new HashSet<>();
                                out.put(key, values);
                            }
                            values.add(kv.getTranslatedValue());
                        }
                    });

            Log.d("Variable-SDK", "[executeFilters] " + (System.currentTimeMillis() - startTime) + " ms");

        } catch (Exception e) {
            Log.e("Variable-SDK", "fetch filters error", e);
        }
        return out;
    }


    /**
     * Groups the distinct filter key/value rows by key, one SearchFilter per key (of the
     * inspirations only when isInspiration is true). Unlike
     * fetchFilterMap, it logs and then rethrows errors. The finally block logs the duration on
     * both paths.
     */
    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean isInspiration, Collection<SearchFilter> mandatoryFilters) {
        final long startTime = System.currentTimeMillis();
        try (Realm r = Realm.getInstance(configuration)) {

            // Only rows flagged as filters count; the inspiration condition goes through the
            // searches link, and mandatoryFilters plays no part in this query.
            RealmQuery<ProductKeyValue> query = r.where(ProductKeyValue.class)
                    .equalTo("isFilter", true);
            if (isInspiration) query.equalTo("searches.isInspiration", true);

            final Map<String, SearchFilter> searchFilters = new HashMap<>();

            // Distinct on kvHash yields each key/value row once; the stream is sequential, so the
            // map needs no lock.
            StreamSupport.stream(
                    query.distinct("kvHash").findAll().freeze()
            ).forEach(kv -> {
                SearchFilter filter = searchFilters.get(kv.getKey());
                if (filter == null) {
                    filter = new SearchFilter(kv.getKey());
                    searchFilters.put(kv.getKey(), filter);
                }
                filter.add(new ProductKeyValue(kv));
            });

            return searchFilters.values();
        } catch (Exception e) {
            Log.e("Variable-SDK", "fetchAllFilters error", e);
            throw e;
        } finally {
            Log.d("Variable-SDK", "fetchAllFilters isInspiration: " + isInspiration + " took: " + (System.currentTimeMillis() - startTime) + " ms");
        }

    }

    @Override
    public Map<String, Collection<String>> fetchFilters(boolean isInspiration, Collection<SearchFilter> mandatoryFilters) {
        return isInspiration ? fetchInspirationFilters(mandatoryFilters) : fetchProductFilters(mandatoryFilters);
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> mandatoryFilters) {
        return fetchFilterMap(true, mandatoryFilters);
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> mandatoryFilters) {
        return fetchFilterMap(false, mandatoryFilters);
    }

    private void considerColorMatch(LabColor term, RealmBatchedLab batchedLabColor, ProductSearch searchQuery, HashMap<String, ColorMatch> colorMatches) {
        // Deltas equal to the maximum are rejected too, so with a maximum of 2.0 a row at exactly
        // 2.0 never becomes a match.
        double delta = batchedLabColor.compare(searchQuery.getColorDeltaType(), term);
        // if off the bat we can't hit the maximum acceptable delta E then bail out
        if (delta >= searchQuery.getMaximumAcceptableDeltaE())
            return;

        // Rows are compared in parallel, so the shared map and its matches change under its lock.
        synchronized (colorMatches) {
            // Keyed by product UUID, so each product keeps at most one match: the row with the
            // best delta among those allowed to replace it.
            final ColorMatch contender = colorMatches.get(batchedLabColor.getProductUuid());

            if (contender == null) {
                colorMatches.put(batchedLabColor.getProductUuid(),
                        new ColorMatch(delta, batchedLabColor.getDetailPosition(), batchedLabColor.getBatch()));
            }
            // if the delta is not better than the existing match then bail out
            else if (delta >= contender.deltaE)
                return;
            // only an existing match from the adjusted batch gets replaced by a better one
            else if (contender.batch.equals(RealmBatchedLab.ADJUSTED_BATCH)) {
                // A match from a measured batch is never replaced. For example, an adjusted match
                // at 1.2 gives way to a batch row at 0.8, but a batch match at 1.0 stays when a
                // later row scores 0.5.
                contender.update(delta, batchedLabColor.getDetailPosition(), batchedLabColor.getBatch());
            }
        }
    }

    @Override
    public List<SearchResult> searchColor(final ProductSearch query) {
        try (Realm r = Realm.getInstance(configuration)) {
            long startTime = System.currentTimeMillis();

            // A missing color term throws with the given message; a null batch list from the term
            // becomes an empty list, and the later additions go into that list.
            final List<BatchedLabColor> colorsToSearch =
                    Objects.requireNonNull(query.getColorSearchTerm(), "expected a color search term")
                            .getBatchedLabColors(query.getTargetIlluminant(), query.getTargetObserver());

            final List<BatchedLabColor> batchedAdjustedColors =
                    colorsToSearch != null ? colorsToSearch : new ArrayList<>();

            // if the color search hasn't been pinned to a specific batch,
            // and we have the actual color adjusted for batch data available,
            // then supplement the colors to search with the D50 batched colors
            // and a color in the adjusted batch that represents the exact color
            if (query.hasAdjustedLabColor() && query.getTargetBatch() == null) {
                // The term's D50 and 2° batched rows are added, so searches also cover rows stored
                // under those conditions.
                final List<BatchedLabColor> supplementedColors = query.getColorSearchTerm().getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);
                if (supplementedColors != null)
                    batchedAdjustedColors.addAll(supplementedColors);
                // Wraps the adjusted Lab under the adjusted batch key, so it is searched alongside
                // the batched colors.
                NamedLabColor adjustedColor = new NamedLabColor(RealmBatchedLab.ADJUSTED_BATCH, query.getColorSearchTerm().getAdjustedLabColor());
                batchedAdjustedColors.add(adjustedColor);
            }
            // otherwise process the color as normal

            final HashMap<String, ColorMatch> colorMatches
                    = new HashMap<String, ColorMatch>(query.getLimit() * 3);

            for (BatchedLabColor color : batchedAdjustedColors) {
                // A fresh query is built for each color because applyColorFilter appends
                // conditions to the query it receives.
                final RealmResults<RealmBatchedLab> searchResultBatch =
                        applyColorFilter(buildSearchQuery(r, query),
                                color,
                                color.getIlluminant(),
                                color.getObserverAngle())
                                .findAll()
                                .freeze();
                StreamSupport.parallelStream(searchResultBatch)
                        .forEach(rbl -> considerColorMatch(color.toLab(color.getIlluminant()), rbl, query, colorMatches));
            }

            Log.d("Variable-SDK", "[search] forEach took " + (System.currentTimeMillis() - startTime) + " ms");

            // A skip equal to the match count passes here and yields an empty page through the
            // stream's skip.
            if (colorMatches.size() == 0 || query.getSkip() > colorMatches.size())
                return new ArrayList<>();

            startTime = System.currentTimeMillis();

            // orders by delta E; equal deltas are never treated as duplicates
            TreeSet<String> treeSet = new TreeSet<>((o1, o2) -> {
                int ret = Double.compare(Objects.requireNonNull(colorMatches.get(o1)).deltaE,
                        Objects.requireNonNull(colorMatches.get(o2)).deltaE);
                return ret == 0 ? 1 : ret;
            });

            treeSet.addAll(colorMatches.keySet());

            Log.d("Variable-SDK", "[search] sort  took " + (System.currentTimeMillis() - startTime) + " ms");

            final List<SearchResult> out = new ArrayList<>(query.getLimit());

            startTime = System.currentTimeMillis();

            // Runs sequentially because r is a live Realm confined to this thread. A product whose
            // UUID is not found is skipped, so a page can hold fewer than the limit.
            StreamSupport.stream(treeSet)
                    .skip(query.getSkip()).limit(query.getLimit()).forEach(uuid -> {
                        final OfflineProduct product = r.where(OfflineProduct.class).equalTo("uuid", uuid).findFirst();
                        if (product == null)
                            return;
                        final ColorMatch match = colorMatches.get(uuid);
                        if (match == null)
                            return;

                        // Detached copies stay usable after the try block closes the Realm.
                        out.add(new SearchResult(r.copyFromRealm(product), match.deltaE, match.detailPosition, match.batch));
                    });

            Log.d("Variable-SDK", "[search] building search results took " + (System.currentTimeMillis() - startTime) + " ms");

            return out;

        }
    }

    @Override
    public List<SearchResult> searchText(ProductSearch search) {

        try (Realm r = Realm.getInstance(configuration)) {
            RealmQuery<OfflineProduct> query = r.where(OfflineProduct.class);

            final String searchTerm = search.getSearchTerm();

            if (!TextUtils.isEmpty(searchTerm)) {
                // replace all asterisk wildcards with empty strings
                final String query_term = searchTerm.replace("*", "");
                query.beginGroup()
                        .endsWith("attributes.valTranslated", query_term, Case.INSENSITIVE).or()
                        .contains("attributes.valTranslated", query_term, Case.INSENSITIVE).or()
                        .beginsWith("attributes.valTranslated", query_term, Case.INSENSITIVE)
                        .endGroup();
            }

            List<SearchResult> searchResults;

            final List<SearchFilter> filters
                    = search.getSearchFilters();

            if (!filters.isEmpty()) {
                query.beginGroup();

                // Within a group the key must match and the value must be one of the filter's
                // values; separate groups are joined with AND.
                for (SearchFilter filter : filters) {
                    query.beginGroup()
                            .equalTo("filters.key", filter.getKey())
                            .in("filters.val", filter.toValuesArray())
                            .endGroup();
                }
                query.endGroup();
            }

            if (search.isInspirationSearch() != null)
                query.beginGroup()
                        .equalTo("isInspiration", search.isInspirationSearch())
                        .endGroup();

            final Map<String, Boolean> sorts
                    = search.getSorts();

            if (sorts.size() > 0) {
                final String[] fields = new String[sorts.size()];
                final Sort[] order = new Sort[sorts.size()];
                int i = 0;
                for (Map.Entry<String, Boolean> entry : sorts.entrySet()) {
                    // Keys are lowercased, and "vendor order" is rewritten, so "Vendor Order"
                    // becomes vendorOrder. Any other key must match a field name in lowercase, and
                    // fields are applied in the map's iteration order.
                    fields[i] = entry.getKey().toLowerCase()
                            .replace("vendor order", "vendorOrder");
                    order[i] = entry.getValue() ? Sort.ASCENDING : Sort.DESCENDING;
                    i++;
                }
                query.sort(fields, order);
            }

            final long realmQueryStart = System.currentTimeMillis();
            final RealmResults<OfflineProduct> results
                    = query.findAll();
            Log.d("Variable-SDK", "executed query " + (System.currentTimeMillis() - realmQueryStart) + " ms");
            // A skip equal to the result count passes here, and the loop below then adds nothing.
            final boolean isSkipLargerThanSupply = search.getSkip() > results.size();

            if (isSkipLargerThanSupply) {
                searchResults = new ArrayList<>();
            } else {
                final long pagingStart = System.currentTimeMillis();
                searchResults = new LinkedList<>();
                // translate the limit into something suitable for programatic
                // accessing of the already translated array of products
                final int ideal_max = search.getSkip() + search.getLimit() - 1;

                // if that ideal max is larger than the supply, then truncate it
                final int max = Math.min(results.size() - 1, ideal_max);

                // make sure that we don't go down below the zeroth index
                // or above the max. We're paranoid at this point.
                final int min = Math.max(0, search.getSkip());

                int i = min;
                for (; i <= max; i++) {
                    if (i < 0 || i > max)
                        break;
                    // Each product is detached before the Realm closes; text results always carry
                    // a delta of 0.
                    searchResults.add(new SearchResult(r.copyFromRealm(results.get(i)), 0));
                }

                Log.d("Variable-SDK", "limit_and_skip took: " + (System.currentTimeMillis() - pagingStart) + " ms");
            }
            return searchResults;
        }
    }

    /**
     * The best match so far for one product; during a search it changes only under the
     * colorMatches lock.
     */
    private static class ColorMatch {
        double deltaE;
        int detailPosition;
        String batch;

        public ColorMatch(double deltaE, int detailPosition, String batch) {
            update(deltaE, detailPosition, batch);
        }

        public void update(double deltaE, int detailPosition) {
            this.deltaE = deltaE;
            this.detailPosition = detailPosition;
        }

        public void update(double deltaE, int detailPosition, String batch) {
            this.deltaE = deltaE;
            this.detailPosition = detailPosition;
            this.batch = batch;
        }
    }

}
