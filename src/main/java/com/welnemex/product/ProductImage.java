package com.welnemex.product;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.j;

/**
 * Realm-stored image entry holding one key and one value.
 */
@RealmClass(name = "VRLMProductImage")
public class ProductImage extends RealmObject implements j {
    @Required
    String key;
    @Required
    String value;

    /**
     * Realm needs a public no-argument constructor.
     */
    public ProductImage() {
    }

    public ProductImage(String key, String value) {
        a(key);
        b(value);
    }

    /**
     * a() returns value, while a(String) sets key.
     */
    @Override
    public String a() {
        return value;
    }

    @Override
    public void a(String key) {
        this.key = key;
    }

    public String getKey() {
        return d();
    }

    @Override
    public void b(String value) {
        this.value = value;
    }

    public String getValue() {
        return a();
    }

    @Override
    public String d() {
        return key;
    }
}
