/*
 * Stand-in for the Velsanor search library, which no registry serves: one hit of SearchService.search().
 */
package com.velsanor.search;

/**
 * A search hit, identified by the id field of the matching document.
 */
public class SearchResult {
    private long resultId;

    SearchResult(long resultId) { this.resultId = resultId; }

    public long getResultId() { return resultId; }
}
