/*
 * Loads the localized FormHelp for a form ID and stores it under var. The ID comes from setFormId,
 * or else from the helpid request parameter, with -1 marking it unset. The locale is always the
 * CMS object's.
 */
package com.velsanor.cms.client.taglib.forms;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.form.FormHelp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * <p>Stores the form help for a form in the named page context attribute. Without a form ID,
 * the form is taken from the "helpid" request parameter.</p>
 */
public class FormHelpTag extends TagSupport {
    static private final long serialVersionUID = -3659526613082665541L;

    private long   formId = -1;
    private String var = null;
    
    public int doEndTag() throws JspException {
        try {            
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            
            if( formId == -1 ) {
                String str = pageContext.getRequest().getParameter("helpid");
                
                // A missing parameter fails the tag; a non-numeric one makes Long.parseLong throw
                // NumberFormatException, which is not caught here.
                if( str == null ) {
                    throw new JspException("Unknown form for help request.");
                }
                formId = Long.parseLong(str);
            }
            FormHelp help = FormHelp.getInstance(formId, cms.getLocale());
            
            pageContext.setAttribute(var, help);
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            // Restoring -1 matters because a reused handler would otherwise skip the request
            // parameter and show the previous form's help.
            formId = -1;
            var    = null;
        }
        return EVAL_PAGE;
    }
    
    public void setFormId(String fid) throws JspException {
        formId = (new ELParser(fid)).getNumberValue(pageContext).longValue();
    }

    public void setVar(String name) {
        var = name;
    }
}
