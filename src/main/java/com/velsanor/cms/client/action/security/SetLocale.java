/*
 * Changes the locale either for another principal's stored preferences or for the current visitor.
 * authorize lets anyone through when no systemId is given, even anonymous visitors; with a
 * systemId it requires an authenticated admin or the visitor representing that principal. execute
 * saves the locale into the target's Preferences when the id belongs to someone else. Otherwise it
 * calls cms.setLocale with the "permanent" flag, which is false when absent.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.usage.Preferences;
import com.velsanor.cms.usage.PreferencesFactory;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

public class SetLocale extends GenericAction {
    public SetLocale() { super("systemId", Principal.class); }

    @Override
    public Action getAction(CMS cms) {
        return Action.MODIFY;
    }

    @Override
    public boolean authorize(CMS cms) {
        String id = (String)cms.getFormData().get("systemId");

        // No systemId means visitors change their own locale, which is allowed even when not
        // logged in.
        if( id == null ) {
            return true;
        }
        if( !cms.getVisitor().isAuthenticated() ) {
            return false;
        }
        if( cms.getVisitor().isAdmin() ) {
            return true;
        }
        if( cms.getVisitor().isRepresenting(id) ) {
            return true;
        }
        return false;
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Locale loc = (Locale)cms.getFormData().get("locale");
        String id = (String)cms.getFormData().get("systemId");
        Boolean perm = (Boolean)cms.getFormData().get("permanent");
        
        if( perm == null ) {
            perm = Boolean.FALSE;
        }
        // A systemId the visitor represents falls to the session branch; the permanent flag is
        // used only there.
        if( id != null && !cms.getVisitor().isRepresenting(id) ) {
            PreferencesFactory factory = PreferencesFactory.getInstance();
            Preferences prefs = factory.getPreferences(id);
            
            prefs.setLocale(loc);
        }
        else {
            cms.setLocale(loc, perm);
        }
    }
}
