/*
 * Publishes actions to a page context attribute named by var. It stores one action looked up by ID
 * or name, or else every action from the factory, optionally narrowed to those whose application
 * equals the given one. The ID and name setters fetch the action at once and clear the all flag,
 * so doEndTag builds a list only in the default case. Its finally block restores the defaults so a
 * reused handler instance starts from a clean state.
 */
package com.velsanor.cms.client.taglib.forms;

import com.velsanor.cms.Application;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * <p>Stores a single action (by ID or name) or all actions, optionally restricted to an
 * application, in the named page context attribute.</p>
 */
public class ActionTag extends TagSupport {
    static private final long serialVersionUID = 3904682691008802872L;
    
    private Object   action      = null;
    private boolean  all         = true;
    private Application application = null;
    private String   var         = null;
    
    public int doEndTag() throws JspException {
        try {
            // A lookup by ID or name that found nothing leaves action null with all false, so no
            // list is built and null is stored, which the JSP page context treats as removing the
            // attribute.
            if( action == null ) {
                if( all ) {
                    Collection<ActionController> list = ActionFactory.getInstance().getActions();
                    
                    if( application != null ) {
                        ArrayList<ActionController> actions = new ArrayList<ActionController>();
                        
                        // Keeps only actions whose application equals the requested one; an
                        // application with no actions yields an empty list, not null.
                        for( ActionController action : list ) {
                            if( action.getApplication().equals(application) ) {
                                actions.add(action);
                            }
                        }
                        action = actions;
                    }
                    else {
                        action = list;
                    }
                }
            }
            pageContext.setAttribute(var, action);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            action = null;
            all = true;
            application = null;
            var = null;
        }
    }
    
    public void setActionId(String id) throws JspException, PersistenceException {
        Number aid = new TaglibAttribute(id).getNumberValue(pageContext);
        
        action = ActionFactory.getInstance().getAction(aid);
        all = false;
    }
    
    public void setApplication(String app) throws JspException {
    	application = (Application)new ELParser(app).getValue(pageContext);
    }
    
    public void setName(String nom) throws JspException, PersistenceException {
        nom = new TaglibAttribute(nom).getStringValue(pageContext);
        action = ActionFactory.getInstance().getAction(nom);
        all = false;
    }
    
    public void setVar(String v) {
        var = v;
    }
}
