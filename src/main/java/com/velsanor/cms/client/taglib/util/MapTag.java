package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Returns the subset of navigable entries within a map.
 *
 */
public class MapTag extends TagSupport {

    private static final long serialVersionUID = 3617011957669048628L;

    private boolean navigable = true;
    private String sort = null;
    private Collection value = null;
    private String var = null;

    /**
     * Sets whether or not this tag should filter on navigable.
     *
     * @param nav true if only navigable entries should be added to the
     * resulting set
     */
    public void setNavigable(String nav) {
        // Only "true" in any case keeps filtering on; any other text turns it off.
        navigable = nav.equalsIgnoreCase("true");
    }

    /**
     * Sets a sorting criterion for the new set. If the value is "false"
     * then no sorting is performed. If the value is "true" then
     * a TreeSet with natural ordering is used. Otherwise, the string
     * is assumed to be a full class name of a comparator class for
     * use with a TreeSet.
     *
     * @param s the sort criterion
     */
    public void setSort(String s) {
        sort = s;
    }

    /**
     * Extracts the set that contains the navigable entries within the map
     *
     * @param val the map or set of nodes to be sorted/filtered
     */
    public void setValue(String val) {
        // val names a scoped attribute and is not an expression. A Map contributes its keys, a
        // missing attribute becomes an empty list, and any other non-Collection value fails the
        // cast.
        Object tmp = pageContext.findAttribute(val);

        if( tmp instanceof Map ) {
            tmp = ((Map)tmp).keySet();
        }
        if( tmp == null ) {
            tmp = new ArrayList();
        }
        value = (Collection)tmp;
    }

    public void setVar(String str) {
        var = str;
    }

    /**
     * At the end of the tag the resulting collection is stored in the
     * page under the bean name.
     * @return EVAL_PAGE
     *
     * @throws JspException an error occurred processing the tag
     */
    @Override
    public int doEndTag() throws JspException {
        try {
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

            // Null only when setValue was never called, because setValue turns a missing attribute
            // into an empty list.
            if( value == null ) {
                throw new JspException("Specified value is null.");
            }

            Iterator it = value.iterator();
            Collection list;

            if( sort != null ) {
                if( sort.equalsIgnoreCase("true") ) {
                    list = new TreeSet();
                }
                else if( sort.equalsIgnoreCase("false") ) {
                    list = new ArrayList();
                }
                else {
                    try {
                        // The comparator class needs an accessible no-argument constructor. Any
                        // failure to load or create it becomes a JspException.
                        Comparator c = (Comparator)Class.forName(sort).newInstance();

                        list = new TreeSet(c);
                    }
                    catch( Exception e ) {
                        throw new JspException(e.getMessage());
                    }
                }
            }
            else {
                list = new ArrayList();
            }
            while( it.hasNext() ) {
                Object ob = it.next();
                Page p;

                // Only Links and Pages are filtered; every other entry passes through unchanged.
                if( ob instanceof Link || ob instanceof Page ) {
                    if( ob instanceof Link ) {
                        Link link = (Link)ob;

                        // Only local links resolve to a page, so external links are dropped.
                        // Non-navigable links are also dropped when navigable filtering is on.
                        if( !link.isLocal() ) {
                            continue;
                        }
                        if( navigable && !link.isNavigable() ) {
                            continue;
                        }
                        LocalLink l = (LocalLink)link;

                        p = l.getPage();
                    }
                    else {
                        p = (Page)ob;
                    }

                    Resource rsc = (Resource)p;

                    // Pages the visitor may not see in menus are dropped. The Page itself is
                    // added, not the Link that led to it.
                    if( !cms.getVisitor().authorize(Action.MENU, rsc) ) {
                        continue;
                    }
                    list.add(p);
                }
                else {
                    list.add(ob);
                }
            }
            pageContext.setAttribute(var, list);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            // Reset so a reused handler defaults to navigable filtering with an unsorted list.
            navigable = true;
            sort = null;
            value = null;
            var = null;
        }
    }
}
