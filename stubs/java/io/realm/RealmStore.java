// Stand-in for Realm's storage engine: the objects of one Realm file, shared by every Realm
// instance opened on that file in this process, and the file itself.
// File format: UTF-8 JSON, AES/CTR-encrypted with the configuration's 64-byte key when it has one:
// {"format":"realm-stand-in","version":schemaVersion,"classes":{internalClassName:
// {"java":modelClassName,"fields":[internalFieldName,...],"rows":[{field:value,...},...]}}}.
// Values are JSON strings, numbers and booleans, byte[] as Base64, Date as epoch milliseconds; a
// link is the row index of the target in its class's "rows", a RealmList an array of those (or of
// values). Back-links are not stored but computed on load and on each commit. getInstance reads
// the file again whenever it changed on disk (e.g. a downloaded file moved into place); every
// commit rewrites it whole.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds every object in memory, rewrites the whole file on each commit, and its write lock only
 * spans this process, unlike Realm's native engine, which works on the mapped file and also keeps
 * writers in other processes out.
 */
final class RealmStore {

    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private static final Map<String, RealmStore> STORES = new ConcurrentHashMap<>();

    /** The objects of one class, in insertion order, with the primary key index. */
    static final class Table {
        final List<RealmObject> rows;
        final Map<Object, RealmObject> byKey;

        Table() {
            rows = new ArrayList<>();
            byKey = new HashMap<>();
        }

        Table(Table t) {
            rows = new ArrayList<>(t.rows);
            byKey = new HashMap<>(t.byKey);
        }

        void add(RealmClassInfo info, RealmObject o) {
            rows.add(o);
            if (info.primaryKey != null)
                byKey.put(info.primaryKey.get(o), o);
        }
    }

    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    /** The committed objects; a write transaction works on a copy (draft) and publishes it. */
    volatile Map<RealmClassInfo, Table> tables;
    Map<RealmClassInfo, Table> draft;
    private Set<Table> copied;
    /** Classes in the file that the opening configuration does not know, kept as read. */
    private JsonObject unknown = new JsonObject();
    private volatile long version;
    private volatile String stamp;
    /** Marks the objects of the current load as managed by this store. */
    Object token;

    private RealmStore(File file) {
        this.file = file;
    }

    /**
     * The store of the configuration's file, (re)loaded when the file changed since it was read
     * or the configuration has another schema version.
     */
    static RealmStore open(RealmConfiguration config) {
        File file = config.file();
        RealmStore store = STORES.computeIfAbsent(file.getAbsolutePath(), k -> new RealmStore(file));
        if (store.stale(config)) {
            store.writeLock.lock();
            try {
                if (store.stale(config))
                    store.load(config);
            } finally {
                store.writeLock.unlock();
            }
        }
        return store;
    }

    private boolean stale(RealmConfiguration config) {
        return tables == null || version != config.schemaVersion || !stampOf(file).equals(stamp);
    }

    private static String stampOf(File file) {
        try {
            return Files.getLastModifiedTime(file.toPath()) + "/" + Files.size(file.toPath());
        } catch (IOException e) {
            return "none";
        }
    }

    /**
     * Reads the file (creating it when absent), runs the migration on an older version, and
     * rewrites it when it was created, migrated, or the configuration compacts on launch.
     */
    void load(RealmConfiguration config) {
        JsonObject doc = file.length() > 0 ? read(config.encryptionKey) : null;
        boolean rewrite = doc == null || config.compactOnLaunch;
        JsonObject classes = doc == null ? new JsonObject() : doc.getAsJsonObject("classes");
        version = config.schemaVersion;
        if (doc != null) {
            long old = doc.get("version").getAsLong();
            if (old > version)
                throw new IllegalArgumentException("Provided schema version " + version + " is less than last set version " + old);
            if (old < version) {
                // With no migration set, a newer schema version is simply accepted and the file
                // rewritten, unlike Realm, which throws RealmMigrationNeededException when the
                // stored schema differs and no migration is given.
                if (config.migration != null)
                    config.migration.migrate(new DynamicRealm(classes), old, version);
                rewrite = true;
            }
        }
        token = new Object();
        Map<RealmClassInfo, Table> loaded = new LinkedHashMap<>();
        Map<RealmClassInfo, JsonArray> rowsOf = new HashMap<>();
        unknown = new JsonObject();
        for (Map.Entry<String, JsonElement> e : classes.entrySet()) {
            RealmClassInfo info = config.resolve(e.getKey(), e.getValue().getAsJsonObject());
            if (info == null) {
                unknown.add(e.getKey(), e.getValue());
                continue;
            }
            JsonArray rows = e.getValue().getAsJsonObject().getAsJsonArray("rows");
            Table table = new Table();
            for (JsonElement row : rows) {
                RealmObject o = info.newInstance();
                o.realmToken = token;
                for (RealmClassInfo.Prop p : info.props)
                    readValue(p, o, row.getAsJsonObject().get(p.name));
                table.add(info, o);
            }
            loaded.put(info, table);
            rowsOf.put(info, rows);
        }
        // links, once every object exists
        for (Map.Entry<RealmClassInfo, JsonArray> e : rowsOf.entrySet()) {
            List<RealmObject> objects = loaded.get(e.getKey()).rows;
            for (RealmClassInfo.Prop p : e.getKey().props) {
                if (p.kind != RealmClassInfo.LINK && p.kind != RealmClassInfo.LIST)
                    continue;
                Table target = loaded.get(RealmClassInfo.of(p.target));
                for (int i = 0; i < objects.size(); i++) {
                    JsonElement v = e.getValue().get(i).getAsJsonObject().get(p.name);
                    if (p.kind == RealmClassInfo.LINK) {
                        p.set(objects.get(i), row(target, v));
                    } else {
                        RealmList<RealmObject> list = new RealmList<>();
                        if (v != null && v.isJsonArray())
                            for (JsonElement x : v.getAsJsonArray())
                                if (row(target, x) != null)
                                    list.add(row(target, x));
                        p.set(objects.get(i), list);
                    }
                }
            }
        }
        linkBack(loaded);
        tables = loaded;
        if (rewrite)
            save(loaded, config.encryptionKey);
        else
            stamp = stampOf(file);
    }

