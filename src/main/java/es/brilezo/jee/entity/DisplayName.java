/*
 * Runtime field annotation carrying a column's label, such as "Alta" on Cliente.alta, readable by
 * reflection.
 */
package es.brilezo.jee.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface DisplayName {
    String value();
}
