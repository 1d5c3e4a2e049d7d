/*
 * Stores one product in Realm and serves it through the Product interface. The constructor takes a
 * parsed product JSON object plus color, attribute and filter lists the caller has already built.
 * It copies uuid and hex, turns each "imgs" object into ProductImage entries, and reads sort
 * values from the "sorts" object. Every color conversion starts from the stored hex string. toMap
 * builds a JSON-shaped map again, with attributes split into filters and details.
 */
package com.welnemex.search;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.RGB;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.product.ProductImage;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SpectralColor;
import app.torvonex.ProductColorExporter;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"ClassWithTooManyDeclaredMethods"})
@RealmClass(name = "VRLMOfflineProduct")
public class OfflineProduct extends RealmObject implements Product {

    // Realm primary key, and @Required means it cannot be stored as null.
    @PrimaryKey
    @Required
    String uuid;

    // toColor passes this to Color.parseColor, so it must use a form that parseColor accepts, such
    // as "#RRGGBB". Any other form throws IllegalArgumentException.
    @Required
    String hex;

    RealmList<ProductImage> images;
    // Holds color entries of every batch under the Realm field "colors". internalProductColors
    // returns all of them, while getProductColors keeps only the "adjusted" batch.
    @RealmField(name = "colors")
    RealmList<RealmBatchedLab> productColors;
    RealmList<ProductKeyValue> attributes;
    // Stored in Realm as "filters" and filled from the constructor's secondary argument. toMap
    // never reads it.
    @RealmField(name = "filters")
    RealmList<ProductKeyValue> secondaryAttributes;
    // The constructor never sets this, so it stays null until setSpectralColors is called, and
    // getSpectralColors returns that null.
    RealmList<SpectralColor> spectralColors;
    // Persisted as "isInspiration" and indexed. The JSON constructor does not set it, so it
    // defaults to false.
    @Index
    @RealmField(name = "isInspiration")
    public boolean featured;
    @Index
    @Required
    String name;
    @Index
    @Required
    String code;
    // Stays 0 when "sorts" has no "hue" key. The same holds for saturation and brightness.
    @Index
    int hue;
    @Index
    int saturation;
    @Index
    int brightness;

    // Not indexed, unlike the other sort values, and 0.0 when "sorts" lacks it.
    double vendorOrder;

    // Realm needs a public no-argument constructor to create managed instances.
    public OfflineProduct() {
    }

    // Preconditions: productJson must contain "uuid", "hex" and a "sorts" object. Without them,
    // get or getAsJsonObject returns null and the next call throws NullPointerException. The three
    // lists are stored by reference as given.
    public OfflineProduct(JsonObject productJson, RealmList<RealmBatchedLab> colors, RealmList<ProductKeyValue> attributes, RealmList<ProductKeyValue> secondary) {
        setSecondaryAttributes(secondary);

        setUuid(productJson.get("uuid").getAsString());
        setHex(productJson.get("hex").getAsString());

        // When "imgs" is absent, images stays null. getImages and toMap both check for that.
        if (productJson.has("imgs")) {
            setImages(new RealmList<>());
            JsonArray array = productJson.getAsJsonArray("imgs");
            for (JsonElement imageElement : array) {

                JsonObject imageJson = imageElement.getAsJsonObject();
                // One image object can hold several keys. For example {"thumb":"a","full":"b"}
                // adds two ProductImage entries, in the object's key order.
                for (String key : imageJson.keySet()) {
                    final ProductImage productImage = new ProductImage(key, imageJson.get(key).getAsString());
                    getImageList().add(productImage);
                }
            }
        }

        JsonObject sorts = productJson.getAsJsonObject("sorts");
        if (sorts.has("hue")) {
            setHue(sorts.get("hue").getAsInt());
        }
        if (sorts.has("saturation")) {
            setSaturation(sorts.get("saturation").getAsInt());
        }
        if (sorts.has("brightness")) {
            setBrightness(sorts.get("brightness").getAsInt());
        }
        // name and code stay null when missing, even though both fields are @Required.
        if (sorts.has("name")) {
            setName(sorts.get("name").getAsString());
        }
        if (sorts.has("code")) {
            setCode(sorts.get("code").getAsString());
        }
        if (sorts.has("vendorOrder")) {
            setVendorOrder(sorts.get("vendorOrder").getAsDouble());
        }

        setProductColors(colors);
        setAttributes(attributes);
    }

    @Override
    public String getUUID() {
        return getUuid();
    }

    public String getHex() {
        return hex;
    }

    @Override
    public List<ProductColor> internalProductColors() {
        // Copies every stored color, whatever its batch, into a new list typed as ProductColor. It
        // throws if productColors was never set.
        return new ArrayList<>(getProductColorList());
    }

    @Override
    public List<SpectralColor> getSpectralColors() {
        return getSpectralColorList();
    }

