/*
 * Flattens one template, chosen by the form's contentId, inside a persistence transaction, as an
 * action that requires DELETE access. getResource resolves the same template from the form data,
 * and execute loads it again and calls flatten with the visitor's principal.
 */
package com.velsanor.cms.template.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

@SuppressWarnings("unused")
public class FlattenTemplate extends GenericAction {
    @SuppressWarnings("unchecked")
    public FlattenTemplate() {
        super("contentId", Template.class);
    }

    @Override
    public Action getAction(CMS cms) {
        return Action.DELETE;
    }

    /**
     * Returns null instead of throwing when the lookup fails, after printing the stack trace, so
     * getResource reports no resource rather than an error.
     */
    private Template getTemplate(Map<String, Object> state) {
        Number id = (Number)state.get("contentId");

        try {
            return TemplateFactory.getInstance().getTemplate(id.longValue());
        }
        catch( PersistenceException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Resource getResource(CMS cms) {
        return getTemplate(cms.getUserForm().getData());
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();

        // rollback in the finally block runs on every exit, undoing the transaction when flatten
        // or commit throws.
        try {
            Number id = (Number)cms.getUserForm().getData().get("contentId");
            Template template = TemplateFactory.getInstance().getTemplate(id.longValue());

            template.flatten(xaction, cms.getVisitor().getPrincipal());
            xaction.commit();
        }
        finally { xaction.rollback(); }
    }
}