    private static RealmObject row(Table table, JsonElement index) {
        if (table == null || index == null || !index.isJsonPrimitive())
            return null;
        int i = index.getAsInt();
        return i >= 0 && i < table.rows.size() ? table.rows.get(i) : null;
    }

    private static void readValue(RealmClassInfo.Prop p, Object o, JsonElement v) {
        if (v == null)
            return; // a field the file does not have keeps its constructor value
        if (p.kind == RealmClassInfo.VALUE) {
            p.set(o, decode(v, p.target));
        } else if (p.kind == RealmClassInfo.VALUE_LIST) {
            RealmList<Object> list = new RealmList<>();
            if (v.isJsonArray())
                for (JsonElement x : v.getAsJsonArray())
                    list.add(decode(x, p.target));
            p.set(o, list);
        }
    }

    private static Object decode(JsonElement v, Class<?> type) {
        if (v.isJsonNull())
            return null;
        if (type == String.class) return v.getAsString();
        if (type == Boolean.class) return v.getAsBoolean();
        if (type == Integer.class) return v.getAsInt();
        if (type == Long.class) return v.getAsLong();
        if (type == Float.class) return v.getAsFloat();
        if (type == Double.class) return v.getAsDouble();
        if (type == Short.class) return v.getAsShort();
        if (type == Byte.class) return v.getAsByte();
        if (type == byte[].class) return Base64.getDecoder().decode(v.getAsString());
        return new Date(v.getAsLong());
    }

