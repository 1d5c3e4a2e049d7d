/*
 * Translates data both ways across the React Native bridge. Inbound, bridge maps become
 * SearchFilter lists and a ProductSearch, and the search is built on a background thread through a
 * CompletableFuture. Outbound, a SearchFilterSet or any nested map of Java values becomes a
 * WritableMap. The outbound path uses a recursive normalisation step, toBridgeValue, that reduces
 * every value to one the bridge can hold. convert writes "online_mode" in the same vocabulary
 * parseSearchParams reads, so a filter set can be sent back in unchanged.
 */
package com.welnemex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.search.ProductSearch;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import java8.util.concurrent.CompletableFuture;

/**
 * Converts between the React bridge's maps and the SDK's filter sets, searches and result maps.
 * A filter is {"k": key, "kt": translated key, "values": [{"k", "v", "kt", "vt"}, ...]}; a filter set
 * holds "allFilters", "availableFilters" and "selectedFilters" arrays, "isInspirationsFilterSet"
 * and "online_mode", so it can be handed back to selectFilter and deselectFilter.
 */
public class JSONUtility {
    /**
     * A single Gson instance is shared, including by the async builder threads; Gson instances are
     * thread-safe.
     */
    private static final Gson gson = new Gson();

    /**
     * The filters in the array under key; empty when the key is absent or null. Values are read as
     * filter attributes, so their compound keys match the product database's.
     */
    public static Collection<SearchFilter> parseSearchFilters(ReadableMap map, String key) {
        List<SearchFilter> filters = new ArrayList<>();
        // A null map or a missing or null key yields an empty, mutable list rather than null.
        if (map == null || !has(map, key)) return filters;
        ReadableArray array = map.getArray(key);
        for (int i = 0; i < array.size(); i++) {
            ReadableMap filterMap = array.getMap(i);
            SearchFilter filter = new SearchFilter(filterMap.getString("k"));
            // A filter without "values" is still added, with no attributes.
            ReadableArray values = filterMap.hasKey("values") ? filterMap.getArray("values") : null;
            for (int j = 0; values != null && j < values.size(); j++) {
                ReadableMap v = values.getMap(j);
                filter.add(new ProductKeyValue(v.getString("k"), v.getString("v"), v.getString("kt"), v.getString("vt"), true));
            }
            filters.add(filter);
        }
        return filters;
    }

    /**
     * Builds the search off the caller's thread. Keys, all optional: "color" (a scan map as
     * ColorScan.toMap writes it), "search_term", "filters" (filter maps), "sorts" ({field: ascending}),
     * "is_inspiration", "limit", "skip", "illuminant", "observer", "batch", "delta_type" (a
     * ColorDelta.Types name), "max_delta_e", and "online_mode", "subscription_id", "package_id" as
     * FilterManager reads them.
     */
    public static CompletableFuture<ProductSearch> parseSearchParams(ReadableMap map) {
        // Runs on the future's default async executor. Any exception thrown while reading the map,
        // such as an unknown enum name or a malformed number, completes the future exceptionally
        // instead of reaching the caller directly.
        return CompletableFuture.supplyAsync(() -> {
            ProductSearch search = new ProductSearch();
            if (has(map, "color")) {
                // The color map is serialised back to JSON so that ColorScan.create can parse it.
                search.setColorSearchTerm(ColorScan.create(gson.toJson(map.getMap("color").toHashMap())));
            }
            if (has(map, "search_term")) search.setSearchTerm(map.getString("search_term"));
            search.addSearchFilters(parseSearchFilters(map, "filters"));
            if (has(map, "sorts")) {
                ReadableMap sorts = map.getMap("sorts");
                ReadableMapKeySetIterator it = sorts.keySetIterator();
                while (it.hasNextKey()) {
                    String field = it.nextKey();
                    // Each sort field is added in the map's key iteration order, with its boolean
                    // as the direction.
                    search.addSort(field, sorts.getBoolean(field));
                }
            }
            // An absent or null is_inspiration counts as false.
            boolean inspiration = has(map, "is_inspiration") && map.getBoolean("is_inspiration");
            search.setInspirationSearch(inspiration);
            if (has(map, "limit")) search.setLimit(map.getInt("limit"));
            if (has(map, "skip")) search.setSkip(map.getInt("skip"));
            // Illuminant and observer both have defaults, D50 and TWO_DEGREE, so a target is
            // always set.
            search.setTarget(has(map, "illuminant") ? Illuminants.fromString(map.getString("illuminant")) : Illuminants.D50,
                    has(map, "observer") ? Observer.fromString(map.getString("observer")) : Observer.TWO_DEGREE);
            if (has(map, "batch")) search.setTargetBatch(map.getString("batch"));
            // An unknown name makes valueOf throw IllegalArgumentException, which fails the
            // future.
            if (has(map, "delta_type")) search.setColorDeltaType(ColorDelta.Types.valueOf(map.getString("delta_type")));
            if (has(map, "max_delta_e")) search.setMaximumAcceptableDeltaE(map.getDouble("max_delta_e"));

            // The online preference starts from the inspiration flag, and online_mode overrides
            // it. Example: is_inspiration true with no online_mode gives online; adding "offline"
            // gives offline; any other string keeps the inspiration value.
            boolean online = inspiration;
            if (has(map, "online_mode")) {
                switch (map.getString("online_mode")) {
                    case "online":
                        online = true;
                        break;
                    case "offline":
                        online = false;
                        break;
                }
            }
            // Both ids must be present to be used. They are sent as strings and parsed as longs,
            // and non-numeric text fails the future.
            if (has(map, "subscription_id") && has(map, "package_id")) {
                search.preferOnline(online, Long.parseLong(map.getString("subscription_id")), Long.parseLong(map.getString("package_id")));
            } else {
                search.preferOnline(online);
            }
            return search;
        });
    }

