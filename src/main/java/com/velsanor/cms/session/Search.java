/*
 * Turns a URL into a search record: the URL's host selects a SessionFactory.SearchEngine, that
 * engine pulls the terms out of the query string, and the two are kept together as a serializable
 * value.
 */
package com.velsanor.cms.session;

import java.io.Serializable;
import java.net.URL;

/**
 * Represents a search conducted by a user.
 */
public class Search implements Serializable {
    static private final long serialVersionUID = -4845466499682556218L;

    static public Search getSearch(URL url ) {
        String host = url.getHost();
        String query = url.getQuery();

        // A URL with no query string gives null, not a Search with empty terms.
        if( host == null || query == null ) {
            return null;
        }
        SessionFactory.SearchEngine engine = SessionFactory.SearchEngine.getInstance(host);

        if( engine == null ) {
            return null;
        }
        String terms = engine.getTerms(query);

        // Every Search built here has non-null terms.
        if( terms == null ) {
            return null;
        }
        return new Search(engine, terms);
    }

    private SessionFactory.SearchEngine engine = null;
    private String terms = null;

    public Search(SessionFactory.SearchEngine engine, String terms) {
        this.engine = engine;
        this.terms = terms;
    }

    public SessionFactory.SearchEngine getSearchEngine() {
        return engine;
    }

    public String getTerms() {
        return terms;
    }
}
