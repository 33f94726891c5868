/*
 * Compiles `link` and `elink` markup tags into HTML anchors, pointing either at a CMS page or at a
 * plain URL. start takes parameters beginning with "/", "http:", "https:", "ftp:" or "mailto:" as
 * the href. Otherwise it splits them on commas into "key:value" attribute tokens and bare tokens,
 * which name a page by id or name (optionally with "#anchor"), a "#fragment" or a web host. start
 * leaves the external host in state.properties under "currentLink", and end reads it back, so the
 * two must run in pairs on the same state.
 */
package com.velsanor.cms.tags;

import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.WebAddress;
import com.velsanor.markup.std.VelsanorTag;
import com.velsanor.markup.std.VelsanorToXhtml;

import java.util.HashMap;

import org.dasein.persist.PersistenceException;

public class LinkTag implements VelsanorTag {
    
    @Override
    public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        // Set by the matching start call; it is null for page links, for untagged links and for
        // hosts that belong to a known application, and then no " [host]" label follows the
        // anchor.
        String site = (String)state.properties.get("currentLink");

        compiled.append("</a>");
        if( site != null ) {
            compiled.append(" [");
            compiled.append(escape(site));
            compiled.append("]");
        }
    }

    private static final String[] tags = { "link", "elink" };
    
    @Override
    public String[] getSupportedTags() {
        return tags;
    }

    @Override
    public boolean isEmpty(VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        return false;
    }

    @Override
    public void rebuild() {
    }

    @Override
    public void start(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        HashMap<String,String> attrs = new HashMap<String,String>();
        String anchor = null;
        String url = null;
        Page page = null;

        if( tag.parameters == null ) {
            return;
        }
        if( tag.parameters.startsWith("/") || tag.parameters.startsWith("http:") || tag.parameters.startsWith("https:") || tag.parameters.startsWith("ftp:") || tag.parameters.startsWith("mailto:") ) {
            url = tag.parameters;
        }
        else {
            String[] params = tag.parameters.split(",");
        
            for( String param : params ) {
                // A token with a colon is an attribute, and only the text between the first and
                // second colon is kept as its value, e.g. "target:_blank" gives target=_blank.
                String[] vals = param.split(":");

                if( vals.length < 2 ) {
                    // A bare "#top" becomes the href as it stands, with no page lookup.
                    if( param.startsWith("#") ) {
                        url = param;
                    }
                    else {
                        // "about#team" gives anchor "team" and looks up "about", while "about#"
                        // gives an empty anchor, so the href ends in a bare "#".
                        int idx = param.indexOf("#");

                        if( idx != -1 ) {
                            if( idx == param.length()-1 ) {
                                anchor = "";
                            }
                            else {
                                anchor = param.substring(idx+1);
                            }
                            param = param.substring(0, idx);
                        }
                        try {
                            try {
                                // Numeric tokens such as "42" are page ids; any other token is
                                // looked up as a page name within state.application.
                                long id = Long.parseLong(param);
                                
                                page = PageFactory.getInstance().getPage(id);
                            }
                            catch( NumberFormatException e ) {
                                page = PageFactory.getInstance().getPage(state.application, param, true);
                                if( page == null ) {
                                    if( param.startsWith("www.") ) {
                                        url = "http://" + param;
                                    }
                                    else if( param.indexOf(".com") != -1 || param.indexOf(".org") != -1 || param.indexOf(".net") != -1 ) {
                                        url = "http://" + param;
                                    }
                                }
                            }
                        }
                        catch( PersistenceException e ) {
                            e.printStackTrace();
                            // A persistence failure ends the tag before anything has been
                            // appended.
                            return;
                        }
                    }
                }
                else {
                    attrs.put(vals[0], vals[1]);
                }
            }
        }
        // Nothing resolved to a target, so no opening anchor is written.
        if( page == null && url == null ) {
            return;
        }
        if( page != null ) {
            // Cleared so that end adds no host label to internal page links.
            state.properties.put("currentLink", null);
            compiled.append("<a href=\"");
            compiled.append(page.getLocalUrl());
            if( anchor != null ) {
                compiled.append("#");
                compiled.append(escape(anchor));
            }
            // Only "elink" gets a target on page links, "ext" unless a "target:" token was given.
            if( tag.tag.equals("elink") ) {
                String targ = attrs.get("target");

                compiled.append("\" target=\"");
                if( targ == null ) {
                    targ = "ext";
                }
                compiled.append(escape(targ));
            }
            compiled.append("\">");
        }
        else {
            // The host label is wanted only when state.linksTagged is set and the URL starts with
            // http or ftp, so mailto, "/" and "#" links never get one, and a failed lookup also
            // leaves it out.
            if( state.linksTagged && ( url.startsWith("http") || url.startsWith("ftp") ) ) {
                try {
                    state.properties.put("currentLink", getSite(url));
                }
                catch( PersistenceException e ) {
                    e.printStackTrace();
                    state.properties.put("currentLink", null);
                }
            }
            else {
                state.properties.put("currentLink", null);
            }
            compiled.append("<a href=\"");
            compiled.append(escape(url));
            if( anchor != null ) {
                compiled.append("#");
                compiled.append(escape(anchor));
            }
            // External links also get a target when state.linksNew is set, even for a plain
            // "link".
            if( tag.tag.equals("elink") || state.linksNew ) {
                String targ = attrs.get("target");

                compiled.append("\" target=\"");
                if( targ == null ) {
                    targ = "ext";
                }
                compiled.append(escape(targ));
            }
            compiled.append("\">");
        }
        if( page != null && state.content != null ) {
        }
    }
    
    /**
     * Replaces the five HTML-special characters with entities so values can sit inside
     * double-quoted attributes or text. A null value is returned as null.
     */
    static String escape(String value) {
        if( value == null ) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());

        for( char c : value.toCharArray() ) {
            switch( c ) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // Host of an external link, or null when the host belongs to a known application.
    private String getSite(String link) throws PersistenceException {
        int schemeEnd = link.indexOf("://");
        String tmp = (schemeEnd == -1 ? link : link.substring(schemeEnd + 3));
        int slash = tmp.indexOf("/");
        int colon = tmp.indexOf(":");

        if( slash == -1 && colon == -1 ) {
            link = tmp;
        }
        else if( slash < colon && slash != -1 ) {
            link = tmp.substring(0, slash);
        }
        else if( colon < slash && colon != -1 ) {
            link = tmp.substring(0, colon);
        }
        else if( slash != -1 ) {
            link = tmp.substring(0, slash);
        }
        else {
            link = tmp.substring(0, colon);
        }
        // The host is returned unless it maps to an address that has an application.
        WebAddress addr = ApplicationFactory.getInstance().getAddress(link);
        
        if( addr == null ) {
            return link;
        }
        else if( addr.getApplication() == null ) {
            return link;
        }
        return null;
    }
}
