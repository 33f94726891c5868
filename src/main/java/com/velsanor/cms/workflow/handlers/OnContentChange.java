/*
 * Base handler for content lifecycle events. Subclasses implement one callback each for create,
 * remove and update, and each receives the acting principal and the affected content version.
 */
package com.velsanor.cms.workflow.handlers;

import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.events.Handler;
import com.velsanor.cms.security.auth.Principal;

public abstract class OnContentChange implements Handler {
    /**
     * The three constant values equal the names of the three callback methods.
     */
    static public final String ON_CREATE = "onCreate";
    static public final String ON_REMOVE = "onRemove";
    static public final String ON_UPDATE = "onUpdate";

    /**
     * Returns the base class name, not the subclass's, so every subclass reports the same handler
     * type.
     */
    public String getType() {
        return OnContentChange.class.getName();
    }

    abstract public void onCreate(Principal author, ManagedContent version);

    abstract public void onRemove(Principal author, ManagedContent version);

    abstract public void onUpdate(Principal author, ManagedContent version);
}
