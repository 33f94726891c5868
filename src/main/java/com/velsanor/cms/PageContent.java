/*
 * Links one page version to one content item at a position. PageFactory hands out these objects
 * for a page's contents, and PageContent can load the content or the page version through its
 * factories. Sorting uses the page version id, then position, then the row id. Equality and
 * hashing use only pageContentId. Cache freshness is tracked with nextSync.
 */
package com.velsanor.cms;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

/**
 * Transfer object mapping the many-to-many relationship properties between pages and content.
 */
public class PageContent implements CachedItem, Comparable<PageContent>, Serializable {

    static private final long serialVersionUID = 5066034481373921939L;
    static public final String CONTENT_ID = "contentId";
    static public final String VERSION_ID = "versionId";
    static public final String PAGE_CONTENT_ID = "pageContentId";
    static public final String POSITION = "position";
    private Number contentId = null;
    private Number versionId = null;
    private Number pageContentId = null;
    private Number position = null;

    /**
     * A null argument sorts before this one. Example: two rows on version 7 at positions 1 and 2
     * compare as negative from the position-1 side, and rows with the same version and position
     * are ordered by pageContentId.
     */
    public int compareTo(PageContent other) {
        if( other == null ) {
            return 1;
        }
        if( other == this ) {
            return 0;
        }
        if( versionId.longValue() != other.versionId.longValue() ) {
            return new Long(versionId.longValue()).compareTo(other.versionId.longValue());
        }
        int x = new Integer(position.intValue()).compareTo(other.position.intValue());

        if( x == 0 ) {
            x = new Long(pageContentId.longValue()).compareTo(other.pageContentId.longValue());
        }
        return x;
    }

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
        PageContent other = (PageContent)ob;

        return (getPageContentId() == other.getPageContentId());
    }

    public Content getContent() throws PersistenceException {
        return ContentFactory.getInstance().getContentByVersionId(getContentId());
    }

    public long getContentId() {
        return contentId.longValue();
    }

    public long getPageContentId() {
        return pageContentId.longValue();
    }

    public int getPosition() {
        return position.intValue();
    }

    public Page getVersion() throws PersistenceException {
        return PageFactory.getInstance().getPageByVersionId(getVersionId());
    }

    public long getVersionId() {
        return versionId.longValue();
    }

    /**
     * The value -1 marks a hash not yet computed. An id whose Long hash is itself -1 is simply
     * recomputed on each call.
     */
    private transient int hashCode = -1;

    @Override
    public int hashCode() {
        if( hashCode == -1 ) {
            hashCode = new Long(getPageContentId()).hashCode();
        }
        return hashCode;
    }

    /**
     * The value -1 means no sync time yet. The first isValidForCache() call takes the next
     * database refresh time from Simplicis.
     */
    private transient long nextSync = -1L;

    /**
     * Keeps the item valid for 3 more seconds rather than expiring it at once. Example: at time
     * 10000 it stays valid until 13000.
     */
    public void invalidate() {
        nextSync = (System.currentTimeMillis() + (3 * 1000L));
    }

    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (nextSync > System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return (versionId.toString() + " -> " + contentId.toString() + " (" + position + ")");
    }
}
