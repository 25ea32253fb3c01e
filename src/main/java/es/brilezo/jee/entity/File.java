/*
 * Runtime field annotation; Introspector lists the field in file and stores the annotation itself
 * in files, keyed by field name.
 */
package es.brilezo.jee.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface File {
    String value() default "";
    String[] copies() default {};
}
