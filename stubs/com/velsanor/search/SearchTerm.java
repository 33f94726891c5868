/*
 * Stand-in for the Velsanor search library, which no registry serves: one term of a search query.
 */
package com.velsanor.search;

/**
 * A value looked for in one field. A document matches a query when it matches every AND term and,
 * if the query has OR terms, at least one of them.
 */
public class SearchTerm {
    public enum Join { AND, OR }

    private String field;
    private Join   join;
    private String value;

    public SearchTerm(String value, String field) { this(value, field, Join.AND); }

    public SearchTerm(String value, String field, Join join) {
        this.value = value;
        this.field = field;
        this.join = (join == null ? Join.AND : join);
    }

    public String getField() { return field; }

    public Join getJoin() { return join; }

    public String getValue() { return value; }
}
