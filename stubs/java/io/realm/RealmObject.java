// Stand-in for Realm's RealmObject, the base class of the model classes. The stand-in reads and
// writes the subclasses' own fields; this class only remembers which file load manages the object.
package io.realm;

public abstract class RealmObject {

    /** The RealmStore load that manages this object; null for an unmanaged (detached) object. */
    transient Object realmToken;

    /**
     * Stand-in queries run synchronously, so an object is always loaded.
     */
    public boolean load() {
        return true;
    }
}