    private static JsonElement encode(Object v, Map<Object, Integer> index) {
        if (v == null)
            return JsonNull.INSTANCE;
        if (v instanceof RealmObject) {
            Integer i = index.get(v);
            return i == null ? JsonNull.INSTANCE : new JsonPrimitive(i);
        }
        if (v instanceof List) {
            JsonArray array = new JsonArray();
            for (Object x : (List<?>) v)
                if (!(x instanceof RealmObject) || index.containsKey(x))
                    array.add(encode(x, index));
            return array;
        }
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof byte[]) return new JsonPrimitive(Base64.getEncoder().encodeToString((byte[]) v));
        if (v instanceof Date) return new JsonPrimitive(((Date) v).getTime());
        return new JsonPrimitive(v.toString());
    }

    /**
     * Sets every @LinkingObjects field: the objects of the field's element class whose named field
     * links to (or lists) the object.
     */
    private static void linkBack(Map<RealmClassInfo, Table> tables) {
        for (Map.Entry<RealmClassInfo, Table> e : tables.entrySet())
            for (RealmClassInfo.Prop back : e.getKey().backlinks) {
                RealmClassInfo source = RealmClassInfo.of(back.target);
                RealmClassInfo.Prop origin = source.byName.get(back.origin);
                if (origin == null || (origin.kind != RealmClassInfo.LINK && origin.kind != RealmClassInfo.LIST))
                    throw new IllegalStateException("@LinkingObjects(\"" + back.origin + "\") on " + back.field
                            + ": class '" + source.name + "' has no link field '" + back.origin + "'");
                Map<Object, List<Object>> found = new IdentityHashMap<>();
                for (RealmObject o : e.getValue().rows)
                    found.put(o, new ArrayList<>());
                Table sources = tables.get(source);
                if (sources != null)
                    for (RealmObject s : sources.rows) {
                        Object v = origin.get(s);
                        for (Object target : v instanceof List ? (List<?>) v : Collections.singletonList(v))
                            if (found.containsKey(target))
                                found.get(target).add(s);
                    }
                for (RealmObject o : e.getValue().rows)
                    back.set(o, new RealmResults<>(found.get(o)));
            }
    }

    private JsonObject read(byte[] key) {
        try (InputStream in = crypt(new FileInputStream(file), key);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject doc = JsonParser.parseReader(reader).getAsJsonObject();
            if (!"realm-stand-in".equals(doc.get("format").getAsString()))
                throw new IllegalStateException("unknown format");
            return doc;
        } catch (IOException | RuntimeException | GeneralSecurityException e) {
            // A foreign file or wrong key surfaces as IllegalStateException here, where Realm
            // throws RealmFileException.
            throw new IllegalStateException("Unable to open a realm at path '" + file + "': not a realm file or wrong encryption key", e);
        }
    }

    /** Writes the whole file (through a temporary file that then replaces it). */
    void save(Map<RealmClassInfo, Table> tables, byte[] key) {
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (Table t : tables.values())
            for (int i = 0; i < t.rows.size(); i++)
                index.put(t.rows.get(i), i);
        JsonObject classes = unknown.deepCopy();
        for (Map.Entry<RealmClassInfo, Table> e : tables.entrySet()) {
            JsonArray fields = new JsonArray();
            JsonArray rows = new JsonArray();
            for (RealmClassInfo.Prop p : e.getKey().props)
                fields.add(p.name);
            for (RealmObject o : e.getValue().rows) {
                JsonObject row = new JsonObject();
                for (RealmClassInfo.Prop p : e.getKey().props)
                    row.add(p.name, encode(p.get(o), index));
                rows.add(row);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("java", e.getKey().type.getName());
            entry.add("fields", fields);
            entry.add("rows", rows);
            classes.add(e.getKey().name, entry);
        }
        JsonObject doc = new JsonObject();
        doc.addProperty("format", "realm-stand-in");
        doc.addProperty("version", version);
        doc.add("classes", classes);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream out = crypt(new FileOutputStream(tmp), key);
                 Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                GSON.toJson(doc, writer);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | GeneralSecurityException e) {
            throw new UncheckedIOException(new IOException("Unable to write realm file " + file, e));
        }
        stamp = stampOf(file);
    }

    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // Bytes 0 to 31 are the AES key and 32 to 47 the counter start, so the last 16 bytes of a
        // 64-byte key go unused and nothing checks integrity, unlike Realm, which splits its
        // 64-byte key between AES-256 and HMAC-SHA224 page checks.
        cipher.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(key, 32, 16));
        return cipher;
    }

    private static InputStream crypt(InputStream in, byte[] key) throws GeneralSecurityException {
        return key == null ? in : new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key));
    }

    private static OutputStream crypt(OutputStream out, byte[] key) throws GeneralSecurityException {
        return key == null ? out : new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key));
    }

    // ---- write transactions (one at a time per file; the lock is held from begin to commit/cancel)

    void begin() {
        // A ReentrantLock lets a second begin on the same thread through and replaces the draft,
        // unlike Realm, which throws IllegalStateException when a write transaction is already
        // open.
        writeLock.lock();
        draft = new LinkedHashMap<>(tables);
        copied = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private Table writable(RealmClassInfo info) {
        Table t = draft.get(info);
        if (t == null || !copied.contains(t)) {
            t = t == null ? new Table() : new Table(t);
            draft.put(info, t);
            copied.add(t);
        }
        return t;
    }

    /**
     * Stores src and the objects it links: an object whose primary key is already stored is
     * updated in place, any other becomes a new object. Returns the managed object.
     */
    RealmObject put(RealmObject src, RealmConfiguration config, Map<Object, Object> seen) {
        if (src == null)
            return null;
        Object done = seen.get(src);
        if (done != null)
            return (RealmObject) done;
        RealmClassInfo info = RealmClassInfo.of(src.getClass());
        if (!config.allows(info))
            throw new IllegalArgumentException(info.name + " is not part of the schema for this Realm");
        Table table = writable(info);
        RealmObject dst = info.primaryKey == null ? null : table.byKey.get(info.primaryKey.get(src));
        if (dst == null && src.realmToken == token)
            dst = src;
        if (dst == null) {
            dst = info.newInstance();
            dst.realmToken = token;
            if (info.primaryKey != null)
                info.primaryKey.set(dst, info.primaryKey.get(src));
            table.add(info, dst);
        }
        seen.put(src, dst);
        info.fill(src, dst, x -> put((RealmObject) x, config, seen), true);
        return dst;
    }

    void commit(byte[] key) {
        linkBack(draft);
        save(draft, key);
        tables = draft;
        draft = null;
        writeLock.unlock();
    }

    /** Drops the draft; objects changed in place are read back from the file. */
    void cancel(RealmConfiguration config) {
        draft = null;
        try {
            // Reloading gives every object a new token, so objects read before the transaction no
            // longer count as this store's, and put copies one without a primary key as a new
            // object; in Realm, objects from before a cancelled transaction stay managed and
            // valid.
            load(config);
        } finally {
            writeLock.unlock();
        }
    }

    /** Rewrites the file from the committed objects. */
    void compact(RealmConfiguration config) {
        writeLock.lock();
        try {
            save(tables, config.encryptionKey);
        } finally {
            writeLock.unlock();
        }
    }
}
