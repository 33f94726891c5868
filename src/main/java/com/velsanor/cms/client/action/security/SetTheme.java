/*
 * Sets the theme for an application, either in another principal's stored preferences or for the
 * current visitor. authorize, unlike SetLocale's, refuses every unauthenticated visitor. It then
 * admits admins, requests without a systemId, and visitors representing the given principal.
 * execute looks up the theme from themeId and takes the application from applicationId or the
 * current web site. Another user's change goes into their Preferences; the visitor's own change
 * goes through cms.setTheme for the site's application, or into the visitor's preferences for any
 * other application.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.cms.usage.Preferences;
import com.velsanor.cms.usage.PreferencesFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

public class SetTheme extends GenericAction {
    static private final Logger logger = Logger.getLogger(SetTheme.class);

    public SetTheme() { super("systemId", Principal.class); }

    @Override
    public Action getAction(CMS cms) {
        return Action.MODIFY;
    }

    @Override
    public boolean authorize(CMS cms) {
        // Anonymous visitors are always refused, even for their own theme.
        if( !cms.getVisitor().isAuthenticated() ) {
            return false;
        }
        if( cms.getVisitor().isAdmin() ) {
            return true;
        }
        String id = (String)cms.getFormData().get("systemId");

        if( id == null ) {
            return true;
        }
        if( cms.getVisitor().isRepresenting(id) ) {
            return true;
        }
        return false;
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        logger.debug("enter - execute(CMS, HttpServletRequest, HttpServletResponse)");
        try {
            Map<String,Object> state = cms.getFormData();
            Long tid = (Long)state.get("themeId");
            Boolean perm = (Boolean)state.get("permanent");
            Long aid = (Long)state.get("applicationId");
            String id = (String)state.get("systemId");
            // Unboxing themeId here means a missing themeId throws a NullPointerException before
            // anything changes.
            long newid = tid;

            if( logger.isDebugEnabled() ) {
                logger.debug("Setting theme to " + newid);
            }
            if( perm == null ) {
                perm = Boolean.FALSE;
            }
            Theme theme = ThemeFactory.getInstance().getTheme(tid.longValue());
            Application app;
            
            // Without applicationId the current web site's application is the target.
            if( aid == null ) {
                app = cms.getWebSite().getApplication();
            }
            else {
                app = ApplicationFactory.getInstance().getApplication(aid.longValue());
            }
            // Another user's theme is stored per application in their preferences, and the
            // permanent flag is ignored.
            if( id != null && !cms.getVisitor().isRepresenting(id) ) {
                PreferencesFactory factory = PreferencesFactory.getInstance();
                Preferences prefs = factory.getPreferences(id);
                
                prefs.setTheme(app, theme);
            }
            else {
                // Only the current site's application goes through cms.setTheme, which receives
                // the permanent flag (false when absent); another application's theme is saved in
                // the visitor's preferences instead.
                if( app.equals(cms.getWebSite().getApplication()) ) {
                    cms.setTheme(ThemeFactory.getInstance().getTheme(tid.longValue()), perm);
                }
                else {
                    cms.getVisitor().getPreferences().setTheme(app, theme);
                }
            }
        }
        finally {
            logger.debug("exit - execute(CMS, HttpServletRequest, HttpServletResponse)");
        }
    }
}
