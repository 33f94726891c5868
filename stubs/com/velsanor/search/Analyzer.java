/*
 * Stand-in for the Velsanor search library, which no registry serves: the analyzer chosen for one field
 * of a @Document.
 */
package com.velsanor.search;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Picks how the values of one field are split into tokens.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Analyzer {
    /** KEYWORD keeps the whole value as one token; STANDARD splits it into lowercase words. */
    public enum Type { KEYWORD, STANDARD }

    String field();
    Type type();
}
