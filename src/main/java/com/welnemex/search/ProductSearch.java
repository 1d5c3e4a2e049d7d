/*
 * Collects the parameters of one product search through chained setters and runs it through a
 * SearchProvider chosen per search: the product API when online is preferred, otherwise the
 * product database. Colour term, text, filters, sorts, paging, target illuminant, observer and
 * batch, delta E formula and limit are read back by the provider through the getters, and nothing
 * here checks them.
 */
package com.welnemex.search;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.product.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A product search: a colour or a text term, filters, sorts and paging. execute runs it against
 * the product API or the product database, the API falling back to the database.
 */
public class ProductSearch {
    private ColorSearchTerm colorSearchTerm;
    private String searchTerm;
    /**
     * Filters are kept in the order added, duplicates included.
     */
    private final List<SearchFilter> searchFilters = new ArrayList<>();
    /**
     * Sort field to ascending, in priority order.
     */
    private final Map<String, Boolean> sorts = new LinkedHashMap<>();
    /**
     * True keeps inspirations only; false keeps products (the product database) or all (the API).
     */
    private Boolean inspirationSearch = false;
    /**
     * Paging: skip 40 with limit 20 asks for the third page of 20.
     */
    private int limit = 20;
    private int skip = 0;
    /**
     * The defaults, D50 and 2°, match the conditions ColorSearchTerm gives its adjusted Lab in.
     */
    private Illuminants targetIlluminant = Illuminants.D50;
    private Observer targetObserver = Observer.TWO_DEGREE;
    private String targetBatch;
    private ColorDelta.Types colorDeltaType = ColorDelta.Types.DeltaE2000;
    /**
     * Default threshold of 10 with the DeltaE2000 formula; both are handed to the provider
     * unchanged.
     */
    private double maximumAcceptableDeltaE = 10d;
    /**
     * Null means online for inspiration searches only, as for the filter sets. Null ids mean the
     * configuration's.
     */
    private Boolean preferOnline;
    /**
     * Null until preferOnline(online, casSubId, packageId) sets both; createProvider then uses
     * them instead of the configuration's.
     */
    private Long subscriptionId;
    private Long packageId;

    /**
     * Colour searches run when a colour term is set; otherwise the text term (possibly empty) and
     * the filters are searched.
     */
    public static List<SearchResult> execute(ProductSearch search) {
        // The provider is chosen fresh on every call, so changes to preferOnline or the ids
        // between runs take effect.
        SearchProvider provider = search.createProvider();
        // A colour term wins over a text term when both are set.
        return search.getColorSearchTerm() != null ? provider.searchColor(search) : provider.searchText(search);
    }

    SearchProvider createProvider() {
        Configuration config = Variable.instance().getConfiguration();
        // The package id applies to both providers; the subscription id only to the online one.
        long pkg = packageId != null ? packageId : config.getPackageId();
        // Example: with defaults, preferOnline null and inspirationSearch false, the database is
        // searched; setInspirationSearch(true) alone switches to the API.
        boolean online = preferOnline != null ? preferOnline : inspirationSearch;
        if (online) {
            return new RetrofitSearchProvider(config.getSessionToken(),
                    subscriptionId != null ? subscriptionId : config.getSubscriptionID(), pkg);
        }
        return new RealmSearchProvider(pkg);
    }

    public ProductSearch setColorSearchTerm(ColorSearchTerm colorSearchTerm) {
        this.colorSearchTerm = colorSearchTerm;
        return this;
    }

    public ProductSearch setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        return this;
    }

    public ProductSearch addSearchFilters(Collection<SearchFilter> filters) {
        // filters must not be null; ArrayList.addAll throws on it.
        searchFilters.addAll(filters);
        return this;
    }

    public ProductSearch addSort(String field, boolean ascending) {
        // Re-adding a field changes its direction but keeps its first priority, as LinkedHashMap
        // keeps insertion order on replace.
        sorts.put(field, ascending);
        return this;
    }

    public ProductSearch setInspirationSearch(boolean inspirationSearch) {
        this.inspirationSearch = inspirationSearch;
        return this;
    }

    public ProductSearch setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public ProductSearch setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public ProductSearch setTarget(Illuminants illuminant, Observer observer) {
        targetIlluminant = illuminant;
        targetObserver = observer;
        return this;
    }

    public ProductSearch setTargetBatch(String targetBatch) {
        this.targetBatch = targetBatch;
        return this;
    }

    public ProductSearch setColorDeltaType(ColorDelta.Types colorDeltaType) {
        this.colorDeltaType = colorDeltaType;
        return this;
    }

    public ProductSearch setMaximumAcceptableDeltaE(double maximumAcceptableDeltaE) {
        this.maximumAcceptableDeltaE = maximumAcceptableDeltaE;
        return this;
    }

    public ProductSearch preferOnline(boolean online) {
        preferOnline = online;
        return this;
    }

    public ProductSearch preferOnline(boolean online, long casSubId, long packageId) {
        // Both ids are stored even when online is false, and the package id then also picks the
        // product database.
        subscriptionId = casSubId;
        this.packageId = packageId;
        return preferOnline(online);
    }

    public ColorSearchTerm getColorSearchTerm() {
        return colorSearchTerm;
    }

    /**
     * True when the colour term has an adjusted Lab, which the database search then also matches
     * against the products' adjusted colours.
     */
    public boolean hasAdjustedLabColor() {
        return colorSearchTerm != null && colorSearchTerm.getAdjustedLabColor() != null;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public List<SearchFilter> getSearchFilters() {
        // Returns the live list, so changes by the caller alter this search.
        return searchFilters;
    }

    public Map<String, Boolean> getSorts() {
        // Also live; entries come back in priority order.
        return sorts;
    }

    public Boolean isInspirationSearch() {
        return inspirationSearch;
    }

    public int getLimit() {
        return limit;
    }

    public int getSkip() {
        return skip;
    }

    public Illuminants getTargetIlluminant() {
        return targetIlluminant;
    }

    public Observer getTargetObserver() {
        return targetObserver;
    }

    public String getTargetBatch() {
        return targetBatch;
    }

    public ColorDelta.Types getColorDeltaType() {
        return colorDeltaType;
    }

    public double getMaximumAcceptableDeltaE() {
        return maximumAcceptableDeltaE;
    }
}
