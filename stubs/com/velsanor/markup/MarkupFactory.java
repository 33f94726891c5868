/*
 * Stand-in for the Velsanor markup library, which no registry serves: hands out the converter for
 * a source and target MIME type.
 */
package com.velsanor.markup;

import com.velsanor.markup.std.VelsanorToXhtml;

/**
 * Chooses a markup compiler by source and target type. Only Simplicis markup (text/simplicis) is
 * understood; it compiles to XHTML, which serves every text/* target a page layout may name.
 */
public class MarkupFactory {
    /**
     * @param fromMime source type, e.g. <code>text/simplicis</code> (parameters after ';' ignored)
     * @param toMime   target type, e.g. <code>text/html</code>
     * @return a compiler for the pair
     * @throws IllegalArgumentException no compiler serves the pair
     */
    static public MarkupCompiler getCompiler(String fromMime, String toMime) {
        String from = base(fromMime), to = base(toMime);

        if( from.equals("text/simplicis") && to.startsWith("text/") ) {
            return new VelsanorToXhtml();
        }
        throw new IllegalArgumentException("No markup compiler from " + fromMime + " to " + toMime);
    }

    static private String base(String mime) {
        if( mime == null ) {
            return "";
        }
        int idx = mime.indexOf(';');

        return (idx == -1 ? mime : mime.substring(0, idx)).trim().toLowerCase();
    }
}
