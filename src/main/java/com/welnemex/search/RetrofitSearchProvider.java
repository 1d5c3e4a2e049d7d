/*
 * Runs product searches and filter lookups against a remote JSON API through a Retrofit ProductApi
 * proxy, passing the session token and subscription id on every call. Filter methods build a
 * request body with buildFilterQuery and parse the reply with parseFilters or parseFilterMap.
 * Searches build a body with buildSearchQuery and parse the reply in parseResults. A non-2xx
 * response becomes an IOException, which fetchAllFilters, fetchFilters, searchColor and searchText
 * catch in order to rerun the same lookup through a new RealmSearchProvider for packageId.
 * fetchInspirationFilters and fetchProductFilters throw it to the caller instead.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import java8.util.stream.StreamSupport;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Remote search provider. Every public lookup falls back to a RealmSearchProvider over packageId
 * when the network path fails.
 */
class RetrofitSearchProvider implements SearchProvider {

    /**
     * Sent together with subscriptionId as the first two arguments of every API call.
     */
    private final String sessionToken;
    private final long subscriptionId;
    private final ProductApi api;
    /**
     * Selects the local realm that every fallback RealmSearchProvider searches.
     */
    private final long packageId;

    RetrofitSearchProvider(String sessionToken, long subscriptionId, long packageId) {
        this.sessionToken = sessionToken;
        this.packageId = packageId;
        this.subscriptionId = subscriptionId;

        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(new HttpUrl.Builder()
                .scheme("https")
                .host("api.search.example")
                .addPathSegment("ss")
                .addPathSegment("") // add trailing slash
                .build())
            .client(new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

        api = retrofit.create(ProductApi.class);
    }

    /**
     * Turns available_filters into SearchFilter objects. Each filter_value becomes a
     * ProductKeyValue built from filter_key and filter_value, each passed twice, with the final
     * flag set to true.
     */
    private Collection<SearchFilter> parseFilters(Call<JsonObject> call) throws IOException {
        // assign return value
        Response<JsonObject> response = call.execute();

        // Bail!
        if (!response.isSuccessful()) throw new IOException();

        JsonArray filters = response.body().getAsJsonArray("available_filters");

        // Orders filters by key, descending and ignoring case; for example, "Size" comes before
        // "Color". Two filters whose keys differ only in case compare equal, so the later one is
        // not added.
        Set<SearchFilter> searchFilters = new TreeSet<>((o1, o2) -> o2.getKey().compareToIgnoreCase(o1.getKey()));

        for (JsonElement filter : filters) {

            SearchFilter searchFilter = new SearchFilter(filter.getAsJsonObject().get(
                "filter_key").getAsString());

            for (JsonElement value : filter.getAsJsonObject().getAsJsonArray("filter_values")) {
                searchFilter.add(new ProductKeyValue(
                        filter.getAsJsonObject().get("filter_key").getAsString(),
                        value.getAsJsonObject().get("filter_value").getAsString(),
                        filter.getAsJsonObject().get("filter_key").getAsString(),
                        value.getAsJsonObject().get("filter_value").getAsString(),
                        true));
            }

            searchFilters.add(searchFilter);
        }

        return searchFilters;
    }

    /**
     * Sends the search body and maps each returned product to a SearchResult. The fields dE,
     * matched_color_index and matched_batch are optional and default to null, 0 and null.
     */
    private List<SearchResult> parseResults(ProductSearch productSearch) throws Exception {
        Response<JsonObject> response = api.searchProducts(sessionToken,
            subscriptionId,
            buildSearchQuery(productSearch)).execute();

        // Bail!
        if (!response.isSuccessful()) throw new IOException();

        JsonObject results = response.body();

        JsonArray products = results.getAsJsonArray("products");

        // count only sets the list's initial capacity; the results themselves come from the
        // products array.
        List<SearchResult> resultList = new ArrayList<>(results.get("count").getAsInt());

        for (JsonElement product : products) {

            Double dE = null;

            if (product.getAsJsonObject().has("dE")) {
                dE = product.getAsJsonObject().get("dE").getAsDouble();
            }

            int colorIndex = 0;
            if (product.getAsJsonObject().has("matched_color_index")) {
                colorIndex = product.getAsJsonObject().get("matched_color_index").getAsInt();
            }

            String batch = null;
            if (product.getAsJsonObject().has("matched_batch")) {
                batch = product.getAsJsonObject().get("matched_batch").getAsString();
            }

            resultList.add(new SearchResult(Product.create(product.getAsJsonObject()), dE, colorIndex, batch));
        }

        return resultList;
    }

    /**
     * Builds {lang:"en", filter:{attributes:{key: values}}} by merging the attributes of all given
     * filters into one set per key. For example, filters yielding color=red and color=blue give
     * {color:[red, blue]}, with repeated values collapsed. Null filters give an empty attributes
     * map.
     */
    private static Map<String, Object> buildFilterQuery(Collection<SearchFilter> searchFilters) {

        // Top level JSON object
        Map<String, Object> json = new HashMap<>();

        json.put("lang", "en");

        // Attributes are used to tune the search based on user-supplied search filters
        Map<String, Collection<String>> attributes = new HashMap<>();

        if (searchFilters != null) {
            StreamSupport.stream(searchFilters)
                         .flatMap(filter -> StreamSupport.stream(filter.getAttributes()))
                         .forEach(attribute -> {

                             // Group the attribute values by key
                             Collection<String> attr = attributes.get(attribute.getKey());

                             if (attr == null) {
                                 attr = new HashSet<>();
                                 attributes.put(attribute.getKey(), attr);
                             }

                             attr.add(attribute.getValue());
                         });
        }

        // Create the filter object
        Map<String, Object> filter = new HashMap<>();
        filter.put("attributes", attributes);

        // Add filter attribute to JSON root
        json.put("filter", filter);

        return json;
    }

    /**
     * Assembles the request body: paging, language and a dE flag, one attribute entry per filter
     * key, an optional text term and sorts, and, for colour searches, the Lab values the server
     * matches against.
     */
    private static Map<String, Object> buildSearchQuery(ProductSearch productSearch) {

        // Top level JSON object
        Map<String, Object> json = new HashMap<>();

        // Limit is used to control the number of results are returned to the client
        json.put("limit", productSearch.getLimit());

        // Skip is used to control paging
        json.put("skip", productSearch.getSkip());

        json.put("lang", "en");

        json.put("includeDE", true);

        // Attributes are used to tune the search based on user-supplied search filters
        Map<String, Collection<String>> attributes = new HashMap<>();

        for (SearchFilter filter : productSearch.getSearchFilters()) {
            // A later filter with the same key replaces the values of the earlier one rather than
            // merging with them.
            attributes.put(filter.getKey(), filter.getValues());
        }

        // Create the filter object
        Map<String, Object> filter = new HashMap<>();
        // Inspiration searches add "Inspirations" to the category values, and create that list
        // when no category filter is present.
        if (productSearch.isInspirationSearch()) {
            // Restrict the search to the inspirations category
            Collection<String> attr = attributes.get("category");

            if (attr == null) {
                attr = new ArrayList<>();
            }

            attr.add("Inspirations");

            attributes.put("category", attr);
        }
        filter.put("attributes", attributes);

        // Add filter attribute to JSON root
        json.put("filter", filter);

        // Includes user text search
        if (!TextUtils.isEmpty(productSearch.getSearchTerm())) {
            json.put("text_term", productSearch.getSearchTerm());
        }

        // Used to apply a user-supplied sort to the search
        List<Map<String, String>> sort = new ArrayList<>();

        // Sort keys are lower-cased, so "Name" becomes "name", except "Vendor Order", which maps
        // to "vendor_order". A true value means ASC. Each sort becomes its own single-entry map,
        // added in the map's iteration order.
        for (Map.Entry<String, Boolean> keyValue : productSearch.getSorts().entrySet()) {
            Map<String, String> sortEx = new HashMap<>();

            String key = keyValue.getKey().toLowerCase();

            if (keyValue.getKey().equals("Vendor Order")) {
                key = "vendor_order";
            }

            sortEx.put(key, keyValue.getValue() ? "ASC" : "DESC");
            sort.add(sortEx);
        }

        json.put("sort", sort);

        if (productSearch.getColorSearchTerm() != null) {

            ColorSearchTerm colorSearchTerm = Objects.requireNonNull(productSearch.getColorSearchTerm());

            // Add the adjusted lab colour under D50
            LabColor labColor = colorSearchTerm.getAdjustedLabColor().toLab(Illuminants.D50);

            Map<String, Object> adjustedLab = new HashMap<>();
            adjustedLab.put("L", labColor.getL());
            adjustedLab.put("a", labColor.getA());
            adjustedLab.put("b", labColor.getB());
            adjustedLab.put("illuminant", labColor.getIlluminant().toString());
            adjustedLab.put("observer", labColor.getObserverAngle());

            json.put("adjusted_lab", adjustedLab);

            // Colours for the target illuminant and observer come first, and the D50 two-degree
            // reference colours are appended to the same list after them.
            List<BatchedLabColor> colorBatch = colorSearchTerm.getBatchedLabColors(productSearch.getTargetIlluminant(),
                productSearch.getTargetObserver());

            List<BatchedLabColor> referenceColorBatch = colorSearchTerm.getBatchedLabColors(Illuminants.D50,
                Observer.TWO_DEGREE);

            if (referenceColorBatch != null) {
                colorBatch.addAll(referenceColorBatch);
            }

            json.put("target_illuminant", productSearch.getTargetIlluminant());
            json.put("target_observer", productSearch.getTargetObserver());

            if (productSearch.getTargetBatch() != null) {
                json.put("target_batch", productSearch.getTargetBatch());
            }

            if (colorBatch != null && !colorBatch.isEmpty()) {

                List<Map<String, Object>> unifiedBatchLabs = new ArrayList<>();

                int i = 0;

                // priority follows list order starting at 0. For example, two target colours and
                // one reference colour get priorities 0, 1 and 2. Each device_lab here is
                // converted with toLab under the colour's own illuminant.
                for (BatchedLabColor blc : colorBatch) {

                    Map<String, Object> unifiedLab = new HashMap<>();

                    Map<String, Object> deviceLab = new HashMap<>();
                    labColor = blc.toLab(blc.getIlluminant());
                    deviceLab.put("L", labColor.getL());
                    deviceLab.put("a", labColor.getA());
                    deviceLab.put("b", labColor.getB());
                    deviceLab.put("illuminant", labColor.getIlluminant().toString());
                    deviceLab.put("observer", labColor.getObserverAngle());

                    unifiedLab.put("device_lab", deviceLab);
                    unifiedLab.put("priority", i++);
                    unifiedLab.put("device_batch", blc.getBatch());

                    unifiedBatchLabs.add(unifiedLab);
                }

                // Add unified lab search
                json.put("unifiedBatchLabs", unifiedBatchLabs);

                // Use the last batched colour as the device lab
                BatchedLabColor blc = colorBatch.get(colorBatch.size() - 1);

                // When reference colours were appended, this is the last D50 two-degree entry.
                // Unlike the unified entries, its L, a and b are read straight from the batched
                // colour without toLab.
                Map<String, Object> deviceLab = new HashMap<>();
                deviceLab.put("L", blc.getL());
                deviceLab.put("a", blc.getA());
                deviceLab.put("b", blc.getB());
                deviceLab.put("illuminant", blc.getIlluminant().toString());
                deviceLab.put("observer", blc.getObserverAngle());

                json.put("device_lab", deviceLab);
                json.put("device_batch", blc.getBatch());
            }
        }

        // Top-level container holding the search query and its options
        Map<String, Object> container = new HashMap<>();
        container.put("search", json);

        Map<String, Object> options = new HashMap<>();
        options.put("disable_color_muse_unification", true);
        container.put("options", options);

        return container;
    }

    /**
     * Parses the reply into a map from filter key to a set of values, reading all_filters when
     * available_filters is empty. Repeated values collapse into one, and a repeated filter_key
     * keeps the later set.
     */
    private static Map<String, Collection<String>> parseFilterMap(Call<JsonObject> call) throws IOException {
        // assign return value
        Response<JsonObject> response = call.execute();

        // Bail!
        if (!response.isSuccessful()) throw new IOException();

        JsonObject filtersObj = response.body();

        JsonArray filters = filtersObj.getAsJsonArray("available_filters");

        if (filters.size() == 0) filters = filtersObj.getAsJsonArray("all_filters");

        Map<String, Collection<String>> filterMap = new HashMap<>();

        for (JsonElement filter : filters) {

            String filterKey = filter.getAsJsonObject().get("filter_key").getAsString();

            Set<String> set = new HashSet<>();

            for (JsonElement value : filter.getAsJsonObject().getAsJsonArray("filter_values")) {
                set.add(value.getAsJsonObject().get("filter_value").getAsString());
            }

            filterMap.put(filterKey, set);
        }

        return filterMap;
    }

    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean inspiration, Collection<SearchFilter> searchFilters) {
        // The server request is always unfiltered (buildFilterQuery(null)); searchFilters is used
        // only by the local fallback.
        try {
            if (inspiration) {
                return parseFilters(api.getInspirationFilters(sessionToken,
                    subscriptionId,
                    buildFilterQuery(null)));
            } else {
                return parseFilters(api.getFilters(sessionToken,
                    subscriptionId,
                    buildFilterQuery(null)));
            }
        } catch (IOException exp) {
            return new RealmSearchProvider(packageId).fetchAllFilters(inspiration, searchFilters);
        }
    }

