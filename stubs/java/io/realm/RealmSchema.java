// Stand-in for Realm's RealmSchema during a migration: the classes of the file by internal name.
package io.realm;

import com.google.gson.JsonObject;

public class RealmSchema {

    private final JsonObject classes;

    RealmSchema(JsonObject classes) {
        this.classes = classes;
    }

    /**
     * The class's schema, or null when the file has no such class.
     */
    public RealmObjectSchema get(String className) {
        return contains(className) ? new RealmObjectSchema(classes.getAsJsonObject(className)) : null;
    }

    public boolean contains(String className) {
        return classes.has(className);
    }

    /**
     * Gives a class a new internal name, keeping its objects and the links to them.
     */
    public RealmObjectSchema rename(String oldClassName, String newClassName) {
        if (!contains(oldClassName))
            throw new IllegalArgumentException("Cannot rename class because it does not exist: " + oldClassName);
        if (contains(newClassName))
            throw new IllegalArgumentException(newClassName + " cannot be used as the new name, it already exists");
        JsonObject entry = classes.remove(oldClassName).getAsJsonObject();
        classes.add(newClassName, entry);
        return new RealmObjectSchema(entry);
    }
}
