package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import org.dasein.util.GenericSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.util.BrowseIterator;

/**
 * Allows for the navigation of a browsable list of objects.  This list of objects
 * may be a cached collection that was set in the page context by another operation,
 * or it may be a browse list identified by its ID.
 */
@SuppressWarnings( {"JavaDoc"} )
public class BrowseTag extends TagSupport {
    // Instances of this handler may be pooled and reused, so every field is reset in doEndTag.
    static private final long serialVersionUID = 3761407525454493748L;

    // Navigation codes used by browseTo. NONE is the default and means return to the initial page.
    static public final int START = 1;
    static public final int PREVIOUS = 2;
    static public final int NONE = 3;
    static public final int NEXT = 4;
    static public final int END = 5;

    private int               browseTo   = NONE;
    private String            criteria   = null;
    private boolean           descending = false;
    private BrowseIterator    list       = null;
    // A value of -1 means no explicit page number was requested.
    private int               pageNumber = -1;
    private Number            pageSize   = null;
    private GenericSorter     sorter     = null;
    private String            var        = null;
    private String            varStatus  = null;

    /**
     * Sorts and navigates the list, then publishes it and the navigation status.
     *
     * @return {@link javax.servlet.jsp.tagext.Tag#EVAL_PAGE}
     * @throws JspException required by the tag contract
     */
    public int doEndTag() throws JspException {
        try {
            String status;

            if( list != null ) {
                // Sorting runs before navigation so the chosen page reflects the new order.
                sort();
                status = navigate();
            }
            else {
                // Without a list, var is removed from page scope and the status is failed.
                status = "failed";
            }
            pageContext.setAttribute(var, list);
            if( varStatus != null ) {
                pageContext.setAttribute(varStatus, status);
            }
            return EVAL_PAGE;
        }
        finally {
            browseTo = NONE;
            criteria = null;
            descending = false;
            list = null;
            var = null;
            sorter = null;
            pageSize = null;
            varStatus = null;
            pageNumber = -1;
        }
    }

    private String navigate() {
        // The page before navigation, compared at the end to report unchanged or success.
        int cp = list.getPage();

        if( pageSize != null ) {
            int x = pageSize.intValue();

            // -1 comes from pageSize="all". It puts every item on one page and forces page 1.
            if( x == -1 ) {
                list.setPageSize(list.getItemCount());
                pageNumber = 1;
            }
            else if( x != list.getPageSize() ) {
                list.setPageSize(x);
            }
        }
        // A page number must be from 1 to the page count. Otherwise it is dropped and browseTo
        // decides instead. For example, "3" on a two-page list behaves like no number at all.
        if( pageNumber > 0 ) {
            if( pageNumber > list.getPageCount() ) {
                pageNumber = -1;
            }
        }
        else {
            pageNumber = -1;
        }
        if( pageNumber > -1 ) {
            list.setPage(pageNumber);
        }
        else {
            switch( browseTo ) {
                case START: {
                    list.firstPage();
                    break;
                }
                case PREVIOUS: {
                    list.previousPage();
                    break;
                }
                case NEXT: {
                    // Moving past the last page is not attempted.
                    if( list.hasMorePages() ) {
                        list.nextPage();
                    }
                    break;
                }
                case END: {
                    list.lastPage();
                    break;
                }
                default: {
                    // NONE, or no browseTo at all, resets the list to its initial page.
                    list.reset();
                    break;
                }
            }
        }
        String status;

        // Only the page index is compared, so a change of page size alone on the same page reports
        // unchanged.
        if( cp == list.getPage() ) {
            status = "unchanged";
        }
        else {
            status = "success";
        }
        return status;
    }

    /**
     * Identifies by keyword where the list should navigate.
     *
     * @param bt one of first, previous, next, last, or a page number
     * @throws javax.servlet.jsp.JspException could not understand the browse instruction
     */
    public void setBrowseTo(String bt) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(bt);
        String dir = (String)ta.getValue(pageContext);

