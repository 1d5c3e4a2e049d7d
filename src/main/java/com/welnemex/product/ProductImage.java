/*
 * Realm-persisted image entry, a required key and value stored under the Realm class name
 * VRLMProductImage. The two-argument constructor and the public getters go through the
 * realmGet$/realmSet$ accessors, which in this class read and write the fields directly.
 */
package com.welnemex.product;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.com_welnemex_product_ProductImageRealmProxyInterface;

@RealmClass(name = "VRLMProductImage")
public class ProductImage extends RealmObject implements com_welnemex_product_ProductImageRealmProxyInterface {
    @Required
    String key;
    @Required
    String value;

    /**
     * No-argument constructor, as Realm needs in order to create model instances.
     */
    public ProductImage() {
    }

    public ProductImage(String key, String value) {
        realmSet$key(key);
        realmSet$value(value);
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    public String getKey() {
        return realmGet$key();
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }

    public String getValue() {
        return realmGet$value();
    }

    @Override
    public String realmGet$key() {
        return key;
    }
}
