/*
 * Removes a theme picked by the form's "themeId", recording the visitor's principal and the form's
 * "timestamp" with the removal. validateAll confirms the theme exists and collects errors: a field
 * error when no theme matches, and a form-wide error when storage fails. This class overrides
 * neither getAction nor getResource, so both come from GenericAction.
 */
package com.velsanor.cms.style.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveTheme extends GenericAction {
    public RemoveTheme() { super("themeId", Theme.class); }
    
    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp)
    throws PersistenceException {
        Number id = (Number)cms.getFormData().get("themeId");
        Number ts = (Number)cms.getFormData().get("timestamp");
        // The theme is fetched before Transaction.getInstance is called, so a PersistenceException
        // from the lookup leaves execute before any transaction is obtained.
        Theme t = ThemeFactory.getInstance().getTheme(id.longValue());
        Transaction xaction = Transaction.getInstance();
        
        try {
            t.remove(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
            
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }
    
    @Override
    public void validateAll(CMS cms)
    throws ValidationException {
        ValidationException exception = new ValidationException();
        Number id = (Number)cms.getFormData().get("themeId");
        
        try {
            Theme t = ThemeFactory.getInstance().getTheme(id.longValue());
            
            // A null result from getTheme is the not-found case. It is added against themeId
            // rather than thrown, so it is gathered the same way as a storage error and raised at
            // the end.
            if( t == null ) {
                exception.addFormError("themeId", "No such media group: " + id);
            }
        } catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
        }
        
        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
