/*
 * Exercises the filter-set and search operations of module, inherited from VariableColorHost, and
 * runs most scenarios in both modes listed in MODES, where the answers must agree. Before each
 * test the host starts and the package is downloaded, so offline mode has a product database.
 * Helpers select or deselect one filter value by finding its full value map in allFilters. They
 * reduce answers to sets of raw or translated values, or to ordered product uuids.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * VariableColor's filter sets and searches, online through the search API stand-in and offline
 * through the downloaded product database, over the same catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class VariableColorCatalogueTest extends VariableColorHost {
    private static final String[] MODES = {"online", "offline"};
    /**
     * A scanned colour made of the adjusted Lab plus one batch measurement; colour searches order
     * products by their distance to it.
     */
    private static final String SCAN = "{\"adjusted_lab\":{\"L\":44,\"a\":65,\"b\":38,\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"},"
            + "\"batched_labs\":[{\"batch\":\"B1\",\"lab\":{\"L\":44.2,\"a\":64.9,\"b\":37.4,\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"}}]}";

    @Before
    public void startAndDownload() throws Exception {
        start();
        // resolved hands the lambda a promise p, and the download must resolve before any test
        // body runs.
        resolved(p -> module.download(map(PACKAGE), p));
    }

    /** The raw (or, with translated, the translated) values of the filter key in the set's list. */
    private static Set<String> values(JsonElement set, String list, String key, boolean translated) {
        Set<String> out = new HashSet<>();
        // A filter set holds lists such as allFilters, availableFilters and selectedFilters. Each
        // filter has a key k and values, where v is the raw value and vt the translated one.
        for (JsonElement f : set.getAsJsonObject().getAsJsonArray(list)) {
            // Only filters with the requested key count, so a key absent from the list gives an
            // empty set.
            if (!f.getAsJsonObject().get("k").getAsString().equals(key)) continue;
            for (JsonElement v : f.getAsJsonObject().getAsJsonArray("values")) out.add(v.getAsJsonObject().get(translated ? "vt" : "v").getAsString());
        }
        return out;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private JsonElement productsSet(String mode, String subscription) throws InterruptedException {
        // Mode and subscription vary per test, and package 42 stays fixed. In the tests below, the
        // search API accepts subscription 7 and refuses 8.
        String config = "{\"online_mode\":\"" + mode + "\",\"subscription_id\":\"" + subscription + "\",\"package_id\":\"42\"}";
        return resolved(p -> module.fetchProductsFilterSet(map(config), p));
    }

    /** The value map of the set's filter key with the raw value, as the JavaScript side hands it back. */
    private static String value(JsonElement set, String key, String raw) {
        for (JsonElement f : set.getAsJsonObject().getAsJsonArray("allFilters")) {
            for (JsonElement v : f.getAsJsonObject().getAsJsonArray("values")) {
                JsonObject value = v.getAsJsonObject();
                // Both the value's own k and its raw v must match. The first hit in allFilters is
                // returned as JSON text, in the form the caller passes back.
                if (value.get("k").getAsString().equals(key) && value.get("v").getAsString().equals(raw)) return value.toString();
            }
        }
        // A value the set does not list fails the test at once, naming the key and the raw value.
        throw new AssertionError(key + " " + raw);
    }

    private JsonElement select(boolean select, JsonElement set, String key, String raw) throws InterruptedException {
        String target = value(set, key, raw);
        return resolved(p -> {
            // Both operations receive the chosen value and the whole current set, and they answer
            // with the next set.
            if (select) module.selectFilter(map(target), map(set.toString()), p);
            else module.deselectFilter(map(target), map(set.toString()), p);
        });
    }

    private List<String> search(String query) throws InterruptedException {
        JsonObject answer = resolved(p -> module.search(map(query), p)).getAsJsonObject();
        List<String> uuids = new ArrayList<>();
        // Products that carry dE must come in non-decreasing distance; products without dE are not
        // part of this check.
        double dE = 0;
        for (JsonElement product : answer.getAsJsonArray("products")) {
            uuids.add(product.getAsJsonObject().get("uuid").getAsString());
            if (product.getAsJsonObject().has("dE")) {
                assertTrue("closest first", product.getAsJsonObject().get("dE").getAsDouble() >= dE);
                dE = product.getAsJsonObject().get("dE").getAsDouble();
            }
        }
        return uuids;
    }

    @Test
    public void productsFilterSetSelectsAndDeselectsFilters() throws Exception {
        for (String mode : MODES) {
            JsonElement set = productsSet(mode, "7");
            assertEquals(mode, set.getAsJsonObject().get("online_mode").getAsString());
            assertEquals(set(), values(set, "selectedFilters", "finish", false));
            assertEquals(set("INT", "EXT", "Inspirations"), values(set, "availableFilters", "category", false));
            assertEquals(set("RED", "BLUE", "GREEN", "WHITE", "ORANGE", "TEAL"), values(set, "allFilters", "colour", false));
            // the API answers raw values only; the database has their translations
            assertEquals(mode.equals("online") ? set("MATT", "SATIN", "GLOSS") : set("Matt", "Satin", "High Gloss"),
                    values(set, "allFilters", "finish", true));

            // Selecting MATT narrows the other keys: EXT and the colours without a matt product
            // drop out, while finish itself still offers all three values.
            JsonElement matt = select(true, set, "finish", "MATT");
            assertEquals(set("MATT"), values(matt, "selectedFilters", "finish", false));
            assertEquals(set("RED", "WHITE", "ORANGE"), values(matt, "availableFilters", "colour", false));
            assertEquals(set("INT", "Inspirations"), values(matt, "availableFilters", "category", false));
            assertEquals(set("MATT", "SATIN", "GLOSS"), values(matt, "availableFilters", "finish", false));
            JsonElement mattInterior = select(true, matt, "category", "INT");
            // Adding INT narrows colour further, to the matt interior products: RED and WHITE.
            assertEquals(set("RED", "WHITE"), values(mattInterior, "availableFilters", "colour", false));

            JsonElement interior = select(false, mattInterior, "finish", "MATT");
            assertEquals(set(), values(interior, "selectedFilters", "finish", false));
            assertEquals(set("INT"), values(interior, "selectedFilters", "category", false));
            // Removing MATT leaves INT selected, and colour widens to the colours of every
            // interior product, now including GREEN.
            assertEquals(set("RED", "GREEN", "WHITE"), values(interior, "availableFilters", "colour", false));
        }
    }

    @Test
    public void onlineFailureFallsBackToTheDatabase() throws Exception {
        // the search API refuses an unknown subscription; the answers then come from the database
        JsonElement set = productsSet("online", "8");
        // The set still arrives, carrying database translations instead of the raw values an API
        // answer gives.
        assertEquals(set("Matt", "Satin", "High Gloss"), values(set, "allFilters", "finish", true));
        // the database's product searches leave the inspirations (p-006) out, the API's do not
        String matt = "{\"online_mode\":\"online\",\"search_term\":\"matt\",\"subscription_id\":\"%s\",\"package_id\":\"42\"}";
        assertEquals(Arrays.asList("p-001", "p-005", "p-006"), search(String.format(matt, "7")));
        assertEquals(Arrays.asList("p-001", "p-005"), search(String.format(matt, "8")));
    }

    @Test
    public void deselectingTheLastInspirationsFilterReloadsTheInspirations() throws Exception {
        // the search API refuses subscription 8, so its inspirations come from the database
        for (String subscription : new String[]{"7", "8"}) {
            // Restarts module with the subscription substituted into START, so the second pass
            // runs with the API refusing.
            resolved(p -> module.start(map(START.replace("\"subscription_id\":7", "\"subscription_id\":" + subscription)), p));
            JsonElement inspirations = resolved(module::fetchInspirationsFilterSet);
            assertTrue(inspirations.getAsJsonObject().get("isInspirationsFilterSet").getAsBoolean());
            // category has one value among the inspirations, so it is no filter there
            assertEquals(set(), values(inspirations, "allFilters", "category", false));
            assertEquals(set("ORANGE", "TEAL"), values(inspirations, "allFilters", "colour", false));

            JsonElement matt = select(true, inspirations, "finish", "MATT");
            assertEquals(set("ORANGE"), values(matt, "availableFilters", "colour", false));
            // Deselecting the only selected value yields a set equal, by Gson's structural equals,
            // to the first inspirations set.
            assertEquals(inspirations, select(false, matt, "finish", "MATT"));
        }
    }

    @Test
    public void deselectingDownToNoMatchKeepsTheRestOfTheSelection() throws Exception {
        // interior, satin, in red, green or white: only p-004 (green); without green nothing matches
        JsonElement set = productsSet("offline", "7");
        // Five selections are made in turn, each applied to the set returned by the one before.
        for (String[] value : new String[][]{{"category", "INT"}, {"colour", "RED"}, {"colour", "GREEN"}, {"colour", "WHITE"}, {"finish", "SATIN"}}) {
            set = select(true, set, value[0], value[1]);
        }
        JsonElement none = select(false, set, "colour", "GREEN");
        // Although no product matches now, RED, WHITE and SATIN stay selected and only GREEN is
        // removed.
        assertEquals(set("RED", "WHITE"), values(none, "selectedFilters", "colour", false));
        assertEquals(set("SATIN"), values(none, "selectedFilters", "finish", false));
    }

    @Test
    public void filterOperationsAnswerWhenNothingChangesOrWhenTheyFail() throws Exception {
        JsonElement matt = select(true, productsSet("offline", "7"), "finish", "MATT");
        // Selecting a value that is already selected answers with an equal set instead of failing.
        assertEquals(matt, select(true, matt, "finish", "MATT"));
        String unknown = "{\"k\":\"finish\",\"v\":\"SILK\",\"kt\":\"finish\",\"vt\":\"Silk\"}";
        // SILK is in no list, so deselecting it is rejected, with a NullPointerException as the
        // cause.
        assertTrue(rejected(p -> module.deselectFilter(map(unknown), map(matt.toString()), p)).getCause() instanceof NullPointerException);
    }

    @Test
    public void colourSearchFindsTheClosestProductsFirst() throws Exception {
        for (String mode : MODES) {
            String color = "{\"online_mode\":\"" + mode + "\",\"color\":" + SCAN;
            // Without filters both matches for the scanned colour come back, closest first; the
            // SATIN filter keeps only p-002.
            assertEquals(Arrays.asList("p-001", "p-002"), search(color + "}"));
            assertEquals(Arrays.asList("p-002"), search(color
                    + ",\"filters\":[{\"k\":\"finish\",\"values\":[{\"k\":\"finish\",\"v\":\"SATIN\",\"kt\":\"finish\",\"vt\":\"Satin\"}]}]}"));
        }
    }

    @Test
    public void textSearchMatchesTranslatedValues() throws Exception {
        for (String mode : MODES) {
            String text = "{\"online_mode\":\"" + mode + "\",\"sorts\":{\"name\":true},\"search_term\":";
            // The same query must give the same order online and offline.
            assertEquals(Arrays.asList("p-005", "p-002", "p-001"), search(text + "\"heritage\"}"));
            // skip 1 drops the first sorted hit and limit 2 keeps the next two, here p-004 and
            // p-001.
            assertEquals(Arrays.asList("p-004", "p-001"), search(text + "\"*interior*\",\"limit\":2,\"skip\":1}"));
            // The RED colour filter removes p-005 from the heritage hits and keeps the order of
            // the rest.
            assertEquals(Arrays.asList("p-002", "p-001"), search(text + "\"heritage\","
                    + "\"filters\":[{\"k\":\"colour\",\"values\":[{\"k\":\"colour\",\"v\":\"RED\",\"kt\":\"colour\",\"vt\":\"Red\"}]}]}"));
        }
    }
}
