/*
 * Runtime field annotation holding one string, which Introspector copies into
 * EntityMetaData.conditionedRefs under the field name.
 */
package es.brilezo.jee.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ConditionedRef {    
    String value();
}
