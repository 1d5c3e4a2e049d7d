// Stand-in for Realm's RealmResults: the read-only result of a query, also the type of
// @LinkingObjects back-link fields. The stand-in's results are snapshots.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

public class RealmResults<E> extends AbstractList<E> implements RandomAccess {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        // Reads the captured list with no checks, unlike Realm, which throws IllegalStateException
        // when its Realm is closed or used from another thread.
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * A copy that no later change touches, readable from any thread.
     */
    public RealmResults<E> freeze() {
        return new RealmResults<>(new ArrayList<>(items));
    }
}
