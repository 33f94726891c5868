/*
 * Expires a stored layout after checking that no pages still use it. validateAll loads the layout
 * named by the form's layoutId and rejects the request if the layout is missing or its reference
 * count is above zero. execute then reloads the layout and calls expire inside a transaction,
 * passing the visitor's principal and the form's timestamp. execute does no null check of its own,
 * so it relies on the layout existing. The permission checked is MODIFY.
 */
package com.velsanor.cms.layout.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.security.access.Action;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * <p>Expires a layout that is no longer referenced by any pages.</p>
 */
public class ExpireLayout extends GenericAction {

    public ExpireLayout() {
        super("layoutId", Layout.class);
    }

    @Override
    public Action getAction(CMS cms) {
        // Expiring a layout needs MODIFY permission, while RemoveLayout asks for DELETE.
        return Action.MODIFY;
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Map<String, Object> state = cms.getUserForm().getData();
        Number id = (Number) state.get("layoutId");
        // The timestamp is passed to expire unchanged; a missing value fails with
        // NullPointerException when longValue is called.
        Number ts = (Number) state.get("timestamp");
        Transaction xaction = Transaction.getInstance();

        try {
            Layout layout = LayoutFactory.getInstance().getLayout(id.longValue());

            layout.expire(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
            xaction.commit();
        }
        finally {
            // Runs on every exit from the try block, so an exception from getLayout or expire
            // discards the transaction's work.
            xaction.rollback();
        }
    }

    @Override
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        // The form value must be a Long for this cast to succeed, whereas execute accepts any
        // Number.
        Long pid = (Long) cms.getFormData().get("layoutId");
        Layout pt;

        try {
            pt = LayoutFactory.getInstance().getLayout(pid);
            if( pt == null ) {
                // Throwing here stops validation at once, so the reference check below is skipped
                // for a missing layout.
                throw new ValidationException("layoutId", "No such layout ID.");
            }
        }
        catch( PersistenceException e ) {
            // A lookup failure is reported against the "--form--" key as a form-wide error, not
            // against the layoutId field.
            throw new ValidationException("--form--", e.getMessage());
        }
        try {
            // Any page still using the layout blocks expiry; for example, a count of 1 adds an
            // error and a count of 0 lets validation pass.
            if( pt.getReferenceCount() > 0 ) {
                exception.addFormError("--form--", "You cannot remove a page type that is still in use by pages in the system.");
            }
        }
        catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
        }
        // Errors are collected first and thrown together, so a failed count lookup and a positive
        // count are reported the same way.
        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
