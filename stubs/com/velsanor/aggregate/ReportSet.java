/*
 * Stand-in for the Velsanor aggregation library, which no registry serves: the annotation that declares
 * the reports of an AggregateService subclass.
 */
package com.velsanor.aggregate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named set of reports whose sums are kept per period (for example per hour).
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReportSet {
    public enum Period { HOUR, DAY, MONTH }

    String name();
    Period period();
    Report[] reports();
}
