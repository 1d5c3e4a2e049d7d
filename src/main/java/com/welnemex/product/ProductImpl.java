/*
 * Parses a product JSON object into an immutable product. Filters and attributes become
 * ProductKeyValue entries flagged accordingly, "sorts" fills the ordering fields, each entry of
 * "colors" yields a base RealmBatchedLab plus colors derived from its "mcs" list, and images are
 * kept as "key|value" strings. The getters merge, filter or split these lists, and toMap rebuilds
 * a structure with the same keys the constructor reads.
 */
package com.welnemex.product;

import android.graphics.Color;

import app.torvonex.ProductColorExporter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.search.RealmBatchedLab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProductImpl implements Product {

    private final String uuid;
    private final String hex;
    private final List<ProductKeyValue> attributes;
    private final List<String> images = new ArrayList<>();
    private final List<ProductKeyValue> filters;
    /**
     * Holds base colors and derived colors together; getProductColors shows only the "adjusted"
     * batch, internalProductColors all of them.
     */
    private final List<RealmBatchedLab> productColors = new ArrayList<>();
    private final List<SpectralProductColor> spectralColors = new ArrayList<>();

    /**
     * Stay 0 or null when "sorts" lacks the key.
     */
    private int hue, saturation, brightness;
    private String code, name;
    private double vendorOrder;

    ProductImpl(JsonObject productJson) {
        // "uuid" and "hex" are required; a missing key makes get return null and the call throw.
        this.uuid = productJson.get("uuid").getAsString();
        this.hex = productJson.get("hex").getAsString();

        this.filters = new ArrayList<>();
        if (productJson.has("filters")) {
            var filters = productJson.getAsJsonArray("filters");
            for (var filterJson : filters)
                this.filters.add(new ProductKeyValue(filterJson, true));
        }

        this.attributes = new ArrayList<>();
        if (productJson.has("product_attributes")) {
            var attributes = productJson.getAsJsonArray("product_attributes");
            for (var attributeJson : attributes)
                this.attributes.add(new ProductKeyValue(attributeJson, false));
        }

        // "sorts" must be present, or sorts.has throws on null.
        var sorts = productJson.getAsJsonObject("sorts");
        if (sorts.has("hue")) hue = sorts.get("hue").getAsInt();
        if (sorts.has("saturation")) saturation = sorts.get("saturation").getAsInt();
        if (sorts.has("brightness")) brightness = sorts.get("brightness").getAsInt();
        if (sorts.has("name")) name = sorts.get("name").getAsString();
        if (sorts.has("code")) code = sorts.get("code").getAsString();
        if (sorts.has("vendor_order")) vendorOrder = sorts.get("vendor_order").getAsDouble();

        if (productJson.has("colors") && !productJson.get("colors").isJsonNull()) {
            var colors = productJson.getAsJsonArray("colors");
            // Each derived color gets the same index i as its base color.
            for (int i = 0; i < colors.size(); i++) {
                var colorJson = colors.get(i).getAsJsonObject();
                var productColor = new RealmBatchedLab(uuid, i, colorJson);
                // One list per base color, shared by every derived color of that color; the base
                // color itself is never added to it.
                List<RealmBatchedLab> cachedColors = new ArrayList<>();
                productColor.setCachedBatchedLabColors(cachedColors);
                productColors.add(productColor);
                // Three passes over "mcs": entries with "spectrum" become SpectralColors, entries
                // with "spectrum_labs" and no "spectrums" give one color per lab entry, and
                // entries with neither are built from the color and mc JSON. Derived colors
                // therefore follow the base color in that pass order.
                if (colorJson.has("mcs")) {
                    var mcJsonArray = colorJson.getAsJsonArray("mcs");
                    for (var mcJsonElement : mcJsonArray) {
                        var mcJson = mcJsonElement.getAsJsonObject();
                        if (mcJson.has("spectrum")) {
                            spectralColors.add(new SpectralColor(uuid, i, mcJson));
                        }
                    }

                    for (var mcJsonElement : mcJsonArray) {
                        var mcJson = mcJsonElement.getAsJsonObject();
                        if (mcJson.has("spectrum_labs") && !mcJson.has("spectrums")) {
                            var spectrumLabs = mcJson.getAsJsonArray("spectrum_labs");
                            for (var spectrumLab : spectrumLabs) {
                                // Each "spectrum_labs" entry needs string "batch" and "model"
                                // fields on its mc object.
                                var mcColor = RealmBatchedLab.fromSpectrumLab(uuid, i, mcJson.get("batch").getAsString(), mcJson.get("model").getAsString(), spectrumLab.getAsJsonObject());
                                mcColor.setCachedBatchedLabColors(cachedColors);
                                cachedColors.add(mcColor);
                                productColors.add(mcColor);
                            }
                        }
                    }

                    for (var mcJsonElement : mcJsonArray) {
                        var mcJson = mcJsonElement.getAsJsonObject();
                        if (!mcJson.has("spectrum_labs") && !mcJson.has("spectrum")) {
                            var mcColor = new RealmBatchedLab(uuid, i, colorJson, mcJsonElement.getAsJsonObject());
                            mcColor.setCachedBatchedLabColors(cachedColors);
                            cachedColors.add(mcColor);
                            productColors.add(mcColor);
                        }
                    }
                }
            }
        }
        // Each image object may hold several sizes; every key becomes one "key|value" string, in
        // the order keySet gives.
        if (productJson.has("imgs") && productJson.get("imgs").isJsonArray()) {
            var imagesJson = productJson.getAsJsonArray("imgs");

            for (var imageJson : imagesJson) {
                var imgSize = imageJson.getAsJsonObject();
                for (var key : imgSize.keySet())
                    images.add(key + "|" + imgSize.get(key).getAsString());
            }
        }
    }

    ProductImpl(String productJsonString) {
        this(new Gson().fromJson(productJsonString, JsonObject.class));
    }

    @Override
    public List<ProductAttribute> getAttributes() {
        // Attributes come first, then filters.
        var result = new ArrayList<ProductAttribute>(attributes);
        result.addAll(filters);
        return result;
    }

    @Override
    public List<String> getImages() {
        var result = new ArrayList<String>();
        for (var image : images) {
            // Keeps the text after the first '|'; e.g. "thumb|a.png" gives "a.png".
            result.add(image.substring(image.indexOf('|') + 1));
        }
        return result;
    }

    @Override
    public List<RealmBatchedLab> getProductColors() {
        List<RealmBatchedLab> result = new ArrayList<>();
        for (var color : productColors) {
            // Only colors whose batch is "adjusted" are returned; a null batch would throw here.
            if (color.getBatch().equals("adjusted"))
                result.add(color);
        }
        return result;
    }

    @Override
    public List<SpectralProductColor> getSpectralColors() {
        // The internal list itself is returned, so callers share it.
        return spectralColors;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public List<RealmBatchedLab> internalProductColors() {
        return new ArrayList<>(productColors);
    }

    @Override
    public int toColor() {
        // Color.parseColor throws IllegalArgumentException if the hex string cannot be parsed.
        return Color.parseColor(toHex());
    }

    @Override
    public String toHex() {
        return hex;
    }

    @Override
    public Map<String, Object> toMap() {
        var map = new HashMap<String, Object>();

        // These lists go into the map before they are filled; the map holds the same list objects,
        // so later additions show up in it.
        var filters = new ArrayList<Map<String, Object>>();
        var attributes = new ArrayList<Map<String, Object>>();
        var imageMaps = new ArrayList<Map<String, Object>>();

        map.put("uuid", uuid);
        map.put("hex", hex);

        map.put("colors", ProductColorExporter.toColorMaps(this));
        map.put("product_attributes", attributes);
        map.put("filters", filters);

        // Regroups by the flag, putting each entry back under the JSON key the constructor read it
        // from.
        for (var attribute : getAttributes()) {
            var isFilter = attribute.isFilterAttribute();
            var attributeMap = attribute.toMap();

            if (isFilter) filters.add(attributeMap);
            else attributes.add(attributeMap);
        }

        // Written as a Gson JsonObject, not a map; numbers absent from the source JSON are written
        // as 0.
        var sorts = new JsonObject();
        sorts.addProperty("vendor_order", vendorOrder);
        sorts.addProperty("hue", hue);
        sorts.addProperty("saturation", saturation);
        sorts.addProperty("brightness", brightness);
        sorts.addProperty("name", name);
        sorts.addProperty("code", code);
        map.put("sorts", sorts);

        map.put("imgs", imageMaps);
        for (var image : images) {
            // The '|' is escaped because split takes a regex; e.g. "thumb|a.png" becomes {thumb:
            // a.png}.
            var data = image.split("\\|");

            var imgSize = new HashMap<String, Object>();
            imgSize.put(data[0], data[1]);

            imageMaps.add(imgSize);
        }


        return map;
    }
}
