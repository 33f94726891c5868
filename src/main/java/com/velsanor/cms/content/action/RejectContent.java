/*
 * Rejects a pending media version given by the form's "versionId". The content kind is set per
 * controller through the "type" parameter in init, and "media" is the only type the code handles.
 * The class implements ServletAction directly, so validate passes each field value through
 * unchanged and executeWithRedirect runs execute and returns null. Rejecting requires the
 * visitor's APPROVE right on the version.
 */
package com.velsanor.cms.content.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionException;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.ServletAction;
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

public class RejectContent implements ServletAction {
    private String type = null;

    /**
     * Any type but "media" leaves resource null, which denies access.
     */
    public boolean authorize(CMS cms) {
        Number id = (Number)cms.getUserForm().getData().get("versionId");

        try {
            Resource resource = null;

            if( type.equals("media") ) {
                resource = MediaFactory.getInstance().getMediaByVersion(id.longValue());
            }
            if( resource == null ) {
                return false;
            }
            return cms.getVisitor().authorize(Action.APPROVE, resource);
        }
        catch( PersistenceException e ) {
            // A lookup failure is treated as a refusal rather than raised.
            e.printStackTrace();
            return false;
        }
    }

    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        Map<String, Object> state = cms.getUserForm().getData();
        Number id = (Number)state.get("versionId");
        Transaction xaction = Transaction.getInstance();

        try {
            if( type.equals("media") ) {
                MediaFactory factory = MediaFactory.getInstance();
                Media version = factory.getMediaByVersion(id.longValue());

                // Unlike approval, only the version being rejected is passed, with no published
                // version.
                factory.reject(xaction, cms.getVisitor().getPrincipal(), System.currentTimeMillis(), version);
            }
            else {
                // Reached for any type other than media; no commit happens, and finally rolls
                // back.
                throw new ActionException("Unknown content for approval: " + type);
            }
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }

    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        execute(cms, req, resp);
        return null;
    }

    public void init(ActionController ac) throws ServletException {
        type = ac.getParameter("type");
    }

    public Object validate(CMS cms, ActionField field, Object value) throws ValidationException {
        return value;
    }

    public void validateAll(CMS cms) throws ValidationException {
        Map<String, Object> state = cms.getUserForm().getData();
        ValidationException exception = new ValidationException();
        Number id = (Number)state.get("versionId");

        try {
            if( type.equals("media") )  {
                Media version = MediaFactory.getInstance().getMediaByVersion(id.longValue());

                if( version == null ) {
                    exception.addFormError("versionId", "No such version:" + id);
                }
                else if( !version.getState().equals(ManagedContent.ContentState.PENDING) ) {
                    exception.addFormError("versionId", "You may reject only pending changes.");
                }
            }
            else {
                exception.addFormError("--form--", "No such type: " + type);
            }
        }
        catch( PersistenceException e ) {
            // A lookup failure becomes a form-level error instead of propagating.
            exception.addFormError("--form--", e.getMessage());
        }

        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
