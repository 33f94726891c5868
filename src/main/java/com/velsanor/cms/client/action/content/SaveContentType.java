/*
 * Creates or updates a content type depending on whether categoryId is present in the form.
 * validateAll also rewrites the form map: it turns the raw description into a translator, marks
 * new types active, fills in attributes and a default for dynamic, and rejects names already used
 * in the application. execute hands the form data either to the factory to create a type or to the
 * existing type's save, together with a snapshot of that type. Authorization uses CREATE on a
 * placeholder resource for a new type and MODIFY on the stored type otherwise.
 */
package com.velsanor.cms.client.action.content;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

public class SaveContentType extends GenericAction {
    public SaveContentType() {
        super("categoryId", ContentType.class);
    }
    
    public Action getAction(CMS cms) {
        // An absent categoryId is what marks a new type; when present it must be a Long.
        Long id = (Long)cms.getUserForm().getData().get("categoryId");
        
        return (id == null ? Action.CREATE : Action.MODIFY);
    }
    
    public Resource getResource(final CMS cms) {
        Long id = (Long)cms.getUserForm().getData().get("categoryId");
        
        if( id == null ) {
            // A new type has no stored object yet, so the check runs against an anonymous resource
            // for the ContentType class in the current application, with no id and no parent.
            return new Resource() {
                public Application getResourceApplication() {
                    return cms.getApplication();
                }

                public String getResourceClass() {
                    return ContentType.class.getName();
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
            try {
                return ContentFactory.getInstance().getCategory(id);
            }
            catch( PersistenceException e ) {
                // A lookup failure is printed and yields a null resource.
                e.printStackTrace();
                return null;
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        
        try {
            ContentFactory factory = ContentFactory.getInstance();
            Map<String, Object> state = cms.getFormData();
            Long ctid = (Long)state.get("categoryId");
            
            if( ctid == null ) {
                factory.createContentType(xaction, cms.getVisitor().getPrincipal(), state);
            }
            else {
                ContentType ct = factory.getCategory(ctid);
                
                // The Memento of ct is taken just before save and is passed alongside the new
                // state map.
                ct.save(xaction, cms.getVisitor().getPrincipal(), new Memento(ct), state);
            }
            // Commit follows either branch, and any failure before it skips the commit; the
            // finally rollback runs on every path.
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }
    
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException ex = new ValidationException();
        Map<String, Object> state = cms.getUserForm().getData();
        Number aid = (Number)state.get("application");
        String desc = (String)state.get("description");
        Locale loc = (Locale)state.get("language");
        Number id = (Number)state.get("categoryId");
        
        // A missing description is treated as an empty string, so a translator can still be built.
        if( desc == null ) {
            desc = "";
        }
        try {
            if( id != null ) {
                ContentType category = ContentFactory.getInstance().getCategory(id.longValue());
                
                // An unknown id ends validation here, before the name checks.
                if( category == null ) {
                    ex.addFormError("categoryId", "No such content type.");
                    throw ex;
                }
                
                // For an existing type, the description is replaced by a translator derived from
                // the type's current description with the given language and text.
                state.put("description", category.getDescription().newTranslator(loc, desc));
            }
            else {
                ContentType category = null;

                // A new type gets a fresh translator holding only this language's text, and it
                // starts active.
                state.put("description", new Translator(loc, desc));
                state.put("active", true);
            }
        }
        catch( PersistenceException e ) {
            ex.addFormError("--form--", e.getMessage());
            throw ex;
        }
        String nom = (String)state.get("name");
        // The application id must be present, and the name check only looks within that
        // application's content types.
        Application application = ApplicationFactory.getInstance().getApplication(aid.longValue());
        
        try {
            // Scans the application's content types for the submitted name. With no id, every
            // match is a duplicate; when editing, meeting the type's own record ends the scan, and
            // a match on any other type is a duplicate. For example, a new type named news, while
            // type 4 is already named news, gets the error when type 4 is reached.
            for( ContentType ct : ContentFactory.getInstance().getCategories(application, true, true) ) {
                String name = ct.getName();
                
                if( name.equals(nom) ) {
                    if( id == null ) {
                        ex.addFormError("name", "Duplicate name.");
                    }
                    else if( ct.getCategoryId() == id.longValue() ) {
                        break;
                    } else {
                        ex.addFormError("name", "Duplicate name.");
                    }
                }
            }
        }
        catch( PersistenceException e ) {
            // A lookup failure here is reported against the name field.
            throw new ValidationException("name", e.getMessage());
        }
        // attributes and the false default for dynamic are set before the throw below, so they are
        // in the map even when errors were found.
        state.put("attributes", getMetaDataTypes(cms));
        
        if( !state.containsKey("dynamic") ) {
            state.put("dynamic", false);
        }
        if( ex.hasErrors() ) {
            throw ex;
        }
    }
}
