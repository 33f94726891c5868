/*
 * Handles the callback after an external authentication request. It asks the visitor to verify the
 * callback using the configured registration flag, groups and default type, and fails if
 * verification does not succeed. A principal created within the last 6000 ms gets a null result;
 * any older principal is sent to the remote URL of the page numbered registeredRedirect. init
 * overrides these settings from the controller's parameters.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionException;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.ServletAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.auth.Authentication;
import com.velsanor.cms.security.auth.AuthenticationMethodException;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

/**
 * Action controller that follows the callback from an OpenID authentication request.
 */
public class LoginVerify implements ServletAction {
    private Authentication.Type defaultType = Authentication.Type.OPEN_ID;
    private Collection<String> groups = null;
    private boolean register = false;
    /**
     * Page id used for the redirect of principals that were not just created.
     */
    private long registeredRedirect = 1L;
    
    public boolean authorize(CMS cms) {
        return true;
    }

    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {}
    
    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        try {
            boolean verified = cms.getVisitor().verifyAuthentication(req, resp, register, groups, defaultType);
            
            if( !verified ) {
                throw new ActionException("OpenID verification failed, principal is not registered within the system.");
            }
            // For example, a principal created 4000 ms ago gets null, while one created 10000 ms
            // ago gets the page's URL.
            if( System.currentTimeMillis() - cms.getVisitor().getPrincipal().getCreated() <= 6000L ) {
                return null;
            }
            else {
                Page p = PageFactory.getInstance().getPage(registeredRedirect);
                
                return p.getRemoteUrl();
            }
        }
        catch( AuthenticationMethodException e ) {
            // Both authentication and directory errors are rethrown as ActionException wrapping
            // the cause.
            throw new ActionException(e);
        }
        catch( DirectoryException e ) {
            throw new ActionException(e);
        }
    }

    public void init(ActionController ac) throws ServletException {
        if( ac.getParameter("defaultType") != null ) {
            defaultType = Authentication.Type.valueOf(ac.getParameter("defaultType"));
        }
        if( ac.getParameter("groups") != null ) {
            String grps = ac.getParameter("groups");
            
            groups = Arrays.asList(grps.split(","));
        }
        if( ac.getParameter("register") != null ) {
            register = Boolean.valueOf(ac.getParameter("register"));
        }
        if( ac.getParameter("registeredRedirect") != null ) {
            // A non-numeric value throws NumberFormatException during init.
            registeredRedirect = Long.parseLong(ac.getParameter("registeredRedirect"));
        }
    }

    public Object validate(CMS cms, ActionField field, Object value) throws ValidationException {
        return value;
    }

    public void validateAll(CMS cms) throws ValidationException {}

}
