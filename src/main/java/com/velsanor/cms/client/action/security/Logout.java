/*
 * Logs the visitor out through the visitor object. Both entry points do the same thing, and any
 * visitor may call them; init and validation do nothing.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionException;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.ServletAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

/**
 * Removes the visitor's principal from the user session.
 */
public class Logout implements ServletAction {

    public boolean authorize(CMS cms) {
        return true;
    }

    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        cms.getVisitor().logout(req, resp);
    }
    
    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        // Performs the logout and then returns null, as the other security actions here do on a
        // normal outcome.
        execute(cms, req, resp);
        return null;
    }

    public void init(ActionController act) {
        
    }

    public Object validate(CMS cms, ActionField field, Object val) {
        // Values pass through unchanged.
        return val;
    }

    public void validateAll(CMS cms) {
        
    }

}
