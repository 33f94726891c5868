/*
 * Stand-in for the Velsanor search library, which no registry serves: a small in-memory inverted index,
 * one per search type, shared by every service object of that type. Nothing is persisted; the first
 * search of a type after startup rebuilds the index with index() when config names the applications.
 */
package com.velsanor.search;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

/**
 * Base class of a search service, which names its index with {@link #getType()} and its fields with
 * <code>@Document</code>. Analyzed fields are split into lowercase words, and a term matches if any of
 * its words occurs in the field; <code>analyzed=false</code> or KEYWORD fields match the exact whole value.
 */
public abstract class SearchService {
    static private final Logger logger = Logger.getLogger(SearchService.class);

    static private final Map<String,Index> indexes = new HashMap<String,Index>();

    /**
     * Settings for {@link #index()}: "applications" holds comma-separated application ids. When still null
     * at the first search of the type, it is loaded from the classpath resource /search.properties.
     */
    protected Map<String,Object> config = null;

    public SearchService() { }

    public abstract String getType();

    /** Rebuilds the whole index of this type, normally by passing every document to {@link #index(Collection)}. */
    public abstract void index() throws PersistenceException;

    /** Replaces every document of this type with <code>docs</code> (maps of field name to value). */
    public void index(Collection<Map<String,String>> docs) {
        Index idx = getIndex();

        synchronized( idx ) {
            idx.docs.clear();
            idx.postings.clear();
            docs.forEach(idx::add);
        }
    }

    public void add(Map<String,String> doc) {
        Index idx = getIndex();

        synchronized( idx ) { idx.add(doc); }
    }

    /**
     * Replaces the documents matching <code>term</code> with <code>doc</code>. Only matches sharing the new
     * document's language and country (where it has them) are removed, so a call per language keeps them all.
     */
    public void update(SearchTerm term, Map<String,String> doc) {
        Index idx = getIndex();

        synchronized( idx ) {
            for( Integer n : idx.match(term, null) ) {
                Map<String,String> old = idx.docs.get(n);

                if( same(old, doc, "language") && same(old, doc, "country") ) {
                    idx.remove(n);
                }
            }
            idx.add(doc);
        }
    }

    public void delete(SearchTerm term) {
        Index idx = getIndex();

        synchronized( idx ) {
            for( Integer n : idx.match(term, null) ) {
                idx.remove(n);
            }
        }
    }

    /** Finds the documents matching every AND term and, if there are OR terms, one of them; one result per id, best first. */
    public Collection<SearchResult> search(Collection<SearchTerm> terms) {
        Index idx = getIndex();
        boolean rebuild;

        synchronized( idx ) {
            rebuild = !idx.rebuilt;
            idx.rebuilt = true;
        }
        if( rebuild ) {
            rebuild();
        }
        synchronized( idx ) {
            return idx.search(terms == null ? new ArrayList<SearchTerm>() : terms);
        }
    }

    private void rebuild() {
        if( config == null ) {
            try( InputStream in = SearchService.class.getResourceAsStream("/search.properties") ) {
                if( in != null ) {
                    Properties props = new Properties();

                    props.load(in);
                    config = new HashMap<String,Object>();
                    props.forEach((k, v) -> config.put((String)k, v));
                }
            }
            catch( IOException e ) {
                logger.warn("Unable to read /search.properties: " + e.getMessage());
            }
        }
        if( config == null || config.get("applications") == null ) {
            logger.info("No applications configured: the " + getType() + " index holds only content changed since startup");
            return;
        }
        try {
            index();
        }
        catch( PersistenceException | RuntimeException e ) {
            logger.error("Unable to build the " + getType() + " index: " + e.getMessage(), e);
        }
    }

    static private boolean same(Map<String,String> old, Map<String,String> doc, String field) {
        return (!doc.containsKey(field) || String.valueOf(doc.get(field)).equals(String.valueOf(old.get(field))));
    }

    private Index getIndex() {
        synchronized( indexes ) {
            return indexes.computeIfAbsent(getType(), k -> new Index(getClass().getAnnotation(Document.class)));
        }
    }

