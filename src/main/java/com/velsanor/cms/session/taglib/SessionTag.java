/*
 * JSP tag that resolves a session id expression to a user session through the session factory and
 * publishes it as a page-scope attribute, under the name given by var, when the tag ends.
 */
package com.velsanor.cms.session.taglib;

import com.velsanor.cms.session.SessionFactory;
import com.velsanor.cms.session.UserSession;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class SessionTag extends TagSupport {
	private static final long serialVersionUID = -4116733711848665479L;
	
	private UserSession session = null;
    private String var = null;
    
    public SessionTag() { }

    public int doEndTag() throws JspException {
        try {
            pageContext.setAttribute(var, session);
            return EVAL_PAGE;
        } finally {
            // Fields are cleared in the finally block so a reused handler starts without the
            // previous tag's session or name.
            session = null;
            var = null;
        } 
    }

    
    public void setSessionId(String id) throws JspException, PersistenceException {
        Number sid = new ELParser(id).getNumberValue(pageContext);
        
        if( sid != null ) {
        	session = SessionFactory.getInstance().getSession(sid.longValue());
        }
    }

    public void setVar(String v) {
        var = v;
    }
}
