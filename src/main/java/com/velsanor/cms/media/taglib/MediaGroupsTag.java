/*
 * Publishes media groups under a page variable, optionally limited to one media type and one
 * application, and optionally sorted. doEndTag fetches by type, filters by application in memory,
 * and sorts into a TreeSet only when sort is set; without sort, the factory's order is kept.
 * Attributes are read through TaglibAttribute and cleared in finally.
 */
package com.velsanor.cms.media.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.media.MediaType;
import org.dasein.persist.PersistenceException;
import org.dasein.util.GenericSorter;

public class MediaGroupsTag extends TagSupport {
    private static final long serialVersionUID = 3833464011491785009L;
    
    private Application application = null;
    private boolean     descending  = false;
    private String      sort        = null;
    private MediaType   type        = null;
    private String      var         = null;
    
    public MediaGroupsTag() { }
    
    public int doEndTag() throws JspException {
        try {
            // The CMS object supplies the locale for sorting and is only used when sort is set.
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            Collection<MediaGroup> list;
            
            if( type == null ) {
                list = MediaFactory.getInstance().getMediaGroups();
            }
            else {
                list = MediaFactory.getInstance().getMediaGroups(type);
            }
            // The fetch narrows only by type, so application is matched here by equals on each
            // group's application.
            if( application != null ) {
                Collection<MediaGroup> tmp = new ArrayList<MediaGroup>();
                Iterator it = list.iterator();
                
                while( it.hasNext() ) {
                    MediaGroup mg = (MediaGroup)it.next();
                    
                    if( mg.getApplication().equals(application) ) {
                        tmp.add(mg);
                    }
                }
                list = tmp;
            }
            if( sort != null ) {
                // The sort key, the CMS locale and the desc attribute set the ordering. Groups
                // that compare as equal under the key collapse into one set entry.
                TreeSet<MediaGroup> set = new TreeSet<MediaGroup>(new GenericSorter(sort, cms.getLocale(), descending));

                set.addAll(list);
                list = set;
            }
            // The variable holds either the factory's collection, the filtered ArrayList or the
            // sorted TreeSet.
            pageContext.setAttribute(var, list);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            application = null;
            descending  = false;
            sort        = null;
            type        = null;
            var         = null;
        }
    }
    
    public void setApplication(String expr) throws JspException {
        TaglibAttribute attribute = new TaglibAttribute(expr);
        
        application = (Application)attribute.getValue(pageContext);
    }
    
    /**
     * A null id keeps any application already set through setApplication.
     */
    public void setApplicationId(String expr) throws JspException {
        TaglibAttribute attribute = new TaglibAttribute(expr);
        Number num = attribute.getNumberValue(pageContext);
        
        if( num != null ) {
            application = ApplicationFactory.getInstance().getApplication(num.longValue());
        }
    }
    
    /**
     * desc selects descending order, and it only has an effect together with sort.
     */
    public void setDesc(String expr) throws JspException {
        TaglibAttribute attribute = new TaglibAttribute(expr);
        
        descending = attribute.getBooleanValue(pageContext);
    }
    
    public void setSort(String expr) throws JspException {
        TaglibAttribute attribute = new TaglibAttribute(expr);
        
        sort = attribute.getStringValue(pageContext);
    }
    
    public void setType(String expr) throws JspException {
        TaglibAttribute attribute = new TaglibAttribute(expr);
        Object value;
        
        value = attribute.getValue(pageContext);
        if( value instanceof String ) {
            // A string is upper-cased and resolved by name. Any other value, null included, is
            // cast to MediaType.
            type = MediaType.valueOf(value.toString().toUpperCase());
        }
        else {
            type = (MediaType)value;
        }
    }
    
    public void setVar(String name) {
        var = name;
    }
}
