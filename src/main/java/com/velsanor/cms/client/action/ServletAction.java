package com.velsanor.cms.client.action;

import com.velsanor.cms.client.CMS;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

/**
 * Middleware for servlet operations.
 */
public interface ServletAction {
    /**
     * Checks to ensure that the logged in user can perform the requested action or raises an
     * exception on the server side.
     * @param cms the current CMS context
     * @return true if the specified action is allowed
     */
    public boolean authorize(CMS cms);

    /**
     * Executes the requested action.
     * @param cms the CMS context associated with the action
     * @param req the HTTP request for the given action
     * @param resp the HTTP response for the given action
     * @throws ActionException content generation errors
     * @throws PersistenceException data store errors
     */
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException;

    /**
     * Performs the normal execute but does not stream the response. Instead, it returns a redirect path.
     * @param cms the CMS context
     * @param req the HTTP request for the given action
     * @param resp the HTTP response for the given action
     * @return the response path to which the client must be redirected or null/empty string for AJAX
     * @throws ActionException content generation errors
     * @throws PersistenceException data store errors
     */
    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException;

    /**
     * Initializes the action.
     * @throws ServletException indicates initialization of action failed
     */
    public void init(ActionController action) throws ServletException;

    /**
     * Validates a particular field.
     * @param cms the CMS context associated with this validation operation
     * @param field the field being validated
     * @param object the value of the object to validate
     * @return the validated value
     * @throws com.velsanor.cms.client.action.ValidationException thrown if the object or any field contained within the object fails validation
     */
    public Object validate(CMS cms, ActionField field, Object object) throws ValidationException;

    /**
     * Validates the fields as a whole.
     * @param cms the CMS context associated with this validation operation
     * @throws com.velsanor.cms.client.action.ValidationException thrown if the object or any field contained within the object fails validation
     */
    public void validateAll(CMS cms) throws ValidationException;
}
