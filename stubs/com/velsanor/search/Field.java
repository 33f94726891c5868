/*
 * Stand-in for the Velsanor search library, which no registry serves: one indexed field of a @Document.
 */
package com.velsanor.search;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An indexed field. An analyzed field is split into lowercase words; a field with
 * <code>analyzed=false</code> matches only its exact whole value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Field {
    String field();
    boolean stored() default false;
    boolean analyzed() default true;
}
