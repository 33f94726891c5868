/*
 * Persistent record of one shared file: its forum, optional parent folder, owner, name, extension,
 * and creation and expiration times in epoch milliseconds, with the disk location derived from
 * forum id, file id and extension. Lookups of forum, folder and owner go through their factories
 * on each call, while the local URL and attribute metadata are cached in transient fields. Cache
 * validity is tracked in nextSync, which modify and invalidate adjust.
 */
package com.velsanor.cms.share;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Linkable;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Principal;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dasein.attributes.AttributeMap;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.CachedItem;

public class SharedFile implements Resource, Linkable, CachedItem {
    static public final String CREATION      = "creation";
    static public final String EXPIRATION    = "expiration";
    static public final String EXTENSION     = "extension";
    static public final String FILE_ID       = "fileId";
    static public final String NAME          = "name";
    static public final String PARENT_FOLDER = "parentFolder";
    static public final String FORUM_ID      = "forumId";
    static public final String OWNER_ID      = "ownerId";
    
    private transient AttributeMap metaData = null;
    /**
     * -1 means not yet computed; otherwise it is the time in milliseconds up to which the cached
     * instance counts as valid.
     */
    private transient long nextSync = -1L;
    
    /**
     * Field names match the constants above, which serve as keys in the state maps the factory
     * reads and writes.
     */
    private Number creation   = null;
    private Number expiration = null;
    private String extension  = null;
    private Number fileId     = null;
    private String name       = null;
    private Number parentFolder = null;
    private Number forumId    = null;
    private String ownerId    = null;

    public SharedFile() throws PersistenceException {
        super();
    }

    public Date getCreation() {
        return new Date(creation.longValue());
    }
    
    public Date getExpiration() {
        return new Date(expiration.longValue());
    }
    
    public String getExtension() {
        return extension;
    }

    public long getFileId() {
        return fileId.longValue();
    }
    
    public Page getForum() throws PersistenceException {
        return PageFactory.getInstance().getPage(forumId.longValue());
    }
    
    transient private String localUrl = null;
    
    public String getLocalUrl() {
        if( localUrl == null ) {
            localUrl = ExtranetFactory.getInstance().getLocalUrl(forumId.longValue(), fileId.longValue(), extension);
        }
        return localUrl;
    }
    
    public String getName() {
        return name;
    }
    
    public Principal getOwner() throws DirectoryException {
        return Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(ownerId);
    }

    public SharedFolder getParentFolder() throws PersistenceException {
        if( parentFolder == null ) {
            return null;
        }
        return ExtranetFactory.getInstance().getFolder(parentFolder.longValue());
    }
    
    public Application getResourceApplication() {
        ApplicationFactory factory = ApplicationFactory.getInstance();
        // Prefers the application with id 1 and falls back to the current application when that
        // lookup returns null.
        Application app = factory.getApplication(1L);
        
        if( app == null ) {
            app = Simplicis.getInstance().getApplication();
        }
        return app;
    }
    
    public String getResourceClass() {
        return getClass().getName();
    }
    
    public String getResourceId() {
        return fileId.toString();
    }
    
    public Resource getResourceParent() {
        try {
            return getForum();
        } catch( PersistenceException e ) {
            // Only the message survives the wrap into an unchecked exception, since this method
            // declares no checked exceptions.
            throw new RuntimeException(e.getMessage());
        }
    }
    
    public boolean isEncrypted() {
    	return true;
    }
    
    public boolean isExpired() {
        return isExpired(System.currentTimeMillis());
    }
    
    public boolean isExpired(Date when) {
        return isExpired(when.getTime());
    }
    
    public boolean isExpired(long when) {
        // Strictly after: with expiration 1000, isExpired(1000) is false and isExpired(1001) is
        // true.
        if( when > expiration.longValue() ) {
            return true;
        }
        return false;
    }
    
    public void invalidate() {
        // 1 lies in the past, so isValidForCache reports false from now on until modify sets a new
        // time.
        nextSync = 1L;
    }
    
    @Override
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }
    
    public void modify(Transaction xaction, Map<String,Object> state) throws PersistenceException {
        ExtranetFactory.getInstance().modify(xaction, this, state);
        // After a write the cached copy stays valid for three seconds, and the derived URL is
        // cleared so it is rebuilt from the new fields.
        nextSync = System.currentTimeMillis() + 3000L;
        localUrl = null;
    }
    
    public void setExpiration(Transaction xaction, long ts) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        
        state.put(EXPIRATION, ts);
        modify(xaction, state);
    }

    public final AttributeMap getMetaData() throws PersistenceException {
        if( metaData == null ) {
            // Attributes are loaded by class and file id; the second null check keeps a map that
            // another caller stored while this one was loading.
            AttributeMap tmp = AttributeDAO.getInstance().loadAttributes(getClass(), fileId.toString());
        
            if( metaData == null ) {
                metaData = tmp;
            }
        }
        return metaData;
    }
}
