/*
 * Makes sure a CMS session exists, prepares its page request at most once per request URI, and
 * publishes the session under var. A session already found under com.velsanor.cms.cms also sets
 * the JSTL formatting locale. Otherwise a new session is created and stored in the HTTP session. A
 * request attribute keyed on the PageFilter class records the URI already handled, so a repeated
 * init for the same URI skips the reset and the page lookup.
 */
package com.velsanor.cms.client.taglib.sys;

import com.velsanor.cms.client.CMSSession;
import com.velsanor.cms.client.PageRequest;
import com.velsanor.cms.client.RequestNotFoundException;
import com.velsanor.cms.client.filter.PageFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Initializes the context with a {@link com.velsanor.cms.client.CMS}.
 */
public class InitTag extends TagSupport {
    static private final long serialVersionUID = 3763100773361596473L;

    private String var = "cms";

    /**
     * Request-attribute key shared by all instances, built on first use from the PageFilter class
     * name plus .filter.start.
     */
    static private String START;

    /**
     * Looks up or creates the CMS session, resolves the page request once per request URI
     * and publishes the session into the context.
     * @return {@link javax.servlet.jsp.tagext.Tag#EVAL_PAGE}
     * @throws JspException could not initialize the CMS
     */
    public int doEndTag() throws JspException {
        try {
            HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
            HttpServletResponse resp = (HttpServletResponse)pageContext.getResponse();
            CMSSession cms = (CMSSession)pageContext.findAttribute("com.velsanor.cms.cms");

            if( cms != null ) {
                // Only a session that already existed sets the formatting locale here; a newly
                // created one does not.
                Config.set(pageContext.getRequest(), Config.FMT_LOCALE, cms.getLocale());
            }
            if( cms == null ) {
                cms = CMSSession.getInstance(req, resp);
                req.getSession().setAttribute("com.velsanor.cms.cms", cms);
            }
            if( START == null ) {
                START = PageFilter.class.getName() + ".filter.start";
            }
            String start = (String)req.getAttribute(START);

            // A marker left by a different URI counts as absent, so the current URI is reset and
            // resolved again.
            if( start != null ) {
                if( !start.equals(req.getRequestURI()) ) {
                    start = null;
                }
            }

            if( start == null ) {
                req.setAttribute(START, req.getRequestURI());
                cms.reset();
                try {
                    PageRequest preq = cms.getPageRequest(req, resp);

                    cms.setPageRequest(preq);
                }
                catch( RequestNotFoundException ignore ) {
                }
                catch( Exception e ) {
                    e.printStackTrace();
                    throw new JspException(e.getMessage());
                }
            }
            pageContext.setAttribute(var, cms);
            return EVAL_PAGE;
        }
        finally {
            // var goes back to cms, which is also the name InitTagExtraInfo declares when no var
            // attribute is given.
            var = "cms";
        }
    }

    public void setVar(String v) {
        var = v;
        if( var == null ) {
            var = "cms";
        }
    }
}
