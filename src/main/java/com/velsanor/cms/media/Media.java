/*
 * Represents one version of a stored media asset and maps it to files under the document root.
 * getLocalUrl builds a path from the media group, content id or key name, version number and
 * scale, getFileName prefixes the document root, and cacheFile and isFileCacheValid have
 * MediaFactory write and refresh those files. Copy, modify, expire and remove build a field map
 * keyed by the constants below and pass it, with a Memento of this asset, to save or
 * MediaFactory.create. Reference counts from ReferenceFactory back isExpireable and isRemoveable,
 * and expire refuses assets with active references.
 */
package com.velsanor.cms.media;

import com.velsanor.cms.Application;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.reference.ReferenceFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dasein.media.MediaType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Media extends ManagedContent<Media> implements Comparable<Media> {

    static private final long serialVersionUID = -6307784703314692139L;
    static private final Logger logger = Logger.getLogger(Media.class);

    /**
     * Field name for retrieving the binary content of this media asset in a data binding
     */
    static public final String CONTENT = "content";
    /**
     * Field name for retrieving the country used to determine the Locale
     */
    static public final String COUNTRY = "country";
    /**
     * Field name for retrieving the description used to document this media asset
     */
    static public final String DESCRIPTION = "description";
    /**
     * Field name for retrieving the file extension of this media
     */
    static public final String EXTENSION = "extension";
    /**
     * Field name for retrieving the height of the media asset
     */
    static public final String HEIGHT = "height";
    /**
     * The field name for the generated field that orders media assets by sequence for managed content
     */
    static public final String INDEX_KEY = "indexKey";
    /**
     * Field name for retrieving the key name of this media asset
     */
    static public final String KEY_NAME = "keyName";
    /**
     * Field name for retrieving the language used as part of the Locale
     */
    static public final String LANGUAGE = "language";
    /**
     * The field for representing the media group holding this media asset
     */
    static public final String MEDIA_GROUP = "mediaGroup";
    /**
     * Field name for retrieving the MIME type of this media
     */
    static public final String MEDIA_TYPE = "mediaType";
    /**
     * Field name for retrieving the name of this media asset
     */
    static public final String NAME = "name";
    /**
     * Field name for retrieving the file size in bytes of this asset
     */
    static public final String SIZE = "size";
    /**
     * Field name for retrieving free-form tags for categorizing the media asset
     */
    static public final String TAGS = "tags";
    /**
     * Field name for retrieving the width of the media asset
     */
    static public final String WIDTH = "width";

    /**
     * Per-instance time of the last file timestamp check in isFileCacheValid. It is transient, so
     * after deserialization it reads 0 rather than -1; the "< 1" test there treats both values as
     * never checked.
     */
    private transient long lastCompile = -1L;

    private String country = null;
    private String description = null;
    private String extension = null;
    private Number height = null;
    private Number indexKey = null;
    private String keyName = null;
    private String language = null;

    /**
     * Holds only the group id; getMediaGroup resolves it through MediaFactory on every call, and
     * getTypeId uses it as this asset's type id.
     */
    private Number mediaGroup = null;
    private MediaType mediaType = null;
    private String name = null;
    private Number size = null;
    private Number width = null;

    /**
     * Writes the file for the named or id path, and for a named request also writes the
     * shared-path copy, so both URL forms serve the same content.
     */
    public void cacheFile(boolean named, boolean versioned, int scale) throws PersistenceException {

        String fname = getFileName(named, versioned, scale);

        MediaFactory.getInstance().cacheFile(this, fname, scale);
        if( named ) {
            fname = getSharedFileName(versioned, scale);
            MediaFactory.getInstance().cacheFile(this, fname, scale);
        }
    }

    /**
     * Creates a new asset from this one's fields and current binary in targetGroup (default: this
     * asset's group) under newName (default: this asset's name), then copies this asset's roles
     * onto it.
     */
    public Media copy(Transaction xaction, Principal agent, MediaGroup targetGroup, String newName) throws PersistenceException {
        Map<String,Object> state = new HashMap<String,Object>();
        Memento<Media> memento = new Memento<Media>(this);
        String fileName = getFileName(false, false, 100);
        MediaType type = getMediaType();
        Map<Group,Role> permissions = null;

        if( targetGroup == null ) {
            targetGroup = getMediaGroup();
        }
        if( newName == null ) {
            newName = getName();
        }
        Application app = targetGroup.getApplication();
        // The name is checked only against assets of the same media type in the target group's
        // application.
        Media asset = MediaFactory.getInstance().getMedia(app, type, newName, true, true);

        // On a collision the name becomes "Copy of X", then "Copy of X (1)", "Copy of X (2)" and
        // so on until MediaFactory finds no match, e.g. with "Logo" and "Copy of Logo" taken the
        // result is "Copy of Logo (1)".
        if( asset != null ) {
            String tmp = "Copy of " + newName;
            int x = 1;

            asset = MediaFactory.getInstance().getMedia(app, type, tmp, true, true);
            while( asset != null ) {
                tmp = "Copy of " + newName + " (" + x++ + ")";
                asset = MediaFactory.getInstance().getMedia(app, type, tmp, true, true);
            }
            newName = tmp;
        }

        state.put("application", app.getApplicationId());
        state.put(NAME, newName);
        state.put(KEY_NAME, MediaFactory.getInstance().getKeyName(newName));
        state.put(MEDIA_GROUP, targetGroup.getMediaGroupId());
        state.put(TAGS, getTags());
        state.put("shared", false);
        state.put("versionNotes", "Copy of " + getName() + " (" + getContentId() + "/" + getVersionId() + ")");
        // The overrides are saved into the memento taken from this asset, and its full state is
        // read back as the starting point for the new asset.
        memento.save(state);
        state = memento.getState();

        // Approval, creation and identity fields are dropped so that create assigns them afresh
        // instead of carrying this asset's ids and history into the copy.
        state.remove("approved");
        state.remove("approvedBy");
        state.remove("created");
        state.remove("createdBy");
        state.remove("contentId");
        state.remove("versionId");
        state.remove("versionNumber");
        state.put("metaData", getMetaData());

        // The binary is first cached at the unnamed, unversioned path at scale 100, and that file
        // is handed to create as the content.
        MediaFactory.getInstance().cacheFile(this, fileName, 100);
        state.put(CONTENT, new File(fileName));
        asset = MediaFactory.getInstance().create(xaction, agent, state);
        permissions = new HashMap<Group,Role>();
        // Groups come from the global application's authentication, while each role is read from
        // this asset's own application; only groups that hold a role here are copied.
        Collection<Group> groups = (Collection<Group>) Simplicis.getInstance().getApplication().getAuthentication().getGroups();

        for( Group group : groups ) {
            Role r = getApplication().getAccessControl().getRole(group, this);

            if( r != null ) {
                permissions.put(group, r);
            }
        }
        if( permissions.size() > 0 ) {
            app.getAccessControl().setRoles(asset, permissions);
        }
        return asset;
    }

    /**
     * Refuses to expire while getActiveReferenceCount is at least one; that count is also forced
     * to 1 when the lookup fails.
     */
    public void expire(Transaction xaction, Principal agent, long timestamp) throws PersistenceException {
        if( !isExpireable() ) {
            throw new DataIntegrityException("You may not expire media assets with active references.");
        }
        HashMap<String, Object> state = new HashMap<String, Object>();

        // With approvals required for this class the asset only moves to EXPIRING, waiting for
        // approval; otherwise it goes straight to EXPIRED.
        if(  !getApplication().isRequiringApprovals(getClass()) ) {
            state.put("contentId", getContentId());
            state.put("state", ContentState.EXPIRED);
        }
        else {
            state.put("contentId", getContentId());
            state.put("state", ContentState.EXPIRING);
        }
        state.put("metaData", getMetaData());
        save(xaction, agent, new Memento<Media>(this), state);
    }

    /**
     * Returns false when the cached file is absent, after creating its parent directories so a
     * following cacheFile can write it. Returns true when the file exists, re-caching it first if
     * it is older than this asset.
     */
    public boolean isFileCacheValid(boolean named, boolean versioned, int scale) throws PersistenceException {
        logger.debug("enter - isFileCacheValid(boolean, boolean, int)");
        try {
            String fname = getFileName(named, versioned, scale);
            File f = new File(fname);

            if( logger.isDebugEnabled() ) {
                logger.debug("Checking file cache validity: " + fname);
            }
            if( !f.exists() ) {
                logger.debug("No file in cache.");

                String loc = getLocalUrl(named, versioned, scale);

                // Dropping the leading slash keeps split from producing an empty first segment,
                // e.g. "/a/b/x.jpg" gives a, b, x.jpg rather than "", a, b, x.jpg.
                if( loc.startsWith("/") && !loc.equals("/") ) {
                    loc = loc.substring(1);
                }
                String[] parts = loc.split("/");
                String base = Simplicis.getInstance().getDocumentRoot() + "/";

                // create any missing parent directories of the cached file
                for( String part : parts ) {
                    // The last segment is the file name itself, so only the segments before it
                    // become directories.
                    if( part != parts[parts.length-1] ) {
                        base = base + part;
                        f = new File(base);
                        if( f != null && !f.exists() ) {
                            f.mkdir();
                        }
                        base = base + "/";
                    }
                }
                // False tells the caller the file still has to be written.
                return false;
            }
            else {
                if( logger.isDebugEnabled() ) {
                    logger.debug("Checking: " + named + "/" + versioned + "/" + scale + " against " + f);
                    logger.debug("Last compile: " + new Date(lastCompile));
                    logger.debug("versionID: " + getVersionId());
                }
                // Versioned files are never re-checked. An unversioned file is compared with
                // getLastModified at most once per 60000 ms per instance, e.g. a check at 10:00:00
                // makes calls until 10:01:00 return true without reading the file timestamp.
                if( !versioned ) {
                    if( lastCompile < 1 || System.currentTimeMillis() - lastCompile > 60000L ) {
                        logger.debug("Compile time stale, checking file timestamp.");
                        lastCompile = System.currentTimeMillis();
                        if(  f.lastModified() < getLastModified() ) {
                            logger.debug("Re-caching.");
                            // Both the named path (with its shared copy) and the id path are
                            // rewritten, so either URL form serves the new content; the result is
                            // true because the files are now fresh.
                            cacheFile(true, versioned, scale);
                            cacheFile(false, versioned, scale);
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        finally {
            logger.debug("exit - isFileCacheValid(boolean, boolean, int)");
        }
    }

    /**
     * Any failure counts as one active reference, so isExpireable becomes false rather than
     * allowing expiry on an unknown count.
     */
    public int getActiveReferenceCount() throws PersistenceException {
        try {
            return ReferenceFactory.getInstance().getReferenceCount(this, true);
        }
        catch( Exception e ) {
            e.printStackTrace();
            return 1;
        }
    }

    public Collection<Object> getActiveReferences() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferences(this, true);
    }

    public String getDescription() {
        return description;
    }

    public long getDigitalAssetId() {
        return getContentId();
    }

    public int getEnvironment() {
        return 0;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return getFileName(false, false, 100);
    }

    public String getFileName(int scale) {
        return getFileName(false, false, scale);
    }

    /**
     * Absolute path of the cached file: document root plus the local URL for the same named,
     * versioned and scale arguments.
     */
    public String getFileName(boolean named, boolean versioned, int scale) {
        return Simplicis.getInstance().getDocumentRoot() + getLocalUrl(named, versioned, scale);
    }

    /**
     * Linear scan for the lowest version number; returns null when getVersions is empty.
     */
    @Override
    public Media getFirstVersion() throws PersistenceException {
        Media first = null;

        for( Media v : getVersions() ) {
            if( first == null ) {
                first = v;
            }
            else if( v.getVersionNumber() < first.getVersionNumber() ) {
                first = v;
            }
        }
        return first;
    }

    /**
     * Same scan as getFirstVersion, keeping the highest version number instead.
     */
    @Override
    public ManagedContent<Media> getLastVersion() throws PersistenceException {
        Media last = null;

        for( Media v : getVersions() ) {
            if( last == null ) {
                last = v;
            }
            else if( v.getVersionNumber() > last.getVersionNumber() ) {
                last = v;
            }
        }
        return last;
    }

    /**
     * Unboxes the stored Number, so the height must have been loaded; unlike getIndexKey there is
     * no default for null.
     */
    public int getHeight() {
        return height.intValue();
    }

    public int getIndexKey() {
        // A missing index key sorts as 0.
        if( indexKey == null ) {
            return 0;
        }
        return indexKey.intValue();
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * Uses the global named-URL setting and a versioned path whenever this is not the current
     * version. If isCurrent fails, falls back to the unnamed, unversioned path at scale 100.
     */
    public String getLocalUrl() {
        try {
            return getLocalUrl(Simplicis.getInstance().isUsingNamedMediaUrls(), !isCurrent(), 100);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return getLocalUrl(false, false, 100);
        }
    }

    public String getLocalUrl(int scale) throws PersistenceException {
        return getLocalUrl(Simplicis.getInstance().isUsingNamedMediaUrls(), !isCurrent(), scale);
    }

    /**
     * Chooses one of four MediaFactory locations from the two flags: versioned paths add the
     * version number, and named paths use a key name instead of the content id.
     */
    public String getLocalUrl(boolean named, boolean versioned, int scale) {
        MediaFactory factory = MediaFactory.getInstance();

        try {
            if( versioned ) {
                if( named ) {
                    // A named versioned path uses the key name of the current asset for this
                    // content id, so older versions are found under the current name rather than
                    // their own.
                    Media current = MediaFactory.getInstance().getMedia(getContentId());

                    return factory.getLocation(getMediaGroup(), current.getKeyName(), getExtension(), getVersionNumber(), scale, false);
                }
                else {
                    return factory.getLocation(getMediaGroup(), getContentId(), getExtension(), getVersionNumber(), scale);
                }
            }
            else if( named ) {
                return factory.getLocation(getMediaGroup(), getKeyName(), getExtension(), scale, false);
            }
            else {
                return factory.getLocation(getMediaGroup(), getContentId(), getExtension(), scale);
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            if( named ) {
                return getLocalUrl(false, versioned, scale);
            }
            else {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Returns null when no language is set; the country is optional and only narrows the locale
     * when present.
     */
    public Locale getLocale() {
        if( language == null ) {
            return null;
        }
        if( country == null ) {
            return new Locale(language);
        }
        return new Locale(language, country);
    }

    public MediaGroup getMediaGroup() throws PersistenceException {
        return MediaFactory.getInstance().getMediaGroup(mediaGroup.longValue());
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getName() {
        return name;
    }

    @Override
    public Media getPublishedVersion() throws PersistenceException {
        return MediaFactory.getInstance().getMedia(getContentId());
    }

    public int getReferenceCount() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferenceCount(this, false);
    }

    public Collection<Object> getReferences() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferences(this, false);
    }

    /**
     * Application base URL, chosen by whether this asset is encrypted, followed by the default
     * local URL.
     */
    public String getRemoteUrl() throws PersistenceException {
        StringBuffer tmp = new StringBuffer();

        tmp.append(getApplication().getBaseUrl(isEncrypted()));
        tmp.append(getLocalUrl());
        return tmp.toString();
    }

    /**
     * Access control inherits from the media group; if the group cannot be loaded the superclass
     * parent is used instead.
     */
    @Override
    public Resource getResourceParent() {
        try {
            return getMediaGroup();
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return super.getResourceParent();
        }
    }

    public String getSharedFileName(boolean versioned, int scale) {
        return Simplicis.getInstance().getDocumentRoot() + getSharedLocalUrl(versioned, scale);
    }

    /**
     * Shared location of the file, versioned paths again using the current asset's key name; on
     * failure it falls back to the unnamed local URL.
     */
    public String getSharedLocalUrl(boolean versioned, int scale) {
        MediaFactory factory = MediaFactory.getInstance();

        try {
            if( versioned ) {
                Media current = MediaFactory.getInstance().getMedia(getContentId());

                return factory.getLocation(getMediaGroup(), current.getKeyName(), getExtension(), getVersionNumber(), scale, true);
            }
            else {
                return factory.getLocation(getMediaGroup(), getKeyName(), getExtension(), scale, true);
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return getLocalUrl(false, versioned, scale);
        }
    }

    public long getSize() {
        return size.longValue();
    }

    public String getSizeString() {
        return Simplicis.getSizeString(getSize());
    }

    /**
     * Typed by media group: the type class is MediaGroup and the type id is this asset's group id.
     */
    @Override
    public Class<?> getTypeClass() {
        return MediaGroup.class;
    }

    @Override
    public String getTypeId() {
        return mediaGroup.toString();
    }

    public int getVendor() {
        return getApplication().getVendor();
    }

    /**
     * All stored versions for this content id, collected into a TreeSet and so ordered by Media's
     * natural ordering.
     */
    @Override
    public Collection<Media> getVersions() throws PersistenceException {
        TreeSet<Media> set = new TreeSet<Media>();

        set.addAll(MediaFactory.getInstance().getMediaAssets(getContentId()));
        return set;
    }

    public int getWidth() {
        return width.intValue();
    }

    /**
     * Expiry is blocked by active references only; removal in isRemoveable is blocked by
     * references of any kind.
     */
    @Override
    public boolean isExpireable() throws PersistenceException {
        return getActiveReferenceCount() < 1;
    }

    @Override
    public boolean isRemoveable() throws PersistenceException {
        return getReferenceCount() < 1;
    }

    /**
     * Only the exact lowercase extensions "jpg" and "png" count as scaleable.
     */
    public boolean isScaleable() {
        return (getExtension().equals("jpg") || getExtension().equals("png"));
    }

    public void modify(Transaction xaction, Map<String, Object> state) throws PersistenceException {
        save(xaction, null, new Memento<Media>(this), state);
    }

    /**
     * Saving into a new version needs a binary. When the change brings none and this is not the
     * current content, this version's versioned file at scale 100 is cached and passed on as
     * CONTENT with its length as SIZE.
     */
    @Override
    protected Media modify(Transaction xaction, Principal agent, Memento<Media> memento) throws PersistenceException {
        Map<String,Object> state = memento.getState();

        if( !state.containsKey(CONTENT) && !MediaFactory.getInstance().isCurrentContent(xaction, this) ) {
            String fname = getFileName(false, true, 100);
            File f = new File(fname);

            cacheFile(false, true, 100);
            state.put(CONTENT, f);
            state.put(SIZE, f.length());
        }
        Media newVersion = MediaFactory.getInstance().create(xaction, agent, state);

        // Cached state of this instance is cleared once the new version exists.
        invalidate();
        return newVersion;
    }

    /**
     * Unlike expire, this marks the asset EXPIRED without checking references or approvals and
     * saves with no agent.
     */
    public void remove(Transaction xaction) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();

        state.put("contentId", getContentId());
        state.put("state", ContentState.EXPIRED);
        save(xaction, null, new Memento<Media>(this), state);
    }

    @Override
    public String toString() {
        return (name + " (" + getContentId() + ")");
    }
}
