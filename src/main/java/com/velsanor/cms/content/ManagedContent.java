package com.velsanor.cms.content;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Linkable;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.CachedPermissionResource;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.workflow.handlers.OnContentChange;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.dasein.attributes.AttributeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.CachedItem;

/**
 * ManagedContent abstracts a single versioned content item managed by the CMS.
 */
public abstract class ManagedContent<T extends ManagedContent> extends CachedPermissionResource implements CachedItem, Linkable, Serializable, Comparable<T> {
    public    final static String ACTIVATION     = "activation";
    public    final static String APPLICATION    = "application";
    public    final static String APPROVED       = "approved";
    public    final static String APPROVED_BY    = "approvedBy";
    public    final static String CONTENT_ID     = "contentId";
    public    final static String CREATED        = "created";
    public    final static String CREATED_BY     = "createdBy";
    public    final static String ENCRYPTED      = "encrypted";
    public    final static String EXPIRATION     = "expiration";
    public    final static String META_DATA      = "metaData";
    public    final static String MIME_TYPE      = "mimeType";
    public    final static String SHARED         = "shared";
    public    final static String STATE          = "state";
    public    final static String TAGS           = "tags";
    public    final static String TIMESTAMP      = "timestamp";
    public    final static String VERSION_ID     = "versionId";
    public    final static String VERSION_NOTES  = "versionNotes";
    public    final static String VERSION_NUMBER = "versionNumber";
    
    /**
     * EXPIRING counts as pending because save turns an active item's expiry into EXPIRING while
     * approvals are required.
     */
    static public enum ContentState {
        NEW, PENDING, EXPIRING, ACTIVE, EXPIRED, REJECTED;
        