        if( dir == null ) {
            browseTo = NONE;
        }
        else if( dir.equalsIgnoreCase("next") ) {
            browseTo = NEXT;
        }
        else if( dir.equalsIgnoreCase("first") ) {
            browseTo = START;
        }
        else if( dir.equalsIgnoreCase("previous") ) {
            browseTo = PREVIOUS;
        }
        else if( dir.equalsIgnoreCase("last") ) {
            browseTo = END;
        }
        else {
            // A numeric instruction sets pageNumber and leaves browseTo as it was. That browseTo
            // still applies if the number turns out to be out of range.
            try {
                pageNumber = Integer.parseInt(dir);
            }
            catch( NumberFormatException e ) {
                throw new JspException("Invalid browse instruction: " + dir);
            }
        }
    }

    /**
     * Determines the ordering for the target list.
     *
     * @param dir true for descending sort, false for ascending
     * @throws JspException something went wrong in determining the direction
     */
    public void setDesc(String dir) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(dir);
        Object ob = ta.getValue(pageContext);

        // A null value resets to ascending rather than keeping a previous setting.
        if( ob == null ) {
            descending = false;
        }
        else if( ob instanceof Boolean ) {
            descending = (Boolean)ob;
        }
        else {
            descending = ob.toString().equalsIgnoreCase("true");
        }
    }

    /**
     * Browses for the referenced list. A list is a variable assumed to be in the context.
     *
     * @param v the list variable prepended by "$" and wrapped in braces
     * @throws JspException the list reference could not be resolved
     */
    public void setList(String v) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(v);

        // The value must be a BrowseIterator, or a ClassCastException is thrown.
        list = (BrowseIterator)ta.getValue(pageContext);
    }

    /**
     * Identifies the browse list by its ID.
     *
     * @param lid the ID of the browse list as a literal number or ${...} expression
     * @throws JspException something went wrong in locating the browse list
     */
    public void setListId(String lid) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(lid);
        Object ob = ta.getValue(pageContext);
        long id;

        if( ob instanceof Number ) {
            id = ((Number)ob).longValue();
        }
        else {
            // Non-numeric text throws NumberFormatException.
            id = Long.parseLong(ob.toString());
        }
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        list = cms.getBrowseList(id);
    }

    /**
     * Identifies the page size to be used when browsing the list.
     *
     * @param ps the page size as a literal number, an EL expression result
     *           or the word "all."
     * @throws JspException could not identify the page size variable value
     */
    public void setPageSize(String ps) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(ps);
        Object size = ta.getValue(pageContext);

        if( size != null ) {
            if( size instanceof Number ) {
                pageSize = (Number)size;
            }
            else {
                String str = size.toString();

                // Only lowercase "all" is recognised. Other non-numeric text throws
                // NumberFormatException, which is not converted to a JspException.
                if( str.equals("all") ) {
                    pageSize = -1;
                }
                else {
                    pageSize = Integer.valueOf(str);
                }
            }
        }
    }

    /**
     * Identifies the comma delimited sort criteria for the list.
     *
     * @param s the comma delimited alphabetical criteria
     * @throws JspException problem obtaining the value
     */
    public void setSort(String s) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(s);

        criteria = (String)ta.getValue(pageContext);
    }

    /**
     * Sets the source for the browse list.
     *
     * @param src an iterator, list or collection variable holding the source object data set
     * @throws JspException data set was not found or represented an object type we cannot browse
     */
    @SuppressWarnings( {"unchecked"} )
    public void setSource(String src) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(src);
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        Object ob = ta.getValue(pageContext);

        try {
            Collection raw;

            // An iterator can be walked only once, so it is drained into a list before the browse
            // list is built.
            if( ob instanceof Iterator ) {
                Iterator it = (Iterator)ob;

                raw = new ArrayList();
                while( it.hasNext() ) {
                    raw.add(it.next());
                }
            }
            else {
                raw = (Collection)ob;
            }
            // Any object that is neither an Iterator nor a Collection fails the cast above and is
            // reported with its class name.
            list = cms.getBrowseList(raw);
        }
        catch( ClassCastException e ) {
            throw new JspException("Invalid class type for the collection: " + ob.getClass().getName());
        }
    }

    /**
     * Controls what name the results should be published under.
     *
     * @param v the variable name under which to store the results
     */
    public void setVar(String v) {
        var = v;
    }

    /**
     * Can allow the page to branch on a result. The valid results are:
     * <ul>
     * <li>success</li>
     * <li>failed</li>
     * <li>unchanged</li>
     * </ul>
     *
     * @param v the variable name under which to publish the search status
     */
    public void setVarStatus(String v) {
        varStatus = v;
    }

    private void sort() {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        Locale loc = cms.getLocale();

        // Sorting happens only when criteria or descending order was requested. Otherwise the list
        // keeps its current order.
        if( list != null && (criteria != null || descending) ) {
            Comparator tmp = list.getSorter();

            // An existing GenericSorter is changed in place, which also changes the sorter held by
            // the list.
            if( tmp instanceof GenericSorter ) {
                sorter = (GenericSorter)tmp;
                // If the sorter already matches criteria, locale and direction, the list is left
                // as it is and not sorted again.
                if( sorter.represents(criteria, loc, descending) ) {
                    sorter = null;
                    return;
                }
                else {
                    sorter.setCriteria(criteria);
                    sorter.setLocale(loc);
                    sorter.setDescending(descending);
                }
            }
            else {
                sorter = new GenericSorter(criteria, loc, descending);
            }
            list.sort(sorter);
        }
        else {
            sorter = null;
        }
    }
}
