/*
 * Stand-in for the Velsanor markup library, which no registry serves: the compiler from Simplicis
 * markup (text/simplicis) to XHTML.
 */
package com.velsanor.markup.std;

import com.velsanor.cms.Application;
import com.velsanor.cms.Content;
import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.style.Theme;
import com.velsanor.markup.MarkupCompiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

/**
 * Compiles Simplicis markup to XHTML.
 * <ul>
 * <li>A blank line separates paragraphs (<code>&lt;p&gt;</code>); other line breaks become <code>&lt;br/&gt;</code>.</li>
 * <li>A line starting with <code>*</code> is a bullet item; consecutive items form one list.</li>
 * <li><code>[name]</code> or <code>[name=parameters]</code> ... <code>[/name]</code> is handled by the
 * {@link VelsanorTag} serving <code>name</code>: the built-in {@link DefaultTag} first, then the classes
 * listed in <code>/velsanor/markup.tags</code>, in order (the first to claim a name keeps it). Tags
 * close within their paragraph or item; unclosed ones are closed at its end, innermost first.</li>
 * <li>Unknown tags and stray closing tags are kept as text. Text is escaped; handler output is not.</li>
 * </ul>
 */
public class VelsanorToXhtml implements MarkupCompiler {
    static private final Logger logger = Logger.getLogger(VelsanorToXhtml.class);

    static private final String  RESOURCE = "/velsanor/markup.tags";
    static private final Pattern TAG      = Pattern.compile("\\[(/?)([A-Za-z0-9_.-]+)(?:=([^\\[\\]\\r\\n]*))?\\]");

    /**
     * One tag as written in the source.
     */
    static public class Tag {
        /** the name as written */
        public String tag;
        /** the raw text after '=', or null if none */
        public String parameters;
    }

    /**
     * What handlers know about the compilation under way. <code>context</code> and <code>theme</code>
     * are null outside a request.
     */
    static public class State {
        public Application         application;
        public CMS                 context;
        public Page                page;
        public Theme               theme;
        public Map<String,Object>  properties;
        public boolean             linksNew;
        public boolean             linksTagged;
        public Content             content;

        private boolean            rebuilt;
    }

    // a container tag waiting for its [/name]
    static private class Open {
        VelsanorTag handler;
        Tag         tag;
        boolean     started;
    }

    static private List<VelsanorTag>       handlers = null;
    static private Map<String,VelsanorTag> names    = null;

    public void compile(CMS cms, String src, StringBuffer out, Content content, boolean embedded, boolean linksNew, boolean linksTagged) throws IOException {
        State state = new State();

        state.context = cms;
        if( cms != null ) {
            state.application = cms.getApplication();
            state.page = cms.getPage();
            try {
                state.theme = cms.getTheme();
            }
            catch( PersistenceException e ) {
                throw new IOException("Unable to load the theme: " + e.getMessage(), e);
            }
        }
        compile(state, src, out, content, embedded, linksNew, linksTagged);
    }

    public void compile(Application app, String src, StringBuffer out, Page page, Content content, boolean embedded, boolean linksNew, boolean linksTagged) throws IOException {
        State state = new State();

        state.application = app;
        state.page = page;
        compile(state, src, out, content, embedded, linksNew, linksTagged);
    }

    private void compile(State state, String src, StringBuffer out, Content content, boolean embedded, boolean linksNew, boolean linksTagged) throws IOException {
        StringBuffer html = new StringBuffer();
        StringBuilder para = null;
        String single = null;
        boolean list = false, listed = false;
        int paragraphs = 0;

        state.content = content;
        state.linksNew = linksNew;
        state.linksTagged = linksTagged;
        state.properties = new HashMap<String,Object>();
        // the closing blank line ends the last paragraph or list
        for( String line : ((src == null ? "" : src) + "\n").split("\r\n|\r|\n", -1) ) {
            boolean item = line.startsWith("*");
            boolean blank = (line.trim().length() == 0);

            if( (item || blank) && para != null ) {
                single = paragraph(html, para.toString(), state);
                paragraphs++;
                para = null;
            }
            if( list && !item ) {
                html.append("</ul>\r\n");
                list = false;
            }
            if( item ) {
                if( !list ) {
                    html.append("<ul>\r\n");
                    list = true;
                }
                html.append("<li>");
                inline(html, line.substring(1).trim(), state);
                html.append("</li>\r\n");
                listed = true;
            }
            else if( !blank ) {
                para = (para == null ? new StringBuilder(line) : para.append('\n').append(line));
            }
        }
        out.append(embedded && paragraphs == 1 && !listed ? single : html.toString());
    }

