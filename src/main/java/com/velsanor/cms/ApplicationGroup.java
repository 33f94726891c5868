/*
 * Ties one group ID to one application ID, with admin and notification flags that read as false
 * while unset. The string constants are the state keys ApplicationFactory uses when it creates and
 * updates these records. getApplication and getGroup look up the stored IDs on each call, while
 * remove and update hand this object to the shared ApplicationFactory. Cache freshness uses
 * nextSync: it is first set from the next database refresh, and each invalidate call moves it
 * forward.
 */
package com.velsanor.cms;

import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;

import java.io.Serializable;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.CachedItem;

/**
 * A relationship between a group and an application to which it has access.
 *
 */
public class ApplicationGroup implements Serializable, CachedItem {
    static private final long serialVersionUID = -7408711788134884111L;
    static public final String ADMIN = "admin";
    static public final String APPLICATION_GROUP_ID = "applicationGroupId";
    static public final String APPLICATION_ID = "applicationId";
    static public final String GROUP_ID = "groupId";
    static public final String NOTIFICATIONS = "notifications";
    private Boolean admin = null;
    /**
     * Read by unboxing, so getApplicationGroupId and getApplication throw NullPointerException
     * while these IDs are unset.
     */
    private Number applicationGroupId = null;
    private Number applicationId = null;
    private String groupId = null;
    private Boolean notifications = null;

    public long getApplicationGroupId() {
        return applicationGroupId.longValue();
    }
    
    public Application getApplication() throws PersistenceException {
        return ApplicationFactory.getInstance().getApplication(applicationId.longValue());
    }

    public Group getGroup() throws PersistenceException {
        return SecurityFactory.getInstance().getGroupBySystemId(groupId);
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * -1 means no expiry has been set yet; because the field is transient, a deserialized copy
     * also starts at -1.
     */
    private transient long nextSync = -1L;

    /**
     * Keeps the cached copy valid for three more seconds: a call at 10,000 ms makes
     * isValidForCache return false from 13,000 ms on.
     */
    public void invalidate() {
        nextSync = System.currentTimeMillis()+ (3000L);
    }

    public boolean isAdmin() {
        return (admin != null && admin.booleanValue());
    }

    public boolean isNotified() {
        return (notifications != null && notifications.booleanValue());
    }

    /**
     * Only the first call reads the refresh time; once that moment passes, this stays false until
     * invalidate sets a new expiry.
     */
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (nextSync > System.currentTimeMillis());
    }

    public void remove(Transaction xaction, Principal agent) throws PersistenceException {
        ApplicationFactory.getInstance().remove(xaction, agent, this);
    }

    public void update(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        ApplicationFactory.getInstance().update(xaction, agent, this, state);
    }
}
