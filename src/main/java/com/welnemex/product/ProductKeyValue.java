/*
 * Realm-persisted product attribute or filter, stored under the Realm class name VRLMProductKV
 * with a compound primary key built from key, value and filter flag. Instances come from JSON with
 * keys "k", "v", "kt" and "vt", from explicit values, or by copying another instance. Equality and
 * hashCode use only the compound key, so entries that differ only in translations are equal. A
 * same key and value stored once as a filter and once as an attribute are two distinct rows.
 */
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
import io.realm.com_welnemex_product_ProductKeyValueRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

@RealmClass(name = "VRLMProductKV")
public class ProductKeyValue extends RealmObject implements ProductAttribute, com_welnemex_product_ProductKeyValueRealmProxyInterface {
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
    /**
     * Realm backlink holding the OfflineProducts whose "filters" field points at this entry; Realm
     * fills it on managed objects.
     */
    @LinkingObjects("filters")
    RealmResults<OfflineProduct> searches;
    //True if this is a filter, false for a plain product attribute
    @RealmField(name = "isFilter")
    private boolean filterAttribute;

    /**
     * Realm needs this no-argument constructor; the compound key stays unset until a setter
     * assigns it.
     */
    public ProductKeyValue() {
        setSearches(null);
    }

    /**
     * All four JSON fields are required strings; a missing one makes get return null and the call
     * throw.
     */
    public ProductKeyValue(JsonElement attributeJson, boolean isFilterAttribute) {
        this(attributeJson.getAsJsonObject().get("k").getAsString(),
                attributeJson.getAsJsonObject().get("v").getAsString(),
                attributeJson.getAsJsonObject().get("kt").getAsString(),
                attributeJson.getAsJsonObject().get("vt").getAsString(), isFilterAttribute);
    }

    public ProductKeyValue(ProductKeyValue pkv) {
        setSearches(null);

        realmSet$value(pkv.getValue());
        realmSet$key(pkv.getKey());
        realmSet$translatedValue(pkv.getTranslatedValue());
        realmSet$translatedKey(pkv.getTranslatedKey());
        realmSet$filterAttribute(pkv.isFilterAttribute());

        // Must follow the setters, because realmGet$key(), realmGet$value() and
        // realmGet$filterAttribute() read back the key, value and flag just copied.
        realmSet$compoundKey(String.format("%s$$%s$$%s", realmGet$key(), realmGet$value(), realmGet$filterAttribute() ? "f" : "a"));
    }

    public ProductKeyValue(String key, String value, String keyTranslated, String valueTranslated, boolean isFilterAttribute) {
        setSearches(null);
        realmSet$key(key);
        realmSet$value(value);
        realmSet$translatedKey(keyTranslated);
        realmSet$translatedValue(valueTranslated);
        realmSet$filterAttribute(isFilterAttribute);

        // E.g. key "color", value "red" as a filter gives "color$$red$$f".
        realmSet$compoundKey(String.format("%s$$%s$$%s", key, value, isFilterAttribute ? "f" : "a"));
    }

    public void setSearches(RealmResults searches) {
        this.searches = searches;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public void realmSet$filterAttribute(boolean isFilter) {
        filterAttribute = isFilter;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }

    @Override
    public RealmResults realmGet$searches() {
        return searches;
    }

    @Override
    public void realmSet$compoundKey(String compoundKey) {
        this.compoundKey = compoundKey;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public void realmSet$translatedValue(String translatedValue) {
        this.translatedValue = translatedValue;
    }

    @Override
    public String realmGet$compoundKey() {
        return compoundKey;
    }

    @Override
    public void realmSet$translatedKey(String translatedKey) {
        this.translatedKey = translatedKey;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their compound keys match.
        if (obj instanceof ProductKeyValue) return realmGet$compoundKey().equals(((ProductKeyValue) obj).realmGet$compoundKey());
        return false;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public String realmGet$translatedValue() {
        return translatedValue;
    }

    @Override
    public String getKey() {
        return realmGet$key();
    }

    @Override
    public String getTranslatedKey() {
        return realmGet$translatedKey();
    }

    @Override
    public String getTranslatedValue() {
        return realmGet$translatedValue();
    }

    @Override
    public String getValue() {
        return realmGet$value();
    }

    @Override
    public String realmGet$translatedKey() {
        return translatedKey;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also uses only the compound key; throws if that key was never set.
        return realmGet$compoundKey().hashCode();
    }

    @Override
    public boolean realmGet$filterAttribute() {
        return filterAttribute;
    }

    @Override
    public boolean isFilterAttribute() {
        return realmGet$filterAttribute();
    }

    /**
     * The flag and compound key are left out; ProductImpl.toMap keeps the flag by choosing which
     * list the map goes into.
     */
    @Override
    public Map<String, Object> toMap() {
        var map = new HashMap<String, Object>();
        map.put("k", realmGet$key());
        map.put("v", realmGet$value());
        map.put("vt", realmGet$translatedValue());
        map.put("kt", realmGet$translatedKey());
        return map;
    }
}
