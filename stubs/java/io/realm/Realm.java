// Stand-in for Realm's Realm: one open instance on the file of a RealmConfiguration. Queries
// return the stored objects; writes happen in executeTransaction and are written to the file on
// commit (see RealmStore for the file format).
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    /** The default directory of configurations, from Realm.init(context). */
    static volatile File filesDir;

    private final RealmStore store;
    private final RealmConfiguration configuration;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Files of configurations without a directory go to context.getFilesDir(). */
    public static void init(Context context) {
        // Only the files directory is kept; Realm's init also loads its native library and sets a
        // default configuration.
        filesDir = context.getFilesDir();
    }

    /**
     * Opens the configuration's file: it is created when absent, read (and migrated when older)
     * when it exists.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        // Each call makes a new instance that reads the file, whereas Realm hands out a
        // reference-counted instance cached per thread and configuration.
        return new Realm(RealmStore.open(configuration), configuration);
    }

    /**
     * Rewrites the file from its stored objects. False when there is no file.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        if (!configuration.file().exists())
            return false;
        RealmStore.open(configuration).compact(configuration);
        return true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        RealmClassInfo info = RealmClassInfo.of(clazz);
        checkOpen();
        if (!configuration.allows(info))
            throw new IllegalArgumentException(info.name + " is not part of the schema for this Realm");
        return new RealmQuery<>(this, info);
    }

    /** The objects of a class as this instance sees them (its own uncommitted writes included). */
    List<RealmObject> rows(RealmClassInfo info) {
        checkOpen();
        RealmStore.Table table = (inTransaction ? store.draft : store.tables).get(info);
        return table == null ? Collections.emptyList() : table.rows;
    }

    /**
     * Stores the object and the objects it links; ones whose @PrimaryKey is stored are updated.
     */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        if (!inTransaction)
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        if (object == null)
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.put(object, configuration, new IdentityHashMap<>());
    }

    /**
     * A detached deep copy that stays usable after close.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        checkOpen();
        checkManaged(realmObject);
        return (E) RealmClassInfo.copy(realmObject, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        Map<Object, Object> seen = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E e : realmObjects) {
            checkManaged(e);
            out.add((E) RealmClassInfo.copy(e, seen));
        }
        return out;
    }

    private static void checkManaged(RealmObject object) {
        if (object == null || object.realmToken == null)
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
    }

    /**
     * Runs the transaction and commits it (writing the file); an exception cancels it and is
     * thrown on.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null)
            throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            store.commit(configuration.encryptionKey);
            inTransaction = false;
        } catch (Throwable e) {
            if (inTransaction)
                cancelTransaction();
            throw e;
        }
    }

    private void beginTransaction() {
        checkOpen();
        if (inTransaction)
            throw new IllegalStateException("The Realm is already in a write transaction");
        store.begin();
        inTransaction = true;
    }

    private void cancelTransaction() {
        inTransaction = false;
        store.cancel(configuration);
    }

    /**
     * Only closing is checked; Realm also throws IllegalStateException when an instance is used on
     * a thread other than the one that opened it.
     */
    private void checkOpen() {
        if (closed)
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    /** A transaction still open is cancelled. */
    @Override
    public void close() {
        if (!closed && inTransaction)
            cancelTransaction();
        closed = true;
    }
}
