/*
 * Stores and retrieves media assets, the pointer from each content id to its published version,
 * and media groups, through three PersistentFactory instances wired up in the private constructor.
 * The nested Loader, Creator, Updater and Deleter subclasses name the criteria each lookup or
 * write uses. A Media row exists for every version, keyed by versionId and grouped by contentId,
 * while one MediaVersion row per content id names the published version. create, approve, revert,
 * flatten and the remove methods keep those rows in step and move binary content between versions
 * through DAO executions in the caller's Transaction. Most reads go through the MediaVersion
 * pointer to reach the published Media, and helper methods also scale images to disk, extract PDF
 * text, build file locations and search by tags or a full-text index.
 */
package com.velsanor.cms.media;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.media.dao.ChangeContentVersion;
import com.velsanor.cms.media.dao.CopyContent;
import com.velsanor.cms.media.dao.CreateContent;
import com.velsanor.cms.media.dao.FindMediaAssetsByGroup;
import com.velsanor.cms.media.dao.LoadContent;
import com.velsanor.cms.media.dao.RemoveContent;
import com.velsanor.cms.media.dao.RemoveSpecificVersion;
import com.velsanor.cms.media.dao.ResetVersionNumber;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.workflow.handlers.OnContentChange;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.attributes.DataTypeMap;
import org.dasein.media.MediaType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Execution;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.persist.jdbc.AutomatedSql;
import org.dasein.persist.jdbc.Creator;
import org.dasein.persist.jdbc.Deleter;
import org.dasein.persist.jdbc.Loader;
import org.dasein.persist.jdbc.Updater;
import org.dasein.util.CachedItem;
import org.dasein.util.GenericSorter;
import org.dasein.util.Translator;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

/**
 * Singleton façade over media persistence; every method goes through the static instance returned
 * by getInstance, so the three persistent factories below are shared by all callers.
 */
public class MediaFactory {
    static private final Logger logger = Logger.getLogger(MediaFactory.class);
    
    static public final String LISTING = "listing";
    
    /**
     * Persisted pointer from a content id (mediaId) to the versionId currently published, plus
     * copies of the name, application and shared/active flags. It implements CachedItem, so the
     * cache keeps an instance only while isValidForCache returns true.
     */
    static public class MediaVersion implements CachedItem {
        /**
         * Property names of this class; the same strings are used as literal keys when create,
         * approve and revert fill the state maps passed to mediaVersions.
         */
        static public final String ACTIVE      = "active";
        static public final String APPLICATION = "application";
        static public final String MEDIA_ID    = "mediaId";
        static public final String NAME        = "name";
        static public final String SHARED      = "shared";
        static public final String VERSION_ID  = "versionId";
        
        /**
         * Boxed fields stay null until loaded; isActive and isShared treat null as false, and the
         * long getters need a loaded value or they throw a NullPointerException on unboxing.
         */
        private Boolean active      = null;
        private Number  application = null;
        private Number  mediaId     = null;
        private String  name        = null;
        private Boolean shared = null;
        private Number  versionId   = null;

        /**
         * Looks the application up by id on every call instead of holding a reference to it.
         */
        public Application getApplication() { return ApplicationFactory.getInstance().getApplication(application.longValue()); }
        
        /**
         * Resolves the pointer by loading the Media row whose versionId this record names, so the
         * result is the published version of the content.
         */
        public Media getMedia() throws PersistenceException {
            return getInstance().getMediaByVersion(versionId.longValue());
        }
        
        public long getMediaId() { return mediaId.longValue(); }
        
        public String getName() { return name; }
        
        public long getVersionId() { return versionId.longValue(); }
        
        /**
         * Cache expiry in epoch milliseconds; -1 means not set yet. It is transient, so it is
         * never stored with the record.
         */
        private transient long nextSync = -1L;
        
        /**
         * Does not expire the entry at once; it stays valid for 3000 ms more, e.g. a call at time
         * 10000 keeps it cached until 13000.
         */
        public void invalidate() { nextSync = 3000L + System.currentTimeMillis(); }
        
        public boolean isActive() { 
            return (active != null && active);
        }
        
        public boolean isShared() {
            return (shared != null && shared);
        }
        
        /**
         * On first use the expiry is taken from the application's next database refresh time;
         * after that, the entry is valid while the clock is before nextSync.
         */
        public boolean isValidForCache() {
            if( nextSync == -1L ) {
                nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
            }
            return (System.currentTimeMillis() < nextSync);
        }
        
        /**
         * Renders as "contentId:versionId", e.g. "42:1007".
         */
        public String toString() {
            return mediaId + ":" + versionId;
        }
    }
    
    /**
     * Loader with no criteria, so running it returns every MediaVersion row; getMediaVersions uses
     * it this way.
     */
    static public class LoadMediaVersion extends Loader {
        public LoadMediaVersion() {
            setTarget(MediaVersion.class);
        }
    }
    
    /**
     * Registered as the singleton lookup on mediaId, which getMediaVersion uses for every content
     * id it resolves.
     */
    static public class FindMediaVersionById extends LoadMediaVersion {
        public FindMediaVersionById() {
            setCriteria("mediaId");
        }
    }
    
    /**
     * Insert, update and delete for pointer rows; the update and delete both match on mediaId, so
     * each affects the single pointer of one content id.
     */
    static public class CreateMediaVersion extends Creator {
        public CreateMediaVersion() {
            setTarget(MediaVersion.class);
        }
    }
    
    static public class UpdateMediaVersion extends Updater {
        public UpdateMediaVersion() {
            setTarget(MediaVersion.class);
            setCriteria("mediaId");
        }
    }
    
    static public class DeleteMediaVersion extends Deleter {
        public DeleteMediaVersion() {
            setTarget(MediaVersion.class);
            setCriteria("mediaId");
        }
    }
    
    /**
     * Base loader for Media rows; the subclasses below only add the criteria columns.
     */
    static public class LoadMediaAssets extends Loader {
        public LoadMediaAssets() {
            setTarget(Media.class);
        }
    }

    /**
     * Matches on both media type and normalized key name; getMedia(Application, MediaType, String,
     * boolean, boolean) fills both keys.
     */
    static public class FindMediaByName extends LoadMediaAssets {
        public FindMediaByName() {
            setCriteria("mediaType", "keyName");
        }
    }
    
    static public class FindMediaByVersionId extends LoadMediaAssets {
        public FindMediaByVersionId() {
            setCriteria("versionId");
        }
    }
    
    /**
     * Finds the one row of a content id with a given version number, used by
     * getMediaByVersion(long, int).
     */
    static public class FindMediaByVersionNumber extends LoadMediaAssets {
        public FindMediaByVersionNumber() {
            setCriteria("contentId", "versionNumber");
        }
    }
    
    /**
     * Returns every version row of one content id; registered as the contentId search behind
     * getMediaAssets(long).
     */
    static public class FindMediaAssetsById extends LoadMediaAssets {
        public FindMediaAssetsById() {
            setCriteria("contentId");
        }
    }
    
    static public class FindMediaAssetsByType extends LoadMediaAssets {
        public FindMediaAssetsByType() {
            setCriteria("mediaType");
        }
    }
    
    static public class CreateMedia extends Creator {
        public CreateMedia() {
            setTarget(Media.class);
        }
    }

    /**
     * Deletes by contentId, so one execution removes every version row of a content item at once.
     */
    static public class DeleteMedia extends Deleter {
        public DeleteMedia() {
            setTarget(Media.class);
            setCriteria("contentId");
        }
    }
    
    /**
     * ORs a LIKE test on name and description; search() supplies both patterns wrapped in %
     * wildcards.
     */
    static public class SearchMedia extends LoadMediaAssets {
        public SearchMedia() {
            setCriteria(Join.OR, 
                new Criterion("name", Operator.LIKE), 
                new Criterion("description", Operator.LIKE)
            );
        }
    }
    
    /**
     * With no criteria this loads every media group; getMediaGroups() passes an empty map to it.
     */
    static public class LoadMediaGroups extends Loader {
        public LoadMediaGroups() {
            setTarget(MediaGroup.class);
        }
        
    }
    
