/*
 * Stand-in for the Velsanor aggregation library, which no registry serves: one report of a @ReportSet.
 */
package com.velsanor.aggregate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A report: its ID columns group the rows and its other columns are summed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Report {
    String name();
    Column[] columns();
}
