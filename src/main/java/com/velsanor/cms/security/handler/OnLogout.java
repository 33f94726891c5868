/*
 * Base for logout callbacks; every subclass reports this class's name as its type.
 */
package com.velsanor.cms.security.handler;

import com.velsanor.cms.events.Handler;
import com.velsanor.cms.security.auth.Principal;

public abstract class OnLogout implements Handler {
    public String getType() {
        return OnLogout.class.getName();
    }

    public abstract void onLogout(Principal userId);
}