    static public class FindMediaGroupById extends LoadMediaGroups {
        public FindMediaGroupById() {
            setCriteria("mediaGroupId");
        }
    }
    
    static public class FindMediaGroupByName extends LoadMediaGroups {
        public FindMediaGroupByName() {
            setCriteria("name");
        }
    }

    static public class FindMediaGroupsByApplication extends LoadMediaGroups {
        public FindMediaGroupsByApplication() {
            setCriteria("application");
        }
    }
    
    static public class FindMediaGroupsByType extends LoadMediaGroups {
        public FindMediaGroupsByType() {
            setCriteria("mediaType");
        }
    }
    
    static public class FindMediaGroupsByAppAndType extends LoadMediaGroups {
        public FindMediaGroupsByAppAndType() {
            setCriteria("application", "mediaType");
        }
    }
    
    static public class CreateMediaGroup extends Creator {
        public CreateMediaGroup() {
            setTarget(MediaGroup.class);
        }
    }
    
    static public class DeleteMediaGroup extends Deleter {
        public DeleteMediaGroup() {
            setTarget(MediaGroup.class);
            setCriteria("mediaGroupId");
        }
    }
    
    /**
     * Matches on both mediaGroupId and timestamp, so an update changes only a row whose timestamp
     * also equals the value in the state.
     */
    static public class UpdateMediaGroup extends Updater {
        public UpdateMediaGroup() {
            setTarget(MediaGroup.class);
            setCriteria("mediaGroupId", "timestamp");
        }
    }
    
    /**
     * Keeps a group's translatable description in translation storage keyed by the group id,
     * outside the group row. The groups factory calls these hooks around its create, load, update
     * and remove, passing the group's state map.
     */
    static public class MediaGroupDependency implements PersistentFactory.DependencyManager<MediaGroup> {
        private PersistentFactory<MediaGroup> factory = null;
        
        public MediaGroupDependency(PersistentFactory<MediaGroup> f) {
            factory = f;
        }
        
        @Override
        public void createDependencies(Transaction xaction, Map<String,Object> state) throws PersistenceException {
            // The description is expected as a Translator<String> under "description", and the id
            // must already be in the map, as createMediaGroup ensures.
            Translator<String> desc = (Translator<String>)state.get("description");
            Number id = (Number)state.get("mediaGroupId");
            
            factory.saveTranslation(xaction, id.toString(), "description", desc);
        }

        /**
         * Runs in its own transaction because loading gets no transaction from the factory; the
         * rollback in finally ends the transaction even when loadTranslations throws before the
         * commit.
         */
        @Override
        public void loadDependencies(Map<String,Object> state) throws PersistenceException {
            Number id = (Number)state.get("mediaGroupId");
            Transaction xaction = Transaction.getInstance();
            
            try {
                state.putAll( factory.loadTranslations(xaction, id.toString()) );
                xaction.commit();
            }
            finally {
                xaction.rollback();
            }
        }
        
        @Override
        public void removeDependencies(Transaction xaction, Map<String,Object> state) throws PersistenceException {
            Number id = (Number)state.get("mediaGroupId");
            
            factory.removeTranslations(xaction, id.toString());
        }


        /**
         * Deletes all translations for the group and then writes back only the description, so the
         * stored set always equals the current description.
         */
        @Override
        public void updateDependencies(Transaction xaction, MediaGroup g, Map<String,Object> state) throws PersistenceException {
            Translator<String> desc = (Translator<String>)state.get("description");
            Number id = (Number)state.get("mediaGroupId");

            factory.removeTranslations(xaction, id.toString());
            factory.saveTranslation(xaction, id.toString(), "description", desc);
        }        
    }
    
    /**
     * Inserts one full-text index row for a content id; the SQL is built once and held in a static
     * field shared by all instances.
     */
    static public class CreateMediaIndex extends Creator {
        static private String sql = null;
        
        @Override
        public String getStatement() throws SQLException {
            if( sql == null ) {
                sql = "INSERT INTO media_search (content_id, name, tags, description, attributes, content) VALUES (?, ?, ?, ?, ?, ?)";
            }
            return sql;
        }

        /**
         * Binds the six map entries in column order; "contentId" must be present, since it is
         * unboxed with longValue.
         */
        @Override
        public void prepare(Map<String,Object> map) throws SQLException {
            Number mediaId     = (Number)map.get("contentId");
            String name        = (String)map.get("name");
            String tags        = (String)map.get("tags");
            String desc        = (String)map.get("description");
            String attr        = (String)map.get("attributes");
            String content     = (String)map.get("content");
            
            statement.setLong(1, mediaId.longValue());
            statement.setString(2, name);
            statement.setString(3, tags);
            statement.setString(4, desc);
            statement.setString(5, attr);
            statement.setString(6, content);
        }
    }
    
    /**
     * Full-text search over media_search using MySQL MATCH ... AGAINST: the same keyword string
     * scores rows in natural-language mode and filters them in boolean mode, and results are
     * ordered by descending score.
     */
    static public class SearchMediaIndex extends Execution {
        static private String sql = null;
        
