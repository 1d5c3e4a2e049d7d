// Stand-in for Realm's RealmObjectSchema during a migration: one class entry of the file.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class RealmObjectSchema {

    private final JsonObject entry;

    RealmObjectSchema(JsonObject entry) {
        this.entry = entry;
    }

    public boolean hasField(String fieldName) {
        return entry.getAsJsonArray("fields").contains(new JsonPrimitive(fieldName));
    }

    /**
     * Adds the field to the class and to each of its objects: 0 or false for a primitive type,
     * null otherwise.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (hasField(fieldName))
            throw new IllegalArgumentException("Field already exists in '" + fieldName + "'");
        // Any field class is accepted; Realm's addField throws IllegalArgumentException for a type
        // it cannot store.
        entry.getAsJsonArray("fields").add(fieldName);
        JsonElement initial = fieldType == boolean.class ? new JsonPrimitive(false)
                : fieldType.isPrimitive() ? new JsonPrimitive(0) : JsonNull.INSTANCE;
        for (JsonElement row : entry.getAsJsonArray("rows"))
            row.getAsJsonObject().add(fieldName, initial);
        return this;
    }
}
