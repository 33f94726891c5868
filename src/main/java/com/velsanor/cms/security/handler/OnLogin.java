/*
 * Base for login callbacks; getType returns this abstract class's name, so every subclass reports
 * the same type.
 */
package com.velsanor.cms.security.handler;

import com.velsanor.cms.events.Handler;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.session.UserSession;

public abstract class OnLogin implements Handler {
    public String getType() {
        return OnLogin.class.getName();
    }

    public abstract void onLogin(UserSession session, Principal userId);
}
