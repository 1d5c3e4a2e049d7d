// Stand-in for the vendor's product services, over the small catalogue in
// stubs/host/resources/catalogue.json (one subscription, one package; products in the JSON that
// ProductImpl and OfflineProduct read):
// - auth.vendor.example POST cas/sdk/auth: the SDK sign-in, a licence service: always refuses.
// - api.service.example GET ss/v2/status: the product service's health.
// - cdn.example v1/ and cdn-cache.example product-db-zips/v1/ vp-dbs-(id).zip, GET and HEAD: the
//   package's product database, a zip whose .realm entry is written with the Realm stand-in from
//   the objects the app's own constructors build; Last-Modified is the catalogue file's time.
// - api.search.example POST ss/v2/filters3, ss/v2/filters3/inspirations, ss/v2/search2: filters,
//   text (translated values) and colour (delta E 2000) matching, sorts and paging.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;
import com.welnemex.color.NamedLabColor;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SpectralColor;
import com.welnemex.product.SpectralProductColor;
import com.welnemex.search.OfflineProduct;
import com.welnemex.search.RealmBatchedLab;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ProductStandIn {
    private static final File CATALOGUE = new File("stubs/host/resources/catalogue.json");
    /** Colour matches at or above this delta E are left out, as the SDK's database search does by default. */
    private static final double MAX_DELTA_E = 10;
    /** The database zip goes out in this many pieces, one short pause apart, so a download takes a moment. */
    private static final int PIECES = 10;
    private static final Pattern ZIP = Pattern.compile("vp-dbs-(\\d+)\\.zip");
    private static final Map<Long, byte[]> zips = new ConcurrentHashMap<>();
    private static JsonObject catalogue;

    private ProductStandIn() {}

    /** Starts the vendor server (once) and answers for the product hosts. */
    public static synchronized void start() throws Exception {
        VendorServer.start();
        catalogue = JsonParser.parseString(Files.readString(CATALOGUE.toPath())).getAsJsonObject();
        VendorServer.handle("auth.vendor.example", e ->
                VendorServer.fail(e, 401, "sign-in refused: this licence service issues no keys"));
        VendorServer.handle("api.service.example", e -> {
            if (e.getRequestURI().getPath().equals("/ss/v2/status")) VendorServer.send(e, 200, "{\"status\":\"ok\"}");
            else VendorServer.fail(e, 404, "not found");
        });
        VendorServer.handle("cdn.example", e -> zip(e, "/v1/"));
        VendorServer.handle("cdn-cache.example", e -> zip(e, "/product-db-zips/v1/"));
        VendorServer.handle("api.search.example", ProductStandIn::search);
    }

    private static List<JsonObject> products() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement p : catalogue.getAsJsonArray("products")) out.add(p.getAsJsonObject());
        return out;
    }

    // --- product database CDN

    private static void zip(HttpExchange e, String prefix) throws IOException {
        String path = e.getRequestURI().getPath();
        Matcher m = ZIP.matcher(path.startsWith(prefix) ? path.substring(prefix.length()) : "");
        String method = e.getRequestMethod();
        if (!m.matches() || !(method.equals("GET") || method.equals("HEAD"))) {
            VendorServer.fail(e, 404, "not found");
            return;
        }
        long id = Long.parseLong(m.group(1));
        if (id != catalogue.get("package_id").getAsLong()) {
            VendorServer.fail(e, 404, "no product database for package " + id);
            return;
        }
        byte[] data = zips.computeIfAbsent(id, ProductStandIn::database);
        VendorServer.lastModified(e, new Date(CATALOGUE.lastModified()));
        e.getResponseHeaders().set("Content-Type", "application/zip");
        if (method.equals("HEAD")) {
            e.sendResponseHeaders(200, -1);
            return;
        }
        e.sendResponseHeaders(200, data.length);
        OutputStream out = e.getResponseBody();
        int piece = (data.length + PIECES - 1) / PIECES;
        try {
            for (int at = 0; at < data.length; at += piece) {
                out.write(data, at, Math.min(piece, data.length - at));
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** The package's database: the catalogue's products written with the Realm stand-in, zipped. */
    private static byte[] database(long id) {
        try {
            File dir = Files.createTempDirectory("vp-dbs-").toFile();
            File file = new File(dir, id + ".realm");
            RealmConfiguration config = new RealmConfiguration.Builder().directory(dir).name(file.getName()).schemaVersion(8).build();
            try (Realm realm = Realm.getInstance(config)) {
                realm.executeTransaction(r -> {
                    for (JsonObject p : products()) r.insertOrUpdate(offlineProduct(p));
                });
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
            Files.delete(file.toPath());
            Files.delete(dir.toPath());
            return bytes.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** One database row, built from the product JSON with the app's own constructors. */
    private static OfflineProduct offlineProduct(JsonObject json) {
        Product product = Product.create(json);
        RealmList<RealmBatchedLab> colors = new RealmList<>();
        colors.addAll(product.<RealmBatchedLab>internalProductColors());
        // every attribute is searched by text; the filter attributes are also the product's filters
        RealmList<ProductKeyValue> attributes = new RealmList<>();
        RealmList<ProductKeyValue> filters = new RealmList<>();
        for (ProductAttribute a : product.getAttributes()) {
            attributes.add((ProductKeyValue) a);
            if (a.isFilterAttribute()) filters.add((ProductKeyValue) a);
        }
        RealmList<SpectralColor> spectra = new RealmList<>();
        for (SpectralProductColor s : product.getSpectralColors()) spectra.add((SpectralColor) s);
        // the database names the vendor order sort "vendorOrder"
        JsonObject row = json.deepCopy();
        JsonObject sorts = row.getAsJsonObject("sorts");
        if (sorts.has("vendor_order")) sorts.add("vendorOrder", sorts.get("vendor_order"));
        OfflineProduct offline = new OfflineProduct(row, colors, attributes, filters);
        offline.setSpectralColors(spectra);
        offline.setFeatured(values(json, "category").contains("Inspirations"));
        return offline;
    }

    // --- search API

    private static void search(HttpExchange e) throws IOException {
        String path = e.getRequestURI().getPath();
        String token = e.getRequestHeaders().getFirst("Session-Token");
        String sub = e.getRequestHeaders().getFirst("CAS_SUB_ID");
        if (!e.getRequestMethod().equals("POST") || !path.matches("/ss/v2/(filters3(/inspirations)?|search2)")) {
            VendorServer.fail(e, 404, "not found");
            return;
        }
        if (token == null || token.isEmpty()) {
            VendorServer.fail(e, 401, "missing session token");
            return;
        }
        if (sub == null || !sub.equals(catalogue.get("subscription_id").getAsString())) {
            VendorServer.fail(e, 403, "unknown subscription " + sub);
            return;
        }
        JsonObject body = JsonParser.parseString(VendorServer.body(e)).getAsJsonObject();
        VendorServer.send(e, 200, (path.endsWith("search2") ? products(body.getAsJsonObject("search")) : filters(body, path.endsWith("inspirations"))).toString());
    }

    /** The raw values of the product's filter key. */
    private static Set<String> values(JsonObject product, String key) {
        Set<String> out = new HashSet<>();
        for (JsonElement f : product.getAsJsonArray("filters")) {
            if (f.getAsJsonObject().get("k").getAsString().equals(key)) out.add(f.getAsJsonObject().get("v").getAsString());
        }
        return out;
    }

    /** Every filter key of the query ({key: [raw values]}) must have one of its values on the product. */
    private static boolean matches(JsonObject product, JsonObject query) {
        JsonObject attributes = query.has("filter") ? query.getAsJsonObject("filter").getAsJsonObject("attributes") : null;
        if (attributes != null) {
            for (Map.Entry<String, JsonElement> a : attributes.entrySet()) {
                Set<String> wanted = new HashSet<>();
                for (JsonElement v : a.getValue().getAsJsonArray()) wanted.add(v.getAsString());
                wanted.retainAll(values(product, a.getKey()));
                if (wanted.isEmpty()) return false;
            }
        }
        if (!query.has("text_term")) return true;
        // case-insensitive, anywhere in a translated value; asterisks are wildcards
        String term = query.get("text_term").getAsString().replace("*", "").toLowerCase(Locale.ROOT);
        for (String list : new String[]{"filters", "product_attributes"}) {
            if (!product.has(list)) continue;
            for (JsonElement a : product.getAsJsonArray(list)) {
                if (a.getAsJsonObject().get("vt").getAsString().toLowerCase(Locale.ROOT).contains(term)) return true;
            }
        }
        return false;
    }

    /**
     * filters3: all_filters over the products (inspirations only for the inspirations path), and
     * available_filters over those that match the selected filters; values are the raw values.
     */
    private static JsonObject filters(JsonObject body, boolean inspirations) {
        List<JsonObject> pool = new ArrayList<>();
        for (JsonObject p : products()) {
            if (!inspirations || values(p, "category").contains("Inspirations")) pool.add(p);
        }
        List<JsonObject> available = new ArrayList<>();
        for (JsonObject p : pool) {
            if (matches(p, body)) available.add(p);
        }
        JsonObject out = new JsonObject();
        out.add("all_filters", filterList(pool));
        out.add("available_filters", filterList(available));
        return out;
    }

    private static JsonArray filterList(List<JsonObject> products) {
        Map<String, Set<String>> byKey = new LinkedHashMap<>();
        for (JsonObject p : products) {
            for (JsonElement f : p.getAsJsonArray("filters")) {
                JsonObject kv = f.getAsJsonObject();
                byKey.computeIfAbsent(kv.get("k").getAsString(), k -> new LinkedHashSet<>()).add(kv.get("v").getAsString());
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Set<String>> f : byKey.entrySet()) {
            JsonObject filter = new JsonObject();
            JsonArray values = new JsonArray();
            for (String v : f.getValue()) {
                JsonObject value = new JsonObject();
                value.addProperty("filter_value", v);
                values.add(value);
            }
            filter.addProperty("filter_key", f.getKey());
            filter.add("filter_values", values);
            out.add(filter);
        }
        return out;
    }

    /**
     * search2: the products that match the filters and the text term; with a colour, those whose
     * colours come closest, best first (each colour of a batch, illuminant and observer is compared
     * with the terms of the same batch and viewing conditions; the adjusted Lab with the adjusted
     * batch); otherwise in the requested sort order. Then skip and limit.
     */
    private static JsonObject products(JsonObject search) {
        List<NamedLabColor> terms = new ArrayList<>();
        if (search.has("unifiedBatchLabs")) {
            for (JsonElement u : search.getAsJsonArray("unifiedBatchLabs")) {
                JsonObject unified = u.getAsJsonObject();
                terms.add(new NamedLabColor(unified.get("device_batch").getAsString(), new Lab(unified.getAsJsonObject("device_lab"))));
            }
        }
        if (search.has("adjusted_lab") && !search.has("target_batch")) {
            terms.add(new NamedLabColor(RealmBatchedLab.ADJUSTED_BATCH, new Lab(search.getAsJsonObject("adjusted_lab"))));
        }
        boolean byColor = search.has("adjusted_lab") || !terms.isEmpty();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : products()) {
            if (!matches(p, search)) continue;
            JsonObject hit = p.deepCopy();
            if (byColor) {
                double best = MAX_DELTA_E;
                for (RealmBatchedLab c : Product.create(p).<RealmBatchedLab>internalProductColors()) {
                    for (NamedLabColor t : terms) {
                        if (!t.getBatch().equals(c.getBatch()) || t.getIlluminant() != c.getIlluminant()
                                || t.getObserverAngle() != c.getObserverAngle()) continue;
                        double d = c.compare(ColorDelta.Types.DeltaE2000, t.getLabColor());
                        if (d >= best) continue;
                        best = d;
                        hit.addProperty("dE", d);
                        hit.addProperty("matched_color_index", c.getIndex());
                        hit.addProperty("matched_batch", c.getBatch());
                    }
                }
                if (!hit.has("dE")) continue;
            }
            hits.add(hit);
        }
        if (byColor) {
            hits.sort(Comparator.comparingDouble(h -> h.get("dE").getAsDouble()));
        } else if (search.has("sort")) {
            Comparator<JsonObject> order = (a, b) -> 0;
            for (JsonElement s : search.getAsJsonArray("sort")) {
                for (Map.Entry<String, JsonElement> field : s.getAsJsonObject().entrySet()) {
                    Comparator<JsonObject> c = (a, b) -> compare(a.getAsJsonObject("sorts").get(field.getKey()), b.getAsJsonObject("sorts").get(field.getKey()));
                    order = order.thenComparing(field.getValue().getAsString().equals("DESC") ? c.reversed() : c);
                }
            }
            hits.sort(order);
        }
        int skip = search.has("skip") ? search.get("skip").getAsInt() : 0;
        int limit = search.has("limit") ? search.get("limit").getAsInt() : 20;
        JsonArray page = new JsonArray();
        for (int i = skip; i < hits.size() && i < skip + limit; i++) page.add(hits.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("count", hits.size());
        out.add("products", page);
        return out;
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a.getAsJsonPrimitive().isNumber()) return Double.compare(a.getAsDouble(), b.getAsDouble());
        return a.getAsString().compareTo(b.getAsString());
    }
}