        public boolean isPending() {
            switch( this ) {
                case PENDING:
                case EXPIRING:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Transient fields are rebuilt after deserialization. A nextSync of -1 means no refresh time
     * has been fetched yet.
     */
    private transient AttributeMap  metaData       = null;
    private transient long          nextSync       = -1L;
    
    private Number    activation     = null;
    private Number    application    = null;
    private Number    approved       = null;
    private String    approvedBy     = null;
    private Number    contentId      = null;
    private Number    created        = null;
    private String    createdBy      = null;
    private Boolean   encrypted      = null;
    private Number    expiration     = null;
    private MimeType  mimeType       = null;
    private Boolean   shared         = null;
    private ContentState state       = null;
    private Number    versionId      = null;
    private String    versionNotes   = null;
    private Number    versionNumber  = null;
    
    /**
     * Orders by content ID, then by version number within the same content item.
     */
    @Override
    public int compareTo(T other) {
        if( other.getContentId() == this.getContentId() ) {
            return (new Integer(this.getVersionNumber())).compareTo(other.getVersionNumber());
        }
        Long myid = new Long(this.getContentId());
        Long yourid = new Long(other.getContentId());
        
        return myid.compareTo(yourid);
    }
    
    @Override
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        // Compares class names, not Class objects, so same-named classes from different class
        // loaders count as equal.
        if( !this.getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        ManagedContent other = (ManagedContent)ob;
        
        // Equality is per version, while hashCode is per content ID, so all versions of one item
        // share a hash.
        return (versionId.longValue() == other.versionId.longValue());
    }
    
    /**
     * Provides the earliest time at which this resource becomes operational.
     * @return the earliest time of this resource's operation or 0
     */
    public long getActivation() { 
        if( activation == null ) {
            return 0L;
        }
        return activation.longValue(); 
    }
    
    /** 
     * Provides the earliest time at which this resource becomes operational
     * as a date object.
     * @return the earliest time of this resource's operation or null
     */
    public Date getActivationDate() {
        if( activation == null ) {
            return null;
        }
        return new Date(getActivation()); 
    }
    
    /**
     * Return the application to which this item belongs.
     * @return the owning application
     */
    final public Application getApplication() {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }

    /**
     * Provides the time at which this resource was approved for use.
     * @return the time of resource approval or 0
     */
    public long getApproved() { 
        if( approved == null ) {
            return 0L;
        }        
        return approved.longValue(); 
    }
    
    /**
     * Provides the individual who approved the resource.
     * @return the identity of the individual who approved the resource
     * @throws PersistenceException an error occurred loading the data for the resource
     */
    public Principal getApprovedBy() throws PersistenceException {
        if( approvedBy == null ) {
            return null;
        }
        return SecurityFactory.getInstance().getPrincipalBySystemId(approvedBy);
    }
    
    /**
     * Provides the time at which this resource was approved for use as
     * a date object.
     * @return the time of resource approval as a date object
     */
    public Date getApprovedDate() { 
        if( approved == null ) {
            return null;
        }
        return new Date(getApproved()); 
    }
    
    public final long getContentId() { return contentId.longValue(); }

    /**
     * Provides the time at which the first version of this content item was created.
     * @return the creation time of the first version of this resource
     */
    final public long getCreated() throws PersistenceException { return getFirstVersion().getLastModified(); }
    
    /**
     * Provides the user who created the item for which this
     * content was generated.
     * @return the user who created the resource
     * @throws PersistenceException an error occurred loading the data for the resource
     */
    final public Principal getCreatedBy() throws PersistenceException { return getFirstVersion().getLastModifiedBy(); }
    
    /**
     * Provides the first version date for this content item as date object.
     * @return the first version date
     */
    public final Date getCreatedDate() throws PersistenceException { return new Date(getCreated()); }

    /**
     * Provides the time at which this resource expires (should not be used) as
     * a long.
     * @return the time at which the resource expires or 0
     */
    public final long getExpiration() {
        if( expiration == null ) {
            return 0L;
        }
        return expiration.longValue(); 
    }
    
    /**
     * Provides the time at which this resource expires (should not be used) as
     * a date object.
     * @return the time at which the resource may no longer be accessed or null
     */
    public final Date getExpirationDate() { 
        if( expiration == null ) {
            return null;
        }
        return new Date(getExpiration()); 
    }
    
    /**
     * Provide the original (first) version of this content
     * @return the original version of this content
     * @throws PersistenceException an error occurred loading the item for this content
     */
    abstract public ManagedContent<T> getFirstVersion() throws PersistenceException;
    
    /**
     * Provide the current (active) version of this content. This version represents the
     * content item currently visible to the user community.
     * @return the current version of this content
     * @throws PersistenceException an error occurred loading the item for this content
     */
    abstract public ManagedContent<T> getLastVersion() throws PersistenceException;
    
    /**
     * Provides the time at which this resource was last modified as a long.
     * @return the last time the resource was modified
     */
    final public long getLastModified() { return created.longValue(); }

    /**
     * Provides the user who last modified the item for which this
     * content was generated.
     * @return the user who last modified the resource
     * @throws PersistenceException an error occurred loading the data for the resource
     */
    public final Principal getLastModifiedBy() throws PersistenceException {
        if( createdBy == null ) {
            return null;
        }
        return Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(createdBy);
    }
    
    /**
     * Provides the time at which this resource was last modified as a date object.
     * @return the time at which the resource was last modified as a date object
     */
    public final Date getLastModifiedDate() { return new Date(getLastModified()); }
    
    /**
     * Loads lazily by class and version ID. The second null check keeps a map set by another
     * thread during the load. invalidate clears it.
     */
    public final AttributeMap getMetaData() throws PersistenceException {
        if( metaData == null ) {
            AttributeMap tmp = AttributeDAO.getInstance().loadAttributes(getClass(), versionId.toString());
            if( metaData == null ) {
                metaData = tmp;
            }
        }
        return metaData;
    }
    
    public MimeType getMimeType() { return mimeType; }
    
    /**
     * Provides the pending version of this resource. Falls back to the published
     * version and then to the most recent expired version.
     * @return the pending version of this resource item
     * @throws PersistenceException an error occurred loading the resource
     */
    public ManagedContent<T> getPendingVersion() throws PersistenceException {
        // Picks the highest-numbered pending version, unless a published version is newer. Without
        // a pending version it takes the published one, then the highest expired one. Returns null
        // when only NEW-free rejected versions exist. Versions 1 ACTIVE, 2 PENDING give 2; 1
        // PENDING, 2 ACTIVE give 2.
        ManagedContent<T> pendingVersion = null;
        ManagedContent<T> published = getPublishedVersion();
        ManagedContent<T> pending = null;
        int vnum = 0;
        
        for( ManagedContent<T> version : getVersions() ) {
            if( version.isPending() && version.getVersionNumber() > vnum ) {
                vnum = version.getVersionNumber();
                pending = version;
            }
        }
        // A pending version older than the published one is stale, so the published one wins.
        if( pending != null && published != null && pending.getVersionNumber() < published.getVersionNumber() ) {
            pendingVersion = published;
        }
        if( pendingVersion == null ) {
            if( pending == null ) {
                if( published == null ) {
                    vnum = 0;
                    for( ManagedContent<T> version : getVersions() ) {
                        if( version.isExpired() && version.getVersionNumber() > vnum ) {
                            vnum = version.getVersionNumber();
                            pending = version;
                        }
                    }
                    pendingVersion = pending;
                }
                else pendingVersion = published;
            }
            else pendingVersion = pending;
        }
        return pendingVersion;
    }
    
    /**
     * Provides the most recent version of the current resource item that is
     * neither pending, rejected nor expired.
     * @return the active version of this resource item
     * @throws PersistenceException an error occurred loading the resource
     */
    public ManagedContent<T> getPublishedVersion() throws PersistenceException {
        // Returns the highest-numbered NEW or ACTIVE version. vnum starts at 0, so only version
        // numbers above 0 are ever chosen.
        ManagedContent<T> pub = null;
        int vnum = 0;
        
        for( ManagedContent<T> version : getVersions() ) {
            if( !version.isPending() && !version.isRejected() && !version.isExpired() && version.getVersionNumber() > vnum ) {
                vnum = version.getVersionNumber();
                pub = version;
            }
        }
        return pub;
    }
        
    /**
     * @return the application to which this resource belongs
     */
    @Override
    public Application getResourceApplication() { return getApplication(); }
    
    /**
     * @return a string value representing this object's resource ID (the content id)
     */
    @Override
    public String getResourceId() { return contentId.toString(); }
    
    /**
     * ManagedContent has no parent resource.
     * @return always null
     */
    @Override
    public Resource getResourceParent() { return null; }
    
    /**
     * @return the current state of the resource
     */
    public final ContentState getState() { return state; }

    /**
     * Transient cache, cleared by tag after a successful save.
     */
    private transient String tags = null;
    
    /**
     * Provides the tags associated with the current managed content.
     * @return the tags associated with the managed content.
     */
    public String getTags() {
        if( tags == null ) {
            // On failure it returns "" without caching, so the next call retries the load.
            try { tags = TagFactory.getInstance().getTags(this).getTags(); }
            catch( PersistenceException e ) { return ""; }
        }
        return tags;
    }
    
    /**
     * Provides the type class associated with this resource
     * @return the type class of this resource
     */
    abstract public Class<?> getTypeClass();
    
    /**
     * Provides the resource type ID for this resource
     * @return the resource type ID for this resource
     */
    abstract public String getTypeId();
    
    /** 
     * @return a unique identifier for this version of this resource
     */
    public long getVersionId() { return versionId.longValue(); }
    
    /**
     * Provides an overview of what has changed in this item (optional)
     * @return a simple overview of changes made
     */
    public String getVersionNotes() { return versionNotes; }
    
    /**
     * @return the index of the version
     */
    public int getVersionNumber() { return versionNumber.intValue(); }
    
    abstract public Collection<T> getVersions() throws PersistenceException;
    
    /**
     * -1 marks "not computed". A real hash of -1 is just recomputed on each call. Content ID 42
     * hashes to 42.
     */
    private transient int hashCode = -1;
    
    @Override
    public int hashCode() {
        if( hashCode == -1 ) {
            hashCode = new Long(contentId.longValue()).hashCode();
        }
        return hashCode;
    }
        
    /**
     * Tags the item as no longer valid.
     */
    public void invalidate() { nextSync = 3000L + System.currentTimeMillis(); metaData = null; }
    
    /**
     * @return true if the content is active
     */
    public boolean isActive() { return state.equals(ContentState.ACTIVE); }
    
    /**
     * @return true if there is no pending version or the pending version awaits approval
     * @throws PersistenceException an error occurred loading the item
     */ 
    public boolean isAwaitingApproval() throws PersistenceException {
        // True when no candidate version exists at all, or when the chosen one is PENDING or
        // EXPIRING.
        ManagedContent<T> v = getPendingVersion();
        
        if( v == null ) {
            return true;
        }
        return v.isPending();
    }
    
    /**
     * A return of true indicates this cached item is safe for Simplicis
     * to cache in memory.
     * @return true unless the content is encrypted
     */
    public boolean isCacheable() { return !isEncrypted(); }
    
    /**
     * @return true if the item is currently active
     * @throws PersistenceException an error occurred loading the item
     */
    public boolean isCurrent() throws PersistenceException {
        ManagedContent<T> pub = getPublishedVersion();
    
        if( pub == null ) {
            return false;
        }
        // Compares version IDs, so only the published version itself is current.
        return (pub.getVersionId() == getVersionId());
    }
    
    public boolean isEncrypted() {
        // A null flag counts as false; the same holds for shared.
        return (encrypted != null && encrypted);
    }
    
    /**
     * @return true if the resource may expire
     * @throws PersistenceException an exception occurred in determining whether the content is expireable
     */
    public boolean isExpireable() throws PersistenceException {
        return true;
    }
    
    /**
     * @return true if the content has expired
     */
    public boolean isExpired() { return getState().equals(ContentState.EXPIRED); }
    
    private transient Boolean guest = null;
    
    /**
     * @return true if the resource is guest readable
     */
    public boolean isGuestReadable() {
        // Computed once under this object's lock, checking READ for a null principal. A
        // DirectoryException returns false without caching, so later calls retry. invalidate never
        // resets it.
        synchronized( this ) {
            if( guest == null ) {
                try { guest = new Boolean(getResourceApplication().getAccessControl().isAllowed(null, Action.READ, this)); }
                catch( DirectoryException e ) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return guest;
    }
    
    /**
     * @return true if the content is awaiting approval
     */
    public boolean isPending() { return getState().isPending(); }
    
    /**
     * @return true if the content has been rejected
     */
    public boolean isRejected() { return getState().equals(ContentState.REJECTED); }
    
    /**
     * @return true if this content item may be deleted
     * @throws PersistenceException an error occurred loading data to determine this information
     */
    public boolean isRemoveable() throws PersistenceException { return true; }
    
    public boolean isShared() { 
        return (shared != null && shared);
    }
    
    /**
     * @return true if the next scheduled database refresh has not yet been reached
     */
    @Override
    public boolean isValidForCache() {
        // The first call adopts the global refresh time. After invalidate the item stays valid for
        // 3000 ms more.
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return ( System.currentTimeMillis() < nextSync );
    }
    
    /**
     * Commit this modification to the database
     * @param xaction the transaction for which this update is being conducted
     * @param agent the agent committing the changes
     * @param memento the memento representing the current state of the object
     * @return a modified instance of the object
     * @throws DataIntegrityException an attempt to modify the item in a way not allowed failed
     * @throws PersistenceException an error occurred committing the data
     */
    abstract protected ManagedContent<T> modify(Transaction xaction, Principal agent, Memento<T> memento) throws PersistenceException;
    
    /**
     * Updates this object with the new property set.
     * @param xaction the current database transaction
     * @param agent the agent making the change
     * @param memento the memento representing the current state of the object
     * @param state the new state of the object
     * @return a modified instance of the object
     * @throws DataIntegrityException the object has been modified ahead of the current modification
     * @throws PersistenceException an error occurred updating the data in the database
     */
    public ManagedContent<T> save(Transaction xaction, Principal agent, Memento<T> memento, Map<String,Object> state) throws PersistenceException {
        // st is the requested state. Later rules may rewrite it, and the timestamp check uses the
        // rewritten value.
        ContentState st = (ContentState)state.get(STATE);
        Number vid = (Number)state.get(VERSION_ID);
        String uid = null;
        int vnum = 1;
        
        Boolean approvals = getApplication().isRequiringApprovals(getClass());
        // Runs before the state rewrites below. An active item that is not expireable cannot be
        // moved to EXPIRED or EXPIRING.
        if( st != null && isActive() && (st.equals(ContentState.EXPIRED) || st.equals(ContentState.EXPIRING)) && !isExpireable() ) {
            throw new DataIntegrityException("Illegal attempt to alter the state of this item.");
        }
        // With approvals, a new version defaults to PENDING with approval fields cleared. st stays
        // null in that case, so the timestamp check below is skipped.
        if( approvals ) {
            if( !state.containsKey(APPROVED) ) {
                state.put(APPROVED, null);
            }
            if( !state.containsKey(APPROVED_BY) ) {
                state.put(APPROVED_BY, null);
            }
            if( !state.containsKey(STATE) ) {
                state.put(STATE, ContentState.PENDING);
            }
            else if( st != null && isActive() && st.equals(ContentState.EXPIRED) ) {
                st = ContentState.EXPIRING;
                state.put(STATE, st);
            }
        }
        else {
            // Without approvals, a missing state means ACTIVE and EXPIRING takes effect at once as
            // EXPIRED.
            if( st == null ) {
                st = ContentState.ACTIVE;
                state.put(STATE, st);
            }
            else if( st.equals(ContentState.EXPIRING) ) {
                st = ContentState.EXPIRED;
                state.put(STATE, st);
            }
            // APPROVED is filled when null, but an explicitly null APPROVED_BY is kept, since only
            // a missing key is filled.
            if( st != null && st.equals(ContentState.ACTIVE) ) {
                if( state.get(APPROVED) == null ) {
                    state.put(APPROVED, System.currentTimeMillis());
                }
                if( !state.containsKey(APPROVED_BY) ) {
                    state.put(APPROVED_BY, agent == null ? null : agent.getSystemId());
                }
            }
        }
        // Optimistic check: the TIMESTAMP sent must equal this version's created time, unless the
        // new state is null, PENDING or EXPIRING. A missing TIMESTAMP is taken from this version.
        Number ts = (Number)state.get(TIMESTAMP);

        if( ts != null ) {
            if( ts.longValue() != created.longValue() && st != null && !st.equals(ContentState.PENDING) && !st.equals(ContentState.EXPIRING) ) {
                throw new DataIntegrityException("Modifications have been made prior to this attempt, try again.");
            }            
        }
        else {
            state.put(TIMESTAMP, created);
        }
        // The new number is one above the highest existing one, and at least 1; versions 1, 2 and
        // 5 give 6.
        for( T v : getVersions() ) {
            if( v.getVersionNumber() >= vnum ) {
                vnum = v.getVersionNumber() + 1;
            }
        }
        state.put(VERSION_NUMBER, vnum);
        if( agent != null ) { uid = agent.getSystemId(); }
        // Set after the timestamp check, so that check saw this version's old created time.
        state.put(CREATED, System.currentTimeMillis());
        state.put(CREATED_BY, uid);
        // Drawn from a sequence named by class name plus ".versionId", such as
        // "com.x.Article.versionId", unless supplied.
        if( vid == null ) {
            state.put(VERSION_ID, vid = Sequencer.getInstance(getClass().getName() + "." + VERSION_ID).next());
        }
        // The memento must hold the complete state before modify builds the new version from it.
        memento.save(state);
        
        ManagedContent<T> newVersion = modify(xaction, agent, memento);

        // Handlers receive the new version, not this one.
        HandlerFactory.getInstance().exec(OnContentChange.class, "onUpdate", agent, newVersion);
        return newVersion;
    }
    
    /**
     * Adds new tags to a content resource. If you want to override the already existing
     * tags, use tag(String,true)
     * @param newtags the tags to be associated with this content
     * @throws PersistenceException an error occurred saving the data
     */
    public void tag(String newtags) throws PersistenceException {
        tag(newtags, false);
    }

    /**
     * Updates the tags associated with this content. You may either add the tags
     * to the existing tag structure or replace the existing tags with new tags.
     * @param newtags the new tag structure
     * @param replace true overwrites the existing tags, while false adds these tags
     * @throws PersistenceException an error occurred saving the tags
     */
    public void tag(String newtags, boolean replace) throws PersistenceException {
        // Append mode puts the new tags before the existing ones: "a" with "b,c" gives "a,b,c",
        // and with no tags gives "a,". An unrecoverable tag error reaches the caller as its cause.
        // Any other PersistenceException reaches the caller as is and leaves the cached tags as
        // they were.
        if( !replace ) {
            newtags = newtags + "," + TagFactory.getInstance().getTags(this).getTags();
        }
        Transaction xaction = Transaction.getInstance();
        try {
            TagFactory.getInstance().saveTags(xaction, this, newtags);
            xaction.commit();
            // Cleared only after commit, so the next getTags reloads the saved tags.
            tags = null;
        }
        catch( TagFactory.UnrecoverableTagException e ) {
            throw (PersistenceException)e.getCause();
        }
        catch( PersistenceException e ) { throw e; }
        finally { xaction.rollback(); }
    }
}
