// Stand-in for Realm's DynamicRealm as a migration sees it: the schema of the file being opened,
// over the file's own class entries (see RealmStore for the format).
package io.realm;

import com.google.gson.JsonObject;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(JsonObject classes) {
        schema = new RealmSchema(classes);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
