// Stand-in for Realm's Case: whether string conditions of a RealmQuery respect letter case.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
