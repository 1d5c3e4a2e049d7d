package com.welnemex.product;

import com.google.gson.JsonElement;
import com.welnemex.search.OfflineProduct;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.annotations.Required;
import io.realm.h;

import java.util.HashMap;
import java.util.Map;

/**
 * Realm-stored attribute or filter. The compound key includes the filter flag, so the same key and
 * value can exist once as each kind.
 */
@RealmClass(name = "VRLMProductKV")
public class ProductKeyValue extends RealmObject implements ProductAttribute, h {
    //Compound key "key$$value$$f" for filters or "key$$value$$a" for attributes, unique
    @PrimaryKey
    @Required
    @RealmField(name = "kvHash")
    private String compoundKey;
    //Key
    @Index
    @Required
    private String key;
    //Value
    @Index
    @Required
    @RealmField(name = "val")
    private String value;
    //KeyTranslation
    @Required
    private String translatedKey;
    //ValueTranslation
    @Required
    @RealmField(name = "valTranslated")
    private String translatedValue;
    @LinkingObjects("filters")
    RealmResults<OfflineProduct> searches;
    //True if this is a filter, false for a plain product attribute
    @RealmField(name = "isFilter")
    private boolean filterAttribute;

    /**
     * Realm needs a public no-argument constructor. It leaves every field unset.
     */
    public ProductKeyValue() {
        setSearches((RealmResults) null);
    }

    /**
     * The JSON keys "k", "v", "kt" and "vt" are all required.
     */
    public ProductKeyValue(JsonElement k, boolean isFilterAttribute) {
        this(k.getAsJsonObject().get("k").getAsString(),
                k.getAsJsonObject().get("v").getAsString(),
                k.getAsJsonObject().get("kt").getAsString(),
                k.getAsJsonObject().get("vt").getAsString(), isFilterAttribute);
    }

    public ProductKeyValue(ProductKeyValue pkv) {
        setSearches((RealmResults) null);

        b(pkv.getValue());
        a(pkv.getKey());
        d(pkv.getTranslatedValue());
        e(pkv.getTranslatedKey());
        a(pkv.isFilterAttribute());

        // Must follow the setters, because d(), f() and i() read back the key, value and flag just
        // copied.
        c(String.format("%s$$%s$$%s", d(), f(), i() ? "f" : "a"));
    }

    public ProductKeyValue(String key, String value, String keyTranslated, String valueTranslated, boolean isFilterAttribute) {
        setSearches((RealmResults) null);
        a(key);
        b(value);
        e(keyTranslated);
        d(valueTranslated);
        a(isFilterAttribute);

        // Example: key "finish", value "matte" as a filter gives "finish$$matte$$f". Keys or
        // values containing "$$" can produce the same compound key.
        c(String.format("%s$$%s$$%s", key, value, isFilterAttribute ? "f" : "a"));
    }

    public void setSearches(RealmResults searches) {
        this.searches = searches;
    }

    @Override
    public void a(String key) {
        this.key = key;
    }

    @Override
    public void a(boolean isFilter) {
        filterAttribute = isFilter;
    }

    @Override
    public void b(String value) {
        this.value = value;
    }

    @Override
    public RealmResults c() {
        return searches;
    }

    @Override
    public void c(String compoundKey) {
        this.compoundKey = compoundKey;
    }

    @Override
    public String d() {
        return key;
    }

    @Override
    public void d(String translatedValue) {
        this.translatedValue = translatedValue;
    }

    @Override
    public String e() {
        return compoundKey;
    }

    @Override
    public void e(String translatedKey) {
        this.translatedKey = translatedKey;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their compound keys match.
        if (obj instanceof ProductKeyValue) return e().equals(((ProductKeyValue) obj).e());
        return false;
    }

    @Override
    public String f() {
        return value;
    }

    @Override
    public String g() {
        return translatedValue;
    }

    @Override
    public String getKey() {
        return d();
    }

    @Override
    public String getTranslatedKey() {
        return h();
    }

    @Override
    public String getTranslatedValue() {
        return g();
    }

    @Override
    public String getValue() {
        return f();
    }

    @Override
    public String h() {
        return translatedKey;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException until a compound key has been set.
        return e().hashCode();
    }

    @Override
    public boolean i() {
        return filterAttribute;
    }

    @Override
    public boolean isFilterAttribute() {
        return i();
    }

    /**
     * The filter flag is not written. ProductImpl instead puts the map under "filters" or
     * "product_attributes".
     */
    @Override
    public Map<String, Object> toMap() {
        var map = new HashMap<String, Object>();
        map.put("k", d());
        map.put("v", f());
        map.put("vt", g());
        map.put("kt", h());
        return map;
    }
}
