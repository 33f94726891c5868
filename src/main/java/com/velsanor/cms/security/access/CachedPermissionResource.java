/*
 * Keeps a per-resource cache of allow or deny decisions by action, so repeated permission checks
 * on a resource can be answered without recomputing them. cachePermission records a decision and
 * getCachedPermission reads it back, and both pick the same bucket. When the membership is null or
 * has no groups in this resource's application, they use one shared guest map. Otherwise they use
 * a map for each principal, keyed by system ID. A null result means no decision is cached.
 */
package com.velsanor.cms.security.access;

import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.Principal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class for caching permissions since most resources will have a permissions model
 * based on locally cached permissions.
 */
public abstract class CachedPermissionResource implements Resource {
    
    /**
     * The outer key is the principal's system ID. Each inner map is created on its first store and
     * is only touched while the outer map is locked.
     */
    private transient HashMap<String,Map<Action,Boolean>> cachedPermissions = new HashMap<String,Map<Action,Boolean>>();
    private transient Map<Action,Boolean> guestPermissions = new HashMap<Action, Boolean>();

    public void cachePermission(Membership membership,Action action,boolean allowed) throws DirectoryException {
        // This uses the same guest test as getCachedPermission, so a value stored here is found
        // there. A membership that has groups but no principal stores nothing.
        if( membership == null || membership.getGroups(getResourceApplication()).size() < 1 ) {
            synchronized( guestPermissions ) {
	            guestPermissions.put(action,allowed);
            }
        }
        else {
	    	Principal p = membership.getPrincipal();
	        if( p != null ) {
	            String sid = p.getSystemId();
	            synchronized( cachedPermissions ) {
	            	Map<Action,Boolean> cached = cachedPermissions.get(sid);
	            	if( cached == null ) {
	            	    cached = new HashMap<Action, Boolean>();
	            	    cachedPermissions.put(sid,cached);
	            	} 
	            	cached.put(action,allowed);
	            }
	        }
        }
    }
    
    public Boolean getCachedPermission(Membership membership,Action action) throws DirectoryException {
        Collection<? extends Group> groups;
        if( membership == null || (groups = membership.getGroups(getResourceApplication())).size() < 1 ) {
            synchronized( guestPermissions) {
                return guestPermissions.get(action);
            }
        }
	    Principal p = membership.getPrincipal();
	    if( p != null ) {
	        synchronized( cachedPermissions ) {
	            Map<Action,Boolean> cached = cachedPermissions.get(p.getSystemId());
	            if( cached == null ) {
	                return null;
	            }
	            return cached.get(action);
            }
	    }
	    return null;
    }
    /**
     * This uses the runtime class, so each subclass reports its own name.
     */
    public String getResourceClass() {
        return getClass().getName();
    }
}
