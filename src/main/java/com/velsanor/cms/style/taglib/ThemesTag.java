package com.velsanor.cms.style.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

/**
 * An action class for retrieving themes from the CMS.
 */
public class ThemesTag extends TagSupport {
    static private final long   serialVersionUID  = 3977858453945791282L;
    static private final Logger logger            = Logger.getLogger(ThemesTag.class);
    
    /**
     * If set, this is the application for which themes will be searched.
     */
    private Application             application   = null;
    /**
     * The name of the EL variable in which to store the output of the tag.
     */
    private String                  var           = null;
    /**
     * If set, indicates that the tag should be restricting the output to themes owned by the specified vendor.
     */
    private Number                  vendor        = null;
    
    public ThemesTag() { super(); }

    @Override
    public int doEndTag() throws JspException {
        logger.debug("enter - doEndTag()");
        try {
        	Collection<Theme> themes = ThemeFactory.getInstance().getThemes();
            Collection<Theme> tmp = new ArrayList<Theme>();
            Iterator<Theme> it = themes.iterator();
            
            while(it.hasNext()) {
            	Theme t = it.next();
            	
            	if(application!=null) {
            		if(t.getApplication().equals(application)) {
            			tmp.add(t);	
            		}
            	} else if(vendor!=null) {
            		// The vendor is compared as an int through intValue.
            		if(t.getApplication().getVendor()==vendor.intValue()) {
            			tmp.add(t);
            		}
            	}
            	else {
            		tmp.add(t);
            	}
            }
            themes = tmp;
            pageContext.setAttribute(var, themes);
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            application = null;
            var = null;
            vendor = null;
            
            // Logged in the finally block so the exit shows even when the lookup fails.
            logger.debug("exit - doEndTag()");
        }
        return EVAL_PAGE;
    }
    /**
     * If set, the tag will search for themes related to this application.
     * @param expression either a name or EL expression specifying the application
     * @throws JspException an error occurred processing the tag.
     */
    public void setApplication(String expression) throws JspException {
        TaglibAttribute attribute = new TaglibAttribute(expression);
        // A value that is not an Application throws ClassCastException.
        application = (Application)attribute.getValue(pageContext);
    }
    /**
     * If set, the tag will search for themes related to this application.
     * @param expression either an id or EL expression resolving to an id specifying the application
     * @throws JspException an error occurred processing the tag.
     */
    public void setApplicationId(String expression) throws JspException {
        TaglibAttribute attribute = new TaglibAttribute(expression);
        Number n = attribute.getNumberValue(pageContext);
        // A null number leaves application unchanged.
        if(n!=null) {
        	application = ApplicationFactory.getInstance().getApplication(n.longValue());	
        }
        
    }
    /**
     * Sets the name of the EL variable in which to store the output of this tag.
     * @param var the name of the variable in which to store tag output.
     */
    public void setVar(String var) {
        this.var = var;
    }
    
    /**
     * Restricts the output to themes whose application belongs to this vendor.
     * @param expression either a number or EL expression resolving to the vendor number
     * @throws JspException an error occurred processing the tag.
     */
    public void setVendor(String expression) throws JspException {
    	TaglibAttribute attribute = new TaglibAttribute(expression);
    	// A null number leaves the vendor filter off.
    	vendor = attribute.getNumberValue(pageContext);
    }
}
