/*
 * Creates or updates a group from the user form's data map, limited to administrators by
 * authorize. validateAll reads the same map, collects every problem into one ValidationException,
 * and replaces the raw description with a Translator built from the chosen language. execute then
 * creates a group when no groupId is present, optionally attaching it to an application, or
 * updates the existing group with that map.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.EmailException;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Group;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

public class SaveGroup extends GenericAction {
    static private final Logger logger = Logger.getLogger(SaveGroup.class);
    
    public SaveGroup() { super("groupId", Group.class); }
    
    public boolean authorize(CMS cms) {
        return cms.getVisitor().isAdmin();
    }
    
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws EmailException, PersistenceException {
        logger.debug("enter - execute(CMS, HttpServletRequest, HttpServletResponse)");
        try {
            // createGroup and update receive this map as is, including the Translator description
            // that validateAll stored in it.
            Map<String,Object> state = cms.getUserForm().getData();
            String gid = (String)state.get("groupId");
        
            if( gid == null ) {
                Number aid = (Number)state.get("applicationId");
                Group g = SecurityFactory.getInstance().createGroup(cms.getVisitor().getPrincipal(), state);
            
                // Without an application ID the group is created but attached to no application.
                if( aid != null ) {
                    Application app = ApplicationFactory.getInstance().getApplication(aid.longValue());
                
                    app.addGroup(g);
                }
            }
            else {
                Group g = SecurityFactory.getInstance().getGroupBySystemId(gid);
                g.update(cms.getVisitor().getPrincipal(), state);
            }
        }
        finally {
            logger.debug("exit - execute(CMS, HttpServletRequest, HttpServletResponse)");
        }
    }

    public void validateAll(CMS cms) throws ValidationException {
        // Errors are gathered here so that one response can report every invalid field at once.
        ValidationException exception = new ValidationException();
        
        logger.debug("enter - validateAll(CMS)");
        try {
            Map<String,Object> state = cms.getUserForm().getData();
            String gid = (String)state.get("groupId");
            String nom = (String)state.get("name");
            Locale loc = (Locale)state.get("language");
            Group group = null;
            
            if( gid != null ) {
                group = SecurityFactory.getInstance().getGroupBySystemId(gid);
            }
            // group names must be unique, apart from the group being edited
            for( Group g : SecurityFactory.getInstance().getGroups() ) {
                if( g.getName().equalsIgnoreCase(nom) ) {
                    if( gid == null ) {
                        exception.addFormError("name", "The name must be unique.");
                        continue;
                    }
                    else if( !gid.equalsIgnoreCase(g.getGroupId()) ) {
                        exception.addFormError("name", "The name must be unique.");
                    }
                }
            }
            String desc = (String)state.get("description");
            
            // Pairs the description with the submitted locale so later code stores it under that
            // language.
            state.put("description", new Translator(loc, desc));
            Boolean b = (Boolean)state.get("admin");
            
            if( b != null && b ) {
                if( !cms.getVisitor().isAdmin() ) {
                    exception.addFormError("admin", "Only administrators may make groups administrative.");
                }
            }
            else if( group != null ) {
                if( group.getGroupProfile().isGlobalAdmin() && !cms.getVisitor().isAdmin() ) {
                    exception.addFormError("admin", "Only administrators may remove administrative privileges from a group.");
                }
            }
            b = (Boolean)state.get("notifications");
            if( b != null && b ) {
                if( !cms.getVisitor().isAdmin() ) {
                    exception.addFormError("admin", "Only administrators may turn on global notifications for groups.");
                }
            }
            else if( group != null ) {
                if( group.getGroupProfile().isGlobalNotification() && !cms.getVisitor().isAdmin() ) {
                    exception.addFormError("admin", "Only administrators may remove global notifications from a group.");
                }
            }
            if( exception.hasErrors() ) {
                throw exception;
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            // A lookup failure becomes a form-level error, thrown together with any field errors
            // already collected.
            exception.addFormError("--form--", e.getMessage());
            throw exception;
        }
        finally {
            logger.debug("exit - validateAll(CMS)");
        }
    }
}
