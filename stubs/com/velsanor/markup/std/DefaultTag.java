/*
 * Stand-in for the Velsanor markup library, which no registry serves: the built-in tags [b], [i]
 * and [u], and the attribute helper other handlers share.
 */
package com.velsanor.markup.std;

/**
 * <code>[b]</code>, <code>[i]</code> and <code>[u]</code>, with optional parameters as attributes,
 * e.g. <code>[b=note]</code> gives <code>&lt;b class="note"&gt;</code>.
 */
public class DefaultTag implements VelsanorTag {
    static private final String[] tags = { "b", "i", "u" };

    /**
     * Appends one attribute with a leading space: <code>k:v</code> gives <code> k="v"</code>, a bare
     * word gives <code> class="word"</code>. Values are escaped; names that are not plain words or
     * that name event handlers (on...) are dropped.
     * @param out   the buffer to append to
     * @param param one parameter as written
     */
    static public void parameter(StringBuffer out, String param) {
        if( param == null || param.trim().length() == 0 ) {
            return;
        }
        int idx = param.indexOf(':');
        String key = (idx == -1 ? "class" : param.substring(0, idx).trim());
        String value = (idx == -1 ? param : param.substring(idx + 1)).trim();

        if( !key.matches("[A-Za-z][A-Za-z0-9_-]*") || key.toLowerCase().startsWith("on") ) {
            return;
        }
        out.append(" ");
        out.append(key);
        out.append("=\"");
        VelsanorToXhtml.escape(out, value, true);
        out.append("\"");
    }

    public void start(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        compiled.append("<");
        compiled.append(tag.tag);
        if( tag.parameters != null ) {
            for( String param : tag.parameters.split(",") ) {
                parameter(compiled, param);
            }
        }
        compiled.append(">");
    }

    public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        compiled.append("</");
        compiled.append(tag.tag);
        compiled.append(">");
    }

    public String[] getSupportedTags() {
        return tags;
    }

    public boolean isEmpty(VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        return false;
    }

    public void rebuild() {
    }
}
