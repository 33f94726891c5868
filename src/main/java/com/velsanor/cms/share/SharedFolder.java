/*
 * Persistent record of one folder in a forum's shared-file tree, holding its id, forum, name and
 * optional parent id. Parent, child folders and contained files are fetched through
 * ExtranetFactory on each call, and the path is built recursively from the root down. The local
 * URL and attribute metadata are cached in transient fields.
 */
package com.velsanor.cms.share;

import com.velsanor.cms.Linkable;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;

import java.util.Collection;

import org.dasein.attributes.AttributeMap;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.CachedItem;

public class SharedFolder implements Linkable, CachedItem {
    static public final String FOLDER_ID        = "folderId";
    static public final String FORUM_ID         = "forumId";
    static public final String NAME             = "name";
    static public final String PARENT_FOLDER    = "parentFolder";
    
    private transient AttributeMap metaData = null;
    
    private Number folderId       = null;
    private Number forumId        = null;
    private String  name          = null;
    private Number parentFolder   = null;
    
    public SharedFolder() { 
        super();
    }

    public Collection<SharedFolder> getChildFolders() throws PersistenceException {
        return ExtranetFactory.getInstance().getFolders(this);
    }
    
    public Collection<SharedFile> getContents() throws PersistenceException {
        return ExtranetFactory.getInstance().getContents(this);
    }
    
    public long getFolderId() {
        return folderId.longValue();
    }

    public Page getForum() throws PersistenceException {
        return PageFactory.getInstance().getPage(forumId.longValue());
    }
    
    public long getForumId() {
        return forumId.longValue();
    }
    
    public String getName() {
        return name;
    }

    transient private String localUrl = null;
    
    @Override
    public String getLocalUrl() {
        // A successful path is cached; on failure the error is printed and a one-level path is
        // returned without caching, so the next call tries again.
        if( localUrl == null ) {
            try {
                localUrl = getPath();
            } catch( PersistenceException e ) {
                e.printStackTrace();
                return "/" + getName();
            }
        }
        return localUrl;
    }
    
    public SharedFolder getParentFolder() throws PersistenceException {
        if( parentFolder == null ) {
            return null;
        }
        return ExtranetFactory.getInstance().getFolder(parentFolder.longValue());
    }
    
    /**
     * Each level asks the factory for its parent, so a root folder Docs yields /Docs and its child
     * Reports yields /Docs/Reports.
     */
    public String getPath() throws PersistenceException {
        StringBuffer path = new StringBuffer();
        SharedFolder prnt = getParentFolder();
        
        if( prnt != null ) {
        	path.append(prnt.getPath());
        }
        path.append("/"); 
        path.append(getName());
        return path.toString();
    }
    
    public boolean isEncrypted() {
    	return false;
    }
    
    /**
     * Loads the folder's files and then its child folders; the folder is removable only when both
     * are empty.
     */
    public boolean isRemoveable() throws PersistenceException {
        if( getContents().size() > 0 ) {
            return false;
        }
        if( getChildFolders().size() > 0 ) {
            return false;
        }
        return true;
    }
    
    private transient long nextSync = -1L;
    
    @Override
    public boolean isValidForCache() {
        // Computed once from the next database refresh; this class never resets it, so the
        // instance stops being valid for cache after that time.
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }
    
    public void rename(Transaction xaction, String name) throws PersistenceException {
        ExtranetFactory.getInstance().rename(xaction, this, name);
    }
    
    public void remove(Transaction xaction) throws PersistenceException {
        ExtranetFactory.getInstance().remove(xaction, this);
    }

    public final AttributeMap getMetaData() throws PersistenceException {
        if( metaData == null ) {
            // Attributes are loaded by class and folder id, keeping a map another caller stored
            // during the load.
            AttributeMap tmp = AttributeDAO.getInstance().loadAttributes(getClass(), folderId.toString());
        
            if( metaData == null ) {
                metaData = tmp;
            }
        }
        return metaData;
    }    
}
