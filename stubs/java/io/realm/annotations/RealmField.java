// Stand-in for Realm's @RealmField annotation. Gives the field's internal name.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RealmField {
    /** Internal field name used in the file, in queries and by migrations; empty means the Java name. */
    String name() default "";
}
