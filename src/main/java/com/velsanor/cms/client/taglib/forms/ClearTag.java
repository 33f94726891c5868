/*
 * Calls clear on the CMS object found under the com.velsanor.cms.cms attribute in any scope, then
 * lets the rest of the page run.
 */
package com.velsanor.cms.client.taglib.forms;

import com.velsanor.cms.client.CMS;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>Clears any form data for the current CMS request.</p>
 */
public class ClearTag extends TagSupport {
    static private final long serialVersionUID = 3904960841714774576L;
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        cms.clear();
        return EVAL_PAGE;
    }
}
