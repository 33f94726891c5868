/*
 * Creates or updates an action controller from the user form. getAction and getResource choose the
 * permission check. With no "actionId", the check is CREATE against a resource in the chosen
 * application; otherwise it is MODIFY against the stored controller. validate turns the class name
 * into a Class. validateAll rebuilds the flat form state into the shapes the factory takes: method
 * list, SSL flags, per-locale translators, fields, parameters and permissions. execute then writes
 * that state in one transaction.
 */
package com.velsanor.cms.client.action.form;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.SaveAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * Updates or adds an existing action controller.
 */
public class SaveMVCAction extends SaveAction {
    static private final Logger logger = Logger.getLogger(SaveMVCAction.class);

    public SaveMVCAction() { super("actionId", Action.class); }
    
    @Override
    public com.velsanor.cms.security.access.Action getAction(CMS cms) {
        // Whether an id is present selects the permission: no id means a new controller is being
        // created.
        Number id = (Number)cms.getUserForm().getData().get("actionId");
        
        if( id == null ) {
            return com.velsanor.cms.security.access.Action.CREATE;
        }
        else {
            return com.velsanor.cms.security.access.Action.MODIFY;
        }        
    }

    @Override
    public Resource getResource(final CMS cms) {
        final Number id = (Number)cms.getUserForm().getData().get("actionId");
        // "application" is used only on the create path, to place the new controller in an
        // application.
        final Number aid = (Number)cms.getUserForm().getData().get("application");
        
        try {
            if( id == null ) {
                final Application app = ApplicationFactory.getInstance().getApplication(aid.longValue());
                
                // A new controller has no id yet, so permission is checked against an anonymous
                // resource carrying the controller class name and the chosen application, with no
                // id or parent.
                return new Resource() {
                    public Application getResourceApplication() { return app; }

                    public String getResourceClass() { return ActionController.class.getName(); }

                    public String getResourceId() { return null; }

                    public Resource getResourceParent() { return null; }
                };
            }
            // On the modify path, the stored controller itself serves as the resource.
            return ActionFactory.getInstance().getAction(id);
        }
        catch( PersistenceException e ) {
            // A lookup failure yields a null resource rather than an exception.
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        
        try { 
            Map<String,Object> state = cms.getUserForm().getData();
         
            Number id = (Number)state.get("actionId");
           
            // lastModified is stamped into the state before branching, so both create and modify
            // store it.
            state.put("lastModified", new Long( System.currentTimeMillis()) );
            if( id == null ) {
                ActionFactory.getInstance().create(xaction, state);
            }
            else {
                // The "timestamp" held by the form is handed to modify together with the new
                // state.
                Number ts = (Number)state.get("timestamp");
           
                ActionController action = ActionFactory.getInstance().getAction( id );
            
                action.modify(xaction, ts.longValue(), state, true);
            }
            xaction.commit();
        }
        finally { 
            // Rollback always runs after the try, so a failure before commit leaves nothing
            // pending.
            xaction.rollback();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object validate(CMS cms, ActionField field, Object val) throws ValidationException {
        // Only "actionClass" is converted. The name must be loadable on the server when the form
        // is validated.
        if( field.getName().equals("actionClass") ) {
            try {
                return Class.forName((String) val);
            }
            catch( Exception e ) {
                // Any failure, including a value that is not a String, is reported as a missing
                // class.
                throw new ValidationException("The class '" + val + "' does not exist on the server.");
            }
        }
        return val;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        // Errors are collected into one exception so that a name clash and a permissions failure
        // are reported together.
        ValidationException exception = new ValidationException();
        
        Map<String, Object> state = cms.getUserForm().getData();
        Locale loc = (Locale) state.get("language");
        String nom = (String)state.get("name");
        Number id = (Number)state.get("actionId");
        ActionController act;
        
        try {
            // Looks up any controller that already uses the submitted name, to check uniqueness.
            act = ActionFactory.getInstance().getAction(nom);
        }
        catch( PersistenceException e ) {
            throw new ValidationException("--form--", e.getMessage());
        }
        if( act != null ) {
            // A clash is allowed only when the name belongs to the controller being edited. For
            // example, editing id 7 with a name owned by id 7 passes, while a name owned by id 9
            // fails. A new controller with any name already in use fails.
            if( id == null || id.longValue() != act.getActionId() ) {
                exception.addFormError("name", "Action names must be unique across the entire system.");
            }
        }
        // New controllers start active, and edits keep the stored active flag whatever the form
        // holds.
        if( id == null ) {
            act = null;
            state.put("active", true);
        }
        else {
            try {
                act = ActionFactory.getInstance().getAction(Long.valueOf( id.longValue() ));
            }
            catch( PersistenceException e ) {
                throw new ValidationException("--form--", e.getMessage());
            }
            state.put("active", act.isActive());
        }
        ArrayList<ActionController.Method> methods = new ArrayList<ActionController.Method>();
        
        // The list is put into state before it is filled, so the stored object receives the
        // additions. When both boxes are checked, POST comes before GET.
        state.put("methods", methods);
        Boolean b = (Boolean)state.get("post");
        
        if( b != null && b ) {
            methods.add(ActionController.Method.POST);
        }
        b = (Boolean)state.get("get");
        if( b != null && b ) {
            methods.add(ActionController.Method.GET);
        }     
        Boolean en = (Boolean)state.get("encrypted");
        
        if( en == null ) {
            en = false;
        }
        // A missing "encrypted" box counts as false, and the same value is written to both
        // "encrypted" and "ssl".
        state.put("encrypted", en);
        state.put("ssl", en);
        
        String str = (String)state.get("shortTitle");
        
        if( str == null ) {
            str = "";
        }
        // Each text field follows the same rule. A missing value becomes an empty string. An
        // existing controller's translator produces a new translator for this locale via
        // newTranslator; otherwise a translator is built holding only this locale's text.
        if( act != null && act.getShortTitle() != null ) {
            state.put("shortTitle", act.getShortTitle().newTranslator(loc, str));
        }
        else {
            state.put("shortTitle", new Translator(loc, str));
        }
        str = (String)state.get("longTitle");
        if( str == null ) {
            str = "";
        }
        if( act != null && act.getLongTitle() != null ) {
            state.put("longTitle", act.getLongTitle().newTranslator(loc, str));
        }
        else {
            state.put("longTitle", new Translator(loc, str));
        }
        str = (String)state.get("description");
        
        if( str == null ) {
            str = "";
        }
        if( act != null && act.getDescription() != null ) {
            state.put("description", act.getDescription().newTranslator(loc, str));
        }
        else {
            state.put("description", new Translator(loc, str));
        }
        str = (String)state.get("documentation");
        
        if( str == null ) {
            str = "";
        }
        if( act != null && act.getDocumentation() != null ) {
            state.put("documentation", act.getDocumentation().newTranslator(loc, str));
        }
        else {
            state.put("documentation", new Translator(loc, str));
        }
        // The numbered form entries are folded into a field map and a parameter map.
        state.put("fields", getFields(state));
        state.put("parameters", getParameters(state));
        try {
            // A permissions failure becomes a form error, so it is reported with the others.
            state.put("permissions", getPermissions(cms, ActionController.class, null, act));
        }
        catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
        }
        // The exception is thrown only if at least one error was added.
        if( exception.hasErrors() ) {
            throw exception;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String,Object>> getFields(Map<String,Object> state) {
        HashMap<String,Map<String,Object>> fields = new HashMap<String,Map<String,Object>>();
        
        String count = (String) state.get("fieldCount");
        if( count == null ) {
            return fields;
        }
        int x = Integer.parseInt(count);
        
        for( int i=1; i<=x; i++ ) {
            String nom = (String) state.get("field-name-" + i);
            String type = (String) state.get("field-type-" + i);
            String req = (String) state.get("field-required-" + i);
            String min = (String) state.get("field-minimum-" + i);
            String max = (String) state.get("field-maximum-" + i);
           
            if( nom == null || nom.trim().length() < 1 ) {
                continue;
            }
            Map<String,Object> f = new HashMap<String,Object>();
            
            f.put("multiValued", false);
            f.put("list", false);
            f.put("name", nom.trim());
            f.put("type", ActionField.FieldType.valueOf(type) );
            // A field is nullable unless its required value is "true", compared without regard to
            // case.
            f.put("nullable", (req==null||!req.equalsIgnoreCase("true")) );
            if( min == null || min.trim().length() < 1 ) {
                // A blank minimum becomes Integer 0, while a given minimum is parsed as a Long.
                f.put("minimum", Integer.valueOf(0));
            }
            else {
                f.put("minimum", Long.parseLong(min));
            }
            // A blank maximum, or exactly "0", means no maximum and is stored as null.
            if( max == null || max.trim().length() < 1 || max.equals("0") ) {
                f.put("maximum", null);
            }
            else {
                f.put("maximum", Long.parseLong(max));
            }               
            // The map key is the untrimmed name, while the "name" entry holds the trimmed form.
            fields.put(nom, f);
        }
        return fields;
    }
    
    @SuppressWarnings("unchecked")
    private Map<String,String> getParameters(Map<String,Object> state) {
        HashMap<String,String> params = new HashMap<String,String>();

        String count = (String) state.get("paramCount");
        if( count == null ) {
            return params;
        }
        int x = Integer.parseInt(count);

        for( int i=1; i<=x; i++ ) {
            String nom = (String) state.get("param-name-" + i);
            String val = (String) state.get("param-value-" + i);
            
            if( nom != null && nom.trim().length() > 0 ) {
                params.put(nom, val);
            }
        }
        return params;
    }
}
