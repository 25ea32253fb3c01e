/*
 * Runtime field annotation; Introspector stores the annotation per field in images, where scaled
 * and maxSize are then read.
 */
package es.brilezo.jee.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Image {    
    boolean scaled() default true;  
    int maxSize() default -1;
}
