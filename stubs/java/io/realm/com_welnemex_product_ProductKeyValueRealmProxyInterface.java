// Stand-in for the accessor interface that Realm generates for ProductKeyValue; ProductKeyValue
// implements its methods on its fields.
package io.realm;

public interface com_welnemex_product_ProductKeyValueRealmProxyInterface {
    void realmSet$key(String key);

    void realmSet$filterAttribute(boolean isFilter);

    void realmSet$value(String value);

    RealmResults realmGet$searches();

    void realmSet$compoundKey(String compoundKey);

    String realmGet$key();

    void realmSet$translatedValue(String translatedValue);

    String realmGet$compoundKey();

    void realmSet$translatedKey(String translatedKey);

    String realmGet$value();

    String realmGet$translatedValue();

    String realmGet$translatedKey();

    boolean realmGet$filterAttribute();
}
