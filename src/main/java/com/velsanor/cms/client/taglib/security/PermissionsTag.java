package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.TypeResource;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Tag that sets up access control information for an asset into a map stored under
 * the attribute named by <b>var</b>. The map holds the read, menu, create, modify and
 * delete permissions of the current visitor.
 * You must provide some way of identifying the resource you want to test permissions on. The
 * possible ways to do so are to provide one of the following:
 * <ul>
 *   <li><b>asset</b>: An EL for the asset you want to check permissions on</li>
 *   <li><b>assetId</b>: The system ID of the asset you want to test permissions on</li>
 *   <li><b>pageId</b>: The web site system ID of the page you want to test permissions on</li>
 *   <li><b>pageVar</b>: The EL of the page you want to test permissions on</li>
 *   <li><b>type</b>: A specific string describing a type name (page, media)</li>
 * </ul>
 */
public class PermissionsTag extends TagSupport {
	private static final long serialVersionUID = 3907214861959049528L;
	private Resource resource = null;
    private String var = null;
    
    public PermissionsTag() {
    	super();
    }

    /**
     * All five checks run against the same resource, so every entry in the map describes one
     * asset, page or type.
     */
    public int doEndTag() throws JspException {
        try {
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            HashMap<String, Boolean> data = new HashMap<String, Boolean>();
        
            data.put("read", getPermission(cms, Action.READ));
            data.put("menu", getPermission(cms, Action.MENU));
            data.put("create", getPermission(cms, Action.CREATE));
            data.put("modify", getPermission(cms, Action.MODIFY));
            data.put("delete", getPermission(cms, Action.DELETE));
            // The map is stored in page scope, and each value is the result of an authorize call
            // on the current visitor.
            pageContext.setAttribute(var, data);
        }
        catch( PersistenceException e ) {
           throw new JspException(e);
        }
        finally {
            // Containers may pool and reuse tag handlers, so the resource and var are cleared
            // here; otherwise the next use could inherit the previous target.
            resource = null;
            var = null;
        }
        return EVAL_PAGE;
    }
    
    public Boolean getPermission(CMS cms, Action action) throws PersistenceException {
    	return new Boolean(cms.getVisitor().authorize(action, resource));
    }
    
    /**
     * Every identifying setter overwrites the same resource field, so the setter the container
     * runs last decides what is checked.
     */
    public void setAsset(String var) throws JspException {
        try {
        	Object value = pageContext.findAttribute(var);
        	
            if( value instanceof Media ) {
                resource = (Media)value;
            }
            else {
                // Any value that is not a Media is treated as a Long media ID and loaded. A null
                // or another type fails the cast.
                resource = MediaFactory.getInstance().getMedia(((Long)value).longValue());
            }
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }
    
    public void setAssetId(String id) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(id);
        Number assetId = ta.getNumberValue(pageContext);
        
        // A missing ID leaves the resource as it was, and no lookup is made.
        if( assetId != null ) {
            try {
                resource = MediaFactory.getInstance().getMedia(assetId.longValue());
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
    }
    
    public void setPageId(String id) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(id);
        Number pid = ta.getNumberValue(pageContext);
        
        if( pid != null ) {
            try {
                resource = PageFactory.getInstance().getPage(pid.longValue());
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
    }
    
    public void setPageVar(String var) throws JspException {
    	Object value = pageContext.findAttribute(var);
    	
        try {
            if( value instanceof Page ) {
                resource = (Page)value;
            }
            else {
                // Any value that is not a Page is treated as a Long page ID, the same way setAsset
                // handles non-Media values.
                resource = PageFactory.getInstance().getPage(((Long)value).longValue());
            }
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }
    
    /**
     * Checks permissions on a whole resource type within the current web site's application, not
     * on a single instance.
     */
    public void setType(String t) throws JspException {
        try {
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            Application app = cms.getWebSite().getApplication();
            Class c;
            
            // Only the exact lowercase strings "page" and "media" are accepted. The JspException
            // for any other value is not caught below, so it reaches the page.
            if( t.equals("page") ) {
            	c = Page.class;
            }
            else if( t.equals("media") ) {
            	c = Media.class;
            }
            else {
            	throw new JspException("Invalid resource type: " + t);
            }
            resource = new TypeResource(app, c.getName());
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }
    
    public void setVar(String var) {
        this.var = var;
    }
}