    // appends <p>...</p> and returns the paragraph's inner markup
    private String paragraph(StringBuffer html, String text, State state) throws IOException {
        StringBuffer inner = new StringBuffer();

        inline(inner, text, state);
        html.append("<p>").append(inner).append("</p>\r\n");
        return inner.toString();
    }

    private void inline(StringBuffer out, String text, State state) throws IOException {
        ArrayList<Open> open = new ArrayList<Open>();
        Matcher m = TAG.matcher(text);
        int pos = 0;

        while( m.find() ) {
            String name = m.group(2);

            escape(out, text.substring(pos, m.start()), false);
            pos = m.end();
            if( m.group(1).length() > 0 ) {
                int idx = open.size() - 1;

                while( idx >= 0 && !open.get(idx).tag.tag.equals(name) ) {
                    idx--;
                }
                if( idx < 0 || m.group(3) != null ) {
                    escape(out, m.group(), false);
                }
                else {
                    while( open.size() > idx ) {
                        close(out, open.remove(open.size() - 1), state);
                    }
                }
                continue;
            }
            VelsanorTag handler = lookup(name, state);

            if( handler == null ) {
                escape(out, m.group(), false);
                continue;
            }
            Tag tag = new Tag();

            tag.tag = name;
            tag.parameters = m.group(3);
            boolean empty = handler.isEmpty(tag, state);
            int before = out.length();

            handler.start(out, tag, state);
            if( !empty ) {
                Open o = new Open();

                o.handler = handler;
                o.tag = tag;
                o.started = (out.length() > before);
                open.add(o);
            }
        }
        escape(out, text.substring(pos), false);
        while( !open.isEmpty() ) {
            close(out, open.remove(open.size() - 1), state);
        }
    }

    private void close(StringBuffer out, Open o, State state) {
        if( o.started ) {
            o.handler.end(out, o.tag, state);
        }
    }

    /**
     * Finds the handler of a name. Handlers are loaded and rebuilt on first use, and rebuilt again
     * (at most once per compilation) when a name is not found.
     */
    static private synchronized VelsanorTag lookup(String name, State state) throws IOException {
        if( handlers == null ) {
            handlers = load();
            rebuild();
            state.rebuilt = true;
        }
        VelsanorTag handler = names.get(name);

        if( handler == null && !state.rebuilt ) {
            rebuild();
            state.rebuilt = true;
            handler = names.get(name);
        }
        return handler;
    }

    static private List<VelsanorTag> load() throws IOException {
        ArrayList<VelsanorTag> list = new ArrayList<VelsanorTag>();
        InputStream in = VelsanorToXhtml.class.getResourceAsStream(RESOURCE);

        list.add(new DefaultTag());
        if( in == null ) {
            logger.warn("No " + RESOURCE + " on the class path: only [b], [i] and [u] are known");
            return list;
        }
        try( BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")) ) {
            String line;

            while( (line = reader.readLine()) != null ) {
                line = line.trim();
                if( line.length() == 0 || line.startsWith("#") ) {
                    continue;
                }
                try {
                    list.add((VelsanorTag)Class.forName(line).getDeclaredConstructor().newInstance());
                }
                catch( Exception | LinkageError e ) {
                    logger.error("Unable to load markup tag handler " + line, e);
                }
            }
        }
        return list;
    }

    static private void rebuild() {
        HashMap<String,VelsanorTag> map = new HashMap<String,VelsanorTag>();

        for( VelsanorTag handler : handlers ) {
            try {
                handler.rebuild();
            }
            catch( RuntimeException e ) {
                logger.error("Unable to rebuild markup tag handler " + handler.getClass().getName(), e);
            }
            String[] supported = handler.getSupportedTags();

            if( supported != null ) {
                for( String name : supported ) {
                    if( name != null && !map.containsKey(name) ) {
                        map.put(name, handler);
                    }
                }
            }
        }
        names = map;
    }

    /**
     * Appends text escaped for XHTML: &amp; &lt; &gt; always, quotes too inside attributes, and line
     * breaks as <code>&lt;br/&gt;</code> outside them.
     */
    static void escape(StringBuffer out, String text, boolean attribute) {
        for( char c : text.toCharArray() ) {
            switch( c ) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append(attribute ? "&quot;" : "\""); break;
                case '\n': out.append(attribute ? " " : "<br/>\r\n"); break;
                default: out.append(c);
            }
        }
    }
}
