/*
 * Exposes groups in page scope: under var, either one group or the whole collection, and under
 * varCount, the matching count. setGroupId switches from all groups to one looked up by system id.
 * With activeOnly set, an inactive group is treated as absent. The full collection comes from the
 * given application, or from SecurityFactory when none is set, and doEndTag resets every field to
 * its default afterwards.
 */
package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Group;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class GroupTag extends TagSupport {
    static private final long serialVersionUID = -367603945883345403L;

    private boolean activeOnly    = true;
    private boolean all           = true;
    private Application application = null;
    private Group group           = null;
    private String var            = null;
    private String varCount       = null;

    public int doEndTag() throws JspException {
    	try {
	    	try {
	    		Collection<? extends Group> groups = null; 
	    		
	    		// For example, an id naming an inactive group yields a null var and a count of 0.
	    		if( group != null && activeOnly && !group.isActive() ) {
	    			group = null;
	    		}
	    		if( var != null ) {
		    		if( group == null && all ) {
		    			if( application != null ) {
		    		    	groups = application.getGroups();
		    		    	pageContext.setAttribute(var, groups);
		    			}
		    			else {
		    				groups = SecurityFactory.getInstance().getGroups();
		    		    	pageContext.setAttribute(var, groups);
		    			}
		    		}
		    		else {
		    	    	pageContext.setAttribute(var, group);
		    		}
	    		}
				// The count is 1 for a single group and 0 when an id was given but no usable group
				// remains. Otherwise it is the size of the full collection.
				if( varCount != null ) {
					if( group != null ) {
						pageContext.setAttribute(varCount, 1);
					}
					else if( !all ) {
						pageContext.setAttribute(varCount, 0);
					}
					else if( groups != null ) {
						pageContext.setAttribute(varCount, groups.size());
					}
					else {
						if( application != null ) {
			    	    	groups = application.getGroups();
			    		}
			    		else {
			    	    	groups = SecurityFactory.getInstance().getGroups();
			    		}
						pageContext.setAttribute(varCount, groups.size());
					}
		    	}
	    		return super.doEndTag();
	    	}
	    	catch( PersistenceException e ) {
	    		throw new JspException(e.getMessage());
	    	}
    	}
    	finally {
    		activeOnly  = true;
        	all         = true;
        	application = null;
    		group       = null;
    		var         = null;
        	varCount    = null;
    	}
    }
    
    public void setActiveOnly(String ao) throws JspException {
    	activeOnly = new ELParser(ao).getBooleanValue(pageContext);
    }
    
    public void setApplication(String app) throws JspException {
    	this.application = (Application)new ELParser(app).getValue(pageContext);
    }

    public void setGroupId(String id) throws JspException, DirectoryException {
		// Calling this switches to single-group mode even when the id is null or matches nothing,
		// which leaves a null var and a count of 0.
		all = false;
    	if( id != null ) {
	    	id = new ELParser(id).getStringValue(pageContext);
	    	if( id != null ) {
				group = SecurityFactory.getInstance().getGroupBySystemId(id);
	    	}
    	}
    }
    
    public void setVar(String str) {
        var = str;
    }
    
    public void setVarCount(String str) {
    	this.varCount = str;
    }
}
