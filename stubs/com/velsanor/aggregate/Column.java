/*
 * Stand-in for the Velsanor aggregation library, which no registry serves: one column of a @Report.
 */
package com.velsanor.aggregate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A report column: an ID column is part of the row key, a SUM column (the default) is added up.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Column {
    public enum Type { ID, SUM }

    String name();
    Type type() default Type.SUM;
}
