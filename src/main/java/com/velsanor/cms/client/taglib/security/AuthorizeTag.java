/*
 * Renders its body only when a principal may perform an action on a target resource. doStartTag
 * picks the principal, either the one given or the visitor, whose membership is null when the
 * visitor is unauthenticated. It then finds the resource from setResource or setTarget, or by
 * treating target as an attribute name whose value is a Resource, Link or numeric id loaded
 * according to type. Non-local links pass without a check, admins pass, and anything else goes
 * through isAllowed. On success it clears illegal, and doEndTag then writes the buffered body to
 * the enclosing output.
 */
package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.template.TemplateFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.dasein.persist.PersistenceException;

public class AuthorizeTag extends BodyTagSupport {
    static private final long serialVersionUID = 3546074748850026290L;
    
    /**
     * Read is the action checked when setAction is not used.
     */
    private Action action      = Action.READ;
    /**
     * Stays true unless doStartTag grants access; doEndTag writes the body only when it is false.
     */
    private boolean illegal    = true;
    private Link link          = null;
    private Principal principal = null;
    private Resource resource  = null;
    private String target      = null;
    /**
     * Chooses which factory loads a numeric target; a null type is handled the same as "page".
     */
    private String type        = "page";
    private boolean vendor     = true;
    
    
    public int doEndTag() throws JspException {
        try {
            // BodyTagSupport.doStartTag asks for a buffered body, so nothing reaches the page
            // unless it is copied here to the enclosing writer.
            if( !illegal && getBodyContent() != null ) {
                try {
                    getBodyContent().writeOut(getPreviousOut());
                }
                catch( IOException e ) {
                    throw new JspException(e.getMessage());
                }
            }
            return super.doEndTag();
        }
        finally {
            // Resets every field, including link and illegal, which doStartTag's finally leaves
            // for this method to use.
            action      = Action.READ;
            principal   = null;
            resource    = null;
            this.link   = null;
            target      = null;
            type        = "page";
            vendor      = true;
            illegal     = true;
        }
    }
    
    public int doStartTag() throws JspException {
        // Denies by default before any early return, so SKIP_BODY paths and exceptions leave the
        // body suppressed.
        illegal = true;
        try {
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            Membership mbr;
            
            if( principal == null ) {
                principal = cms.getVisitor().getPrincipal();
                // An unauthenticated visitor keeps a null membership, which skips the admin
                // shortcut below.
                if( cms.getVisitor().isAuthenticated() ) {
                    mbr = principal.getMembership();
                }
                else {
                    mbr = null;
                }
            }
            else {
                mbr = principal.getMembership();
            }
            if( resource == null && link == null ) {
                // findAttribute searches page, request, session and application scopes in that
                // order for the named value.
                Object id = pageContext.findAttribute(target);
                
                if( id instanceof Resource ) {
                    resource = (Resource)id;
                }
                else if (id instanceof Link) {
                    Link link = (Link)id;
                    // External links are rendered without any access check.
                    if (!link.isLocal()) {
                        illegal = false;
                        
                        return super.doStartTag();
                    }
                    // A local link is checked against its page; a link with no page suppresses the
                    // body.
                    resource = ((LocalLink)id).getPage();
                    if (resource == null) {
                        return SKIP_BODY;
                    }
                }
                else {
                    Long oid;
                    
                    if( id instanceof Long ) {
                        oid = (Long)id;
                    }
                    else if( id instanceof Number ) {
                        oid = new Long(((Number)id).longValue());
                    }
                    else if( id instanceof String ) {
                        try {
                            // A numeric string such as "17" becomes id 17. Otherwise the string is
                            // taken as another attribute name whose value must be a Long, so
                            // "home" reads attribute "home".
                            oid = Long.valueOf((String)id);
                        }
                        catch( NumberFormatException e ) {
                            oid = (Long)pageContext.findAttribute((String)id);
                        }
                        if( oid == null ) {
                            throw new JspException("Unknown target: " + id.getClass() + "(" + id + ")");
                        }
                    }
                    else {
                        // Any other value, including null when the attribute is missing,
                        // suppresses the body.
                        return SKIP_BODY;
                    }
                    // Type strings are matched exactly, with "asset" and "media", and "page type"
                    // and "layout", as aliases. An unknown type throws.
                    if( type == null || type.equals("page") ) {
                        resource = PageFactory.getInstance().getPage(oid.longValue());
                    }
                    else if( type.equals("asset") || type.equals("media") ) {
                        resource = MediaFactory.getInstance().getMedia(oid.longValue());
                    }
                    else if( type.equals("media group") ) {
                        resource = MediaFactory.getInstance().getMediaGroup(oid.longValue());
                    }
                    else if( type.equals("template") ) {
                        resource = TemplateFactory.getInstance().getTemplate(oid.longValue());
                    }
                    else if( type.equals("page type") || type.equals("layout") ) {
                        resource = LayoutFactory.getInstance().getLayout(oid);
                    }
                    else if( type.equals("content type") ) {
                        resource = ContentFactory.getInstance().getContentType(oid);
                    }
                    else {
                        throw new JspException("Invalid type: " + type);
                    }
                }
            }
            // A non-local link stored by setTarget also bypasses the check.
            if (this.link != null) {
                illegal = false;
                
                return super.doStartTag();
            }
            // Access rules come from the application that owns the resource, not from the web
            // site.
            AccessControlFactory acf = resource.getResourceApplication().getAccessControl();
            
            // Admin membership grants access to any action without consulting isAllowed.
            if( mbr != null && acf.isAdmin(mbr) ) {
                illegal = false;
                return super.doStartTag();
            }
            boolean auth = acf.isAllowed(mbr, action, resource);
                        
            if( !auth ) {
                return SKIP_BODY;
            }
            illegal = false;
            return super.doStartTag();
        }
        catch( PersistenceException e ) {
            throw new JspException(e);
        }
        finally {
            // Only the per-check inputs are reset here; illegal and link must survive until
            // doEndTag.
            action   = Action.READ;
            target   = null;
            type     = "page";
            resource = null;
            principal = null;
        }
    }
    
