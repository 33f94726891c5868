/*
 * Pairs a content ID with a version ID as a cacheable, serializable link to one version, which is
 * loaded on demand through ContentFactory. Equality and hashing use the content ID alone, so
 * entries for different versions of the same content are equal. Cache validity works as in
 * ContentType.
 */
package com.velsanor.cms;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

public class ContentVersion implements CachedItem, Serializable {
    /**
     * ID number for serializing content versions
     */
    private static final long serialVersionUID = -8424059611491379137L;

    public static final String CONTENT_ID = "contentId";
    public static final String VERSION_ID = "versionId";

    private Number contentId = null;
    private Number versionId = null;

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
        ContentVersion other = (ContentVersion)ob;

        // Only the content ID is compared; versionId is ignored.
        return (contentId.longValue() == other.contentId.longValue());
    }

    public long getContentId() {
        return contentId.longValue();
    }

    public Content getVersion() throws PersistenceException {
        // Looks the version up through ContentFactory on every call; nothing is kept here.
        return ContentFactory.getInstance().getContentByVersionId(versionId.longValue());
    }

    public long getVersionId() {
        return versionId.longValue();
    }

    // Hashes on the contentId only, consistent with equals
    transient private int hashCode = -1;

    public int hashCode() {
        // Computed lazily from the content ID's Long hash; if that hash itself is -1 it is
        // recomputed on each call.
        if( hashCode == -1 ) {
            hashCode = (new Long(contentId.longValue())).hashCode();
        }
        return hashCode;
    }

    public void invalidate() {
        // Keeps the item valid for three more seconds from now.
        nextSync = System.currentTimeMillis() + 3000L;
    }

    transient private long nextSync = -1L;

    public boolean isValidForCache() {
        // The first check sets validity to now plus the configured database refresh interval.
        if( nextSync == -1L ) {
            nextSync = System.currentTimeMillis() + Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return ( System.currentTimeMillis() < nextSync );
    }
}
