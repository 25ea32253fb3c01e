/*
 * Runtime field annotation carrying a number pattern; Introspector turns value into a
 * java.text.DecimalFormat that parses to BigDecimal.
 */
package es.brilezo.jee.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface DecimalFormat {
    String value();
    String description() default "";
}
