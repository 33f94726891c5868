/*
 * Pointer row for one script content item: it ties the contentId to the versionId of its current
 * version and carries copies of the application, key name and shared flag used for name and
 * application lookups. getVersion resolves the pointer through ScriptFactory, and nextSync governs
 * how long a cached copy counts as valid.
 */
package com.velsanor.cms.script;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

public class ScriptVersion implements CachedItem, Serializable {
    static private final long serialVersionUID = -5128678502190696425L;

    static public final String APPLICATION = "application";
    static public final String CONTENT_ID = "contentId";
    static public final String KEY_NAME = "keyName";
    static public final String SHARED = "shared";
    static public final String VERSION_ID = "versionId";
    
    private Number application;
    private Number contentId;
    private String keyName;
    private Boolean shared;
    private Number versionId;
    
    public ScriptVersion() { 
        application = null;
        contentId = null;
        keyName = null;
        shared = null;
        versionId = null;
    }
    
    /**
     * Resolved through ApplicationFactory on every call; the field holds only the id.
     */
    public Application getApplication() {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }
    
    public long getContentId() {
        return contentId.longValue();
    }
    
    public String getKeyName() {
        return keyName;
    }
    
    public Script getVersion() throws PersistenceException {
        return ScriptFactory.getInstance().getScriptByVersionId(versionId.longValue());
    }
    
    public long getVersionId() {
        return versionId.longValue();
    }
    
    /**
     * -1 means not yet set; otherwise the time until which the cached entry counts as valid.
     */
    private transient long nextSync = -1L;

    // keeps the cached entry valid for only a few more seconds
    public void invalidate() {
        nextSync = System.currentTimeMillis()+3000L;
    }

    /**
     * A missing flag counts as not shared.
     */
    public boolean isShared() {
        return (shared != null && shared);
    }
    
    /**
     * On the first check the deadline becomes the next database refresh time; the entry stays
     * valid until then, or until the deadline invalidate sets.
     */
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }
}