    @Override
    public Map<String, Collection<String>> fetchFilters(boolean inspiration, Collection<SearchFilter> searchFilters) {
        // Unlike fetchAllFilters, this logs the network failure before falling back.
        try {
            if (inspiration) {
                return fetchInspirationFilters(searchFilters);
            } else {
                return fetchProductFilters(searchFilters);
            }
        } catch (IOException exp) {
            Log.e("SearchLib", "failed to fetchFilters using local", exp);

            return new RealmSearchProvider(packageId).fetchFilters(inspiration, searchFilters);
        }
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> searchFilters)
        throws IOException {
        // Throws on failure instead of falling back; fetchFilters wraps this call and supplies the
        // realm fallback.
        return parseFilterMap(api.getInspirationFilters(sessionToken,
            subscriptionId,
            buildFilterQuery(searchFilters)));
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> searchFilters)
        throws IOException {
        return parseFilterMap(api.getFilters(sessionToken, subscriptionId, buildFilterQuery(searchFilters)));
    }

    @Override
    public List<SearchResult> searchColor(ProductSearch productSearch) {
        // Catches every Exception, not only IOException, so a malformed reply also falls back to
        // the local realm search.
        try {
            return parseResults(productSearch);
        } catch (Exception e) {
            return new RealmSearchProvider(packageId).searchColor(productSearch);
        }
    }

    @Override
    public List<SearchResult> searchText(ProductSearch productSearch) {
        // Shares parseResults with searchColor; text and colour searches differ only in the
        // ProductSearch fields that buildSearchQuery reads.
        try {
            return parseResults(productSearch);
        } catch (Exception e) {
            return new RealmSearchProvider(packageId).searchText(productSearch);
        }
    }
}
