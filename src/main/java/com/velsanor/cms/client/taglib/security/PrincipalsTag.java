package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.security.auth.Group;
import org.dasein.util.GenericSorter;

import java.util.Collection;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Populates a variable with the list of principals related to a given
 * authentication scheme. The following options exist for this tag:
 * <ul>
 *   <li><b>application</b>. Optional. This allows you to choose a specific application's authentication scheme to
 *   list principals from. If you choose not to provide an application, it will use the current web
 *   site's application instead.</li>
 *   <li><b>group</b>. Optional. Allows you to specify a group reference or the system ID of a group.</li>
 *   <li><b>sort</b>. Optional. Allows you to specify how you want to sort the results by naming the
 *   <i>principal</i> property you are sorting on.</li>
 *   <li><b>var</b>. Required. Attribute name to load the list of principals into.</li>
 * </ul>
 */
public class PrincipalsTag extends TagSupport {
	private static final long serialVersionUID = 3977018427112438072L;
	private AuthenticationFactory factory = null;
    private Group group = null;
    private String groupId = null;
    private String sort = null;
	private String var = null;
	
    public PrincipalsTag() {
    	super();
    }
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            // Uses the current web site's application when no application attribute resolved to a
            // value.
            if( factory == null ) {
                factory = cms.getWebSite().getApplication().getAuthentication();
            }
            if( groupId != null ) {
                group = factory.getGroupBySystemId(groupId);
            }
            Collection users;
            
    		if( group == null ) {
                users = factory.getPrincipals();
            }
            else {
                users = factory.getPrincipals(group);
            }
            // Sorting is always ascending. Because a TreeSet is used, principals that the sorter
            // ranks as equal are kept only once.
            if( sort != null ) {
                GenericSorter sorter = new GenericSorter(sort, cms.getLocale(), false);
                TreeSet set = new TreeSet(sorter);
                
                set.addAll(users);
                users = set;
            }
            pageContext.setAttribute(var, users);
        }
        catch( NumberFormatException e ) {
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        catch( DirectoryException e ) {
            throw new JspException(e.getMessage());
        }
		catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
		finally {
        	// Clears the group, sort, var and factory before reuse, so a pooled handler does not
        	// keep the previous application's factory.
        	group = null;
        	groupId = null;
        	sort = null;
        	var = null;
        	factory = null;
        }
        return EVAL_PAGE;
    }
    
    public void setApplication(String app) throws JspException {
        Application application = (Application)new TaglibAttribute(app).getValue(pageContext);
        
        if( application != null ) {
            factory = application.getAuthentication();
        }
    }
    
    public void setGroup(String grp) throws JspException, PersistenceException {
    	TaglibAttribute ta = new TaglibAttribute(grp);
    	Object value = ta.getValue(pageContext);
    	
    	if( value != null ) {
	        if( value instanceof Group ) {
	            group = (Group)value;
	        }
	        else if( value instanceof String ) {
	        	groupId = (String)value;
	        }
	        else {
	            throw new JspException("Unknown group value: " + grp);
	        }
    	}
    }
    
    public void setSort(String s) throws JspException {
    	TaglibAttribute ta = new TaglibAttribute(s);
    	this.sort = ta.getStringValue(pageContext);
    }
    
    public void setVar(String var) {
    	this.var = var;
    }
}
