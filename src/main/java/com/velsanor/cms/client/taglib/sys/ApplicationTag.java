package com.velsanor.cms.client.taglib.sys;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Generates a reference to the requested application in the requested context.
 */
public class ApplicationTag extends TagSupport {
    /**
     * Instances of this handler may be pooled and reused, so per-use state is cleared in doEndTag.
     */
    static private final long serialVersionUID = 3257571685241729591L;

    private Application application = null;
    private String      var         = null;

    /**
     * Publishes the requested application, or the current application if none was
     * requested, into the page context.
     * @return {@link javax.servlet.jsp.tagext.Tag#EVAL_PAGE}
     * @throws JspException required by the tag contract
     */
    public int doEndTag() throws JspException {
        try {
            // No application was chosen by setApplicationId, setPage or setName, so the current
            // application is used.
            if( application == null ) {
                application = Simplicis.getInstance().getApplication();
            }
            // Passing a null application to setAttribute removes the variable from page scope.
            pageContext.setAttribute(var, application);
            return EVAL_PAGE;
        }
        finally {
            application = null;
            var = null;
        }
    }

    /**
     * Identifies the requested application by its ID.
     * @param id the ID or variable name of the ID
     * @throws JspException invalid ID format
     */
    public void setApplicationId(String id) throws JspException {
        ApplicationFactory factory = ApplicationFactory.getInstance();
        TaglibAttribute ta = new TaglibAttribute(id);
        // A null ID leaves any application already chosen by another setter in place.
        Number aid = ta.getNumberValue(pageContext);

        if( aid != null ) {
            application = factory.getApplication(aid.longValue());
        }
    }

    /**
     * Sets the reference to be used to determine the application (rather than specifying
     * the application itself).
     * @param pvar the name of the page variable
     * @throws JspException the attribute could not be parsed
     */
    public void setPage(String pvar) throws JspException, PersistenceException {
        TaglibAttribute ta = new TaglibAttribute(pvar);
        @SuppressWarnings("UnusedAssignment")
		Page p = (Page)ta.getValue(pageContext);

        // An unresolved page reference leaves the current selection untouched, so doEndTag can
        // still fall back.
        if( p == null ) {
            return;
        }
        application = p.getApplication();
    }

    /**
     * Identifies the name of the requested application
     * @param nom a literal application name or a ${...} expression of the application name
     * @throws JspException could not reduce the name to a literal string
     */
    public void setName(String nom) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(nom);
        nom = (String)ta.getValue(pageContext);

        // A name that evaluates to null leaves the earlier selection, or the fallback, in place.
        if( nom == null ) {
            return;
        }
        application = ApplicationFactory.getInstance().getApplication(nom);
    }

    /**
     * Controls what name the application will be published under in the
     * context.
     * @param v the variable name under which to store the application
     */
    public void setVar(String v) {
        var = v;
    }
}
