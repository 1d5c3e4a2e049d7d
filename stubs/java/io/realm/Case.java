package io.realm;

/**
 * Stand-in for Realm's Case: whether string conditions of a RealmQuery respect letter case.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