    static private class Index {
        private final Map<Integer,Map<String,String>> docs = new HashMap<Integer,Map<String,String>>();
        // field -> token -> document numbers
        private final Map<String,Map<String,Set<Integer>>> postings = new HashMap<String,Map<String,Set<Integer>>>();
        private final Set<String> exact = new HashSet<String>();
        private final String defaultField, idField;
        private int next = 0;
        private boolean rebuilt = false;

        Index(Document d) {
            idField = d.idField().field();
            defaultField = d.defaultField().field();
            for( Field f : d.fields() ) {
                if( !f.analyzed() ) { exact.add(f.field()); }
            }
            for( Analyzer a : d.analyzers() ) {
                if( a.type() == Analyzer.Type.KEYWORD ) { exact.add(a.field()); }
                else { exact.remove(a.field()); }
            }
        }

        Set<String> tokens(String field, String value) {
            Set<String> tokens = new HashSet<String>();

            if( value != null && exact.contains(field) ) {
                tokens.add(value);
            }
            else if( value != null ) {
                for( String tok : value.toLowerCase().split("[^\\p{L}\\p{N}]+") ) {
                    if( tok.length() > 0 ) { tokens.add(tok); }
                }
            }
            return tokens;
        }

        void add(Map<String,String> doc) {
            Map<String,String> copy = new HashMap<String,String>(doc);
            int n = next++;

            docs.put(n, copy);
            for( Map.Entry<String,String> e : copy.entrySet() ) {
                Map<String,Set<Integer>> field = postings.computeIfAbsent(e.getKey(), k -> new HashMap<String,Set<Integer>>());

                for( String tok : tokens(e.getKey(), e.getValue()) ) {
                    field.computeIfAbsent(tok, k -> new HashSet<Integer>()).add(n);
                }
            }
        }

        void remove(Integer n) {
            for( Map.Entry<String,String> e : docs.remove(n).entrySet() ) {
                Map<String,Set<Integer>> field = postings.get(e.getKey());

                for( String tok : tokens(e.getKey(), e.getValue()) ) {
                    field.get(tok).remove(n);
                    if( field.get(tok).isEmpty() ) { field.remove(tok); }
                }
            }
        }

        // Numbers of the documents matching term, in index order; scores gains 1 per word of the term found.
        Set<Integer> match(SearchTerm term, Map<Integer,Integer> scores) {
            String field = (term.getField() == null ? defaultField : term.getField());
            Map<String,Set<Integer>> words = postings.getOrDefault(field, new HashMap<String,Set<Integer>>());
            Set<Integer> found = new TreeSet<Integer>();

            for( String tok : tokens(field, term.getValue()) ) {
                for( Integer n : words.getOrDefault(tok, new HashSet<Integer>()) ) {
                    found.add(n);
                    if( scores != null ) { scores.merge(n, 1, Integer::sum); }
                }
            }
            return found;
        }

        List<SearchResult> search(Collection<SearchTerm> terms) {
            Map<Integer,Integer> scores = new HashMap<Integer,Integer>();
            Set<Integer> hits = null, any = null;

            for( SearchTerm term : terms ) {
                Set<Integer> found = match(term, scores);

                if( term.getJoin() == SearchTerm.Join.OR ) {
                    if( any == null ) { any = new TreeSet<Integer>(); }
                    any.addAll(found);
                }
                else if( hits == null ) { hits = found; }
                else { hits.retainAll(found); }
            }
            if( hits == null ) { hits = (any == null ? new TreeSet<Integer>() : any); }
            else if( any != null ) { hits.retainAll(any); }

            // One result per id with its best score; equal scores keep index order.
            Map<Long,Integer> best = new LinkedHashMap<Long,Integer>();
            List<SearchResult> results = new ArrayList<SearchResult>();

            for( Integer n : hits ) {
                try { best.merge(Long.parseLong(docs.get(n).get(idField)), scores.get(n), Math::max); }
                catch( NumberFormatException e ) { logger.warn("Skipping a document without a numeric " + idField + ": " + e.getMessage()); }
            }
            best.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> results.add(new SearchResult(e.getKey())));
            return results;
        }
    }
}
