// Stand-in for the accessor interface that Realm's bytecode transform generates for ProductImage
// (obfuscated name "j"); ProductImage implements its methods on its fields.
package io.realm;

public interface j {
    String a();

    void a(String key);

    void b(String value);

    String d();
}
