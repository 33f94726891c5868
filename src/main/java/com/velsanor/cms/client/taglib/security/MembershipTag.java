/*
 * Exposes in page scope, under var, the membership of a principal found by nickname, by system id,
 * or through setPrincipal. Each setter replaces principal, so the one that runs last decides. All
 * lookups use the authentication factory of the web site's application, and doEndTag clears var
 * and principal afterwards.
 */
package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.Principal;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

public class MembershipTag extends TagSupport {
    static private final long serialVersionUID = 3257002146657613108L;

    private Principal principal = null;
    private String var          = null;
    
    public int doEndTag() throws JspException {
    	try {
	        Membership membership = null; 

	        // A principal that no setter could resolve exposes a null membership.
	        membership = (principal == null ? null : principal.getMembership());
	        pageContext.setAttribute(var, membership);
	    	return super.doEndTag();
    	}
    	finally {
    		var = null;
    		principal = null;
    	}
    }
    
    public void setNickname(String nn) throws JspException {
       CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
    
       try {
           AuthenticationFactory factory = cms.getWebSite().getApplication().getAuthentication();
    	   
    	   // A nickname that matches nothing leaves principal as whatever the lookup returns.
    	   principal = factory.getPrincipalByNickname(nn);
       }
       catch( PersistenceException e ) {
           throw new JspException(e.getMessage());
       }
    }
    
    public void setPrincipal(String p) throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        // Unlike the other setters, p is an attribute name searched across scopes, not an
        // expression.
        Object           ob = pageContext.findAttribute(p);
        
        if( ob instanceof Principal ) {
            principal = (Principal)ob;
            return;
        }
        try {
            AuthenticationFactory factory = cms.getWebSite().getApplication().getAuthentication();
        	   
            // String and Number values are used as system ids through String.valueOf, so a Long 42
            // is looked up as "42".
            if( ob instanceof String || ob instanceof Number) {
            	principal = factory.getPrincipalBySystemId(String.valueOf(ob));            	
            }
            else {
                // A missing attribute is reported with the text "null" in place of a class.
                throw new JspException("Unknown role type: " + (ob == null ? "null" : ob.getClass()));
            }
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }
    
    public void setSystemId(String id) throws JspException {
       CMS                   cms     = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
       AuthenticationFactory factory;
      
       try {
           factory   = cms.getWebSite().getApplication().getAuthentication();
           // The id is passed through without any expression evaluation.
           principal = factory.getPrincipalBySystemId(id);
       }
       catch( PersistenceException e ) {
           throw new JspException(e.getMessage());
       }
    }
    
    public void setVar(String str) {
        var = str;
    }
    
}
