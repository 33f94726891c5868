/*
 * Custom JSP tag that, at its end tag, stores either one shared folder, when folderId is set, or
 * the folders of the given forum under var in the page context. Attributes are evaluated with
 * ELParser when they are set, and all three fields are cleared after every use.
 */
package com.velsanor.cms.share.taglib;

import com.velsanor.cms.Page;
import com.velsanor.cms.share.ExtranetFactory;
import com.velsanor.cms.share.SharedFolder;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * <p>Retrieves shared folders.</p>
 */
public class SharedFoldersTag extends TagSupport {
    private static final long serialVersionUID = 60409128793820924L;

    private Page forum = null;
    private Number folderId = null;
    private String var = null;
    
    @Override
    public int doEndTag() throws JspException {
        try {
            ExtranetFactory factory = ExtranetFactory.getInstance();
    
            if( folderId != null ) {
                pageContext.setAttribute(var, factory.getFolder(folderId.longValue()));
            }
            else {
                // Without a folder id, the forum is passed as is, including when it was never set
                // and is null.
                Collection<SharedFolder> results = factory.getFolders(forum);

                pageContext.setAttribute(var, results);
            }
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            // Persistence failures become a JspException that carries only the message text.
            throw new JspException(e.getMessage());
        }
        finally {
            // Cleared in finally, so the next use of a reused instance starts without leftover
            // values.
            folderId = null;
            forum = null;
            var = null;
        }
    }

    public void setFolderId(String fid) throws JspException {
        folderId = new ELParser(fid).getNumberValue(pageContext);
    }
    
    public void setForum(String fm) throws JspException {
        forum = (Page)new ELParser(fm).getValue(pageContext);
    }

    public void setVar(String v) {
        var = v;
    }
}
