package es.brilezo.jee.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * value is a regular expression the text must match (empty: any); uppercase turns the text to
 * upper case first.
 */
@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Pattern {
    String value() default "";
    boolean uppercase() default false;
    String description() default "";
}
