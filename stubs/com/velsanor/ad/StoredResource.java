// Part of the stand-in for the unshipped Velsanor ad library (com.velsanor.ad): shared state holder,
// also used by the campaign stand-in.
package com.velsanor.ad;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Principal;

import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Transaction;

/**
 * An object kept in memory as the state map it was created and modified with. Held in memory only:
 * the transaction is not used, so a rollback does not undo a change.
 */
public abstract class StoredResource implements Resource {
    private final long               id;
    private final Map<String,Object> state = new HashMap<String,Object>();

    protected StoredResource(long id, Map<String,Object> state) {
        this.id = id;
        set(state);
    }

    protected synchronized Object get(String key) {
        return state.get(key);
    }

    /**
     * @return the lastModified value of the last state given, or the time it was given when it had none
     */
    public synchronized long getLastModified() {
        return ((Number)state.get("lastModified")).longValue();
    }

    public Application getResourceApplication() {
        Number app = (Number)get("application");

        return (app == null ? null : ApplicationFactory.getInstance().getApplication(app.longValue()));
    }

    public String getResourceClass() {
        return getClass().getName();
    }

    public String getResourceId() {
        return String.valueOf(id);
    }

    /**
     * Merges the given state into this object's state.
     */
    public void modify(Transaction xaction, Principal agent, Map<String,Object> changes) {
        set(changes);
    }

    private synchronized void set(Map<String,Object> changes) {
        Object lm = changes.get("lastModified");

        state.putAll(changes);
        if( !(lm instanceof Number) ) {
            state.put("lastModified", System.currentTimeMillis());
        }
    }
}
