/*
 * Persistent pointer from a stylesheet's contentId to the versionId of its current version,
 * resolved through StylesheetFactory. As a cached item it stays valid until a computed sync time
 * passes.
 */
package com.velsanor.cms.style;

import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

public class StylesheetVersion implements CachedItem, Serializable {
    private static final long serialVersionUID = 4866097571666970972L;
    
    public static final String CONTENT_ID = "contentId";
    public static final String VERSION_ID = "versionId";

    private Number contentId = null;
    private Number versionId = null;
    
    public long getContentId() {
        return contentId.longValue();
    }
    
    public Stylesheet getVersion() throws PersistenceException {
        return StylesheetFactory.getInstance().getStylesheetByVersionId(versionId.longValue());
    }
    
    public long getVersionId() {
        return versionId.longValue();
    }
    
    /**
     * -1 means the sync time has not been set yet. The field is transient, so it is not
     * serialized.
     */
    private transient long nextSync = -1L;
    
    /**
     * After an update, the cached pointer stays valid for three more seconds and then must be
     * reloaded.
     */
    public void invalidate() {
        nextSync = System.currentTimeMillis() + 3000L;
    }

    /**
     * On first use the sync time is taken from the next scheduled database refresh. The item is
     * valid while the current time is earlier than that moment.
     */
    public boolean isValidForCache() {
        if( nextSync == -1L ) {        
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }
     
}
