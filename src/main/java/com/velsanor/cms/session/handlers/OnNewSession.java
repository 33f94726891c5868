package com.velsanor.cms.session.handlers;

import com.velsanor.cms.events.Handler;
import com.velsanor.cms.session.UserSession;

/**
 * Handler for events where a new user session is created.
 */
public abstract class OnNewSession implements Handler {
    static public final String ON_NEW_SESSION = "onNewSession";

    /**
     * Final and based on OnNewSession rather than the runtime class, so every subclass reports the
     * same type.
     */
    @Override
    public final String getType() {
        return OnNewSession.class.getName();
    }

    public abstract void onNewSession(UserSession session);
}
