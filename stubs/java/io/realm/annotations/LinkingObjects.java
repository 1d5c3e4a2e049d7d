// Stand-in for Realm's @LinkingObjects annotation. A computed back-link: the objects whose named field points at (or lists) this one.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    /** Internal name of the field, in the element class of the annotated RealmResults, that links here. */
    String value();
}
