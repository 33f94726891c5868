/*
 * Exposes either one media group or a collection of groups in a page variable when the tag closes.
 * A group given through setGroup or setMediaGroupId takes priority. Otherwise, while all stays
 * true, the group list is fetched, filtered by application, by media type, by both or by neither.
 * Fields go back to their defaults in finally.
 */
package com.velsanor.cms.media.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.media.MediaType;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class MediaGroupTag extends TagSupport {
    private static final long serialVersionUID = 3257007652839175480L;

    /**
     * True until setMediaGroupId runs; it decides whether a null group widens to the full group
     * list.
     */
    private boolean     all = true;
    private Application application = null;
    private MediaGroup  group      = null;
    private MediaType   mediaType  = null;
    private String      var        = null;
    
    // var  - variable name
    // application - optional
    // application id - optional
    
    public int doEndTag() throws JspException {
        try {
            if( group == null ) {
                if( all ) {
                    Collection<MediaGroup> groups;
                    
                    // Four fetches cover the combinations: type and application, type only,
                    // application only, or no filter at all.
                    if (mediaType != null) {
                        if (application != null) {
                            groups = MediaFactory.getInstance().getMediaGroups(application, mediaType);
                        } else {
                            groups = MediaFactory.getInstance().getMediaGroups(mediaType);
                        }
                    } else if (application != null) {
                        groups = MediaFactory.getInstance().getMediaGroups(application);
                    } else {
                        groups = MediaFactory.getInstance().getMediaGroups();
                    }
                    pageContext.setAttribute(var, groups);
                }
                else {
                    // Under the JSP PageContext contract a null value removes the attribute, so
                    // var ends up absent from page scope.
                    pageContext.setAttribute(var, null);
                }
            }
            else {
                pageContext.setAttribute(var, group);
            }
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            all    = true;
            application = null;
            group  = null;
            mediaType = null;
            var    = null;
        }
    }
    
    public void setApplication(String expr) throws JspException {
        application = (Application)(new ELParser(expr)).getValue(pageContext);
    }
    
    /**
     * A null number leaves any application set earlier, for instance by setApplication.
     */
    public void setApplicationId(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Number num = parser.getNumberValue(pageContext);
        
        if( num != null ) {
            application = ApplicationFactory.getInstance().getApplication(num.longValue());
        }
    }
    
    /**
     * Accepts a MediaGroup object, a numeric id or a numeric string. Null clears the group, and
     * other types raise a JspException. Unlike setMediaGroupId, this setter leaves all untouched.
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
            Long id = Long.valueOf((String)value);
            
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
    
    public void setMediaGroupId(String expr) throws JspException, PersistenceException {
        ELParser parser = new ELParser(expr);
        Number num;
        
        num = parser.getNumberValue(pageContext);
        // Clearing all here means that a group which resolves to null gives the variable a null
        // value in doEndTag, rather than the group list.
        all = false;
        group = MediaFactory.getInstance().getMediaGroup(num.longValue());
    }
    
    public void setMediaType(String expr) throws JspException, PersistenceException {
        ELParser parser = new ELParser(expr);
        Object value;
        
        value = parser.getValue(pageContext);
        // A null value returns early, leaving mediaType at its prior value, which is null after a
        // reset.
        if( value == null ) {
            return;
        }
        if (value instanceof MediaType) {
            mediaType = (MediaType)value;
        }
        else if( value instanceof Number ) {
            // A number is mapped through MediaType.getInstance. Anything else is treated as a type
            // name and upper-cased, so "image" works like "IMAGE".
            mediaType = MediaType.getInstance(((Number)value).intValue());
        }
        else {
            mediaType = MediaType.valueOf(((String)value).toUpperCase());
        }
    }
    
    public void setVar(String name) {
        var = name;
    }
}
