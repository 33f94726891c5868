/*
 * JSP tag that stores a collection of layouts in a page variable. The result is either every
 * layout or those whose application id matches the chosen application, optionally ordered by a
 * named sort key. The CMS found in the page context provides the locale for sorting. The finally
 * block resets the fields so the next use starts from the defaults.
 */
package com.velsanor.cms.layout.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;
import org.dasein.util.GenericSorter;

/**
 * <p>Fetches layouts, optionally limited to one application and sorted, and assigns them to a named variable.</p>
 */
public class PageTypesTag extends TagSupport {
    private static final long serialVersionUID = 3545518426014626872L;
    private Application application = null;
    private boolean descending = false;
    private String sort = null;
    private String var = null;

    public PageTypesTag() {
        super();
    }

    @Override
    public int doEndTag() throws JspException {
        // Searched for in every scope under this name; the CMS is used only for the locale when a
        // sort key is given.
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            Collection<Layout> list;
            
            // Without a sort key, the factory's order is kept. With one, a TreeSet ordered by
            // GenericSorter is used, and layouts that the comparator treats as equal are collapsed
            // into one.
            if( sort == null ) {
                list = new ArrayList<Layout>();
            }
            else {
                list = new TreeSet<Layout>(new GenericSorter(sort, cms.getLocale(), descending));
            }
            if( application == null ) {
                list.addAll(LayoutFactory.getInstance().getLayouts());
            }
            else {
                // Layouts are matched by comparing application ids rather than Application
                // objects.
                Iterator it = LayoutFactory.getInstance().getLayouts().iterator();
                long id = application.getApplicationId();
                
                while( it.hasNext() ) {
                    Layout pt = (Layout)it.next();
                    long aid = pt.getApplication().getApplicationId();
                    
                    if( aid == id ) {
                        list.add(pt);
                    }
                }
            }
            pageContext.setAttribute(var, list);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            var = null;
            sort = null;
            application = null;
            descending = false;
        }
    }
    
    
    public void setApplication(String app) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(app);

        application = (Application)ta.getValue(pageContext);
    }
    
    /**
     * Resolves the application through the factory from a numeric id; a null id leaves any
     * application already set unchanged.
     */
    public void setApplicationId(String aid) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(aid);
        Number num = ta.getNumberValue(pageContext);
        
        if( num != null ) {
            application = ApplicationFactory.getInstance().getApplication(num.longValue());
        }
    }
    
    /**
     * A Boolean is used directly; any other value is true only when its text equals "true"
     * ignoring case, so "TRUE" gives true and "yes" gives false.
     */
    public void setDesc(String desc) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(desc);
        Object ob = ta.getValue(pageContext);
        
        if( ob != null ) {
            if( ob instanceof Boolean ) {
                descending = ((Boolean)ob).booleanValue();
            }
            else {
                descending = ob.toString().equalsIgnoreCase("true");
            }
        }
    }
    
    /**
     * A null result leaves the tag unsorted; any other value is passed to GenericSorter as text.
     */
    public void setSort(String value) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(value);
        Object ob = ta.getValue(pageContext);
        
        if( ob != null ) {
            sort = ob.toString();
        }
    }
    
    public void setVar(String name) {
        var = name;
    }
}
