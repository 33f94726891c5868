package com.velsanor.cms.client.taglib.sys;

import com.velsanor.cms.Content;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Provides the variable with a URL for a target content type based either on the implied
 * content ID for the page or on a specifically referenced content ID.
 */
public class ContentUrlTag extends TagSupport {
    /**
     * Instances of this handler may be pooled and reused, so per-use state is cleared in doEndTag.
     */
    static private final long serialVersionUID = 4050768182430349111L;

    private Content content = null;
    private String  var     = null;

    /**
     * Sets the variable that will hold the local URL of the content.
     * @return {@link javax.servlet.jsp.tagext.Tag#EVAL_PAGE}
     * @throws JspException an error occurred in loading the content
     */
    public int doEndTag() throws JspException {
        try {
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            Locale loc = cms.getLocale();

            // With no explicit content ID, the content of the current page is used.
            if( content == null ) {
                content = cms.getPage().getContent();
            }
            // The URL is built for the visitor's locale.
            pageContext.setAttribute(var, content.getLocalUrl(loc));
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            // Only the message of the persistence failure reaches the page.
            throw new JspException(e.getMessage());
        }
        finally {
            content = null;
            var = null;
        }
    }

    public void setContentId(String cid) throws JspException, PersistenceException {
        @SuppressWarnings("UnusedAssignment")
		Number id = new TaglibAttribute(cid).getNumberValue(pageContext);

        // A null ID leaves the content unset, so doEndTag falls back to the page's content.
        if( id != null ) {
            content = ContentFactory.getInstance().getContent(id.longValue());
        }
    }

    public void setVar(String v) {
        var = v;
    }
}