    /**
     * Accepts an Action or a name string; any other value, null included, throws.
     */
    public void setAction(String act) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(act);
        Object           ob = ta.getValue(pageContext);
        
        if( ob instanceof Action ) {
            action = (Action)ob;
        }
        else if( ob instanceof String ) {
            action = Action.getInstance((String)ob);
        }
        else {
            throw new JspException("Invalid action value: " + act);
        }
    }
    
    public void setPrincipal(String p) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(p);
        Object           ob = ta.getValue(pageContext);
        
        // A non-Principal value is tried first as a system id, then as a nickname, in the web
        // site's application. If neither matches, principal stays null and doStartTag uses the
        // visitor.
        if( ob instanceof Principal ) {
            principal = (Principal)ob;
        }
        else {
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            AuthenticationFactory f;
            
            try {
                f = cms.getWebSite().getApplication().getAuthentication();
                
                Principal prin = f.getPrincipalBySystemId(ob.toString());
                
                if (prin == null) {
                    prin = f.getPrincipalByNickname(ob.toString());
                }
                principal = prin;
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
    }
    
    public void setResource(String rsc) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(rsc);
        resource = (Resource)ta.getValue(pageContext);
    }
    
    /**
     * A String is kept as an attribute name for doStartTag to resolve, while a Resource or local
     * Link sets the resource at once. A non-local Link is kept as link, and other types are
     * ignored.
     */
    public void setTarget(String targ) throws JspException, PersistenceException {
        Object target = new TaglibAttribute(targ).getValue(pageContext);
        
        if( target instanceof String ) {
            this.target = (String)target;
        }
        else if (target instanceof Resource) {
            resource = (Resource)target;
        }
        else if( target instanceof Link ) {
            Link l = (Link)target;
            
            if( l.isLocal() ) {
                resource = ((LocalLink)l).getPage();
            }
            else {
                this.link = (Link)target;
            }
        }
    }
    
    public void setType(String t) {
        type = t;
    }
    
    public void setVendor(String v) throws JspException {
        vendor = new TaglibAttribute(v).getBooleanValue(pageContext);
    }
}
