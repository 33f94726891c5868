/*
 * Holds a media group: a named container of media assets within one application, with a media
 * type, base URLs and creation and modification records. It acts as an access-control Resource
 * whose parent is a synthetic resource for its media type. Equality, ordering and hashing all rest
 * on mediaGroupId. Assets, references and metadata are fetched on demand from MediaFactory,
 * ReferenceFactory and AttributeDAO. modify checks a timestamp and then, like remove, hands the
 * work to MediaFactory, and copy can duplicate every asset into the new group.
 */
package com.velsanor.cms.media;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.reference.ReferenceFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dasein.attributes.DataTypeMap;
import org.dasein.media.MediaType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

public class MediaGroup implements CachedItem, Comparable<MediaGroup>, Serializable, Resource {

    static private final long serialVersionUID = 4847249912465977533L;

    /**
     * Field name for retrieving the application to which this media group belongs
     */
    static public final String APPLICATION = "application";
    /**
     * Field name for retrieving the timestamp when this media group was created
     */
    static public final String CREATED = "created";
    /**
     * Field name for retrieving the user ID of the principal who created this media group
     */
    static public final String CREATED_BY = "createdBy";
    /**
     * Field name for retrieving a description of the media group
     */
    static public final String DESCRIPTION = "description";
    /**
     * Field name for retrieving the base URL for serving media with numeric IDs
     */
    static public final String ID_BASE_URL = "idBaseUrl";
    /**
     * Field name for retrieving the timestamp at which this group was last modified
     */
    static public final String LAST_MODIFIED = "lastModified";
    /**
     * Field name for retrieving the user ID of the principal who last modified this media group
     */
    static public final String LAST_MODIFIED_BY = "lastModifiedBy";
    /**
     * Field name for retrieving the name of this media group
     */
    static public final String NAME = "name";
    /**
     * Field name for retrieving the base URL for serving media with named IDs
     */
    static public final String NAME_BASE_URL = "nameBaseUrl";
    /**
     * Field name for retrieving the permanent ID of this media group
     */
    static public final String MEDIA_GROUP_ID = "mediaGroupId";
    /**
     * Field name for retrieving the media type of this media group
     */
    static public final String MEDIA_TYPE = "mediaType";
    /**
     * Field name for retrieving meta data for the group
     */
    static public final String META_DATA = "metaData";
    /**
     * Field name for retrieving the shared attribute
     */
    static public final String SHARED = "shared";
    /**
     * Field name for retrieving the timestamp for tracking concurrency
     */
    static public final String TIMESTAMP = "timestamp";

    /**
     * Loaded lazily by getMetaData and transient, so a deserialized group reloads it on first use.
     */
    private transient DataTypeMap metaData = null;
    /**
     * Time after which this cached group is stale; computed once on first use of isValidForCache
     * and not refreshed afterwards.
     */
    private transient long nextSync = -1L;

    private Number application = null;
    private Number created = null;
    private String createdBy = null;
    private Translator<String> description = null;
    private String idBaseUrl = null;
    private Number lastModified = null;
    private String lastModifiedBy = null;
    private String name = null;
    private String nameBaseUrl = null;
    private Number mediaGroupId = null;
    private MediaType mediaType = null;
    private Boolean shared = null;

    /**
     * Orders groups by numeric id, consistent with equals and hashCode.
     */
    public int compareTo(MediaGroup other) {
        Long myid = new Long(getMediaGroupId());

        return myid.compareTo(new Long(other.getMediaGroupId()));
    }

    /**
     * Creates a new group from this one's fields in targetApplication (default: this group's
     * application) under newName (default: this group's name), copies roles, and with deepCopy
     * also copies every asset.
     */
    public MediaGroup copy(Transaction xaction, Principal agent, Application targetApplication, String newName, boolean deepCopy) throws PersistenceException {
        Memento<MediaGroup> memento = new Memento<MediaGroup>(this);
        Map<String,Object> state = new HashMap<String,Object>();
        MediaGroup group = null;
        Map<Group,Role> permissions = null;

        if( targetApplication == null ) {
            targetApplication = getApplication();
        }
        if( newName == null ) {
            newName = getName();
        }
        // The name lookup is not limited to an application. On a collision the name becomes "Copy
        // of X", then "Copy of X (2)", "Copy of X (3)" and so on, e.g. with "Photos" and "Copy of
        // Photos" taken the result is "Copy of Photos (2)".
        group = MediaFactory.getInstance().getMediaGroup(newName);
        if( group != null ) {
            int x = 2;

            newName = "Copy of " + newName;
            group = MediaFactory.getInstance().getMediaGroup(newName);
            while( group != null ) {
                String tmp = newName + " (" + x++ + ")";

                group = MediaFactory.getInstance().getMediaGroup(tmp);
                if( group == null ) {
                    newName = tmp;
                }
            }
        }
        state.put(NAME, newName);
        state.put(APPLICATION, targetApplication.getApplicationId());
        // The new name and application are saved into the memento taken from this group, and the
        // full state is read back as the base for the new group.
        memento.save(state);
        state = memento.getState();

        // Id and audit fields are dropped so createMediaGroup assigns them for the new group.
        state.remove(MEDIA_GROUP_ID);
        state.remove(CREATED);
        state.remove(CREATED_BY);
        state.remove(LAST_MODIFIED);
        state.remove(LAST_MODIFIED_BY);
        state.put(META_DATA, getMetaData());
        group = MediaFactory.getInstance().createMediaGroup(xaction, agent, state);
        permissions = new HashMap<Group,Role>();
        // Groups come from the global application's authentication, not from the source or target
        // application.
        Collection<Group> groups = (Collection<Group>) Simplicis.getInstance().getApplication().getAuthentication().getGroups();

        for( Group grp : groups ) {
            // Roles on this group are read from its own application's access control and
            // applied to the copy.
            Role r = getApplication().getAccessControl().getRole(grp, this);

            if( r != null ) {
                permissions.put(grp, r);
            }
        }
        // Roles are written only when at least one group held a role on this group.
        if( permissions.size() > 0 ) {
            targetApplication.getAccessControl().setRoles(group, permissions);
        }
        // Each asset is copied into the new group with the new group's id as a prefix, e.g.
        // "banner.png" copied into group 42 is named "42-banner.png".
        if( deepCopy ) {
            for( Media asset : getMediaAssets() ) {
                String mediaPrefix = group.getMediaGroupId() + "-";

                asset.copy(xaction, agent, group, mediaPrefix + asset.getName());
            }
        }
        return group;
    }

