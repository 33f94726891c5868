/*
 * Sets a page-scope Boolean, named by var, that says whether a principal's membership includes a
 * group. A null principal or membership gives false. The group and principal setters take the EL
 * result and cast it to Group or Principal.
 */
package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.Principal;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;

public class GroupMemberTag extends TagSupport {
    static private final long serialVersionUID = -5063116707487030699L;

    private Group     group      = null;
    private Principal principal  = null;
    private String    var        = null;

    public int doEndTag() throws JspException {
    	boolean ok = false;

    	try {
	    	if( principal != null ) {
	    		Membership membership = principal.getMembership();
	    		
	    		if( membership != null ) {
	        		ok = membership.isMember(group);
	    		}
	    	}
    		// The boolean is autoboxed into page scope under the var name.
    		pageContext.setAttribute(var, ok);
	    	return super.doEndTag();
    	} finally {
    		var = null;
    		principal = null;
    	}
    }
    
    
    public void setGroup(String g) throws JspException {
        group = (Group)new ELParser(g).getValue(pageContext);
    }
    
    public void setPrincipal(String p) throws JspException {
        principal = (Principal)new ELParser(p).getValue(pageContext);
    }

    
    public void setVar(String str) {
        var = str;
    }
    
}
