package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Resource;
import org.dasein.util.GenericSorter;

import java.util.Collection;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag for loading roles for a given resource. You can provide the following attributes for this
 * tag:
 * <ul>
 *   <li><b>application</b>: The ID or application reference for an application to retrieve
 *      role data from. If not provided, the application associated with the resource will
 *      be used.</li>
 *   <li><b>desc</b>: A flag used when sorting the list to indicate descending order</li>
 *   <li><b>resource</b>: The resource for which you want to return roles.</li>
 *   <li><b>sort</b>: The sort specification for the roles</li>
 *   <li><b>var</b>: The attribute name under which to load the list of roles.</li>
 * </ul>
 */
public class RolesTag extends TagSupport {
	private static final long serialVersionUID = 3760842372250087479L;
	private Application application = null;
    private boolean descending = false;
	private Resource resource = null;
    private String sort = null;
	private String var = null;
	
    public RolesTag() {
    	super();
    }
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            // An explicit application takes priority. Only without one does a resource need to be
            // given.
            if( application == null ) {
                application = resource.getResourceApplication();
            }
            AccessControlFactory accessControl = application.getAccessControl();
            Collection roles = accessControl.getRoles();
            
            // The TreeSet ordering keeps only one role out of any group the sorter ranks as equal.
            if( sort != null ) {
                GenericSorter sorter = new GenericSorter(sort, cms.getLocale(), descending);
                TreeSet set = new TreeSet(sorter);
                
                set.addAll(roles);
                roles = set;
            }
            pageContext.setAttribute(var, roles);
        }
        catch( DirectoryException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            // descending goes back to false with the other fields, so a reused handler sorts
            // ascending unless desc is given again.
            application = null;
        	resource = null;
        	var = null;
            sort = null;
            descending = false;
        }
        return EVAL_PAGE;
    }
    
    public void setApplication(String app) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(app);
        Object value = ta.getValue(pageContext);
        
        if( value != null ) {
            if( value instanceof Application ) {
                this.application = (Application)value;
            }
            else if( value instanceof Number ) {
                this.application = ApplicationFactory.getInstance().getApplication(((Number)value).longValue());
            }
            else if( value instanceof String ) {
                // A String must parse as a Long application ID. Otherwise a NumberFormatException
                // is thrown from the setter.
                Long id = Long.valueOf((String)value);
                
                this.application = ApplicationFactory.getInstance().getApplication(id.longValue());
            }
            else {
                throw new JspException("Invalid application type: " + app);
            }
        }
    }
    
    public void setDesc(String d) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(d);
        Object value = ta.getValue(pageContext);
        
        if( value == null ) {
            return;
        }
        if( value instanceof Boolean ) {
            this.descending = ((Boolean)value).booleanValue();
        }
        else if( value instanceof String ) {
            // Only a case-insensitive "true" turns on descending order. Any other string means
            // ascending.
            this.descending = ((String)value).equalsIgnoreCase("true");
        }
        else {
            throw new JspException("Invalid desc value: " + d);
        }
    }
    
    public void setResource(String rsc) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(rsc);
        Object value = ta.getValue(pageContext);
        
        // A null resource value keeps whatever resource is already set.
        if( value != null ) {
            resource = (Resource)value;
        }
    }
    
    public void setSort(String s) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(s);
    	sort = ta.getStringValue(pageContext);
    }
    
    public void setVar(String var) {
    	this.var = var;
    }
}
