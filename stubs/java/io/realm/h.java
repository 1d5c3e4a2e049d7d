// Stand-in for the accessor interface that Realm's bytecode transform generates for
// ProductKeyValue (obfuscated name "h"); ProductKeyValue implements its methods on its fields.
package io.realm;

public interface h {
    void a(String key);

    void a(boolean isFilter);

    void b(String value);

    RealmResults c();

    void c(String compoundKey);

    String d();

    void d(String translatedValue);

    String e();

    void e(String translatedKey);

    String f();

    String g();

    String h();

    boolean i();
}
