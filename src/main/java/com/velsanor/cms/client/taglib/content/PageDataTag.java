/*
 * Builds a map of form values for a page editor and stores it in page scope under the name given
 * by var. read() first collects values from request parameters, and falls back to the CMS object's
 * saved form data only when the CMS reports an error. doEndTag then resolves the page being edited
 * and its parent. The page comes from setName or setPageId, or else from the pid/pageId parameter.
 * Any key still missing is filled with defaults for a new page or with the existing page's stored
 * values, so request values are kept in most cases. The target and var fields hold state for one
 * use and are cleared after each end tag, so the setters must run before doEndTag.
 */
package com.velsanor.cms.client.taglib.content;

import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.menu.Menu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.attributes.AttributeMap;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

/**
 * Generates the data required to create and edit pages for use by the
 * page edit JSPs.
 */
public class PageDataTag extends TagSupport {
	static private final long serialVersionUID = 3257002168149423672L;
	
    /**
     * Page chosen by setName or setPageId. When it is null, doEndTag looks it up from the pid
     * parameter. It is reset to null in the finally block so a reused tag instance starts without
     * it.
     */
    private Page target     = null;
    /**
     * Page-scope attribute name under which the data map is stored. It is cleared after each use,
     * like target.
     */
    private String var      = null;

    public PageDataTag() { }