    private static boolean has(ReadableMap map, String key) {
        // The map itself must be non-null; parseSearchFilters checks for that, but
        // parseSearchParams does not.
        return map.hasKey(key) && !map.isNull(key);
    }

    public static WritableMap convert(SearchFilterSet filterSet) {
        WritableMap map = Arguments.createMap();
        map.putArray("allFilters", convertFilters(filterSet.getAllFilters()));
        map.putArray("availableFilters", convertFilters(filterSet.getAvailableFilters()));
        map.putArray("selectedFilters", convertFilters(filterSet.getSelectedFilters()));
        map.putBoolean("isInspirationsFilterSet", filterSet.isInspirationsFilterSet());
        // Written as "online" or "offline", the two strings parseSearchParams recognises.
        map.putString("online_mode", filterSet.isOnline() ? "online" : "offline");
        return map;
    }

    /**
     * Null entries (an available filter may be absent) are left out.
     */
    private static WritableArray convertFilters(Collection<SearchFilter> filters) {
        WritableArray array = Arguments.createArray();
        for (SearchFilter filter : filters) {
            if (filter == null) continue;
            WritableMap map = Arguments.createMap();
            WritableArray values = Arguments.createArray();
            // kt falls back to the filter key and is then overwritten by each attribute in turn.
            // Example: a filter with no attributes gets kt equal to k; otherwise the last
            // attribute's translated key wins.
            String translatedKey = filter.getKey();
            for (ProductAttribute attribute : filter.getAttributes()) {
                translatedKey = attribute.getTranslatedKey();
                // Each attribute's own map goes through the generic recursive converter.
                values.pushMap(convert(attribute.toMap()));
            }
            map.putString("k", filter.getKey());
            map.putString("kt", translatedKey);
            map.putArray("values", values);
            array.pushMap(map);
        }
        return array;
    }

    /**
     * Recursive: maps, collections, arrays and Gson elements become bridge maps and arrays, numbers
     * and booleans stay, enums and anything else become strings.
     */
    public static WritableMap convert(Map<String, ?> map) {
        WritableMap out = Arguments.createMap();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            // The value is normalised first, so only null, Boolean, Integer, other Numbers, bridge
            // containers and other objects reach the chain below.
            Object value = toBridgeValue(entry.getValue());
            if (value == null) out.putNull(key);
            else if (value instanceof Boolean) out.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) out.putInt(key, (Integer) value);
            else if (value instanceof Number) out.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof WritableMap) out.putMap(key, (WritableMap) value);
            else if (value instanceof WritableArray) out.putArray(key, (WritableArray) value);
            else out.putString(key, value.toString());
        }
        return out;
    }

    /**
     * Mirror of the map converter for sequences, using the same normalisation and the same type
     * order.
     */
    private static WritableArray convert(Iterable<?> list) {
        WritableArray out = Arguments.createArray();
        for (Object item : list) {
            Object value = toBridgeValue(item);
            if (value == null) out.pushNull();
            else if (value instanceof Boolean) out.pushBoolean((Boolean) value);
            else if (value instanceof Integer) out.pushInt((Integer) value);
            else if (value instanceof Number) out.pushDouble(((Number) value).doubleValue());
            else if (value instanceof WritableMap) out.pushMap((WritableMap) value);
            else if (value instanceof WritableArray) out.pushArray((WritableArray) value);
            else out.pushString(value.toString());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object toBridgeValue(Object value) {
        // Values that are already bridge containers pass through unchanged, so they are not
        // converted twice.
        if (value instanceof WritableMap || value instanceof WritableArray) return value;
        // Gson turns a JSON tree into plain Java values: maps, lists, Double numbers, strings,
        // booleans, or null for JsonNull. Those then fall through to the checks below.
        if (value instanceof JsonElement) value = gson.fromJson((JsonElement) value, Object.class);
        if (value instanceof Map) return convert((Map<String, ?>) value);
        if (value instanceof Iterable) return convert((Iterable<?>) value);
        // Reflection lets primitive arrays such as float[] be read element by element, since they
        // are not Iterable.
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
            return convert(list);
        }
        // Short and Byte are widened to Integer, so they are written as ints rather than doubles.
        if (value instanceof Short || value instanceof Byte) return ((Number) value).intValue();
        // An enum is written as name(), unaffected by any override of toString.
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return value;
    }
}
