package com.velsanor.cms.security.auth.simplicis;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.GroupProfile;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.security.auth.simplicis.dao.FindGroups;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.DataIntegrityException;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

/**
 * A group of principals stored in user_group. Instances are built and kept up to date by
 * {@link SimplicisAuthentication}; every change goes through that factory. The description is
 * kept in dsn_translation under this class name.
 */
public class UserGroup implements Group, CachedItem {
    static private final long serialVersionUID = 7411902846519073385L;

    private boolean            active         = false;
    private long               created        = 0L;
    private String             createdBy      = null;
    private Translator<String> description    = null;
    private String             groupId        = null;
    private long               lastModified   = 0L;
    private String             lastModifiedBy = null;
    private String             name           = null;

    private transient SimplicisAuthentication factory = null;

    /**
     * @param factory the factory that loaded the group
     * @param state a row as read by {@link FindGroups}
     */
    UserGroup(SimplicisAuthentication factory, Map<String,Object> state) {
        this.factory = factory;
        load(state);
    }

    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        if( !ob.getClass().getName().equals(getClass().getName()) ) {
            return false;
        }
        return groupId.equals(((UserGroup)ob).groupId);
    }

    public long getCreated() {
        return created;
    }

    public Principal getCreatedBy() throws DirectoryException {
        if( createdBy == null ) {
            return null;
        }
        return getFactory().getPrincipalBySystemId(createdBy);
    }

    public Date getCreatedDate() {
        return new Date(getCreated());
    }

    /**
     * @return the translated description, or null if none was given
     */
    public Translator<String> getDescription() {
        return description;
    }

    private SimplicisAuthentication getFactory() {
        if( factory == null ) {
            factory = new SimplicisAuthentication();
        }
        return factory;
    }

    public String getGroupId() {
        return groupId;
    }

    public GroupProfile getGroupProfile() throws DirectoryException {
        return SecurityFactory.getInstance().getGroupProfile(this);
    }

    public long getLastModified() {
        return lastModified;
    }

    public Principal getLastModifiedBy() throws DirectoryException {
        if( lastModifiedBy == null ) {
            return null;
        }
        return getFactory().getPrincipalBySystemId(lastModifiedBy);
    }

    public Date getLastModifiedDate() {
        return new Date(getLastModified());
    }

    /**
     * @return all members, active or not
     */
    public Collection<? extends Principal> getMembers() throws DirectoryException {
        return getFactory().getPrincipals(this);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the stored state, keyed as in {@link FindGroups}
     */
    synchronized Map<String,Object> getState() {
        HashMap<String,Object> state = new HashMap<String,Object>();

        state.put(FindGroups.GROUP_ID, groupId);
        state.put(FindGroups.ACTIVE, active);
        state.put(FindGroups.NAME, name);
        state.put(FindGroups.CREATED, created);
        state.put(FindGroups.CREATED_BY, createdBy);
        state.put(FindGroups.LAST_MODIFIED, lastModified);
        state.put(FindGroups.LAST_MODIFIED_BY, lastModifiedBy);
        state.put(FindGroups.DESCRIPTION, description);
        return state;
    }

    public int hashCode() {
        return groupId.hashCode();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A group whose profile makes it a global admin group is not safe to remove, since that may
     * leave nobody able to administer the system. Its admin flag must be cleared first.
     */
    public boolean isRemoveable() throws DirectoryException {
        return !getGroupProfile().isGlobalAdmin();
    }

    private transient long nextSync = -1L;

    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (nextSync > System.currentTimeMillis());
    }

    /**
     * Takes the values of a row as read by {@link FindGroups}; every key must be present.
     */
    @SuppressWarnings("unchecked")
    synchronized void load(Map<String,Object> state) {
        Boolean b = (Boolean)state.get(FindGroups.ACTIVE);

        groupId = (String)state.get(FindGroups.GROUP_ID);
        active = (b != null && b.booleanValue());
        name = (String)state.get(FindGroups.NAME);
        created = ((Number)state.get(FindGroups.CREATED)).longValue();
        createdBy = (String)state.get(FindGroups.CREATED_BY);
        lastModified = ((Number)state.get(FindGroups.LAST_MODIFIED)).longValue();
        lastModifiedBy = (String)state.get(FindGroups.LAST_MODIFIED_BY);
        description = (Translator<String>)state.get(FindGroups.DESCRIPTION);
    }

    public void remove(Principal principal) throws DirectoryException, DataIntegrityException {
        getFactory().remove(principal, this);
    }

    public String toString() {
        return getName();
    }

    public void update(Principal principal, Map<String,Object> propertyMap) throws DirectoryException, DataIntegrityException {
        getFactory().update(principal, this, propertyMap);
    }
}
