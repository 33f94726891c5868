/*
 * Creates or updates a stylesheet from the submitted form, choosing by whether "contentId" is
 * present. authorize checks PROGRAM permission, either against the stored stylesheet or, for a new
 * one, against an anonymous resource naming the Stylesheet class within the form's application.
 * validateAll also rewrites form values: it sets the content state from the "active" flag, rejects
 * names that clash with another stylesheet, and replaces the plain description string with a
 * Translator keyed by the form's language. execute then either hands the form data to the
 * factory's create or saves the existing stylesheet along with a Memento built from it.
 */
package com.velsanor.cms.style.action;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.ServletAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

public class SaveStylesheet implements ServletAction {
    /**
     * A storage failure during the lookup is printed and answered with false, so an error denies
     * the request instead of propagating.
     */
    public boolean authorize(CMS cms) {
        try {
            Map<String, Object> state = cms.getUserForm().getData();

            final Number aid = (Number)state.get("application");
            final Number id = (Number)state.get("contentId");
            Resource rsc;

            // With no contentId there is no stored stylesheet to check, so an anonymous Resource
            // is built instead. Its application comes from the form's "application" id, its class
            // name is Stylesheet, and it has no id or parent.
            if( id == null ) {
                rsc = new Resource() {
                    public Application getResourceApplication() {
                        return ApplicationFactory.getInstance().getApplication(aid.longValue());
                    }

                    public String getResourceClass() {
                        return Stylesheet.class.getName();
                    }

                    public String getResourceId() {
                        return null;
                    }

                    public Resource getResourceParent() {
                        return null;
                    }
                };
            }
            else {
                rsc = StylesheetFactory.getInstance().getStylesheet(id.longValue());
            }
            return cms.getVisitor().isAllowed(Action.PROGRAM, rsc);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp)
    throws PersistenceException {
        Number id = (Number)cms.getFormData().get("contentId");
        Transaction xaction = Transaction.getInstance();
        
        try {
            if( id == null ) {
                StylesheetFactory.getInstance().create(xaction, cms.getVisitor().getPrincipal(), cms.getFormData());
            }
            else {
                Stylesheet ss = StylesheetFactory.getInstance().getStylesheet(id.longValue());
                
                // The Memento wraps ss as it stands before save applies the user form data, and
                // both go to save in the same transaction.
                ss.save(xaction, cms.getVisitor().getPrincipal(), new Memento(ss), cms.getUserForm().getData());
            }
            xaction.commit();
        } finally {
            xaction.rollback();
        }
    }
    
    /**
     * Runs execute and returns null, so no redirect target is given.
     */
    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp)
    throws PersistenceException {
        execute(cms, req, resp);
        return null;
    }
    
    public void init(ActionController controller) { /* ignore */ }

    @Override
    public Object validate(CMS cms, ActionField field, Object value)
    throws ValidationException {
        // Field-level validation accepts every value unchanged, and all the checks happen in
        // validateAll.
        return value;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        Map<String, Object> state = cms.getUserForm().getData();
        Number id = (Number)state.get("contentId");
        String nom = (String)state.get("name");
        Number aid = (Number)state.get("application");
        Boolean act = (Boolean)state.get("active");
        
        // An explicit active=true sets ACTIVE. Otherwise an existing "state" entry is kept, and
        // only a missing one defaults to EXPIRED. Example: active=false with state already ACTIVE
        // leaves the state ACTIVE.
        if( act != null && act ) {
            state.put("state", ManagedContent.ContentState.ACTIVE);
        }
        else if( !state.containsKey("state") ) {
            state.put("state", ManagedContent.ContentState.EXPIRED);
        }
        try {
            Application app = ApplicationFactory.getInstance().getApplication(aid.longValue());
            Stylesheet check = StylesheetFactory.getInstance().getStylesheet(app, nom);
            String desc = (String)state.get("description");
            Locale loc = (Locale)state.get("language");
            Stylesheet style = null; 
            
            if( desc == null ) {
                desc = "";
            }
            if( id != null ) {
                style = StylesheetFactory.getInstance().getStylesheet(id.longValue());
            }
            
            // check is the stylesheet found for this application and name. When saving a new
            // stylesheet, any match is a clash. When saving an existing one, it clashes only if
            // check is a different stylesheet and either both have the same application or either
            // of them is shared. Example: stylesheets 5 and 9 in different applications, neither
            // shared, do not clash.
            if( check != null ) {
                if( style == null ) {
                    exception.addFormError("name", "Another stylesheet exists with that name.");
                }
                else {
                    if( style.getContentId() != check.getContentId() ) {
                        if( check.getApplication().equals(style.getApplication()) ) {
                            exception.addFormError("name", "Another stylesheet exists with that name.");
                        }
                        else if( check.isShared() || style.isShared() ) {
                            exception.addFormError("name", "Another stylesheet exists with that name.");
                        }
                    }
                }
            }
            Translator<String> trans;
            
            // For an existing stylesheet the description Translator is built from its current one
            // through newTranslator with loc and desc. A new stylesheet gets a Translator holding
            // only this language's text, and a missing description is treated as "".
            if( style != null ) {
                trans = style.getDescription();
                trans = trans.newTranslator(loc, desc);
            }
            else {
                trans = new Translator<String>(loc, desc);
            }

            state.put("description", trans);
        } catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
        }
        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
