package com.velsanor.cms.security.access;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;

import java.io.Serializable;
import java.util.Map;

import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

/**
 * Understanding Permissions granted to Group / Resource pairs as set up by a particular Application.
 *
 */
public class Role implements CachedItem,Serializable{

    private static final long serialVersionUID = 6052155871571743401L;
    
    public static final String DESCRIPTION = "description";
    public static final String NAME = "name";
    public static final String PERMISSIONS = "permissions";
    public static final String ROLE_ID = "roleId";
    
    private Translator<String> description = null;
    private String name = null;
    private Translator<String> title = null;
    private String roleId = null;
    
    public Role() {
    }
    
    public Translator<String> getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Returns the permission assigned to this role for the specified action.
     * @param action the action for which to get permissions
     * @return the access permissions assigned to this role for the specified action
     * @throws DirectoryException an error occurred getting permissions from the data store 
     */
    public Permission getPermission(Action action) throws DirectoryException {
        // The getPermissions contract fills in DEFAULT for undefined actions, so a known action
        // should not map to null.
        return getPermissions().get(action);
    }
    
    /**
     * Returns the map of all permissions assigned to this role, as loaded by the access control factory.
     * @return the map of actions to permissions for this role
     * @throws DirectoryException an error occurred getting permissions from the data store
     */
    public Map<Action,Permission> getPermissions() throws DirectoryException {
        // Nothing is cached here; every call goes back to the access control factory.
        return SecurityFactory.getInstance().getAccessControl().getPermissions(this);
    }

    public String getRoleId() {
        return roleId;
    }
    
    public Translator<String> getTitle() {
        return title;
    }
    
    /**
     * -1 means not yet scheduled. It is transient, so a deserialized role schedules again.
     */
    private transient long nextSync = -1L;
    
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        // nextSync is set only once, so when that time passes the role stays invalid for caching.
        return nextSync > System.currentTimeMillis();
    }
}