    /**
     * Resolves the target and parent, then takes one of three outcomes. With neither a parent nor
     * a target, the map from read() is stored unchanged. With a parent but no target, new-page
     * defaults are added. With a target, the edit branch copies values from the page. Persistence
     * failures are rethrown as JspException carrying only the message.
     */
    public int doEndTag() throws JspException {
        try {
            // The CMS object is looked up by name across all scopes. read() uses it for the
            // default locale and for the saved form data, so it must be present before the tag
            // runs.
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            ServletRequest req = pageContext.getRequest();
            HashMap data = read(cms, req);
            Page prnt = null;
            // pid is preferred over pageId. The chosen value is stored under both keys so the
            // editing pages can use either name.
            String pid = req.getParameter("pid");
            if( pid == null ) {
                pid = req.getParameter("pageId");
            }
            data.put("pageId", pid);
            data.put("pid", pid);
            // An explicit parent parameter overrides the target's own parent.
            String ppid = req.getParameter("parent");
            Locale loc = (Locale)data.get("language");

            // This runs only when no setter supplied a target. Long.parseLong throws
            // NumberFormatException for a non-numeric pid, and this method does not catch it.
            if( target == null && pid != null ) {
                target = PageFactory.getInstance().getPage(Long.parseLong(pid));
            }
            if( target != null ) {
                prnt = target.getParent();
            }
            if( ppid != null ) {
                prnt = PageFactory.getInstance().getPage(new Long(ppid).longValue());
            }
            // The parent key from read() is replaced by the resolved parent's id. With no parent
            // and no target there is nothing to look up, so the raw request data is published and
            // the tag ends early; the finally block still clears the fields.
            if( prnt != null ) {
                data.put("parent", new Long(prnt.getPageId()));
            }
            else if( target == null ) {
                pageContext.setAttribute(var, data);
                return EVAL_PAGE;
            }
            data.put("page", target);
            data.put("p_page", prnt);

            // New page. Reaching this branch means a parent exists, because the early return
            // covers the case with no target and no parent. Each key the request did not supply
            // gets a default.
            if( target == null ) {
                // Finds a free name by probing new_page, then new_page1, new_page2 and so on. For
                // example, if new_page and new_page1 both exist, the name becomes new_page2.
                if( data.get("name") == null ) {
                    String nom = "new_page";
                    int i = 0;

                    Page tmpPage = PageFactory.getInstance().getPage(nom);
                    while( tmpPage != null ) {
                        nom = "new_page" + (++i);
                        tmpPage = PageFactory.getInstance().getPage(nom);
                    }
                    data.put("name", nom);
                }
                if( data.get("encrypted") == null ) {
                    data.put("encrypted", "false");
                }
                if( data.get("syndicated") == null ) {
                    data.put("syndicated", "false");
                }
                // ptype and pageType carry the same value. A request value under either name is
                // copied to the other. Otherwise the parent's page type is used, and 100 when
                // there is no parent or its type cannot be read.
                if( data.get("ptype") == null ) {

                    data.put("ptype", data.get("pageType"));
                }

                if( data.get("ptype") == null ) {
                    if( prnt != null ) {
                        try {
                            Long id = new Long(prnt.getPageType().getPageTypeId());

                            data.put("ptype", id);
                            data.put("pageType", id);
                        }
                        catch( PersistenceException e ) {
                            data.put("ptype", new Long(100L));
                            data.put("pageType", data.get("ptype"));
                        }
                    }
                    else {
                        data.put("ptype", new Long(100L));
                        data.put("pageType", data.get("ptype"));
                    }
                }
                if( data.get("pageType") == null ) {
                    data.put("pageType", data.get("ptype"));
                }

                if( data.get("ctype") == null ) {
                    data.put("ctype", data.get("contentType"));
                }

                // Content type follows the same order: request value, then the type of the
                // parent's content (when it has one), then 100; ctype and contentType end up equal.
                if( data.get("ctype") == null ) {
                    if( prnt != null && prnt.getContent() != null ) {
                        try {
                            ContentType ct = prnt.getContent().getContentType();
                            Long id = new Long(ct.getContentTypeId());

                            data.put("ctype", id);
                            data.put("contentType", id);
                        }
                        catch( PersistenceException e ) {
                            data.put("ctype", new Long(100L));
                            data.put("contentType", data.get("ctype"));
                        }
                    }
                    else {
                        data.put("ctype", new Long(100L));
                        data.put("contentType", data.get("ctype"));
                    }
                }

                if( data.get("contentType") == null ) {
                    data.put("contentType", data.get("ctype"));
                }


                // The remaining text fields default to empty strings and navigable defaults to
                // true, so the form has a value for every field.
                if( data.get("attributes") == null ) {
                    data.put("attributes", new AttributeMap());
                }
                if( data.get("navigable") == null ) {
                    data.put("navigable", Boolean.TRUE);
                }
                if( data.get("shortTitle") == null ) {
                    data.put("shortTitle", "");
                }
                if( data.get("longTitle") == null ) {
                    data.put("longTitle", "");
                }
                if( data.get("keywords") == null ) {
                    data.put("keywords", "");
                }
                if (data.get("script") == null ) {
                    data.put("script", "");
                }
                if( data.get("description") == null ) {
                    data.put("description", "");
                }
                if( data.get("synopsis") == null ) {
                    data.put("synopsis", "");
                }
                if( data.get("content") == null ) {
                    data.put("content", "");
                }
                // A new page's link goes after the parent's existing menu links. With 3 links,
                // linkNumber and total are both 4; with no menu, both are 1. This overwrites any
                // linkNumber from the request.
                if( prnt != null ) {
                    Integer ln, total;
                    try {
                        Menu m = prnt.getMenu();

                        if( m != null ) {
                            ln = new Integer(m.getLinks().size()+1);
                            total = new Integer(ln.intValue());
                        }
                        else {
                            ln = new Integer(1);
                            total = ln;
                        }
                    }
                    catch( PersistenceException e ) {
                        throw new JspException(e.getMessage());
                    }
                    data.put("linkNumber", ln);
                    data.put("total", total);
                }
            }
            else {
                // Existing page: values the request did not supply are read from the target and
                // its content.
                try {
                    Link link = null;
                    int total = 0, ln = -1;

                    // Finds target's position in its parent's menu by counting links from 1. For
                    // example, as the third link, ln is 3. A parent without a menu, or a menu with
                    // no local link to the target, is rejected with a JspException.
                    if( prnt != null ) {
                        if( prnt.getMenu() == null ) {
                            throw new JspException("Invalid parent child relationship.");
                        }
                        Iterator it = prnt.getMenu().getLinks().iterator();

                        total = prnt.getMenu().getLinks().size();
                        ln = 0;
                        while( it.hasNext() ) {
                            Link l = (Link)it.next();

                            ln++;
                            // Only local links point at a page. Other links are still counted so
                            // that ln matches the position in the menu.
                            if( l.isLocal() ) {
                                if( ((LocalLink)l).getPage().equals(target) ) {
                                    link = l;
                                    break;
                                }
                            }
                        }
                        if( link == null ) {
                            throw new JspException("Invalid parent child relationship.");
                        }
                        if( data.get("parent") == null ) {
                            data.put("parent", new Long(prnt.getPageId()));
                        }
                    }
                    // total is 0 when the page has no parent.
                    data.put("total", new Integer(total));
                    // The flags are stored as the strings true and false, the same form in which
                    // read() stores encrypted.
                    if( data.get("encrypted") == null ) {
                        if( target.isEncrypted() ) {
                            data.put("encrypted", "true");
                        }
                        else {
                            data.put("encrypted", "false");
                        }
                    }
                    if( data.get("syndicated") == null ) {
                        if( target.isSyndicated() ) {
                            data.put("syndicated", "true");
                        }
                        else {
                            data.put("syndicated", "false");
                        }
                    }
                    // A ptype from the request wins and is copied to pageType. Otherwise pageType
                    // is used, and otherwise the page's own type. The content type below follows
                    // the same order using ctype, contentType and the page's content.
                    if( data.get("ptype") == null ) {
                        if( data.get("pageType") == null ) {
                            data.put("ptype", new Long(target.getPageType().getPageTypeId()));
                            data.put("pageType", data.get("ptype"));
                        }
                        else {
                            data.put("ptype", data.get("pageType"));
                        }
                    }
                    else {
                        data.put("pageType", data.get("ptype"));
                    }

                    if( data.get("ctype") == null ) {
                        if( data.get("contentType") == null ) {
                            data.put("ctype", new Long(target.getContent().getContentType().getContentTypeId()));
                            data.put("contentType", data.get("ctype"));
                        }
                        else {
                            data.put("ctype", data.get("contentType"));
                        }
                    }
                    else {
                        data.put("contentType", data.get("ctype"));
                    }

                    if( data.get("name") == null ) {
                        data.put("name", target.getName());
                    }
                    // Existing metadata is wrapped only when the request gave no attribute values;
                    // in that case read() leaves attributes null or absent.
                    if( data.get("attributes") == null ) {
                        data.put("attributes", new AttributeMap(target.getContent().getMetaData()));
                    }
                    // link is null only when the page has no parent. The page is then marked not
                    // navigable at position 1, overriding any request values.
                    if( link != null ) {
                        if( data.get("navigable") == null ) {
                            data.put("navigable", new Boolean(link.isNavigable()));
                        }
                        if( data.get("linkNumber") == null ) {
                            data.put("linkNumber", new Integer(ln));
                        }
                    }
                    else {
                        data.put("navigable", Boolean.FALSE);
                        data.put("linkNumber", new Integer(1));
                    }
                    // Localized fields use the locale chosen by read(): the language parameter, or
                    // the site default. A field the page lacks is empty.
                    if( data.get("shortTitle") == null ) {
                        // shortTitle is translated directly, while the other localized fields
                        // check for null first.
                        data.put("shortTitle", target.getShortTitle().getTranslation(loc).toString());
                    }
                    if( data.get("longTitle") == null ) {
                        data.put("longTitle", (target.getLongTitle() == null ? "" : target.getLongTitle().getTranslation(loc).toString()));
                    }
                    if( data.get("keywords") == null ) {
                        data.put("keywords", (target.getKeywords() == null ? "" : target.getKeywords().getTranslation(loc).toString()));
                    }
                    if (data.get("script") == null ) {
                        data.put("script", target.getContent().getScript());
                    }
                    if( data.get("description") == null ) {
                        data.put("description", (target.getDescription() == null ? "" : target.getDescription().getTranslation(loc).toString()));
                    }
                    if( data.get("synopsis") == null ) {
                        data.put("synopsis", (target.getSynopsis() == null ? "" : target.getSynopsis().getTranslation(loc).toString()));
                    }
                    if( data.get("content") == null ) {
                        data.put("content", (target.getContent().getSource() == null ? "" : target.getContent().getSource().getTranslation(loc).toString()));
                    }
                }
                catch( PersistenceException e ) {
                    throw new JspException(e.getMessage());
                }
            }
            // Both the new-page branch and the edit branch publish the completed map here.
            pageContext.setAttribute(var, data);
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            // These fields are cleared even when an exception is thrown, since the container may
            // reuse this instance.
            var = null;
            target = null;
        }
        return EVAL_PAGE;
    }

