package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * Populates a role variable with the role that applies to a particular group and a
 * resource, as defined by the access control of the resource's application.
 * The attributes for this tag are the following:
 * <ul>
 *   <li><b>group</b>: {@link Group} or the system ID of a group</li>
 *   <li><b>resource</b>: Resource</li>
 *   <li><b>var</b>: The name of the attribute you want to load a role into</li>
 * </ul> 
 */
public class RoleTag extends TagSupport {    
	private static final long serialVersionUID = 3257572788981544241L;
	private Group group = null;
	private Resource resource = null;
	private String var = null;
	
    public RoleTag() { 
    	super();
    }
    
    public int doEndTag() throws JspException {
        try {
            // The application always comes from the resource, so the resource attribute must
            // resolve to a non-null value.
            AccessControlFactory accessControl = resource.getResourceApplication().getAccessControl();
            Role role = accessControl.getRole(group, resource);
            
            pageContext.setAttribute(var, role);
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
        	group = null;
        	resource = null;
        	var = null;
        }
        return EVAL_PAGE;
    }
    
    public void setGroup(String g) throws JspException, DirectoryException {
        Object value = new ELParser(g).getValue(pageContext);
        
        // A null group value leaves the group unset, so getRole is called with a null group.
        if( value != null ) {
            if( value instanceof Group ) {
                group = (Group)value;
            }
            else {
                // Any value that is not a Group, such as a number, is converted with toString and
                // looked up as a group system ID.
                group = SecurityFactory.getInstance().getGroupBySystemId(value.toString());
            }
        }
    }
    
    public void setResource(String rsc) throws JspException {
    	resource = (Resource)new ELParser(rsc).getValue(pageContext);
    }
    
    public void setVar(String name) {
    	var = name;
    }
}
