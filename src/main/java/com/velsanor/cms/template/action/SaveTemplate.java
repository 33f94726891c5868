/*
 * Creates a new template or updates an existing one from the submitted form. validateAll checks
 * the form and rewrites its data in place: it enforces a unique name within the application, and
 * turns strings into MimeType, TemplateType, Translator and ContentState values. It also fills in
 * defaults for missing flags and notes. execute then calls the factory's create when there is no
 * contentId, or save on the loaded template otherwise, inside a transaction committed on success.
 */
package com.velsanor.cms.template.action;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.media.MimeType;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

public class SaveTemplate extends GenericAction {
    @SuppressWarnings("unchecked")
    public SaveTemplate() { super("contentId", Template.class); }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Map<String, Object> state = cms.getUserForm().getData();
        Transaction xaction = Transaction.getInstance();

        try {
            // This cast needs contentId held as a Long; any other Number type would throw
            // ClassCastException here.
            Long tid = (Long)cms.getFormData().get("contentId");

            if( tid == null ) { // new template
                TemplateFactory factory = TemplateFactory.getInstance();
                factory.create(xaction, cms.getVisitor().getPrincipal(), state);
            }
            else {  // modifying a template
                Template tpl = TemplateFactory.getInstance().getTemplate(tid.longValue());
                // The template's current state is wrapped in a Memento and handed to save together
                // with the new form values.
                tpl.save(xaction, cms.getVisitor().getPrincipal(), new Memento(tpl), state);
            }
            xaction.commit();
        }
        finally { xaction.rollback(); }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        Map<String, Object> state = cms.getUserForm().getData();
        ValidationException exception = new ValidationException();
        Number aid = (Number)state.get("application");
        Number id = (Number)state.get("contentId");
        String nom = (String) state.get("name");
        Locale loc = (Locale) state.get("language");

        try {
            Application app = ApplicationFactory.getInstance().getApplication(aid.longValue());
            Template template = TemplateFactory.getInstance().getTemplate(app, nom);

            // A name already used in the application is allowed only for the template being
            // edited: if the existing template with that name has contentId 7, editing 7 passes,
            // while editing 9 or creating a new template records an error.
            if( template != null && (id == null || id.longValue() != template.getContentId()) ) {
                exception.addFormError("name", "You must choose a unique name for your template.");
            }
            // template is reloaded here by contentId, so the description below builds on the
            // edited template's own description and not on that of a same-named one.
            if( id != null ) {
                template = TemplateFactory.getInstance().getTemplate(id.longValue());
            }
            else {
                template = null;
            }

            Boolean b = (Boolean)state.get("active");

            // A missing or false active flag stores EXPIRED, so a form without the flag saves the
            // template as expired.
            if( b != null && b ) {
                state.put("state", ManagedContent.ContentState.ACTIVE);
            }
            else {
                state.put("state", ManagedContent.ContentState.EXPIRED);
            }

            String str = (String)state.get("mimeType");

            if( str != null ) {
                state.put("mimeType", MimeType.valueOf(str));
            }
            str = (String)state.get("type");
            if ( str != null ) {
                state.put("type", Template.TemplateType.valueOf(str));
            }
            str = (String)state.get("versionNotes");
            if ( str == null ) {
                state.put("versionNotes", "");
            }
            str = (String)state.get("description");
            if( str == null ) {
                str = "";
            }
            // The description text is tied to the form's language: a new template gets a fresh
            // Translator, while an existing one gets a translator derived from its current
            // description through newTranslator.
            if( template == null ) {
                state.put("description", new Translator(loc, str));
            }
            else {
                state.put("description", template.getDescription().newTranslator(loc, str));
            }
            // shared and encrypted are always written back as plain booleans, false when absent.
            b = (Boolean) state.get("shared");
            if( b != null && b ) {
                state.put("shared", true);
            }
            else {
                state.put("shared", false);
            }
            b = (Boolean) state.get("encrypted");
            if( b != null && b ) {
                state.put("encrypted", true);
            }
            else {
                state.put("encrypted", false);
            }
        }
        catch( PersistenceException e ) {
            throw new ValidationException("--form--", e.getMessage());
        }
        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
