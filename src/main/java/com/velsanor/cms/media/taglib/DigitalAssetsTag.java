/*
 * Publishes a sorted set of active media assets into a page variable when the tag closes. The
 * setters first evaluate their EL expressions into the fields. doEndTag then picks the source
 * collection, keeps only ACTIVE items and stores them under var. The finally block returns every
 * field to its default, so a pooled handler instance starts clean for its next use.
 */
package com.velsanor.cms.media.taglib;

import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;

import java.util.Collection;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.media.MediaType;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;
import org.dasein.util.GenericSorter;

public class DigitalAssetsTag extends TagSupport {
    private static final long serialVersionUID = 4049636806423165239L;

    private MediaGroup group     = null;
    private String     sort      = "name";
    private MediaType  type      = null;
    private String     var       = null;
    
    public DigitalAssetsTag() { }
    
    public int doEndTag() throws JspException {
        try {
            // The TreeSet is ordered by GenericSorter on the sort property, "name" by default.
            // Items that compare as equal under that key collapse to one entry, and the first one
            // added is kept.
            TreeSet<Media> media = new TreeSet<Media>(new GenericSorter(sort));
            Collection<Media> list;
            
            // A type wins over a group; with neither set, every asset is fetched.
            if( type != null ) {
                list = MediaFactory.getInstance().getMediaAssets(type);
            }
            else if( group != null ) {
                list = MediaFactory.getInstance().getMediaAssets(group);
            }
            else {
                list = MediaFactory.getInstance().getMediaAssets();
            }
            // Items in any state other than ACTIVE are skipped, so only active assets reach the
            // page.
            for( Media m : list ) {
                if( m.getState().equals(ManagedContent.ContentState.ACTIVE) ) {
                    media.add(m);
                }
            }
            pageContext.setAttribute(var,  media);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            var = null;
            type = null;
            group = null;
            sort = "name";
        }
    }
    
    /**
     * Accepts a MediaGroup object, a numeric id, or a string holding a decimal id ("42" loads
     * group 42). Null clears the group, and any other type raises a JspException naming its class.
     */
    public void setGroup(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Object value = parser.getValue(pageContext);
        
        if( value instanceof MediaGroup ) {
            group = (MediaGroup)value;
        }
        else if( value instanceof Number ) {
            try {
                group = MediaFactory.getInstance().getMediaGroup(((Number)value).longValue());
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
        else if( value instanceof String ) {
            Long id = Long.valueOf(value.toString());
            
            try {
                group = MediaFactory.getInstance().getMediaGroup(id.longValue());
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
        else if( value == null ) { 
            group = null;
        }
        else {
            throw new JspException("Unknown group value: " + value.getClass().getName());
        }
    }
    
    public void setSort(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        sort = (String)parser.getValue(pageContext);
    }
    
    public void setType(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Object value;
        
        value = parser.getValue(pageContext);
        if( value instanceof MediaType ) {
            type = (MediaType)value;
        }
        else if( value == null ) {
            type = null;
        }
        else {
            // Any value that is not a MediaType is matched by its upper-cased text, so "image"
            // resolves the same as "IMAGE".
            type = MediaType.valueOf(value.toString().toUpperCase());
        }
    }
    
    public void setVar(String name) {
        var = name;
    }
}
