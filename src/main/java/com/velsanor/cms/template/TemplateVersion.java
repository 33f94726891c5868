package com.velsanor.cms.template;

import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

/**
 * Represents the latest version of a template. This version is used to decouple the currently active version of the
 * template from other views of the template. The means the content ID never changes for a template. In order to load
 * a template, you locate the version in this factory for a template and then load the actual template representing
 * that version.
 */
public class TemplateVersion implements CachedItem, Serializable {
    static private final long serialVersionUID = -7110659001098975822L;
    
    static public final String CONTENT_ID = "contentId";
    static public final String VERSION_ID = "versionId";

    private Number contentId = null;
    private Number versionId = null;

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
        TemplateVersion other = (TemplateVersion)ob;

        // Equality uses the content id only, matching the rule that each template has exactly one
        // pointer row.
        return (contentId.longValue() == other.contentId.longValue());
    }

    /**
     * The ID of the template to which this version is associated represents the global ID of the template.
     * @return the content ID of the template
     */
    public long getContentId() {
        return contentId.longValue();
    }

    /**
     * Loads the version associated with this version ID.
     * @return the version indicated by this version ID
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Template getVersion() throws PersistenceException {
        // This resolves the pointer to the full template row through its version id. It returns
        // null when that row is absent.
        return TemplateFactory.getInstance().getTemplateByVersionId(versionId.longValue());
    }

    /**
     * The version ID of the version of the template to which this is mapped.
     * @return the version ID
     */
    public long getVersionId() {
        return versionId.longValue();
    }

    private transient int hashCode = -1;
    @Override
    public int hashCode() {
        if( hashCode == -1 ) {
            // -1 marks "not yet computed". A real hash of -1 is recomputed each call.
            hashCode = new Long(contentId.longValue()).hashCode();
        }
        return hashCode;
    }

    private transient long nextSync = -1L;
    public void invalidate() {
        // After invalidation the pointer stays cached for 3 more seconds, so a repoint shows up
        // soon.
        nextSync = (System.currentTimeMillis() + 3000L);
    }
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            // The first check ties validity to the next database refresh.
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }
}
