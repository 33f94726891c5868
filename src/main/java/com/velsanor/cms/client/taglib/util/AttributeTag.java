/*
 * Looks up a named metadata value on a page or on a managed content object and publishes it, or
 * null, under var. The target comes from setTarget or setPageId, whichever ran last. If neither
 * ran, the target is the current page of the CMS in scope. Each run is timed in info-level log
 * lines, and all fields are cleared for reuse.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.Content;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.content.ManagedContent;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class AttributeTag extends TagSupport {
    static private final Logger logger;

    static {
        logger = Logger.getLogger(AttributeTag.class);
    }

    private String name   = null;
    private Object target = null;
    private String var    = null;

    public int doEndTag() throws JspException {
        long start = 0L;
        try {
            if( logger.isInfoEnabled() ) {
                logger.info("ENTER AttributeTag.doEndTag");
                start = System.currentTimeMillis();
            }
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

            if( target == null ) {
                target = cms.getPage();
            }
            Object ob;

            // For a page, each content element is searched in order and the first non-null value
            // wins, with the page's own metadata used only as a fallback; if the second element
            // and the page both define the name, the element's value is published.
            if( target instanceof Page ) {
                Page p = (Page)target;
                
                ob = null;
                for(Content c: p.getContentElements()) {
                	ob = c.getMetaData().get(name);
                	if(ob != null) break;
                }
                if(ob == null) ob = p.getMetaData().get(name);
            }
            else if( target instanceof ManagedContent) {
            	ManagedContent c = (ManagedContent)target;
            	ob = c.getMetaData().get(name);
            }
            else {
            	ob = null;
            }
            pageContext.setAttribute(var, ob);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            name = null;
            target = null;
            var = null;
            // The elapsed time is measured from start, which is set only when info logging is
            // enabled.
            logger.info("EXIT AttributeTag.doEndTag in " + (System.currentTimeMillis()-start) + " milliseconds.");
        }
    }

    public void setName(String nom) throws JspException {
        name = (String)new ELParser(nom).getValue(pageContext);
    }

    public void setPageId(String pid) throws JspException, PersistenceException {
        Number id = new ELParser(pid).getNumberValue(pageContext);

        // The page is loaded when the attribute is set, so a lookup failure surfaces from this
        // setter rather than from doEndTag.
        target = PageFactory.getInstance().getPage(id.longValue());
    }

    public void setTarget(String p) throws JspException {
        target = new ELParser(p).getValue(pageContext);
    }

    public void setVar(String v) {
        var = v;
    }
}
