/*
 * Sets a page-scope Boolean, named by var, that says whether a group or the current visitor's
 * membership has admin rights in an access-control factory. The factory comes from setApplication
 * or setResource, whichever setter runs last. setGroup supplies either a Group object or an id,
 * and doEndTag resolves the id against the chosen application or the CMS's own. doEndTag does all
 * the work and then clears every field, so a pooled instance starts empty for its next use.
 */
package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Membership;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

public class AdminTag extends TagSupport {
    static private final long serialVersionUID = 3689069556002140727L;
    
    private Application application  = null;
    private Group group              = null;
    private String groupId           = null;
    private AccessControlFactory factory = null;
    private String var               = null;
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            boolean admin;
            
            if( groupId != null ) {
                // An id lookup replaces any group set earlier; the explicit application wins, else
                // the CMS application is used. If the lookup returns null, the check below falls
                // back to the visitor.
                group = (application == null ? cms.getApplication() : application).getAuthentication().getGroupBySystemId(groupId);
            }
            // With no group, or an id that matched nothing, the visitor's own membership is what
            // gets tested.
            if( group == null ) {
                Membership mbr = cms.getVisitor().getMembership();
                admin = factory.isAdmin(mbr);
            }
            else {
                admin = factory.isAdmin(group);
            }
            // The two-argument setAttribute stores the result in page scope, so a later tag or EL
            // expression on the same page can read it by the var name.
            pageContext.setAttribute(var, new Boolean(admin));
            return super.doEndTag();
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            // Containers may reuse tag instances, so without this reset an application, group or
            // factory from one use would carry into the next.
            application = null;
            group   = null;
            groupId = null;
            factory = null;
            var     = null;
        }
    }
    
    public void setApplication(String app) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(app);
        Application a = (Application)ta.getValue(pageContext);
        
        application = a;
        factory = a.getAccessControl();
    }
    
    public void setGroup(String g) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(g);
        Object          ob = ta.getValue(pageContext);
        
        if( ob != null ) {
            if( ob instanceof Group ) {
                group = (Group)ob;
            }
            else {
                groupId = ob.toString();
            }
        }
    }

    public void setResource(String rsc) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(rsc);
        Object          ob = ta.getValue(pageContext);
        
        if( ob != null ) {
            Resource r = (Resource)ob;

            factory = r.getResourceApplication().getAccessControl();
        }    
    }

    public void setVar(String str) {
        var = str;
    }
}
