// Stand-in for Realm's @RealmClass annotation. Gives the class's internal name.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
    /** Internal class name used in the file and by migrations; empty means the simple class name. */
    String name() default "";
}
