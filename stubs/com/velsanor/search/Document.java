/*
 * Stand-in for the Velsanor search library, which no registry serves: the annotation that declares the
 * indexed fields of a SearchService subclass.
 */
package com.velsanor.search;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the document layout of a search service: the field holding the result id, the field
 * searched when a term names none, the indexed fields and any field-specific analyzers.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Document {
    Field idField();
    Field defaultField();
    Field[] fields();
    Analyzer[] analyzers();
}
