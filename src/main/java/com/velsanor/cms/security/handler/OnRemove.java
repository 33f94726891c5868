/*
 * Base for callbacks when a user expires or is removed, each given the user and an admin
 * principal; subclasses share this class's name as type.
 */
package com.velsanor.cms.security.handler;

import com.velsanor.cms.events.Handler;
import com.velsanor.cms.security.auth.Principal;

public abstract class OnRemove implements Handler {
    public String getType() {
        return OnRemove.class.getName();
    }

    public abstract void onExpire(Principal user, Principal admin);

    public abstract void onRemove(Principal user, Principal admin);
}
