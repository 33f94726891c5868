/*
 * Custom JSP tag that runs a shared-file lookup at its end tag and stores the result in the page
 * context under the name given by var. Each attribute is evaluated through TaglibAttribute when
 * its setter runs. The end tag uses the first match in this order: file id; name, optionally
 * within a forum; forum; owner; otherwise all files. Every attribute is cleared in a finally
 * block, so a reused tag instance starts empty.
 */
package com.velsanor.cms.share.taglib;

import com.velsanor.cms.Page;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.share.ExtranetFactory;
import com.velsanor.cms.share.SharedFile;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * <p>Taglib for retrieving shared files by id, name, forum or owner.</p>
 */
public class SharedFilesTag extends TagSupport {
    private static final long serialVersionUID = 3834028073757521208L;

    private Page forum = null;
    private Number fileId = null;
    private String name = null;
    private String ownerId = null;
    private String var = null;
    
    @Override
    @SuppressWarnings("unchecked")
    public int doEndTag() throws JspException {
        try {
            ExtranetFactory factory = ExtranetFactory.getInstance();
    
            // A file id takes precedence over every other attribute and stores a single
            // SharedFile, which may be null, instead of a collection.
            if( fileId != null ) {
                pageContext.setAttribute(var, factory.getFile(fileId.longValue()));                
            }
            else {
                Collection<SharedFile> results;
                
                if( name != null ) {
                    if( forum == null ) {
                        results = factory.getFiles(name);
                    }
                    else {
                        results = factory.getFiles(forum, name);
                    }
                }
                else if( forum != null ) {
                    results = factory.getFiles(forum);
                }
                else if( ownerId != null ) {
                    Principal principal;
                    
                    // The owner id is resolved to a principal by system id before the files are
                    // queried.
                    principal = SecurityFactory.getInstance().getPrincipalBySystemId(ownerId);
                    results = factory.getFiles(principal);
                }
                else {
                    results = factory.getFiles();
                }
                pageContext.setAttribute(var, results);
            }
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            // Persistence failures become a JspException that carries only the message text.
            throw new JspException(e.getMessage());
        }
        finally {
            // Reset runs on success and on failure alike, so values set for one use never leak
            // into the next.
            fileId = null;
            forum = null;
            name = null;
            ownerId = null;
            var = null;
        }
    }

    public void setFileId(String fid) throws JspException {
        // Evaluated against the page context when the setter is called, not at the end tag.
        fileId = new TaglibAttribute(fid).getNumberValue(pageContext);
    }
    
    public void setForum(String fm) throws JspException {
        forum = (Page)new TaglibAttribute(fm).getValue(pageContext);
    }

    public void setName(String nom) throws JspException {
        name = new TaglibAttribute(nom).getStringValue(pageContext);
    }
    
    public void setOwnerId(String nom) throws JspException {
        ownerId = new TaglibAttribute(nom).getStringValue(pageContext);
    }
        
    public void setVar(String v) {
        var = v;
    }
}