    @Override
    public List<RealmBatchedLab> getProductColors() {
        // Filters by batch name. For example, entries with batches "adjusted", "raw" and
        // "adjusted" give a list of two.
        List<RealmBatchedLab> colors = new ArrayList<>();
        for (RealmBatchedLab color : getProductColorList()) {
            if (color.getBatch().equals("adjusted")) {
                colors.add(color);
            }
        }
        return colors;
    }

    String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public RealmList<ProductKeyValue> getSecondaryAttributes() {
        return secondaryAttributes;
    }

    public void setSecondaryAttributes(RealmList<ProductKeyValue> secondaryAttributes) {
        this.secondaryAttributes = secondaryAttributes;
    }

    @Override
    public List<ProductKeyValue> getAttributes() {
        return getAttributeList();
    }

    public void setAttributes(RealmList<ProductKeyValue> attributes) {
        this.attributes = attributes;
    }

    // Returns only image values; the keys are dropped. Empty when the source JSON had no "imgs".
    @Override
    public List<String> getImages() {
        List<String> strings = new ArrayList<>();
        if (getImageList() == null) return strings;
        for (ProductImage image : getImageList()) {
            strings.add(image.getValue());
        }
        return strings;
    }

    @SuppressWarnings("WeakerAccess")
    RealmList<ProductKeyValue> getAttributeList() {
        return attributes;
    }

    @SuppressWarnings("WeakerAccess")
    RealmList<RealmBatchedLab> getProductColorList() {
        return productColors;
    }

    public double getVendorOrder() {
        return vendorOrder;
    }

    void setVendorOrder(double vendorOrder) {
        this.vendorOrder = vendorOrder;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public int getHue() {
        return hue;
    }

    @SuppressWarnings("WeakerAccess")
    RealmList<ProductImage> getImageList() {
        return images;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toHex() {
        return getHex();
    }

    @Override
    public int toColor() {
        // Converts the hex string into a packed ARGB int.
        return Color.parseColor(getHex());
    }

    public LabColor toLab(Illuminants illuminant) {
        // Goes from hex to an ARGB int, wraps it in RGB, converts it, and then adapts the result
        // to the requested illuminant.
        return new RGB(toColor()).toLAB().toLab(illuminant);
    }

    void setHue(int hue) {
        this.hue = hue;
    }

    void setName(String name) {
        this.name = name;
    }

    void setHex(String hex) {
        this.hex = hex;
    }

    void setImages(RealmList<ProductImage> images) {
        this.images = images;
    }

    public void setProductColors(RealmList<RealmBatchedLab> productColors) {
        this.productColors = productColors;
    }

    @SuppressWarnings("WeakerAccess")
    public RealmList<SpectralColor> getSpectralColorList() {
        return spectralColors;
    }

    public void setSpectralColors(RealmList<SpectralColor> spectralColors) {
        this.spectralColors = spectralColors;
    }

    void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> toMap() {
        // filters, details and imgs are added to out before they are filled. Later adds still show
        // up in the result because the map holds the same list objects.
        Map<String, Object> out = new HashMap<>();
        List<Map<String, Object>> filters = new ArrayList<>();
        List<Map<String, Object>> details = new ArrayList<>();
        List<Map<String, Object>> imgs = new ArrayList<>();

        out.put("uuid", getUuid());
        out.put("hex", getHex());
        out.put("product_attributes", details);
        out.put("filters", filters);

        // Only the primary attributes are split here, by isFilterAttribute. A null attributes list
        // throws.
        for (ProductAttribute attribute : getAttributes()) {
            boolean isFilter = attribute.isFilterAttribute();
            Map<String, Object> entry = attribute.toMap();
            if (isFilter) {
                filters.add(entry);
            } else {
                details.add(entry);
            }
        }

        // Unlike the other entries, sorts is a Gson JsonObject. A null name or code becomes JSON
        // null through addProperty.
        JsonObject sorts = new JsonObject();
        sorts.addProperty("vendorOrder", getVendorOrder());
        sorts.addProperty("hue", getHue());
        sorts.addProperty("saturation", getSaturation());
        sorts.addProperty("brightness", getBrightness());
        sorts.addProperty("name", getName());
        sorts.addProperty("code", getCode());
        out.put("sorts", sorts);

        out.put("colors", ProductColorExporter.toColorMaps(this));
        out.put("imgs", imgs);

        // Each image becomes a map with a single entry. An image object {"a":"x","b":"y"} from the
        // constructor therefore comes back as [{"a":"x"},{"b":"y"}].
        if (getImageList() != null) {
            for (ProductImage image : getImageList()) {
                Map<String, Object> item = new HashMap<>();
                item.put(image.getKey(), image.getValue());
                imgs.add(item);
            }
        }

        return out;
    }

}
