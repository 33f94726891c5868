/*
 * Approves a pending media or page version identified by the form's "versionId". The content kind
 * is fixed per controller by the "type" parameter read in init. validateAll loads the version and
 * rejects unknown types, missing versions and versions that are not pending. authorize checks the
 * visitor's APPROVE right on that version. execute approves it against its published version in a
 * fresh transaction.
 */
package com.velsanor.cms.content.action;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionException;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ApproveContent extends GenericAction {
    /**
     * Set from the controller in init; only "media" and "page" are handled, so init must run
     * before the other methods.
     */
    private String type = null;

    public ApproveContent() {
        super("versionId", ManagedContent.class);
    }

    @Override
    public boolean authorize(CMS cms) {
        Number id = (Number) cms.getUserForm().getData().get("versionId");

        try {
            Resource resource = null;

            if( type.equals("media") ) {
                resource = MediaFactory.getInstance().getMediaByVersion(id.longValue());
            }
            else if( type.equals("page") ) {
                resource = PageFactory.getInstance().getPageByVersionId(id.longValue());
            }
            // Any type other than "media" or "page" leaves resource null and so denies access.
            if( resource == null ) {
                return false;
            }
            return cms.getVisitor().authorize(Action.APPROVE, resource);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        Map<String, Object> state = cms.getUserForm().getData();
        Number id = (Number) state.get("versionId");
        Transaction xaction = Transaction.getInstance();

        try {
            if( type.equals("media") ) {
                MediaFactory factory = MediaFactory.getInstance();
                Media version = factory.getMediaByVersion(id.longValue());

                // The approval receives the approving principal, the current time in milliseconds,
                // the currently published version and the pending version being approved.
                factory.approve(xaction, cms.getVisitor().getPrincipal(), System.currentTimeMillis(), version.getPublishedVersion(), version);
            }
            else if( type.equals("page") ) {
                PageFactory factory = PageFactory.getInstance();
                Page version = factory.getPageByVersionId(id.longValue());

                factory.approve(xaction, cms.getVisitor().getPrincipal(), System.currentTimeMillis(), version.getPublishedVersion(), version);
            }
            else {
                // Thrown before commit, so the finally block rolls back an untouched transaction.
                throw new ActionException("Unknown content for approval: " + type);
            }
            xaction.commit();
        }
        finally {
            // Runs on both paths; after a successful commit there is nothing left to undo, and on
            // an exception it discards the partial work.
            xaction.rollback();
        }
    }

    @Override
    public void init(ActionController ac) throws ServletException {
        type = ac.getParameter("type");
    }

    @Override
    public void validateAll(CMS cms) throws ValidationException {
        Map<String, Object> state = cms.getUserForm().getData();
        ValidationException exception = new ValidationException();
        Number id = (Number) state.get("versionId");

        try {
            ManagedContent<?> version = null;

            if( type.equals("media") ) {
                version = MediaFactory.getInstance().getMediaByVersion(id.longValue());
            }
            else if( type.equals("page") ) {
                version = PageFactory.getInstance().getPageByVersionId(id.longValue());
            }
            else {
                exception.addFormError("--form--", "No such type: " + type);
            }
            // The version checks run only when the type was recognised, so an unknown type reports
            // a single form error.
            if( !exception.hasErrors() ) {
                if( version == null ) {
                    exception.addFormError("versionId", "No such version:" + id);
                } else if( !version.isPending() ) {
                    exception.addFormError("versionId", "You may approve only pending and expiring changes.");
                }
            }
        }
        catch( PersistenceException e ) {
            // A lookup failure becomes a form-level validation error instead of propagating.
            exception.addFormError("--form--", e.getMessage());
        }

        if (exception.hasErrors()) {
            throw exception;
        }
    }
}