        @Override
        public synchronized String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(" SELECT DISTINCT(content_id), MATCH (name, tags, description, attributes, content) AGAINST (?) AS score ");
                sb.append("   FROM media_search ");
                sb.append("  WHERE MATCH (name, tags, description, attributes, content) AGAINST (? IN BOOLEAN MODE) ORDER BY score DESC");
                sql = sb.toString();
            }
            return sql;
        }

        /**
         * The keywords are bound twice because the query names the AGAINST placeholder in both the
         * score and the WHERE clause.
         */
        public void prepare(Map<String, Object> map) throws SQLException {
            String kw   = (String)map.get("keywords");
            
            statement.setString(1, kw);
            statement.setString(2, kw);
        }
        
        /**
         * Turns each matching content id into its published Media through getMedia; getMedia
         * returns null when a content id has no pointer row, so the list can hold nulls.
         */
        @Override
        public Map<String,Object> run(Transaction xaction, Map<String, Object> state) throws SQLException, PersistenceException {
            prepare(state);
            Map<String,Object> resultsHash = new HashMap<String,Object>();
            ArrayList<Media> results = new ArrayList<Media>();
            ResultSet resultSet = statement.executeQuery();
            MediaFactory mf = MediaFactory.getInstance();
            while( resultSet.next() )  {
                long mediaId = resultSet.getLong(1);
                results.add(mf.getMedia(mediaId));
            }
            resultsHash.put("results", results);
            return resultsHash;
        }
    }
    
    /**
     * Removes every index row for one content id, taken from the "contentId" key.
     */
    static public class DeleteMediaIndex extends Deleter {
        static private String sql = null;
        
        @Override
        public String getStatement() throws SQLException {
            if( sql == null ) {
                sql = "DELETE FROM media_search where content_id = ?";
            }
            return sql;
        }

        @Override
        public void prepare(Map<String, Object> map) throws SQLException {
            Number mediaId     = (Number)map.get("contentId");

            statement.setLong(1, mediaId.longValue());
        }
    }

    /**
     * Built eagerly when the class loads, so the constructor's registrations are in place before
     * any call to getInstance.
     */
    static private final MediaFactory factory = new MediaFactory();
    static public MediaFactory getInstance() { return factory; }
    
    private PersistentFactory<MediaGroup> groups        = null;
    private PersistentFactory<Media>      media         = null;
    private PersistentFactory<MediaVersion> mediaVersions = null;
    
    /**
     * Registers each factory's lookups: singletons for unique keys, searches for collections, plus
     * create, update and remove classes. Media rows get no update or remove class here; their
     * removal goes through DeleteMedia and the content DAOs executed in removeMedia, flatten and
     * removeVersion.
     */
    private MediaFactory() {
        groups = new PersistentFactory<MediaGroup>(MediaGroup.class, "mediaGroupId", "name");
        media = new PersistentFactory<Media>(Media.class, "versionId");
        mediaVersions = new PersistentFactory<MediaVersion>(MediaVersion.class, "mediaId");

        groups.addSingleton("mediaGroupId", FindMediaGroupById.class);
        groups.addSingleton("name", FindMediaGroupByName.class);
        groups.addSearch("mediaType", FindMediaGroupsByType.class);
        groups.addSearch("application", FindMediaGroupsByApplication.class);
        groups.setCreate(CreateMediaGroup.class);
        groups.setRemove(DeleteMediaGroup.class);
        groups.setUpdate(UpdateMediaGroup.class);
        groups.setDependency(new MediaGroupDependency(groups));
        
        media.addSingleton("versionId", FindMediaByVersionId.class);
        media.addSearch("contentId", FindMediaAssetsById.class);
        media.setCreate(CreateMedia.class);
        media.addSearch("mediaGroup", FindMediaAssetsByGroup.class);
        media.addSearch("mediaType", FindMediaAssetsByType.class);
        
        mediaVersions.addSingleton("mediaId", FindMediaVersionById.class);
        mediaVersions.setCreate(CreateMediaVersion.class);
        mediaVersions.setUpdate(UpdateMediaVersion.class);
        mediaVersions.setRemove(DeleteMediaVersion.class);
    }
    
    /**
     * Writes the asset's binary to the file fname. At scale 100, or for an asset that cannot be
     * scaled, the stored bytes are copied as they are. Otherwise the bytes go to a temp file, are
     * decoded, resized to scale percent of the stored height and re-encoded through a pipe by a
     * background thread, which writes over the temp file and then renames it to fname. getContent
     * supplies the bytes, falling back to an earlier version's content when this version has none.
     */
    public void cacheFile(Media asset, String fname, int scale) throws PersistenceException {
        try {
            if( scale == 100 || !asset.isScaleable()) {
                File tmp = null;
                Transaction xaction = Transaction.getInstance();
                
                try {
                    InputStream in = getContent(xaction, asset);
                    tmp = new File(fname);
                    MediaFactory.this.media.write(tmp, in);
                    xaction.commit();
                }
                finally {
                    xaction.rollback();
                }
            }
            else {
                // The temp file is marked for deletion at JVM exit, so a copy left behind when the
                // rename fails does not stay on disk.
                File file = File.createTempFile("xform", ".cmm");
                final File ff = file;
                final String tfile = fname;
                Transaction xaction = Transaction.getInstance();
                
                file.deleteOnExit();
                // The copy runs in its own transaction; the rollback in finally ends it when
                // getContent or the write throws before the commit.
                try {
                    InputStream in = getContent(xaction, asset);
                    
                    media.write(file, in);
                    xaction.commit();
                }
                finally {
                    xaction.rollback();
                }
                
                // Create a piped output stream that will be used to stream the output to the file system
                PipedOutputStream out = new PipedOutputStream();
                
                // Read the original image from the filesystem
                BufferedImage original = ImageIO.read(file); 
                // Create a new image with the transformation
                Image tmp = original.getScaledInstance(-1, asset.getHeight()*scale/100, Image.SCALE_DEFAULT);
                // The scaled copy keeps its aspect ratio (a negative width in getScaledInstance)
                // and takes its height from integer arithmetic on the stored height, e.g. height
                // 480 at scale 50 gives 240 and at scale 33 gives 158.
                int type;
                
                // An alpha channel is kept only for PNG images that have one; every other format
                // is redrawn as opaque RGB.
                if( asset.getExtension().equalsIgnoreCase("png") && hasAlpha(original) ) {
                    type = BufferedImage.TYPE_INT_ARGB;
                }
                else {
                    type = BufferedImage.TYPE_INT_RGB;                
                }
                // getScaledInstance returns a plain Image, so it is drawn into a BufferedImage,
                // which ImageIO.write can encode.
                BufferedImage img = new BufferedImage(tmp.getWidth(null), tmp.getHeight(null), type);
                Graphics2D g = img.createGraphics();
                
                g.drawImage(tmp, null, null);
                int height = img.getHeight(null);
                int width = img.getWidth(null);
                
                // Start the thread that will stream the transformed image to the file system
                final PipedInputStream pin = new PipedInputStream();
                
                // The pipe is connected before the reader thread starts. Reading runs on its own
                // thread because a piped stream written and read by one thread can block forever
                // once the pipe buffer fills.
                out.connect(pin);
                // The reader overwrites the temp file, whose original bytes are already decoded in
                // memory, and only then renames it to the target. An IOException there is printed,
                // not reported to the caller.
                Thread t = new Thread() {
                    public void run() {
                        try {
                            media.write(ff, pin);
                            ff.renameTo(new File(tfile));
                        }
                        catch( IOException e ) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();
                // Transform the image
                ImageIO.write(img, asset.getExtension(), out);
                out.flush();
                out.close();
            }
        }
        catch( IOException e ) {
            e.printStackTrace();
            throw new PersistenceException(e.getMessage());
        }
    }
    
    /**
     * Grabs just the pixel at (0,0) to reach the image's color model and reports whether that
     * model has alpha; an interrupted grab counts as no alpha.
     */
    static public boolean hasAlpha(Image image) {
        // Use a pixel grabber to retrieve the image's color model from a single pixel
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try {
            pg.grabPixels();
        } 
        catch (InterruptedException e) {
            return false;
        }
        
        // Get the image's color model
        return pg.getColorModel().hasAlpha();
    }
    
    /**
     * Moves a pending version to ACTIVE, or to EXPIRED when it was EXPIRING, and records the
     * approval time and the approver. It then points the content's MediaVersion at this version:
     * it creates the pointer when published is null and updates it when the published version
     * number is not above this one. Approving an older version leaves the pointer alone, e.g. with
     * v3 published, approving v2 changes only v2's state.
     */
    public void approve(Transaction xaction, Principal agent, long when, Media published, Media asset) throws PersistenceException {
        Map<String,Object> state = new HashMap<String,Object>();
        // The change map goes through the memento. getState returns the merged state that
        // media.update persists, and load applies it back to the in-memory asset.
        Memento<Media> memento = new Memento<Media>(asset);
        
        if( !asset.isPending() ) {
            throw new DataIntegrityException("You can reject only changes that are pending.");
        }
        state.put("approved", when);
        if( agent != null ) {
            state.put("approvedBy", agent.getSystemId());
        }
        if( asset.getState().equals(ManagedContent.ContentState.EXPIRING) ) {
            state.put("state", ManagedContent.ContentState.EXPIRED);
        }
        else {
            state.put("state", ManagedContent.ContentState.ACTIVE);
        }
        memento.save(state);
        state = memento.getState();
        media.update(xaction, asset, state);
        memento.load(state);
        // Drops the asset's cached copy so later reads see the new state.
        asset.invalidate();
        if( published == null ) {
            state.clear();
            state.put("active", true);
            state.put("shared", asset.isShared());
            state.put("application", asset.getApplication().getApplicationId());
            state.put("mediaId", asset.getContentId());
            state.put("name", asset.getKeyName());
            state.put("versionId", asset.getVersionId());
            mediaVersions.create(xaction, state);
        }
        else if( published.getVersionNumber() <= asset.getVersionNumber() ) {
            // Updates the existing pointer row in place, so the pointer for this content id is
            // rewritten rather than duplicated.
            MediaVersion version = getMediaVersion(asset.getContentId());
            
            state.clear();
            state.put("active", true);
            state.put("shared", asset.isShared());
            state.put("application", asset.getApplication().getApplicationId());
            state.put("mediaId", asset.getContentId());
            state.put("name", asset.getKeyName());
            state.put("versionId", asset.getVersionId());
            mediaVersions.update(xaction, version, state);
        }
        // The pointer may have just changed, so its cache entry is set to expire.
        MediaVersion m = getMediaVersion(asset.getContentId());
        
        if( m != null ) {
            m.invalidate();
        }
    }
    
    /**
     * Same as the three-argument create with no agent, so no createdBy is set.
     */
    public Media create(Transaction xaction, Map<String,Object> state) throws PersistenceException {
        return create(xaction, null, state);
    }
    
    /**
     * Creates one Media version row from the state map and keeps the content's pointer in step. It
     * first fills any missing keys: content id, indexKey, versionId, keyName, versionNumber,
     * creator, creation time and application. It then inserts the row, creates or updates the
     * MediaVersion pointer, stores content and metadata, fires onCreate for new content ids and
     * applies tags. The caller's map is modified in place.
     */
    public Media create(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        logger.debug("enter - create(Transaction,Principal,Map)");
        try {
            ManagedContent.ContentState st = (ManagedContent.ContentState)state.get("state");
            String tags = (String)state.get("tags");
            Number id = (Number)state.get("contentId");

            // isNew is decided before an id is generated, so a caller that supplies contentId is
            // adding a version to existing content.
            boolean isNew = (id == null);
            Number vnum = (Number)state.get("versionNumber");
            AttributeMap meta = null;
            
            if( id == null ) {
                id = generateMediaId();
                state.put("contentId", id);
            }
            // millis % 99 ranges over 0 to 98, so the +1 gives 1 to 99, e.g. 12345 % 99 = 69 gives
            // 70; the clamps below never change that value. A supplied indexKey outside 1 to 99 is
            // replaced with 0.
            if( state.get("indexKey") == null ) {
                int pidx = ((int)(System.currentTimeMillis() % 99)) + 1;
                if( pidx < 1 ) {
                    pidx = 1;
                }
                else if( pidx > 100 ) {
                    pidx = 99;
                }
                state.put("indexKey", pidx);
            }
            else {
                Number num = (Number)state.get("indexKey");
                if( num.intValue() < 1 || num.intValue() > 99 ) {
                    state.put("indexKey", 0);
                }
            }
            // New version ids come from the Sequencer named after the Media class plus
            // ".versionId", the same sequence revert draws from.
            Number vid = (Number)state.get("versionId");
            if( vid == null ) {
                Sequencer seq = Sequencer.getInstance(Media.class.getName() + "." + "versionId");
                
                vid = seq.next();
                state.put("versionId", vid);
            }
            // Without a keyName, one is derived from "name" by getKeyName, which needs name to be
            // non-null.
            String str = (String)state.get("keyName");
            if( str == null ) {
                str = getKeyName((String)state.get("name"));
                state.put("keyName", str);
            }
            // The pointer row built from this same map later needs mediaId equal to the content
            // id.
            state.put("mediaId", id);
            if( vnum == null ) {
                vnum = 1;
                state.put("versionNumber", vnum);
            }
            if(agent != null) {
                String uid = agent.getSystemId();

                state.put("createdBy", uid);            
            }
            if( !state.containsKey("created") ) {
                state.put("created", System.currentTimeMillis());
            }
            // Falls back to the default application; the application's settings then decide
            // whether this version needs approval.
            if( !state.containsKey("application") ) {
                state.put("application", Simplicis.getInstance().getDefaultApplication().getApplicationId());
            }
            Number applicationId = (Number)state.get("application");
            Application app = ApplicationFactory.getInstance().getApplication(applicationId.longValue());
            // st decides the pointer and the active flag. When approvals are required the "state"
            // entry in the map is set to pending; otherwise it reaches media.create as given.
            boolean approvals = app.isRequiringApprovals(Media.class);

            if( approvals ) {
                st = ManagedContent.ContentState.PENDING;
                state.put("state", st);
            }
            else {
                st = ManagedContent.ContentState.ACTIVE;
            }
            // Metadata can arrive as an AttributeMap or as any map, which is wrapped; a null value
            // under the key stores nothing.
            if( state.containsKey("metaData") ) {
                Map<String,Object> md = (Map<String,Object>)state.get("metaData");

                if( md != null ) {
                    if( md instanceof AttributeMap ) {
                        meta = (AttributeMap)md;
                    }
                    else {
                        meta = new AttributeMap(md);
                    }
                }
            }
            Media asset = media.create(xaction, state);
            
            // The same map is reused for the pointer row, filled from the created asset. The
            // pointer is marked active only when no approval is required.
            state.put("active", st.equals(ManagedContent.ContentState.ACTIVE));
            state.put("shared", asset.isShared());
            state.put("application", asset.getApplication().getApplicationId());
            state.put("mediaId", asset.getContentId());
            state.put("name", asset.getKeyName());
            state.put("versionId", asset.getVersionId());
            // Pointer rules: a later version that needs no approval updates the existing pointer.
            // Version 1 always creates one, inactive while pending. A later pending version leaves
            // the pointer alone until approve moves it. E.g. v1 pending creates an inactive
            // pointer, v3 active repoints to v3, and v3 pending does nothing here.
            if( vnum.intValue() > 1 && !st.isPending() ) {
                MediaVersion version = getMediaVersion(id.longValue());
                Memento<MediaVersion> m = new Memento<MediaVersion>(version);
            
                m.save(state);
                state = m.getState();
                mediaVersions.update(xaction, version, state);
                m.load(state);
            }
            else if( !st.isPending() || (vnum.intValue() == 1 && st.isPending()) ) {
                mediaVersions.create(xaction, state);
            }
            // Binary content is stored only when the map carries it; revert strips "content" and
            // copies the bytes separately.
            if(state.containsKey("content")) {
                xaction.execute(CreateContent.class, state);
            }
            // Attributes are stored under the asset's media group id and this version's id, so
            // asset.getMediaGroup() must resolve.
            if( meta != null ) {
            	AttributeDAO.getInstance().saveAttributes(xaction, MediaGroup.class, String.valueOf(asset.getMediaGroup().getMediaGroupId()), Media.class, String.valueOf(asset.getVersionId()), meta);
            }
            // onCreate fires once per content id, not for each new version.
            if(isNew) {
                HandlerFactory.getInstance().exec(OnContentChange.class, "onCreate", agent, asset);
            }
            // A tagging failure is printed and swallowed, so the created asset is still returned.
            if(tags!=null) {
                try {
                    asset.tag(tags, true);
                }
                catch(PersistenceException e) {
                    e.printStackTrace();
                }
            }
            // Adding a version may have repointed existing content, so its cached pointer is set
            // to expire.
            if( !isNew ) {
            	MediaVersion v = getMediaVersion(id.longValue());
            	if( v != null ) {
            		v.invalidate();
            	}
            }
            
            return asset;
        }
        finally {
            logger.debug("exit - create(Transaction,Principal,Map)");
        }
    }
    
    public MediaGroup createMediaGroup(Transaction xaction, Map<String,Object> state) throws PersistenceException {
        return createMediaGroup(xaction, null, state);
    }
    
    /**
     * Fills id, timestamps and creator before inserting a group. createdBy and lastModifiedBy are
     * always overwritten, with null when there is no agent.
     */
    public MediaGroup createMediaGroup(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        Number id = (Number)state.get("mediaGroupId");
        long now = System.currentTimeMillis();
        
        if( id == null ) {
            id = new Long(Sequencer.getInstance(MediaGroup.class.getName() + "." + "mediaGroupId").next());
            state.put("mediaGroupId", id);
        }
        if( !state.containsKey("lastModified") ) {
            state.put("lastModified", now);
        }
        if( !state.containsKey("created") ) {
            state.put("created", now);
        }
        String uid;
        
        if( agent == null ) {
            uid = null;
        }
        else {
            uid = agent.getSystemId();
        }
        state.put("createdBy", uid);
        state.put("lastModifiedBy", uid);
        
        // Metadata types are saved when the key "metaData" is present, with an empty DataTypeMap
        // when its value is null. When the key is absent, no types are written.
        DataTypeMap md;
        
        if( state.containsKey("metaData") ) {
        	md = (DataTypeMap)state.get("metaData");
        	if( md == null ) {
        		md = new DataTypeMap();
        	}
        }
        else {
        	md = null;
        }
        MediaGroup mg = groups.create(xaction, state);
        if( md != null ) {
        	AttributeDAO.getInstance().saveTypes(xaction, MediaGroup.class, id.toString(), md);
        }
        return mg;
    }
    
    /**
     * Extracts a PDF asset's text with PDFBox into a UTF-8 buffer and keeps only safe characters.
     * Any failure is logged at debug level, and the method returns the filtered default " ", which
     * stays a single space because whitespace is kept.
     */
    public String extractPDFContent(Transaction xaction, Media media) {
        PDDocument pdf = null;
        PDFTextStripper stripper = null;
        Writer writer = null;
        OutputStream output = null;
        String results = " ";
        
        try {
            output = new ByteArrayOutputStream();
            stripper = new PDFTextStripper();
            pdf = PDDocument.load(MediaFactory.getInstance().getContent(xaction, media));
            writer = new OutputStreamWriter(output, "UTF-8");
            stripper.writeText(pdf, writer);
            writer.flush();
            results = ((ByteArrayOutputStream)output).toString("UTF-8");
        }
        catch(Throwable e) {
            logger.debug("Media with id " + media.getContentId() + " threw the following exception while reading its PDF text:");
            if( logger.isDebugEnabled() ) {
                e.printStackTrace();
            }
        }
        finally {
            if( pdf != null ) {
                try { pdf.close(); } catch(Exception e) { e.printStackTrace(); } 
            }
            if( writer != null ) {
                try { writer.close(); } catch(Exception e) { e.printStackTrace(); } 
            }
            if( output != null ) {
                try { output.close(); } catch(Exception e) { e.printStackTrace(); } 
            }
        }

        // E.g. "Price: $5!" becomes "Price: 5".
        StringBuffer sb = new StringBuffer();
        
        // keep only letters, digits, whitespace and a few punctuation characters
        for( char c : results.toCharArray() ) {
            if( Character.isDigit(c) || Character.isLetter(c) || Character.isWhitespace(c) 
                    || c == '-' || c == ':' || c == '/' || c == '(' || c == ')' 
                    || c == ',' || c == '.' || c == '_' ) {
                sb.append(c);
            }
        }
        
        return sb.toString();
    }

    /**
     * Collapses a content item's history into its published version. The binary content moves onto
     * that version when an earlier row holds it, every other version loses its row, content and
     * attributes, and the survivor is renumbered to 1.
     */
    public void flatten(Transaction xaction, Principal agent, Media asset) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Collection<Media> versions = asset.getVersions();
        Media current = getMedia(asset.getContentId());
        long inUse = -1L;

        // Checks every version numbered at or below the published one for a content row; inUse
        // ends as the last such version the iteration reaches. E.g. with v3 published and content
        // stored on v1 and v2, iterating in ascending order leaves inUse at v2's id.
        for( Media v : versions ) {
            if(v.getVersionNumber() <= current.getVersionNumber()) {
                Map<String,Object> tmp;
                
                tmp = new HashMap<String,Object>();
                tmp.put("versionId", v.getVersionId());
                tmp = xaction.execute(LoadContent.class, tmp);
                if( tmp != null ) {
                    inUse = v.getVersionId();
                }
            }
        }
        if( inUse == -1L ) {
            throw new PersistenceException("Unable to determine current binary asset.");
        }
        // When the bytes sit on an older version, ChangeContentVersion moves them from "old" to
        // the published version id before the older rows are removed.
        if( inUse != current.getVersionId() ) {
            state.clear();
            state.put("versionId", current.getVersionId());
            state.put("old", inUse);
            xaction.execute(ChangeContentVersion.class, state);
        }
        for( Media v : versions ) {
            if( current.getVersionId() != v.getVersionId() ) {
                state.clear();
                state.put("versionId", v.getVersionId());
                xaction.execute(RemoveContent.class, state);
                xaction.execute(RemoveSpecificVersion.class, state);
                AttributeDAO.getInstance().removeAttributes(xaction, Media.class, String.valueOf(v.getVersionId()));
            }
        }
        // The remaining version becomes version number 1, so the next version created after this
        // starts numbering again from 2.
        state.clear();
        state.put("versionId", current.getVersionId());
        state.put("versionNumber", 1);
        xaction.execute(ResetVersionNumber.class, state);
    }
    
    public long generateMediaId() throws PersistenceException {
        return media.getNewKeyValue();
    }
    
    public long generateMediaGroupId() throws PersistenceException {
        return groups.getNewKeyValue();
    }
    
    /**
     * Returns a stream over the nearest content at or before the asset's version. It walks every
     * version of the content in the GenericSorter's versionNumber order and returns the first one,
     * at or below the asset's number, whose content row has a non-null stream. It throws when no
     * such version has content, so a version without its own bytes reuses an earlier version's.
     */
    private InputStream getContent(Transaction xaction, Media asset) throws PersistenceException {
        Map<String,Object> state = new HashMap<String,Object>();
        TreeSet<Media> assets = new TreeSet<Media>(new GenericSorter("versionNumber", Locale.getDefault(), true));
        
        assets.addAll( getMediaAssets(asset.getContentId()) );
        for( Media m : assets ) {
            if(m.getVersionNumber() <= asset.getVersionNumber()) {
                InputStream in = null;
                
                state.put("versionId", m.getVersionId());
                Map<String,Object> tmp = xaction.execute(LoadContent.class, state);
                if( tmp != null ) {
                    in = (InputStream)tmp.get("content");
                    if( in != null ) {
                        return in;
                    }
                }
                // The map is cleared only for versions without content, so each LoadContent
                // execution sees just the one versionId.
                state.clear();
            }
        }
        throw new PersistenceException("Media asset " + asset.getContentId() + "/" + asset.getVersionId() + " has no content!");
    }

    /**
     * Lower-cases and trims the name, then keeps only letters, digits and underscores, e.g. "My
     * Photo-2.JPG" becomes "myphoto2jpg". The argument must be non-null.
     */
    public String getKeyName(String nom) {
        StringBuffer name = new StringBuffer();

        nom = nom.toLowerCase().trim();
        for(int i=0; i<nom.length(); i++) {
            char c = nom.charAt(i);

            if(Character.isLetterOrDigit(c) || c == '_') {
                name.append(c);
            }
        }
        return name.toString();
    }
    
    /**
     * Builds the id-based location as root, slash if missing, media type name, slash, id, ".",
     * ext; e.g. root "/media", type "image", id 42, ext "png" gives "/media/image/42.png".
     */
    public String getLocation(MediaGroup mg, long id, String ext) {
        logger.debug("enter - getLocation(MediaGroup,long,String)");
        try {
            StringBuffer loc = new StringBuffer();
            MediaType mt = mg.getMediaType();
            String root = getMediaIdRoot(mg);
        
            loc.append(root);
            if( !root.endsWith("/") ) {
                loc.append("/");
            }
            loc.append(mt.getName());
            loc.append("/");
            loc.append(String.valueOf(id));
            loc.append(".");
            loc.append(ext);
            return loc.toString();
        }
        finally {
            logger.debug("exit - getLocation(MediaGroup,long,String)");
        }
    }
    
    /**
     * Name-based location; content that is not shared gets its group's application id as an extra
     * directory, e.g. "/media/image/7/logo.png", whereas shared content gets
     * "/media/image/logo.png".
     */
    public String getLocation(MediaGroup mg, String nom, String ext, boolean shared) {
        logger.debug("enter - getLocation(MediaGroup,String,String)");
        try {
            StringBuffer loc = new StringBuffer();
            MediaType mt = mg.getMediaType();
            String root = getMediaNameRoot(mg);
        
            loc.append(root);
            if( !root.endsWith("/") ) {
                loc.append("/");
            }
            loc.append(mt.getName());
            loc.append("/");
            if( !shared ) {
                loc.append(String.valueOf(mg.getApplication().getApplicationId()));
                loc.append("/");
            }
            loc.append(nom);
            loc.append(".");
            loc.append(ext);
            return loc.toString();
        }
        finally {
            logger.debug("exit - getLocation(MediaString,String,String)");
        }
    }
    
    /**
     * Scale 100 maps to the unscaled path; other scales insert ".-" and the scale before the
     * extension, e.g. "/media/image/42.-50.png".
     */
    public String getLocation(MediaGroup mg, long id, String ext, int scale) {
        logger.debug("enter - getLocation(MediaGroup,long,String,int)");
        try {
            MediaType mt = mg.getMediaType();
        
            if( scale == 100 ) {
                return getLocation(mg, id, ext);
            }
            StringBuffer loc = new StringBuffer();
            String root = getMediaIdRoot(mg);
        
            loc.append(root);
            if( !root.endsWith("/") ) {
                loc.append("/");
            }
            loc.append(mt.getName());
            loc.append("/");
            loc.append(String.valueOf(id));
            loc.append(".-");
            loc.append(String.valueOf(scale));
            loc.append(".");
            loc.append(ext);
            return loc.toString(); 
        }
        finally {
            logger.debug("exit - getLocation(MediaGroup,long,String,int)");
        }
    }
    
    /**
     * Scale 100 maps to the unscaled name path; otherwise e.g. "/media/image/7/logo.-50.png",
     * without the application directory for shared content.
     */
    public String getLocation(MediaGroup mg, String nom, String ext, int scale, boolean shared) {
        logger.debug("enter - getLocation(MediaGroup,String,String,int)");
        try {
            MediaType mt = mg.getMediaType();
        
            if( scale == 100 ) {
                return getLocation(mg, nom, ext, shared);
            }
            StringBuffer loc = new StringBuffer();
            String root = getMediaNameRoot(mg);
        
            loc.append(root);
            if( !root.endsWith("/") ) {
                loc.append("/");
            }
            loc.append(mt.getName());
            loc.append("/");
            if( !shared ) {
                loc.append(String.valueOf(mg.getApplication().getApplicationId()));
                loc.append("/");
            }
            loc.append(nom);
            loc.append(".-");
            loc.append(String.valueOf(scale));
            loc.append(".");
            loc.append(ext);
            return loc.toString(); 
        }
        finally {
            logger.debug("exit - getLocation(MediaGroup,String,String,int)");
        }
    }
    
    /**
     * Always includes the version and the scale, even at 100, as name.version-scale.ext, e.g.
     * "/media/image/7/logo.3-50.png".
     */
    public String getLocation(MediaGroup mg, String nom, String ext, int version, int scale, boolean shared) {
        logger.debug("enter - getLocation(MediaGroup,String,String,int,int)");
        try {
            MediaType mt = mg.getMediaType();
        
            StringBuffer loc = new StringBuffer();
            String root = getMediaNameRoot(mg);
        
            loc.append(root);
            if( !root.endsWith("/") ) {
                loc.append("/");
            }
            loc.append(mt.getName());
            loc.append("/");
            if( !shared ) {
                loc.append(String.valueOf(mg.getApplication().getApplicationId()));
                loc.append("/");
            }
            loc.append(nom);
            loc.append(".");
            loc.append(String.valueOf(version));
            loc.append("-");
            loc.append(String.valueOf(scale));
            loc.append(".");
            loc.append(ext);
            return loc.toString();  
        }
        finally {
            logger.debug("exit - getLocaton(MediaGroup,String,String,int,int)");
        }
    }
    
    /**
     * Id-based form with version and scale, e.g. id 42, version 3, scale 50 gives
     * "/media/image/42.3-50.png".
     */
    public String getLocation(MediaGroup mg, long id, String ext, int version, int scale) {
        logger.debug("enter - getLocation(MediaGroup,long,String,int,int)");
        try {
            MediaType mt = mg.getMediaType();
        
            StringBuffer loc = new StringBuffer();
            String root = getMediaIdRoot(mg);
        
            loc.append(root);
            if( !root.endsWith("/") ) {
                loc.append("/");
            }
            loc.append(mt.getName());
            loc.append("/");
            loc.append(String.valueOf(id));
            loc.append(".");
            loc.append(String.valueOf(version));
            loc.append("-");
            loc.append(String.valueOf(scale));
            loc.append(".");
            loc.append(ext);
            return loc.toString();  
        }
        finally {
            logger.debug("exit - getLocation(MediaGroup,long,String,int,int)");
        }
    }

    /**
     * Returns the version of m whose version number equals the requested one, or m itself when
     * none does.
     */
    public Media getBestGuess(Media m, long version) throws PersistenceException {
        logger.debug("enter - getBestGuess(Media,long)");
        Collection<Media> versions = m.getVersions();
        for( Media check : versions ) {
            if( check.getVersionNumber() == version ) {
                return check;
            }
        }
        logger.debug("exit - getBestGuess(Media,long)");
        return m;
    }
    
    /**
     * Resolves a content id to its published version through the pointer row, returning null when
     * the content has no pointer.
     */
    public Media getMedia(long id) throws PersistenceException {
        MediaVersion version = getMediaVersion(id);

        if( version == null ) {
            return null;
        }
        return version.getMedia();
    }
    
    public Media getMediaByVersion(long versionId) throws PersistenceException {
        return media.get("versionId", Long.valueOf(versionId));
    }
    
    /**
     * Returns the first row matching content id and version number, or null when none exists.
     */
    public Media getMediaByVersion(long id, int versionNumber) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("contentId", id);
        criteria.put("versionNumber", versionNumber);
        Collection<Media> list = media.find(MediaFactory.FindMediaByVersionNumber.class, criteria);
        if( list.isEmpty() ) {
            return null;
        }
        return list.iterator().next();
    }
    
    private MediaVersion getMediaVersion(long id) throws PersistenceException {
        return mediaVersions.get("mediaId", Long.valueOf(id));
    }

    /**
     * Tries each application in the order the application factory returns them, asking only for
     * active content and allowing shared assets, and returns the first hit.
     */
    public Media getMedia(MediaType t, String nom) throws PersistenceException {
        for( Application app : ApplicationFactory.getInstance().getApplications() ) {
            Media m = getMedia(app, t, nom, true, true);
        
            if( m != null ) {
                return m;
            }
        }
        return null;
    }
    
    /**
     * Finds rows by media type and normalized key name, then replaces each match with the
     * published version of its content. The key name is checked again because the published
     * version may carry a different one. A match is returned when it belongs to the application,
     * or when it is shared and shared assets are allowed; with activeOnly, inactive matches are
     * skipped.
     */
    public Media getMedia(Application app, MediaType t, String nom, boolean activeOnly, boolean includeShared) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("mediaType", t);
        nom = getKeyName(nom);
        criteria.put("keyName", nom);
        Collection<Media> matches = media.find(MediaFactory.FindMediaByName.class, criteria);
        if( matches.isEmpty() ) {
            return null;
        }
        for( Media m : matches ) {
            m = getMedia(m.getContentId());
            if( m.getKeyName().equals(nom) ) {
                if( activeOnly && !m.isActive() ) {
                    continue;
                }
                if( m.getApplication().equals(app) ) {
                    return m;
                }
                else if( includeShared && m.isShared() ) {
                    return m;
                }
            }
        }
        return null;
    }
    
    /**
     * Searches pointer rows whose name equals the argument; create fills that name from the key
     * name. For an active, current match it returns the exact version number when one exists.
     * Otherwise it keeps a best guess: getBestGuess applied to the candidate with the newest
     * lastModified seen so far, falling back to the published version itself.
     */
    public Media getMedia(Application app, String name, boolean includeShared, int version) throws PersistenceException {
        logger.debug("enter - getMedia(Application,String,boolean,int)");
        try {
            Media bestGuess = null;
        
            for( MediaVersion mv : mediaVersions.find("name", name) ) {
                Media m = mv.getMedia();
            
                if( m.getApplication().equals(app) || (m.isShared() && includeShared) ) {
                    if( m.isActive() && m.isCurrent() ) {
                        for( Media check : m.getVersions() ) {
                            if( check.getVersionNumber() == version ) {
                                return check;
                            }
                        }
                    }
                    if( bestGuess == null || bestGuess.getLastModified() < m.getLastModified() ) {
                        bestGuess = getBestGuess(m, version);
                    }
                }           
            }
            return bestGuess;
        }
        finally {
            logger.debug("exit - getMedia(Application,String,boolean,int)");
        }
    }
    
    /**
     * Returns the first active, non-expired match for the application (or a shared one when
     * allowed). Failing that, it returns the first non-expired match, or null.
     */
    public Media getMedia(Application app, String name, boolean includeShared) throws PersistenceException {
        logger.debug("enter - getMedia(Application,String,boolean)");
        try {
            Media best = null;
        
            for( MediaVersion mv : mediaVersions.find("name", name) ) {
                Media m = mv.getMedia();
                
                if( m.isExpired() ) {
                    continue;
                }
                if( m.getApplication().equals(app) || (m.isShared() && includeShared) ) {
                    if( m.isActive() ) {
                        return m;
                    }
                    if( best == null ) {
                        best = m;
                    }
                }           
            }
            return best;
        }
        finally {
            logger.debug("exit - getMedia(Application,String,boolean)");
        }
    }
    
    public int getMediaAssetCount(MediaGroup group, boolean activeOnly) throws PersistenceException {
        return getMediaAssets(group, activeOnly).size();
    }


    /**
     * One entry per pointer row, so this lists the published version of every content item.
     */
    public Collection<Media> getMediaAssets() throws PersistenceException {
        ArrayList<Media> list = new ArrayList<Media>();
        
        for( MediaVersion v : getMediaVersions() ) {
            list.add(v.getMedia());
        }
        return list;
    }
    
    public Collection<Media> getMediaAssets(long mediaId) throws PersistenceException {
        return media.find("contentId", mediaId);
    }
    
    /**
     * Keeps only the versions of the type that report themselves current.
     */
    public Collection<Media> getMediaAssets(MediaType t) throws PersistenceException {
        ArrayList<Media> list = new ArrayList<Media>();

        for( Media m : media.find("mediaType", t) ) {
            if( m.isCurrent() ) {
                list.add(m);
            }
        }
        return list;
    }

    public Collection<Media> getMediaAssets(MediaGroup g) throws PersistenceException {
        return getMediaAssets(g, false);
    }
    
    /**
     * Maps each version in the group to its content's published version and collects them in a
     * HashSet. Duplicates under Media's equals are kept once, and with activeOnly inactive ones
     * are dropped.
     */
    public Collection<Media> getMediaAssets(MediaGroup group, boolean activeOnly) throws PersistenceException {
        Collection<Media> assets = new HashSet<Media>();
        
        for( Media asset : media.find("mediaGroup", group.getMediaGroupId()) ) {
            asset = asset.getPublishedVersion();
            if( activeOnly && !asset.isActive() ) {
                continue;
            }
            assets.add(asset);
        }
        return assets;
    }
        
    /**
     * Returns the sorted distinct content ids whose tags column matches a LIKE pattern. Table and
     * column names come from AutomatedSql's name mapping, and the SQL is built once per instance.
     */
    static public class FindMediaByTag extends AutomatedSql {
        private String sql = null;

        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append("SELECT ");
                str.append(getIdentifier("media_tags", getSqlName("contentId")));
                str.append(" FROM ");
                str.append(getIdentifier("media_tags"));
                str.append(" WHERE ");
                str.append(getIdentifier("media_tags", getSqlName("tags")));
                str.append(" LIKE ?");
                sql = str.toString();
            }
            return sql;           
        }
                
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException {
            HashMap<String,Object> res = new HashMap<String,Object>();
            TreeSet<Long> ids = new TreeSet<Long>();

            res.put("results", ids);
            statement.setString(1, (String)params.get("tags"));
            results = statement.executeQuery();
            while( results.next() ) {
                ids.add(results.getLong(1));
            }
            return res;
        }
    }
    
    /**
     * Returns the published version of each content item that has any of the tags (a union). Each
     * tag is lower-cased, trimmed and wrapped in commas, e.g. "Sunset " becomes "%,sunset,%",
     * which matches ",beach,sunset," but not ",sunsets,". Blank tags are skipped. The id lookups
     * are committed before the ids are resolved through getMedia, which can return null for
     * content without a pointer.
     */
    public Collection<Media> getMediaAssets(String... tags) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        ArrayList<Media> matches = new ArrayList<Media>();
        TreeSet<Long> numbers = new TreeSet<Long>();
        Transaction xaction = Transaction.getInstance();
        
        try {
            for(String tag : tags ) {
                tag = tag.toLowerCase().trim();
                if( tag.length() >= 1 ) {
                    tag = "%," + tag + ",%";
                    criteria.put("tags", tag);
                    Map<String,Object> tmp = xaction.execute(FindMediaByTag.class, criteria);
                
                    for( Long id : (Collection<Long>)tmp.get("results") ) {
                        numbers.add(id);
                    }
                    criteria.clear();
                }
            }
            xaction.commit();
            for( Long id : numbers ) {
                matches.add(getMedia(id));
            }
            return matches;
        }
        finally {
            xaction.rollback();
        }
    }
    
    /**
     * Runs the tag search and then keeps only assets whose media type equals mt.
     */
    public Collection<Media> getMediaAssets(MediaType mt, String ... tags) throws PersistenceException {
        ArrayList<Media> list = new ArrayList<Media>();
        
        for( Media m : getMediaAssets(tags) ) {
            if( m.getMediaType().equals(mt) ) {
                list.add(m);
            }
        }
        return list;
    }
    
    public String getMediaIdRoot(MediaGroup mg) {
        return mg.getIdBaseUrl();
    }
    
    public String getMediaNameRoot(MediaGroup mg) {
        return mg.getNameBaseUrl();
    }
    
    public String getMediaRoot() {
        return Simplicis.getInstance().getMediaRoot();
    }


	/**
	 * An empty criteria map with the no-criteria loader yields every pointer row.
	 */
	private Collection<MediaVersion> getMediaVersions() throws PersistenceException {
	   return mediaVersions.find(LoadMediaVersion.class, new HashMap<String,Object>());
	}

    public MediaGroup getMediaGroup(long id) throws PersistenceException {
        return groups.get("mediaGroupId", id);
    }
    
    public MediaGroup getMediaGroup(String nom) throws PersistenceException {
        return groups.get("name", nom);
    }
    
    public Collection<MediaGroup> getMediaGroups() throws PersistenceException {
        return groups.find(LoadMediaGroups.class, new HashMap<String,Object>());
    }
    
    public Collection<MediaGroup> getMediaGroups(Application app) throws PersistenceException {
        return groups.find("application", app.getApplicationId());
    }
    
    public Collection<MediaGroup> getMediaGroups(MediaType type) throws PersistenceException {
        return groups.find("mediaType", type);
    }
    
    public Collection<MediaGroup> getMediaGroups(Application app, MediaType type) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("mediaType", type);
        return groups.find(MediaFactory.FindMediaGroupsByAppAndType.class, criteria);
    }
    
    /**
     * Compares two versions found by walking the content's versions in the sorter's order. mine is
     * the first version at or below the asset's number that has content, and latest is the first
     * version with content at all. The result is true when latest <= mine; e.g. if the sorter
     * yields 5, 4, 3, 2, 1 with content on v5 and v2, then for asset v4 mine is 2, latest is 5,
     * and the result is false. When no version has content, both stay 0 and the result is true.
     */
    boolean isCurrentContent(Transaction xaction, Media asset) throws PersistenceException {
        Map<String,Object> state = new HashMap<String,Object>();
        TreeSet<Media> assets = new TreeSet<Media>(new GenericSorter("versionNumber", Locale.getDefault(), true));
        int latest = 0;
        int mine = 0;
        
        assets.addAll( getMediaAssets(asset.getContentId()) );
        for( Media m : assets ) {
            if(mine == 0) {
                if(m.getVersionNumber() <= asset.getVersionNumber()) {
                    InputStream in = null;
                
                    state.put("versionId", m.getVersionId());
                    Map<String,Object> tmp = xaction.execute(LoadContent.class, state);
                    if( tmp != null ) {
                        in = (InputStream)tmp.get("content");
                        if( in != null ) {
                            mine = m.getVersionNumber();
                        }
                    }
                    state.clear();
                }
            }
            if(latest == 0 ) {
                InputStream in = null;
            
                state.put("versionId", m.getVersionId());
                Map<String,Object> tmp = xaction.execute(LoadContent.class, state);
                if( tmp != null ) {
                    in = (InputStream)tmp.get("content");
                    if( in != null ) {
                        latest = m.getVersionNumber();
                    }
                }
                state.clear();
            }
        }
        return (latest <= mine);
    }
    
    /**
     * Applies the changes in the state map to a group. lastModified defaults to now, and
     * lastModifiedBy is always set, to null without an agent. The merged memento state is
     * persisted and loaded back onto the object. Metadata types follow the same rules as in
     * createMediaGroup and are written after the group row.
     */
    public void modifyMediaGroup(Transaction xaction, Principal agent, MediaGroup group, Map<String,Object> state) throws PersistenceException {
        Memento<MediaGroup> memento = new Memento<MediaGroup>(group);
        DataTypeMap meta;
        
        if( state.containsKey("metaData")) {
            meta = (DataTypeMap)state.get("metaData");
            if( meta == null ) {
                meta = new DataTypeMap();
            }
        }
        else {
            meta = null;
        }
        if( !state.containsKey("lastModified") ) {
            state.put("lastModified", System.currentTimeMillis());
        }
        if( agent != null ) {
            state.put("lastModifiedBy", agent.getSystemId());
        }
        else {
            state.put("lastModifiedBy", null);
        }
        memento.save(state);
        state = memento.getState();
        
        // The id is read from the merged state, so callers need not put mediaGroupId in their
        // change map.
        Number id = (Number)state.get("mediaGroupId");
        
        groups.update(xaction, group, state);
        if( meta != null ) {
        	AttributeDAO.getInstance().saveTypes(xaction, MediaGroup.class, id.toString(), meta);
        }
        memento.load(state);
    }
    
    /**
     * Only a PENDING version can be rejected. It is marked REJECTED with the decision time and
     * agent, and the content's pointer is left unchanged.
     */
    public void reject(Transaction xaction, Principal agent, long when, Media asset) throws PersistenceException {
        Map<String,Object> state = new HashMap<String,Object>();
        Memento<Media> memento = new Memento<Media>(asset);
        
        if( !asset.getState().equals(ManagedContent.ContentState.PENDING) ) {
            throw new DataIntegrityException("You can reject only changes that are pending.");
        }
        state.put("approved", when);
        if( agent != null ) {
            state.put("approvedBy", agent.getSystemId());
        }
        state.put("state", ManagedContent.ContentState.REJECTED);
        memento.save(state);
        state = memento.getState();
        media.update(xaction, asset, state);
        memento.load(state);
        asset.invalidate();
    }
    
    /**
     * Deletes a whole content item. It refuses when the published asset reports it is not
     * removable. Otherwise it removes each version's content and attributes, then the pointer row,
     * then all version rows in one DeleteMedia execution, and finally fires onRemove.
     */
    public void removeMedia(Transaction xaction, Principal agent, long mid) throws PersistenceException {
    	logger.debug("enter - removeMedia(Transaction, Principal, long)");
    	try {
    	    HashMap<String,Object> state = new HashMap<String,Object>();
    	    MediaVersion version = getMediaVersion(mid);
    	    Collection<Media> versions = getMediaAssets(mid);
    	    Media asset = getMedia(mid);

    	    if( !asset.isRemoveable() ) {
    	        throw new DataIntegrityException("You may not delete media assets with existing references to them.");
    	    }
    	    for( Media v : versions ) {
    	        state.clear();
    	        state.put("versionId", v.getVersionId());
    	        xaction.execute(RemoveContent.class, state);
    	        AttributeDAO.getInstance().removeAttributes(xaction, Media.class, String.valueOf(v.getVersionId()));
    	    }
    	    mediaVersions.remove(xaction, version);
    	    state.clear();
    	    state.put("contentId", asset.getContentId());
    	    xaction.execute(DeleteMedia.class, state);
    	    HandlerFactory.getInstance().exec(OnContentChange.class, "onRemove", agent, asset);
    	}
    	finally {
    		logger.debug("exit - removeMedia(Transaction, Principal, long)");
    	}
    }
    
    /**
     * Refuses to remove a group holding any assets, active or not, since getMediaAssets(group)
     * applies no active filter; otherwise it removes the group row and then its metadata types.
     */
    public void removeMediaGroup(Transaction xaction, Principal who, long mgid) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        MediaGroup group = getMediaGroup(mgid);

        if( getMediaAssets(group).size() > 0 ) {
            throw new DataIntegrityException("You cannot delete a media group that has media assets in it.");
        }
        criteria.put("mediaGroupId", mgid);
        groups.remove(xaction, group);
        AttributeDAO.getInstance().removeTypes(xaction, MediaGroup.class, String.valueOf(mgid));
    }

    /**
     * Removes one version row and its attributes while keeping the content bytes that later
     * versions rely on. The version following vid in the content's version order is found first.
     * When there is none, vid's bytes are simply deleted. When vid holds the bytes that the next
     * version would otherwise fall back to, they are moved to the next version instead of being
     * deleted.
     */
    public void removeVersion(Transaction xaction, Principal who, long vid) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Collection<Media> versions = getMediaAssets(getMediaByVersion(vid).getContentId());
        boolean wait = false;
        Media next = null;
        long inUse = -1L;

        for( Media v : versions ) {
            if( v.getVersionId() == vid ) {
                wait = true;
                continue;
            }
            if( wait ) {
                next = v;
                break;
            }
        }
        AttributeDAO.getInstance().removeAttributes(xaction, Media.class, String.valueOf(vid));
        state.clear();
        state.put("versionId", vid);
        xaction.execute(RemoveSpecificVersion.class, state);
        if( next == null ) {
            state.clear();
            state.put("versionId", vid);
            xaction.execute(RemoveContent.class, state);
            return;
        }
        // Scans versions numbered at or below the next one for content rows; inUse ends as the
        // last one the iteration reaches. The content rows are separate from the version row
        // deleted above, so vid's bytes are still found here.
        for( Media v : versions ) {
            if(v.getVersionNumber() <= next.getVersionNumber()) {
                Map<String,Object> tmp;
                
                tmp = new HashMap<String,Object>();
                tmp.put("versionId", v.getVersionId());
                tmp = xaction.execute(LoadContent.class, tmp);
                if( tmp != null ) {
                    inUse = v.getVersionId();
                }
            }
        }
        if( inUse != next.getVersionId() && inUse == vid) {
            state.clear();
            state.put("old", vid);
            state.put("versionId", next.getVersionId());
            xaction.execute(ChangeContentVersion.class, state);
            return;
        }
        state.clear();
        state.put("versionId", vid);
        xaction.execute(RemoveContent.class, state);
    }

    /**
     * Reverting never rewrites history: it creates a new version copied from the given one, with a
     * fresh versionId, number current+1, the current version's state and the old version's
     * metadata. E.g. with v5 published, reverting to v2 creates v6 from v2. Nothing happens when
     * the given version is already the published one.
     */
    public void revert(Transaction xaction, Principal agent, Media version) throws PersistenceException {
        Media current = getMedia(version.getContentId());
        
        if( current.getVersionId() == version.getVersionId() ) {
            return;
        }
        Memento<Media> memento = new Memento<Media>(version);
        memento.save(new HashMap<String,Object>());
        Map<String,Object> state = memento.getState();
        long vid = Sequencer.getInstance(Media.class.getName() + "." + "versionId").next();
        
        state.put("versionId", vid);
        state.put("versionNumber", current.getVersionNumber()+1);
        state.put("created", System.currentTimeMillis());
        state.put("state", current.getState());
        state.put("metaData", version.getMetaData());
        // The content is removed so create stores no bytes; CopyContent then duplicates the old
        // version's bytes under the new version id.
        state.remove("content");
        create(xaction, agent, state);
        state.clear();
        state.put("old", version.getVersionId());
        state.put("versionId", vid);
        xaction.execute(CopyContent.class, state);
    }
   
    /**
     * Substring search over name and description. The results go into a TreeSet with no
     * comparator, which orders them by Media's natural ordering and merges entries that compare
     * equal.
     */
    public Collection<Media> search(String str) throws PersistenceException {
        Map<String, Object> criteria = new HashMap<String, Object>();
        TreeSet<Media> list = new TreeSet<Media>();
        criteria.put("name", "%" + str + "%");
        criteria.put("description", "%" + str + "%");
        list.addAll(media.find(SearchMedia.class, criteria));
        return list;
   }
   
}
