/*
 * Row for one page version: its application, name, content id and version id, plus active and
 * shared flags. Full objects are loaded through getVersion and getApplication. Equality and
 * hashing use only contentId, so every version of one page is equal and hashes alike. Cache
 * freshness uses the same nextSync scheme as PageContent, and forceInvalidate expires the row at
 * once.
 */
package com.velsanor.cms;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

/**
 * Table entry for a web page in the content management system. 
 */
public class PageVersion implements CachedItem, Serializable {
    static private final long serialVersionUID = -2953131007513213595L;

    static public final String ACTIVE     = "active";
    static public final String APPLICATION= "application";
    static public final String CONTENT_ID = "contentId";
    static public final String NAME       = "name";
    static public final String SHARED     = "shared";
    static public final String VERSION_ID = "versionId";

    private Boolean active        = null;
    private Number  application   = null;
    private Number  contentId     = null;
    private String  name          = null;
    private Boolean shared        = null;
    private Number  versionId     = null;

    @Override
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        if( !getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        PageVersion other = (PageVersion)ob;

        // versionId is ignored here, so rows for different versions of one page are equal.
        return (contentId.longValue() == other.contentId.longValue());
    }

    public Application getApplication() {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }

    public long getContentId() {
        return contentId.longValue();
    }

    public String getName() {
        return name;
    }

    public Page getVersion() throws PersistenceException {
        return PageFactory.getInstance().getPageByVersionId(versionId.longValue());
    }

    public long getVersionId() {
        return versionId.longValue();
    }

    private transient int hashCode = 0;

    /**
     * Based on contentId, consistent with equals(). 0 means not yet computed.
     */
    @Override
    public int hashCode() {
        // When contentId hashes to 0 (for example, contentId 0), the hash is recomputed on each
        // call.
        if( hashCode == 0 ) {
            hashCode = new Long(contentId.longValue()).hashCode();
        }
        return hashCode;
    }

    /**
     * The value -1 means no sync time yet. The first isValidForCache() call takes the next
     * database refresh time.
     */
    private transient long nextSync = -1L;
    
    /**
     * Keeps the row valid for 3 more seconds. Example: at time 10000 it stays valid until 13000.
     */
    public void invalidate() {
        nextSync = (System.currentTimeMillis() + (3 * 1000L));
    }

    /**
     * Sets the sync time to now, so isValidForCache() returns false at once because its test is a
     * strict less-than.
     */
    public void forceInvalidate() {
        nextSync = System.currentTimeMillis();
    }

    /**
     * A null flag reads as false, and so does a null shared flag in isShared().
     */
    public boolean isActive() {
        return (active != null && active);
    }

    public boolean isShared() {
        return (shared != null && shared);
    }

    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }

}