    @Override
    public boolean equals(Object ob) {
        if( ob == null ) return false;
        if( ob == this ) return true;
        if( !getClass().getName().equals(ob.getClass().getName()) ) return false;
        MediaGroup other = (MediaGroup)ob;
        return (getMediaGroupId() == other.getMediaGroupId());
    }

    public int getActiveReferenceCount() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferenceCount(this, true);
    }

    public Collection<Object> getActiveReferences() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferences(this, true);
    }

    public Application getApplication() {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }

    public long getCreated() {
        return created.longValue();
    }

    public Principal getCreatedBy() throws PersistenceException {
        if( createdBy == null ) return null;
        return Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(createdBy);
    }

    public Date getCreatedDate() {
        return new Date(getCreated());
    }

    public Translator<String> getDescription() {
        return description;
    }

    /**
     * Without its own base URL the group uses the system-wide media id root; getNameBaseUrl does
     * the same with the name root.
     */
    public String getIdBaseUrl() {
        if( idBaseUrl == null ) {
            return Simplicis.getInstance().getMediaIdRoot();
        }
        return idBaseUrl;
    }

    public long getLastModified() {
        return lastModified.longValue();
    }

    public Principal getLastModifiedBy() throws PersistenceException {
        if( lastModifiedBy == null ) return null;
        return Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(lastModifiedBy);
    }

    public Date getLastModifiedDate() {
        return new Date(getLastModified());
    }

    public Collection<Media> getMediaAssets() throws PersistenceException {
        return MediaFactory.getInstance().getMediaAssets(this);
    }

    public long getMediaGroupId() {
        return mediaGroupId.longValue();
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Loads the attribute types for this group's id from AttributeDAO on the first call and keeps
     * them for later calls.
     */
    public DataTypeMap getMetaData() throws PersistenceException {
        if( metaData == null ) {
            DataTypeMap tmp = AttributeDAO.getInstance().loadTypes(MediaGroup.class, mediaGroupId.toString());

            metaData = tmp;
        }
        return metaData;
    }

    public String getName() {
        return name;
    }

    public String getNameBaseUrl() {
        if( nameBaseUrl == null ) {
            return Simplicis.getInstance().getMediaNameRoot();
        }
        return nameBaseUrl;
    }

    public int getReferenceCount() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferenceCount(this, false);
    }

    public Collection<Object> getReferences() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferences(this, false);
    }

    public Application getResourceApplication() {
        return getApplication();
    }

    public String getResourceClass() {
        return getClass().getName();
    }

    public String getResourceId() {
        return mediaGroupId.toString();
    }

    /**
     * The parent is a synthetic resource whose id is the media type name, so roles can be set per
     * media type above individual groups; it has no parent of its own.
     */
    public Resource getResourceParent() {
        return new Resource() {

            public Application getResourceApplication() {
                return MediaGroup.this.getApplication();
            }

            public String getResourceClass() {
                return MediaType.class.getName();
            }

            public String getResourceId() {
                return mediaType.name();
            }

            public Resource getResourceParent() {
                return null;
            }
        };
    }

    /**
     * Hashes the same id that equals compares.
     */
    @Override
    public int hashCode() {
        Long hc = new Long(getMediaGroupId());

        return hc.hashCode();
    }

    public boolean isRemoveable() throws PersistenceException {
        return getReferenceCount() < 1;
    }

    /**
     * A missing shared flag counts as not shared.
     */
    public boolean isShared() {
        return (shared != null && shared);
    }

    /**
     * The group stays valid until the first database refresh time seen on the first call; after
     * that it always reports stale.
     */
    public boolean isValidForCache() {
        if( nextSync < 0L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return System.currentTimeMillis() < nextSync;
    }

    public void modify(Transaction xaction, Map<String, Object> state) throws PersistenceException {
        modify(xaction, null, state);
    }

    /**
     * Optimistic check: state must carry TIMESTAMP equal to the lastModified this instance was
     * loaded with; any other value means another change came first, and the call is rejected.
     */
    public void modify(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        Number ts = (Number)state.get(TIMESTAMP);

        if( ts.longValue() != lastModified.longValue() ) {
            throw new DataIntegrityException("Someone modified the media group before you. Please reconcile the changes.");
        }
        MediaFactory.getInstance().modifyMediaGroup(xaction, agent, this, state);
    }

    /**
     * Removal goes to MediaFactory by id; this group's reference count is not checked here.
     */
    public void remove(Transaction xaction, Principal who) throws PersistenceException {
        MediaFactory.getInstance().removeMediaGroup(xaction, who, mediaGroupId.longValue());
    }

    @Override
    public String toString() {
        return (mediaType + "/" + getName());
    }
}
