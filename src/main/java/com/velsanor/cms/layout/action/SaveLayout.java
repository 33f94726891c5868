/*
 * Creates or updates a layout from the edit form. validateAll first rewrites the raw form state
 * into the values the factory receives: a localized description, lists of stylesheet and script
 * ids, a list of component template ids, metadata attributes, a MIME type taken from the chosen
 * template and default flags. It also rejects a name that clashes with another layout. execute
 * then creates a new layout when there is no layoutId, or updates the existing one, within one
 * transaction. getResource gives access control either the Layout type or the specific layout.
 */
package com.velsanor.cms.layout.action;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.SaveAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.TypeResource;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.media.MimeType;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * <p>Saves the data from the layout edit form.</p>
 */
public class SaveLayout extends SaveAction {
    
    public SaveLayout() {
        super("layoutId", Layout.class);
    }

    @Override
    public Resource getResource(CMS cms) {
        // When there is no id, the form is for a new layout, so access is checked against the
        // Layout type within the current application. Otherwise it is checked against the stored
        // layout itself. A persistence failure prints the stack trace and yields null.
        Long id = (Long) cms.getUserForm().getData().get("layoutId");

        try {
            if( id == null ) {
                return new TypeResource(cms.getApplication(), Layout.class.getName());
            }
            return LayoutFactory.getInstance().getLayout(id);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        // Set only after the commit succeeds, so the rollback in finally runs only when create,
        // update or commit threw.
        boolean success = false;
        try {
            Long ptid = (Long) cms.getFormData().get("layoutId");

            // The modification time is stamped into the form data before branching, so create and
            // update both receive it.
            cms.getFormData().put("lastModified", new Long(System.currentTimeMillis()));
            if( ptid == null ) {
                LayoutFactory.getInstance().create(xaction, cms.getVisitor().getPrincipal(), cms.getFormData());
            }
            else {
                Layout pt = LayoutFactory.getInstance().getLayout(ptid);

                pt.update(xaction, cms.getVisitor().getPrincipal(), cms.getFormData());
            }
            xaction.commit();
            success = true;
        }
        finally {
            if( !success ) {
                xaction.rollback();
            }
        }
    }

    @Override
    public Object validate(CMS cms, ActionField field, Object value) throws ValidationException {
        // Converts the mimeType field into a MimeType and defaults an absent value to text/html.
        // Every other field is returned unchanged.
        if( field.getName().equals("mimeType") ) {
            String mt = (String)value;

            if( mt == null ) {
                mt = "text/html";
            }
            return new MimeType(mt);
        }
        return value;
    }
    
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        Map<String,Object> state = cms.getUserForm().getData();
        ValidationException exception = new ValidationException();
        String desc = (String)state.get("description");
        Number id = (Number)state.get("layoutId");
        String nom = (String)state.get("name");
        Locale loc = (Locale)state.get("language");
        Number aid = (Number)state.get("application");
        ArrayList<Number> elements = new ArrayList<Number>();
        ArrayList<Long> styles = new ArrayList<Long>();
        ArrayList<Long> scripts = new ArrayList<Long>();
        Layout layout = null;
        Application app;
        
        // The form must carry an application id; without one, longValue throws
        // NullPointerException.
        app = ApplicationFactory.getInstance().getApplication(aid.longValue());
        if( desc == null ) {
            desc = "";
        }
        // A new layout gets a translator holding only this locale's text. An existing layout's
        // stored description is extended for the locale through newTranslator, or replaced by a
        // new translator if it has none.
        if( id == null ) {
            state.put("description", new Translator<String>(loc, desc));
        }
        else {
            try {
                layout = LayoutFactory.getInstance().getLayout(id.longValue());

                Translator<String> d = layout.getDescription();

                if( d == null ) {
                    d = new Translator<String>(loc, desc);
                }
                else {
                    d = layout.getDescription().newTranslator(loc, desc);
                }
                state.put("description", d);
            }
            catch( PersistenceException e ) {
                exception.addFormError("--form--", e.getMessage());
            }
        }
        try {            
            Boolean shared = (Boolean)state.get("shared");
            if( shared == null ) {
                shared = false;
            }
            // The lookup compares the edited layout with itself only when layout was loaded, so on
            // create every layout with the same name is checked. For example, an unshared layout
            // in application A does not clash with an unshared one in application B, but it does
            // clash with any shared layout of the same name.
            for( Layout l : LayoutFactory.getInstance().getLayouts(nom) ) {
                // a name clashes with another layout if either is shared or both belong to the same application
                if( !(layout != null && layout.equals(l)) && (l.isShared() || shared || l.getApplication().equals(app)) ) {
                    exception.addFormError("name", "That name is already in use in a conflicting context.");
                }
            }
        }
        catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
        }
        // The stylesheets value arrives as a comma-separated id string; for example "3, 7" becomes
        // [3, 7]. An absent value leaves an empty list. A non-numeric entry makes parseLong throw
        // NumberFormatException out of validateAll rather than adding a form error.
        String tmp = (String)state.get("stylesheets");

        if( tmp != null ) {
            String[] parts = tmp.split(",");
            
            if( parts == null || parts.length < 1 ) {
                parts = new String[1];
                parts[0] = tmp;
            }
            for( String sid : parts ) {
                sid = sid.trim();
                styles.add(Long.parseLong(sid));
            }
        }
        state.put("stylesheets", styles);
        // Scripts are parsed the same way as stylesheets and end up as a list of Long ids.
        tmp = (String)state.get("scripts");
        if( tmp != null ) {
            String[] parts = tmp.split(",");
            
            if( parts == null || parts.length < 1 ) {
                parts = new String[1];
                parts[0] = tmp;
            }
            for( String sid : parts ) {
                sid = sid.trim();
                scripts.add(Long.parseLong(sid));
            }
        }
        state.put("scripts", scripts);
        // The list is put into the state before it is filled; because it is the same object, the
        // ids added in the loop below appear in the state.
        state.put("components", elements);
        // Reads element-1, element-2 and so on until the first missing key. For example, with
        // element-1, element-2 and element-4 present, only the first two are read. Ids that
        // resolve to no template are silently dropped.
        int count = 1;
        for( ; ; ) {
            String key = "element-" + (count++);
            String elementValue = (String)state.get(key);
            long tid;

            if( elementValue == null ) {
                break;
            }
            tid = Long.parseLong(elementValue);
            try {
                Template template = TemplateFactory.getInstance().getTemplate(tid);

                if( template != null ) {
                    elements.add(tid);
                }
            }
            catch( PersistenceException e ) {
                exception.addFormError("--form--", e.getMessage());
            }
        }
        // The attributes entry is replaced with whatever getMetaDataTypes returns for this
        // request.
        state.put("attributes", getMetaDataTypes(cms));
        try {
            Number tid = (Number)state.get("template");

            // When a template is chosen, its MIME type overwrites the value produced by validate
            // for the mimeType field.
            if( tid != null ) {
                Template template = TemplateFactory.getInstance().getTemplate(tid.longValue());

                state.put("mimeType", template.getMimeType());
            }
        }
        catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());            
        }
        // Missing flags default to false, so the factory always receives both keys.
        if( !state.containsKey("cacheable") ) {
            state.put("cacheable", false);
        }
        if( !state.containsKey("forDevelopers") ) {
            state.put("forDevelopers", false);
        }
        // Only now are all collected errors thrown together, after the state has already been
        // rewritten.
        if( exception.hasErrors() )  {
            throw exception;
        }
    }
}
