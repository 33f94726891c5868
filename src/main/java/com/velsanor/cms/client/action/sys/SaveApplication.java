/*
 * Creates, clones or updates an application record from form data. validate checks single fields:
 * icon media ids and factory class names. validateAll turns title and description strings into
 * Translator objects, pulls stored values into the state for existing applications and normalises
 * the list fields. execute then writes the result inside a transaction, casting title and
 * description to Translator, which holds once validateAll has replaced the raw strings.
 */
package com.velsanor.cms.client.action.sys;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.auth.AuthenticationFactory;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

public class SaveApplication extends GenericAction {

    public SaveApplication() {
        super("applicationId", Application.class);
    }
    
    public boolean authorize(CMS cms) {
        // With no applicationId the application is null, and the decision rests on how isAdmin
        // treats a null application.
        Long id = (Long)cms.getUserForm().getData().get("applicationId");
        Application app = (id == null ? null : ApplicationFactory.getInstance().getApplication(id.longValue()));
        
        try {
            return (cms.getVisitor().isAuthenticated() && cms.getVisitor().isAdmin(app));
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }

    public void execute(CMS cms, HttpServletRequest request, HttpServletResponse response) throws PersistenceException {
        ApplicationFactory factory = ApplicationFactory.getInstance();
        Map<String,Object> state = cms.getUserForm().getData();
        Transaction xaction = Transaction.getInstance();
        
        // The three list fields default to empty lists, so the factory receives a list rather than
        // null when the form sent no values.
        if( state.get("groups") == null ) {
            state.put("groups", new ArrayList<String>());
        }
        if( state.get("notifications") == null ) {
            state.put("notifications", new ArrayList<String>());
        }
        if( state.get("admins") == null ) {
            state.put("admins", new ArrayList<String>());
        }
        
        Number id = (Number)state.get("applicationId");
        try {
            if( id == null ) {
                // A "skeleton" id clones an existing application as a template, taking only main
                // address, name, title and description from the form. Without it, the application
                // is built from the whole state.
                Number skel = (Number)state.get("skeleton");
        
                if( skel == null ) {
                    ApplicationFactory.getInstance().createApplication(xaction, cms.getVisitor().getPrincipal(), state);
                }
                else {
                    Application template = ApplicationFactory.getInstance().getApplication(skel.longValue());
                    Translator<String> desc = (Translator<String>)state.get("description");
                    Translator<String> title = (Translator<String>)state.get("title");
                    String addr = (String)state.get("mainAddress");
                    String name = (String)state.get("name");
                    
                    ApplicationFactory.getInstance().createApplication(xaction, cms.getVisitor().getPrincipal(), template, addr, name, title, desc);
                }
            }
            else {
                Application app = factory.getApplication(id.longValue());

                // Updates stamp the current time as lastModified and copy the form's "atimestamp"
                // into "timestamp" before the state goes to update.
                state.put("lastModified", System.currentTimeMillis());
                state.put("timestamp", state.get("atimestamp"));
                app.update(xaction, cms.getVisitor().getPrincipal(), state);
            }
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }
    
    public Object validate(CMS cms, ActionField fld, Object val) throws ValidationException {
        // An icon id that names no existing media becomes null, clearing the field instead of
        // failing validation.
        if( fld.getName().equals("smallIcon") || fld.getName().equals("largeIcon") ) {
            try {
                Media icon = MediaFactory.getInstance().getMedia(((Number)val).longValue());

                if( icon != null ) {
                    return val;
                }
                return null;
            }
            catch( PersistenceException e ) {
                throw new ValidationException(e.getMessage());
            }
        }
        else if( fld.getName().equals("accessControl") ) {
            try {
                // The value must name a class that loads, instantiates with no arguments and is an
                // AccessControlFactory. Any failure, including a wrong type, becomes a
                // ValidationException, and the instance itself is discarded.
                AccessControlFactory acf = (AccessControlFactory)Class.forName((String)val).newInstance();
                return val;
            }
            catch( Exception e ) {
                throw new ValidationException(e.getMessage());
            }
        }
        else if( fld.getName().equals("authentication") ) {
            try {
                // The same check applies to the authentication factory class.
                AuthenticationFactory acf = (AuthenticationFactory)Class.forName((String)val).newInstance();
                return val;
            }
            catch( Exception e ) {
                throw new ValidationException(e.getMessage());
            }
        }
        return val;
    }
    
    public void validateAll(CMS cms) throws ValidationException {
        Map<String,Object> state = cms.getUserForm().getData();
        Number id = (Number)state.get("applicationId");
        // The locale is read from "language" and labels the new title and description text.
        Locale loc = (Locale)state.get("language");
        Application app;
        
        if( id != null ) {
            app = ApplicationFactory.getInstance().getApplication(id.longValue());
            // For an existing application, tracking and vendor come from the stored record and
            // override anything in the form. New title or description text is added to the stored
            // Translator through newTranslator.
            state.put("tracking", app.isTracking());
            state.put("vendor", app.getVendor());
            String str = (String)state.get("title");
            
            if( str != null ) {
                state.put("title", app.getTitle().newTranslator(loc, str));
            }
            str = (String)state.get("description");
            if( str != null ) {
                state.put("description", app.getDescription().newTranslator(loc, str));
            }
        }
        else {
            app = null;
            String str = (String)state.get("title");
            
            if( str != null ) {
                state.put("title", new Translator<String>(loc, str));
            }
            str = (String)state.get("description");
            if( str != null ) {
                state.put("description", new Translator<String>(loc, str));
            }

        }
        String main = (String)state.get("mainAddress");

        if( app != null ) {
            WebAddress any = null;
            
            // The main address must match one of the application's virtual addresses; the loop
            // keeps the last match.
            for( WebAddress w : app.getVirtualAddresses() ) {
                if( w.getAddress().equals(main) ) {
                    any = w;
                }
            }
            if( any == null ) {
                throw new ValidationException("mainAddress", "No main address value.");
            }
            try {
                // The application's properties are gathered through getMetaData, using its id as a
                // string along with its stored properties and property types.
                state.put("properties", getMetaData(cms, "application", String.valueOf(app.getApplicationId()), app.getProperties(), app.getPropertyTypes()));
            }
            catch( PersistenceException e ) {
                throw new ValidationException("properties", e.getMessage());
            }
        }
        Object ob = state.get("groups");
        
        // When a list field holds a single String, it is wrapped in a one-element list, so
        // "editors" becomes ["editors"] and execute sees the same type as for several values.
        if( ob instanceof String ) {
            ArrayList<String> tmp = new ArrayList<String>();
            
            tmp.add((String)ob);
            state.put("groups", tmp);
        }
        ob = state.get("notifications");
        if( ob instanceof String ) {
            ArrayList<String> tmp = new ArrayList<String>();
            
            tmp.add((String)ob);
            state.put("notifications", tmp);
        }
        ob = state.get("admins");
        if( ob instanceof String ) {
            ArrayList<String> tmp = new ArrayList<String>();
            
            tmp.add((String)ob);
            state.put("admins", tmp);
        }
    }

}
