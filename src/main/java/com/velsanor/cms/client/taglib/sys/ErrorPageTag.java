/*
 * Looks up the current application's error page for a numeric code, compiles it and publishes it
 * under var, optionally publishing a message alongside it. setCode resolves the page at once
 * through the CMS stored under com.velsanor.cms.cms, so that attribute must already be in scope.
 * setMessage also reads its value when it is set. doEndTag publishes the values and then clears
 * every field for reuse.
 */
package com.velsanor.cms.client.taglib.sys;

import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Exports the error content in the requested context.
 */
public class ErrorPageTag extends TagSupport {
    static private final long serialVersionUID = 3760564170055366705L;

    private int code = 0;
    private Page errorPage = null;
    private String message = null;
    private String varMessage = null;
    private String var = null;

    /**
     * Publishes the error message, if requested, and the compiled error page into the context.
     * @return {@link javax.servlet.jsp.tagext.Tag#EVAL_PAGE}
     * @throws JspException required by the tag contract
     */
    public int doEndTag() throws JspException {
        try {
            // The message is published only when a target name was given, and the message itself
            // may be null.
            if( varMessage != null ) {
                pageContext.setAttribute(varMessage, message);
            }
            if( errorPage != null ) {
                try {
                    errorPage.compile();
                }
                catch( PersistenceException e ) {
                    throw new JspException(e.getMessage());
                }
            }
            // When no error page was found, var receives null, which removes any existing
            // page-scope attribute of that name.
            pageContext.setAttribute(var, errorPage);
            return EVAL_PAGE;
        }
        finally {
            code = 0;
            errorPage = null;
            message = null;
            varMessage = null;
            var = null;
        }
    }

    public void setCode(String c) throws JspException {
        Number num = new TaglibAttribute(c).getNumberValue(pageContext);
        // When the attribute yields no number, any error page chosen earlier on this instance is
        // dropped, and doEndTag publishes null.
        if( num == null ) {
            code = 0;
            errorPage = null;
            return;
        }
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        code = num.intValue();
        try {
            errorPage = cms.getApplication().getErrorPage(code);
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }

    public void setMessage(String v) {
        // The argument names a context attribute to read, not a literal message, so an unknown
        // name gives null.
        message = (String)pageContext.findAttribute(v);
    }

    public void setVarMessage(String v) {
        varMessage = v;
    }

    public void setVar(String v) {
        var = v;
    }
}
