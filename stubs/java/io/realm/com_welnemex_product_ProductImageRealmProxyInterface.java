// Stand-in for the accessor interface that Realm generates for ProductImage; ProductImage
// implements its methods on its fields.
package io.realm;

public interface com_welnemex_product_ProductImageRealmProxyInterface {
    String realmGet$value();

    void realmSet$key(String key);

    void realmSet$value(String value);

    String realmGet$key();
}
