/*
 * Base for callbacks run after a principal registers, given the admin, application, confirmation
 * flag and metadata; every subclass reports this class's name as its type.
 */
package com.velsanor.cms.security.handler;

import com.velsanor.cms.Application;
import com.velsanor.cms.events.Handler;
import com.velsanor.cms.security.auth.Principal;

import java.util.Map;

public abstract class OnRegister implements Handler {
    public String getType() {
        return OnRegister.class.getName();
    }

    public abstract void onRegister(Principal newPrincipal, Principal admin, Application app, boolean confirmationRequired, Map<String,Object> metaData);
}
