/*
 * Marks an existing template as expired at a timestamp taken from the submitted form, as an action
 * that needs MODIFY access. validateAll checks that contentId and timestamp are present and that
 * the ID resolves to a template. execute then loads that template and calls expire with the
 * visitor's principal and the timestamp inside one persistence transaction, which it commits on
 * success.
 */
package com.velsanor.cms.template.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ExpireTemplate extends GenericAction {
    @SuppressWarnings("unchecked")
    public ExpireTemplate() { super("contentId", Template.class); }

    @Override
    public Action getAction(CMS cms) { return Action.MODIFY; }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Map<String,Object> state = cms.getUserForm().getData();
        // validateAll confirms both fields are present and the template exists, so these casts rely
        // on the form holding Numbers.
        Number id = (Number)state.get("contentId");
        Number ts = (Number)state.get("timestamp");
        Transaction xaction = Transaction.getInstance();
        Template tpl = TemplateFactory.getInstance().getTemplate(id.longValue());

        // The finally block calls rollback on every exit, so if expire or commit throws, the work
        // in this transaction is rolled back; the call also runs after a successful commit.
        try {
            tpl.expire(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
            xaction.commit();
        }
        finally { xaction.rollback(); }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        Number id = (Number)cms.getFormData().get("contentId");

        // Each missing field throws at once, so only the first problem is reported: a form lacking
        // both fields reports only contentId.
        if( id == null ) {
            throw new ValidationException("contentId", "No template ID specified.");
        }
        if( cms.getFormData().get("timestamp") == null ) {
            throw new ValidationException("timestamp", "No timestamp specified.");
        }
        try {
            Template tpl = TemplateFactory.getInstance().getTemplate(id.longValue());

            if( tpl == null ) {
                throw new ValidationException("contentId", "No such template ID.");
            }
        }
        catch( PersistenceException e ) {
            // A lookup failure becomes a form-wide error under the key "--form--" rather than an
            // error tied to one field.
            throw new ValidationException("--form--", e.getMessage());
        }

        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
