/*
 * Describes a content category: its name, template, localized description, flags, audit fields and
 * owning application. The template is written to a file under the document root. Its security
 * resource ID is its category ID. As a cached item it stays valid for the configured database
 * refresh interval, or until three seconds after invalidate. Attribute types are loaded lazily
 * once and kept in a transient field. save checks a timestamp, and remove checks the reference
 * count, before delegating to ContentFactory.
 */
package com.velsanor.cms;

import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Principal;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.dasein.attributes.DataTypeMap;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

public class ContentType implements Comparable<ContentType>, Resource, CachedItem {
    public static final String ACTIVE = "active";
    public static final String APPLICATION = "application";
    public static final String ATTRIBUTES = "attributes";
    public static final String CATEGORY_ID = "categoryId";
    public static final String CREATED = "created";
    public static final String CREATED_BY = "createdBy";
    public static final String DESCRIPTION = "description";
    public static final String DYNAMIC = "dynamic";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String LAST_MODIFIED_BY = "lastModifiedBy";
    public static final String NAME = "name";
    public static final String SHARED = "shared";
    public static final String TEMPLATE = "template";
    public static final String TIMESTAMP = "timestamp";

    private Boolean active = null;
    private Number application = null;
    private Number categoryId = null;
    private Number created = null;
    private String createdBy = null;
    private Translator<String> description = null;
    private Boolean dynamic = null;
    private Number lastModified = null;
    private String lastModifiedBy = null;
    private String name = null;
    private Boolean shared = null;
    private String template = null;


    /**
     * Orders by name, then by category ID; a null argument makes this object sort after it.
     */
    public int compareTo(ContentType ob) {
        if( ob == null ) {
            return 1;
        }
        int x = name.compareTo(ob.name);

        if( x != 0 ) {
            return x;
        }
        return new Long(getCategoryId()).compareTo(ob.getCategoryId());
    }

    /**
     * If the template file is missing, creates the content type directory under the document root
     * before writing.
     */
    public void compile() throws PersistenceException {
        File f;

        f = new File(getFileName());
        if( !f.exists() ) {
            String dname = Simplicis.getInstance().getContentTypeDirectory();
            dname = Simplicis.getInstance().getDocumentRoot() + dname;
            File dir = new File(dname);

            if( !dir.exists() ) {
                dir.mkdir();
            }
        }
        // File.lastModified returns 0 for a missing file, so a missing template is written
        // whenever the category's last modified time is positive.
        if( f.lastModified() < getLastModified() ) {
            ContentFactory.getInstance().cacheFile(this, getFileName());
        }
    }

    public Application getApplication() {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }

    /**
     * Filled on the first getAttributes call and then reused; invalidate does not clear it.
     */
    transient private DataTypeMap attributes = null;

    @SuppressWarnings("unchecked")
    public DataTypeMap getAttributes() throws PersistenceException {
        if( attributes == null ) {
            // Attribute types are keyed by the ContentType class and the category ID as a string.
            DataTypeMap tmp = AttributeDAO.getInstance().loadTypes(ContentType.class, categoryId.toString());

            attributes = tmp;
        }
        return attributes;
    }

    public long getCategoryId() {
        return categoryId.longValue();
    }

    public long getContentTypeId() {
        return getCategoryId();
    }

    public long getCreated() {
        return created.longValue();
    }

    /**
     * Null when no creator ID is recorded; otherwise the stored system ID is resolved through
     * SecurityFactory on every call.
     */
    public Principal getCreatedBy() throws PersistenceException {
        if( createdBy == null ) {
            return null;
        }
        return SecurityFactory.getInstance().getPrincipalBySystemId(createdBy);
    }

    public Date getCreatedDate() {
        return new Date(getCreated());
    }

    public Translator<String> getDescription() {
        return description;
    }

    public String getFileName() {
        return Simplicis.getInstance().getDocumentRoot() + getLocalUrl();
    }

    public long getLastModified() {
        return lastModified.longValue();
    }

    public Principal getLastModifiedBy() throws PersistenceException {
        if( lastModifiedBy == null ) {
            return null;
        }
        return SecurityFactory.getInstance().getPrincipalBySystemId(lastModifiedBy);
    }

    public Date getLastModifiedDate() {
        return new Date(getLastModified());
    }

    /**
     * Get the local URL for this content category, relative to the document root.
     * @return the local URL of the category template
     */
    public String getLocalUrl() {
        return ContentFactory.getInstance().getTypeLocation(categoryId.longValue());
    }

    public String getName() {
        return name;
    }

    public int getReferenceCount() throws PersistenceException {
        return ContentFactory.getInstance().getContentCount(this, false);
    }

    public Application getResourceApplication() {
        return getApplication();
    }

    public String getResourceClass() {
        return getClass().getName();
    }

    public String getResourceId() {
        return categoryId.toString();
    }

    public Resource getResourceParent() {
        // This resource has no parent resource.
        return null;
    }

    public String getTemplate() throws PersistenceException {
        return template;
    }

    public void invalidate() {
        // Keeps the item valid for three more seconds instead of expiring it at once.
        nextSync = System.currentTimeMillis() + 3000L;
    }

    public boolean isActive() {
        return ( active != null && active.booleanValue() );
    }

    public boolean isDynamic() {
        if( dynamic == null ) {
            return false;
        }
        return dynamic.booleanValue();
    }

    public boolean isExpireable() throws PersistenceException {
        // Passes true to getContentCount, where the removal check passes false; expireable only
        // when that count is zero.
        return (ContentFactory.getInstance().getContentCount(this, true) < 1);
    }

    public boolean isRemoveable() throws PersistenceException {
        return (getReferenceCount() < 1);
    }

    public boolean isShared() {
        return ( shared != null && shared.booleanValue() );
    }

    /**
     * -1 marks validity as not yet computed; the first isValidForCache call sets it.
     */
    transient private long nextSync = -1L;

    /**
     * Example: with a refresh interval of 60000 ms, the item reports valid for one minute after
     * its first check, then false until invalidate or replacement.
     */
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = System.currentTimeMillis() + Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return ( System.currentTimeMillis() < nextSync );
    }

    @SuppressWarnings("unchecked")
    public void save(Transaction xaction, Principal agent, Memento<ContentType> memento, Map<String,Object> state) throws PersistenceException {
        // The timestamp entry is required here, unlike in Content.modify; it must equal the
        // current last modified time.
        Number ts = (Number)state.get(TIMESTAMP);

        if( ts.longValue() != getLastModified() ) {
            throw new DataIntegrityException("Someone made changes to this category before you.");
        }
        ContentFactory.getInstance().save(xaction, agent, this, memento, state);
    }

    public void remove(Transaction xaction, Principal agent) throws PersistenceException {
        // Refuses removal while any content still references this category.
        if( !isRemoveable() ) {
            throw new DataIntegrityException("Cannot delete a category while references still exist.");
        }
        ContentFactory.getInstance().remove(xaction, agent, this);
    }
}
