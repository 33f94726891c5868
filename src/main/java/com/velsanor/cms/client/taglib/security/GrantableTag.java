/*
 * Sets a page-scope Boolean, named by var, that says whether a principal, or the visitor when none
 * is given, could grant a role on a resource. An admin membership in the resource's application
 * makes it true. Otherwise every action is checked in turn against the permission the role asks
 * for and the permissions the principal's groups hold on the resource. One failing action makes
 * the result false, and doEndTag clears all fields afterwards.
 */
package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Permission;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

public class GrantableTag extends TagSupport {
    static private final long serialVersionUID = 3905240117583950128L;

    private Principal principal = null;
    private Resource resource   = null;
    private Role role           = null;
    private String var          = null;
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            AccessControlFactory factory = resource.getResourceApplication().getAccessControl();
            Action[]              actions = Action.getActions();
            // Starts true, so the result is false only when some action fails below.
            boolean              grantable = true;
            
            if( principal == null ) {
                // Without an explicit principal, the visitor's principal is checked.
                this.principal = cms.getVisitor().getPrincipal();
            }
            if (factory.isAdmin(this.principal.getMembership())) {
                grantable = true;
            }
            else {
                // For each action, ok becomes true if any group holds ALLOW. It also becomes true
                // if the role asks only for DEFAULT and no group has yet shown DENY, while a DENY
                // clears ok until a later ALLOW. For example, with the role at DEFAULT and groups
                // [DEFAULT, DENY], ok is true and then false, so the result is not grantable. With
                // the role asking ALLOW and groups [DEFAULT, ALLOW], only the second group sets
                // ok. With no groups, ok stays false.
                for( int i=0; i<actions.length; i++ ) {
                    Iterator it = principal.getMembership().getGroups().iterator();
                    Permission  perm;
                    Permission  myperm;
                    boolean ok   = false;
                    boolean deny = false;                    
                    
                    // With no role, or no permission for this action, the requested permission is
                    // treated as DEFAULT.
                    if( role != null ) {
                        perm = role.getPermission(actions[i]);
                        
                        if (perm == null) {
                            perm = Permission.DEFAULT;
                        }
                    }
                    else {
                        perm = Permission.DEFAULT;
                    }
                    while( it.hasNext() ) {
                        Group  grp  = (Group)it.next();
                        // A group with no role on the resource, or no permission for the action,
                        // counts as DEFAULT.
                        Role   myrole = factory.getRole(grp, resource);
                        
                        if( myrole != null ) {
                            myperm = myrole.getPermission(actions[i]);
                            if( myperm == null ) {
                                myperm = Permission.DEFAULT;
                            }
                        }
                        else {
                            myperm = Permission.DEFAULT;
                        }
                        if( myperm.equals(Permission.ALLOW) ) {
                            ok = true;
                            // ALLOW settles the action at once, and later groups are not
                            // consulted.
                            break;
                        }
                        else if( myperm.equals(Permission.DENY) ) {
                            ok   = false;
                            deny = true;
                        }
                        if( !deny ) {
                            if( perm.equals(Permission.DEFAULT) ) {
                                ok = true;
                            }
                        }
                    }
                    // One action that cannot be granted decides the whole result, so the loop
                    // stops.
                    if( !ok ) {
                        grantable = false;
                        break;
                    }
                }
            }
            pageContext.setAttribute(var, new Boolean(grantable));
            return super.doEndTag();
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            this.principal = null;
            this.resource = null;
            this.role  = null;
            this.var   = null;
        }
    }

    public void setPrincipal(String p) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(p);
        Object           ob = ta.getValue(pageContext);
        
        if( ob != null ) {
            principal = (Principal)ob;
        }
    }
    
    public void setRole(String r) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(r);
        Object          ob = ta.getValue(pageContext);
        
        if( ob != null ) {
            this.role = (Role)ob;
        }
    }
    
    public void setResource(String rsc) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(rsc);
        Object          ob = ta.getValue(pageContext);
        
        if( ob != null ) {
            resource = (Resource)ob;
        }
    }
    
    public void setVar(String str) {
        var = str;
    }
}
