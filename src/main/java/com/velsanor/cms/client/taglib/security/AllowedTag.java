/*
 * Sets a page-scope Boolean, named by var, that says whether the current visitor is authorized for
 * an action on a target. Both setters evaluate an EL expression. setTarget takes a Resource as it
 * is and wraps anything else in an anonymous Resource that carries only a class name. That wrapper
 * resolves its application from the session only when asked. A missing action or target yields
 * false, and doEndTag clears all fields afterwards.
 */
package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class AllowedTag extends TagSupport {
    static private final long serialVersionUID = 7109917576403321281L;
    
    private Action action     = null;
    private Resource resource = null;
    private String var        = null;
    
    @Override
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            boolean ok = false;
            
            if( action != null && resource != null ) {
                ok = cms.getVisitor().authorize(action, resource);
            }
            // The boolean is autoboxed; it stays false when either input was missing or evaluated
            // to null.
            pageContext.setAttribute(var, ok);
            return super.doEndTag();
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            this.action = null;
            this.resource = null;
            this.var    = null;
        }
    }

    public void setAction(String act) throws JspException {
        Object ob = new ELParser(act).getValue(pageContext);
        
        if( ob == null ) {
            return;
        }
        if( ob instanceof Action ) {
            action = (Action)ob;
        }
        else {
            // Any non-Action value is converted through its string form, so an EL string such as a
            // name resolves to the matching Action instance.
            action = Action.getInstance(ob.toString());
        }
    }
    
    public void setTarget(String targ) throws JspException {
        Object ob = new ELParser(targ).getValue(pageContext);
       
        if( ob == null ) {
            return;
        }
        // A Class value becomes its name, so it follows the string path below and the wrapper
        // carries that class name.
        if( ob instanceof Class ) {
            ob = ((Class) ob).getName();
        }
        if( ob instanceof Resource ) {
            resource = (Resource)ob;
        }
        else {
            // Any other object stands for its type; for example, an Integer 5 yields the resource
            // class java.lang.Integer.
            if( !(ob instanceof String) ) {
                ob = ob.getClass().getName();
            }
            final String cls = (String)ob;
            
            // The wrapper has no id and no parent, so authorization sees only the class name and
            // the application.
            resource = new Resource() {
                public Application getResourceApplication() {
                    // The session attribute is read on each call, not when setTarget runs, so it
                    // reflects the session at authorization time.
                    Object appId = AllowedTag.this.pageContext.getSession().getAttribute("globalApplicationId");
                    // used when the session names no application
                    long applicationId = Simplicis.SIMPLICIS_ID;
                    
                    // A String is parsed as a long, so "42" selects application 42, and a
                    // non-numeric string throws NumberFormatException. A Number uses its long
                    // value, and other types keep the default.
                    if( appId != null ) {
                        if (appId instanceof String) {
                            applicationId = Long.parseLong((String)appId);
                        }
                        else if (appId instanceof Number) {
                            applicationId = ((Number)appId).longValue();
                        }
                    }
                    return ApplicationFactory.getInstance().getApplication(applicationId);
                }

                public String getResourceClass() { return cls; }

                public String getResourceId() { return null; }

                public Resource getResourceParent() { return null; }  
            };
        }
    }
    
    public void setVar(String str) {
        this.var = str;
    }
}
