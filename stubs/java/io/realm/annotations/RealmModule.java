// Stand-in for Realm's @RealmModule annotation. Restricts a configuration to the listed classes.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;

    /** The model classes a configuration using this module may hold. */
    Class<?>[] classes() default {};
}
