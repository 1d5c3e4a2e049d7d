// Stand-in for Realm's RealmConfiguration: which file (a name in the directory that
// Realm.init(context) gives, context.getFilesDir(), unless a directory is set), its schema
// version, encryption key, migration, modules and compactOnLaunch.
package io.realm;

import com.google.gson.JsonObject;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RealmConfiguration {

    final File directory;
    final String name;
    final long schemaVersion;
    final byte[] encryptionKey;
    final RealmMigration migration;
    final boolean compactOnLaunch;
    /** Model classes by internal name; null allows every model class. */
    private final Map<String, RealmClassInfo> classes;

    private RealmConfiguration(Builder b) {
        directory = b.directory;
        name = b.name;
        schemaVersion = b.schemaVersion;
        encryptionKey = b.encryptionKey;
        migration = b.migration;
        compactOnLaunch = b.compactOnLaunch;
        classes = b.classes;
    }

    File file() {
        File dir = directory != null ? directory : Realm.filesDir;
        // Realm.init is checked only when the file is needed; Realm's Builder constructor already
        // throws IllegalStateException when init was not called.
        if (dir == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before opening a Realm");
        return new File(dir, name);
    }

    boolean allows(RealmClassInfo info) {
        return classes == null || classes.get(info.name) == info;
    }

    /**
     * The model class of a class entry in the file: by internal name among the modules' classes,
     * or, without modules, the entry's "java" class when its internal name matches.
     */
    RealmClassInfo resolve(String className, JsonObject entry) {
        if (classes != null)
            return classes.get(className);
        try {
            RealmClassInfo info = RealmClassInfo.of(Class.forName(entry.get("java").getAsString(), false,
                    RealmConfiguration.class.getClassLoader()));
            return info.name.equals(className) ? info : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private byte[] encryptionKey;
        private RealmMigration migration;
        private boolean compactOnLaunch;
        private Map<String, RealmClassInfo> classes;

        public Builder() {
        }

        /** Where the file lives; by default the directory that Realm.init(context) gave. */
        public Builder directory(File directory) {
            // Taken as given; Realm's directory() rejects a path that is a file, creates a missing
            // directory and throws when it cannot be written.
            this.directory = directory;
            return this;
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty())
                throw new IllegalArgumentException("A non-empty filename must be provided");
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0)
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher");
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64)
                throw new IllegalArgumentException("The provided key must be 64 bytes");
            encryptionKey = key.clone();
            return this;
        }

        /**
         * Restricts the configuration to the classes of the given @RealmModule classes' instances.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            classes = new HashMap<>();
            addModule(baseModule);
            for (Object module : additionalModules)
                addModule(module);
            return this;
        }

        private void addModule(Object module) {
            RealmModule annotation = module == null ? null : module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null)
                throw new IllegalArgumentException(module + " is not a RealmModule");
            for (Class<?> c : annotation.classes()) {
                RealmClassInfo info = RealmClassInfo.of(c);
                classes.put(info.name, info);
            }
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null)
                throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        /** Rewrites the file each time this process first reads it. */
        public Builder compactOnLaunch() {
            // Compaction here is unconditional; Realm's default compactOnLaunch callback compacts
            // only files above 50 MB of which less than half is in use.
            compactOnLaunch = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
