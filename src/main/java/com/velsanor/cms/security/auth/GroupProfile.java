/*
 * Holds one group's admin, notification and sharing flags, and checks whether the cached copy has
 * expired. Flags that are unset read as false. getGroup does not keep the group; it looks it up by
 * ID on every call.
 */
package com.velsanor.cms.security.auth;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;

import java.io.Serializable;

import org.dasein.util.CachedItem;

/**
 * Settings for a specific group.
 */
public class GroupProfile implements Serializable,CachedItem {
    private static final long serialVersionUID = -3798241566448124984L;

    public static final String ADMIN = "admin";
    public static final String GROUP_ID = "groupId";
    public static final String NOTIFICATIONS = "notifications";
    public static final String SHARED = "shared";
    
    private Boolean admin = null;
    private String groupId = null;
    private Boolean notifications = null;
    private Boolean shared = null;
    
    public GroupProfile() { }
    
    /**
     * This configures a 'default' group profile without storing it on the
     * data store.
     * @param gid the group ID
     */
    public GroupProfile(String gid) {
        // The no-argument constructor leaves every flag null, so shared reads as false there,
        // while this default reads as shared.
        admin = false;
        notifications = false;
        shared = true;
        groupId = gid;
    }
    
    public Group getGroup() throws DirectoryException {
        return SecurityFactory.getInstance().getGroupBySystemId(groupId);
    }
    
    public String getGroupId() {
        return groupId;
    }
    
    /**
     * A value of -1 means not yet set. As a transient field it comes back as 0 after
     * deserialization, and isValidForCache treats 0 as expired.
     */
    private transient long nextSync = -1L;
    
    /**
     * 0 is never -1 and is always before the current time, so this profile stays invalid from now
     * on.
     */
    public void invalidate() {
        // Expiry is set in the past, so the cached profile is no longer valid.
        nextSync = 0L;
    }
    
    public boolean isGlobalAdmin() {
        return (admin != null ? admin.booleanValue() : false);
    }
    
    public boolean isGlobalNotification() {
        return (notifications != null ? notifications.booleanValue() : false);
    }
    
    public boolean isShared() {
        return (shared != null ? shared.booleanValue() : false);
    }
    
    public boolean isValidForCache() {
        // The refresh time is taken only once, and later calls compare against that fixed value.
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return nextSync > System.currentTimeMillis();
    }
}