    /**
     * The attribute may be an expression evaluated against the page context. A null result leaves
     * target unchanged. Any other value is cast to String, so it must evaluate to one.
     */
    public void setName(String nom) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(nom);
        Object ob = ta.getValue(pageContext);

        if( ob != null ) {
            try {
                target = PageFactory.getInstance().getPage((String)ob);
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
    }

    /**
     * Accepts a Long, any other Number, or any value whose string form parses as a long. For
     * example, Integer 42 and the string "42" both become 42L. A non-numeric string makes new Long
     * throw NumberFormatException.
     */
    public void setPageId(String pid) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(pid);
        Object ob = ta.getValue(pageContext);

        if( ob == null ) {
            return;
        }
        Long id;

        if( ob instanceof Long ) {
            id = (Long)ob;
        }
        else if( ob instanceof Number ) {
            id = new Long(((Number)ob).longValue());
        }
        else {
            id = new Long(ob.toString());
        }
        try {
            target = PageFactory.getInstance().getPage(id.longValue());
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }

    public void setVar(String str) {
        var = str;
    }

    /**
     * The live request parameter comes first. Saved form data is used only when the CMS reports an
     * error, which lets a form show the values it submitted again. Otherwise a missing parameter
     * gives null, as does a missing entry in the saved data.
     */
    private String getParameter(CMS cms, ServletRequest req, String param) {
        String tmp = req.getParameter(param);

        if( tmp != null ) {
            return tmp;
        }
        if( !cms.isInError() ) {
            return null;
        }
        if( cms.getFormData() == null ) {
            return null;
        }
        Object ob = cms.getFormData().get(param);
        if( ob == null ) {
            return null;
        }
        return ob.toString();

    }

    /**
     * Collects raw form values into a map keyed by field name. Numeric fields are parsed with
     * Long.valueOf or Integer.valueOf, and the catch blocks leave out any value that is missing or
     * unparsable. Text fields are trimmed. language, contentId and parent come only from the live
     * request, never from saved form data.
     */
    private HashMap read(CMS cms, ServletRequest req) {
        HashMap data = new HashMap();
        String tmp = req.getParameter("language");
        Long ctid;

        // The locale is trimmed and then parsed. Without the parameter the web site's default
        // locale is used, so language is always present in the map.
        if( tmp != null ) {
            data.put("language", Translator.parseLocale(tmp.trim()));
        }
        else {
            data.put("language", cms.getWebSite().getDefaultLocale());
        }
        try {
            data.put("contentId", Long.valueOf(req.getParameter("contentId")));
        }
        catch( NumberFormatException ignore ) {
            // ignore
        }
        catch( NullPointerException ignore ) {
            // ignore
        }
        try {
            data.put("parent", Long.valueOf(req.getParameter("parent")));
        }
        catch( NumberFormatException ignore ) {
            //ignore
        }
        catch( NullPointerException ignore ) {
            // ignore
        }
        tmp = getParameter(cms, req, "ptype");
        try {
            data.put("ptype", Long.valueOf(tmp));
        }
        catch( NumberFormatException ignore ) {
            // ignore
        }
        catch( NullPointerException ignore ) {
            // ignore
        }
        try {
            tmp = getParameter(cms, req, "ctype");
            ctid = Long.valueOf(tmp);
            data.put("ctype", ctid);
        }
        catch( NumberFormatException ignore ) {
            // ignore
            ctid = null;
        }
        catch( NullPointerException ignore ) {
            // ignore
            ctid = null;
        }
        // Attribute values are read only when a valid ctype is given, one for each attribute of
        // that content type, from parameters named attr- plus the attribute name. For example, an
        // attribute author comes from attr-author. If none are found, or the type cannot be
        // loaded, attributes is set to null, which doEndTag treats as missing.
        if( ctid != null ) {
            HashMap attributes = new HashMap();
            String attr, val;

            try {
                ContentType ct = ContentFactory.getInstance().getContentType(ctid);
                Map attrs = ct.getAttributes();
                Iterator it = attrs.keySet().iterator();

                while( it.hasNext() ) {
                    attr = (String)it.next();
                    val = getParameter(cms, req, "attr-"+attr);
                    if( val != null ) {
                        attributes.put(attr, val);
                    }
                }
                if( attributes.size() > 0 ) {
                    data.put("attributes", new AttributeMap(attributes));
                }
                else {
                    data.put("attributes", null);
                }
            }
            catch( PersistenceException ignore ) {
                data.put("attributes", null);
            }
        }
        tmp = getParameter(cms, req, "shortTitle");
        if( tmp != null ) {
            data.put("shortTitle", tmp.trim());
        }
        // Any value other than true, ignoring case and surrounding spaces, means false.
        tmp = getParameter(cms, req, "navigable");
        if( tmp != null ) {
            tmp = tmp.trim();
            if( tmp.equalsIgnoreCase("true") ) {
                data.put("navigable", Boolean.TRUE);
            }
            else {
                data.put("navigable", Boolean.FALSE);
            }
        }
        tmp = getParameter(cms, req, "linkNumber");
        try {
            data.put("linkNumber", Integer.valueOf(tmp));
        }
        catch( NumberFormatException ignore ) {
            // ignore
        }
        catch( NullPointerException ignore ) {
            // ignore
        }
        tmp = getParameter(cms, req, "longTitle");
        if( tmp != null ) {
            data.put("longTitle", tmp.trim());
        }
        tmp = getParameter(cms, req, "name");
        if( tmp != null ) {
            data.put("name", tmp.trim());
        }
        tmp = getParameter(cms, req, "keywords");
        if( tmp != null ) {
            data.put("keywords", tmp.trim());
        }
        tmp = getParameter(cms, req, "description");
        if( tmp != null ) {
            data.put("description", tmp.trim());
        }
        tmp = getParameter(cms, req, "synopsis");
        if( tmp != null ) {
            data.put("synopsis", tmp.trim());
        }
        tmp = getParameter(cms, req, "content");
        if( tmp != null ) {
            data.put("content", tmp.trim());
        }
        // encrypted is kept as a trimmed string, not converted to a Boolean.
        tmp = getParameter(cms, req, "encrypted");
        if( tmp != null ) {
            data.put("encrypted", tmp.trim());
            
        }
        return data;
    }

}
