package io.realm;

/**
 * Stand-in for Realm's Sort order of RealmQuery.sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
