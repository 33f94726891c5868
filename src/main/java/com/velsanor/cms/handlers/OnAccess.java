package com.velsanor.cms.handlers;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.PageRequest;
import com.velsanor.cms.events.Handler;
import com.velsanor.cms.session.UserSession;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler invoked when a page is accessed.
 */
public abstract class OnAccess implements Handler {
    /**
     * <p>
     * Returns the type of this handler.
     * </p>
     * @return the fully qualified class name of {@link OnAccess}
     */
    public String getType() {
        // Uses the OnAccess class name rather than getClass(), so every subclass reports the same
        // type and all access handlers are grouped under one handler type.
        return OnAccess.class.getName();
    }

    /**
     * <p>
     * Code to be executed when a request supported by the handler is made.
     * </p>
     * @param cms the current CMS context
     * @param session the user session from which the request is being made
     * @param context the page request context for the current request
     * @param request access to the raw request for the current request
     */
    public abstract void onAccess(CMS cms, UserSession session, PageRequest context, HttpServletRequest request);
}
