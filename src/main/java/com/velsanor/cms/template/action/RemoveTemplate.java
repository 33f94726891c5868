/*
 * Removes either a whole template or a single version of one, depending on which ID the form
 * carries, as a DELETE action. getTemplate resolves the template from contentId or, failing that,
 * from versionId, and both getResource and execute use it. validateAll gathers the form's problems
 * into one exception before execute runs. execute calls remove when contentId is present and
 * removeVersion otherwise, inside a transaction that is committed on success.
 */
package com.velsanor.cms.template.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveTemplate extends GenericAction {
    @SuppressWarnings("unchecked")
    public RemoveTemplate() { super("contentId", Template.class); }

    @Override
    public Action getAction(CMS cms) { return Action.DELETE; }

    /**
     * contentId wins over versionId: with contentId 12 and versionId 40 both set, template 12 is
     * loaded and the version ID is ignored. Persistence failures yield null after printing the
     * stack trace.
     */
    private Template getTemplate(Map<String,Object> state) {
        Number id = (Number)state.get("contentId");

        if( id == null ) {
            try {
                id = (Number)state.get("versionId");
                return TemplateFactory.getInstance().getTemplateByVersionId(id.longValue());
            }
            catch( PersistenceException e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            return TemplateFactory.getInstance().getTemplate(id.longValue());
        }
        catch( PersistenceException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Resource getResource(CMS cms) { return getTemplate(cms.getUserForm().getData()); }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Map<String,Object> state = cms.getUserForm().getData();
        Number id = (Number)state.get("contentId");
        Number ts = (Number)state.get("timestamp");
        Transaction xaction = Transaction.getInstance();
        Template tpl = getTemplate(state);

        try {
            // A template that could not be loaded is reported as a PersistenceException thrown
            // inside the try, so the finally rollback still runs.
            if( tpl == null ) {
                throw new PersistenceException("Unable to load the template to remove.");
            }
            // This is the same test getTemplate uses, so it decides the mode: a contentId means
            // the whole template goes, and otherwise the template was found by versionId and only
            // that version is removed.
            if( id != null ) {
                tpl.remove(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
            }
            else {
                tpl.removeVersion(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
            }
            xaction.commit();
        }
        finally { xaction.rollback(); }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        Number id = (Number)cms.getFormData().get("contentId");

        // A missing timestamp is recorded rather than thrown, so it is reported together with any
        // ID problem; a timestamp that is present but not a Number also fails here.
        if( !(cms.getFormData().get("timestamp") instanceof Number) ) {
            exception.addFormError("timestamp", "You must specify a timestamp.");
        }
        try {
            if( id == null ) {
                id = (Number)cms.getFormData().get("versionId");
                if( id == null ) {
                    exception.addFormError("contentId", "You must specify a template or a version to remove.");
                }
                else {
                    Template tpl = TemplateFactory.getInstance().getTemplateByVersionId(id.longValue());

                    if( tpl == null ) {
                        exception.addFormError("versionId", "No such template with that version ID: " + id);
                    }
                }
            }
            else {
                Template tpl = TemplateFactory.getInstance().getTemplate(id.longValue());

                if( tpl == null ) {
                    exception.addFormError("contentId", "No such template ID.");
                }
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
