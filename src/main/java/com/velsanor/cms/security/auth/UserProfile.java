/*
 * Links a principal's system id to a tags string and resolves the principal through
 * SecurityFactory on each request. It implements CachedItem so a cache can tell when to reload it.
 */
package com.velsanor.cms.security.auth;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;

import java.io.Serializable;

import org.dasein.util.CachedItem;

public class UserProfile implements Serializable, CachedItem {
    static private final long serialVersionUID = 6342031971570945527L;

    static public final String PRINCIPAL_ID = "principalId";
    static public final String TAGS         = "tags";
    
    private String principalId;
    private String tags;
    
    public UserProfile() { }
    
    public UserProfile(String pid) {
        principalId = pid;
        tags = "";
    }
    
    public Principal getPrincipal() throws DirectoryException {
        return SecurityFactory.getInstance().getPrincipalBySystemId(principalId);
    }
    
    public String getPrincipalId() {
        return principalId;
    }
    
    public String getTags() {
    	return this.tags;
    }
    
    /**
     * Holds -1 until the first check; as a transient field it reads 0 after deserialization, which
     * makes the item invalid.
     */
    private transient long nextSync = -1L;
    
    public void invalidate() {
        // Keeps the item valid for three more seconds, then reports it stale.
        nextSync = System.currentTimeMillis() + 3000L;
    }
    
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            // The first check borrows the global next database refresh time as the deadline.
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (nextSync > System.currentTimeMillis());
    }
}
