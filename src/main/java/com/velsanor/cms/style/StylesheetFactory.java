/*
 * Manages stylesheets stored as numbered versions, with one current version chosen for each
 * stylesheet, and writes the current source to disk as a .css file. Three persistent stores work
 * together: StylesheetVersion rows map a contentId to its current versionId, Stylesheet rows hold
 * each version's fields, and StylesheetContent rows hold each version's source text, keyed by
 * versionId. create fills defaults, moves the current pointer to the new version, saves the source
 * and caches the file. The remove, flatten and expire operations change version rows and the
 * pointer inside the caller's Transaction. Lookups go through the pointer to the current version
 * and filter by application, theme, layout or active state.
 */
package com.velsanor.cms.style;

import com.velsanor.cms.Application;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.security.auth.Principal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.persist.jdbc.Loader;

public class StylesheetFactory {

    private static final Logger                    logger       = Logger.getLogger(StylesheetFactory.class);
    
    /**
     * Single shared instance, set by the static block when the class loads, so getInstance never
     * returns null once the class is loaded.
     */
    private static StylesheetFactory factory;
    
    public static StylesheetFactory getInstance() {
        return factory;
    }
    
    //init factory object
    static {
        factory = new StylesheetFactory();
    }
    
    /**
     * The get calls below look up content and stylesheets by versionId and versions by contentId,
     * matching the field named for each store here.
     */
    private PersistentFactory<StylesheetContent> content;
    private PersistentFactory<Stylesheet>        stylesheets;
    private PersistentFactory<StylesheetVersion> versions;
    
    private StylesheetFactory() {
        content         = new PersistentFactory<StylesheetContent>(StylesheetContent.class, new String[] { "versionId" });
        stylesheets     = new PersistentFactory<Stylesheet>(Stylesheet.class, new String[] { "versionId" });
        versions        = new PersistentFactory<StylesheetVersion>(StylesheetVersion.class, new String[] { "contentId" });
    }
    
    /**
     * Only ACTIVE stylesheets are written to fname. Any other state deletes an existing file at
     * fname, so a cached file exists only for active content. Persistence and IO failures are
     * printed and not rethrown, so callers continue either way.
     */
    public void cacheFile(Stylesheet style, String fname, ManagedContent.ContentState state, String src) {
        try {

            if( state.equals(ManagedContent.ContentState.ACTIVE) ) {                
                Theme theme = style.getTheme();
                // if .css file is assigned a theme, then update the color swatches before writing
                if( theme != null ) {
                    // Each palette key written in brackets in the source is replaced by an rgb()
                    // call. For example, a key "primary" turns "[primary]" into "rgb(" plus the
                    // color's toString plus ")". The key is part of a regular expression, so
                    // characters in it keep their regex meaning.
                    for( Map.Entry<String, Color> entry : theme.getColorPalette().entrySet() ) {
                            src = src.replaceAll("\\["+entry.getKey()+"\\]", "rgb(" + entry.getValue().toString() + ")");
                    }
                }

                ByteArrayInputStream in = new ByteArrayInputStream(src.getBytes());
                stylesheets.write(new File(fname), in);
            }
            else {
                File f = new File(fname);
                // FIXME: need to add logic if file delete fails
                if( f.exists() )
                    f.delete();
            }
            
        } catch( PersistenceException p ) {
            p.printStackTrace();
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a new version and makes it the current one for its contentId. The state map is changed
     * in place with every default it lacks: a new contentId and versionId from the key generators,
     * mimeType text/css, empty versionNotes, versionNumber 1, createdBy, created time, ACTIVE
     * state and the default application. Source that is not supplied comes from the current
     * version, or is empty when there is none. Example: no contentId and no source gives a new
     * content with version 1, an empty source and size 0.
     */
    public Stylesheet create(Transaction xaction, Principal agent, Map<String, Object> state) throws PersistenceException {
        logger.debug("enter - create(Transaction,Principal,Map)");
        try {
            HashMap<String,Object> version = new HashMap<String,Object>();
            Number id = (Number)state.get("contentId");
            Number vnum = (Number)state.get("versionNumber");
            String src = (String)state.get("source");
            AttributeMap meta = null;
            StylesheetVersion current;
            
            // With no contentId there is no current pointer yet, so a new one is created further
            // down.
            if( id == null ) {
                id = (Number)versions.getNewKeyValue();
                state.put("contentId", id);
                current = null;
            }
            else {
                current = versions.get("contentId", id);
            }
            
            if( !state.containsKey("mimeType") ) {
                state.put("mimeType", new MimeType("text/css"));
            }
            
            version.put("contentId", id);
            
            // The new versionId comes from the stylesheets key generator, while contentId comes
            // from the versions generator.
            Number vid = (Number)state.get("versionId");
            
            if( vid == null ) {
                vid = (Number)stylesheets.getNewKeyValue();                
                state.put("versionId", vid);
            }
            version.put("versionId", vid);
            
            if( src == null ) {
                if( current != null ) {
                    src = current.getVersion().getSource();
                }
                else {
                    src = "";
                }
            }
            // Size is the source length in characters, counted after the fallback above so it is
            // never read from null.
            state.put("size", src.length());
            
            // Moving an existing pointer to the new versionId and invalidating it makes cached
            // pointers re-read the new target soon after.
            if( current != null ) {
                versions.update(xaction, current, version);
                current.invalidate();
            }
            else {
                current = versions.create(xaction, version);
            }
            String str = (String)state.get("versionNotes");
            
            if( str == null ) {
                str = "";
                state.put("versionNotes", str);
            }
            
            str = (String)state.get("name");
            // keyName is the lower-cased name. getStylesheet(Application, String) lowers its
            // argument the same way before matching.
            state.put("keyName", getKeyName(str));

            if( vnum == null ) {
                vnum = new Integer(1);
                state.put("versionNumber", vnum);
            }                
            
            if( agent != null ) {
                String uid = agent.getSystemId();
                state.put("createdBy", uid);
            }

            if( !state.containsKey("created") ) {
                state.put("created", System.currentTimeMillis());
            }
            ManagedContent.ContentState ns = (ManagedContent.ContentState)state.get("state");
            if( ns == null ) {
                ns = ManagedContent.ContentState.ACTIVE;
            }
            state.put("state", ns);

            if( !state.containsKey("application") ) {
                state.put("application", Simplicis.getInstance().getDefaultApplication().getApplicationId());
            }
            // Metadata given as a plain map is wrapped in an AttributeMap. It is saved only after
            // the stylesheet row exists, so the row's versionId can serve as the attribute key.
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
            
            Stylesheet style = stylesheets.create(xaction, state);
            
            if( src != null ) {
                HashMap<String,Object> c = new HashMap<String,Object>();
                
                c.put("versionId", vid);
                c.put("content", src);
                content.create(xaction, c);
                
                // PENDING versions are written under their own file name, and others under the
                // default name. cacheFile writes only ACTIVE content, so a PENDING or other
                // inactive state deletes whatever is at that path.
                if( !ns.equals(ManagedContent.ContentState.PENDING) ) {
                    cacheFile( style, style.getDefaultFileName(), (ManagedContent.ContentState)state.get("state"), src );
                } else {
                    cacheFile( style, style.getFileName(), (ManagedContent.ContentState)state.get("state"), src );
                }
            }
            if( meta != null ) {
                AttributeDAO.getInstance().saveAttributes(xaction, Stylesheet.class, "", Stylesheet.class, String.valueOf(style.getVersionId()), meta);
            }
            return style;
        }
        finally {
            logger.debug("exit - create(Transaction,Principal,Map)");
        }
    }
    
    /**
     * Marks a version EXPIRED with the given timestamp. The save goes through the stylesheet's own
     * save with a memento of its current values.
     */
    void expire(Transaction xaction, Principal agent, Stylesheet style, long ts) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Memento<Stylesheet> memento = new Memento<Stylesheet>(style);
        
        state.put("state", ManagedContent.ContentState.EXPIRED);
        state.put("timestamp", ts);
        style.save(xaction, agent, memento, state);
    }
    
    /**
     * Drops every version older than the current one and renumbers the rest so the current version
     * becomes 1. Example: current is 4 of versions 1 to 6, so 1 to 3 are removed, 4 becomes 1, 5
     * becomes 2 and 6 becomes 3. Removal passes closeHole false, so the pointer is not touched.
     */
    void flatten(Transaction xaction, Principal agent, Stylesheet stylesheet) throws PersistenceException {
        Stylesheet current = getStylesheet(stylesheet.getContentId());
        
        for( Stylesheet style : current.getVersions() ) {
            if( style.getVersionNumber() < current.getVersionNumber() ) {
                removeVersion(xaction, agent, style, style.getLastModified(), false);
            }
            else {
                Map<String,Object> state = new HashMap<String,Object>();
                Memento<Stylesheet> memento = new Memento<Stylesheet>(style);
                int vnum = style.getVersionNumber() - current.getVersionNumber() + 1;

                state.put("versionNumber", vnum);
                // The new number passes through the memento to build the full update state, then
                // the result is loaded back and the cached object invalidated.
                memento.save(state);
                state = memento.getState();
                stylesheets.update(xaction, style, state);
                memento.load(state);
                style.invalidate();
            }
        }
    }
    
    
    /**
     * Ids come from the versions key generator, the same source create uses for a new contentId.
     */
    public long generateStylesheetId() throws PersistenceException {
        return versions.getNewKeyValue();
    }
    
    /**
     * Loader for the active stylesheet versions attached to a layout, joined through
     * layout_stylesheet on contentId and returned in include_order.
     */
    public static class FindActiveStylesheetsForLayout extends Loader {
        private String sql = null;
        
        public FindActiveStylesheetsForLayout() {
            setTarget(Stylesheet.class);
            setTranslating(true);
        }
        
        /**
         * The SQL is built on the first call and kept in sql for later calls. The method is
         * synchronized so two threads do not build it at once. It extends the base SELECT with the
         * join table and a single layoutId placeholder.
         */
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
               
                str.append(super.getStatement(conn));
                str.append(", ");
                str.append(getIdentifier("layout_stylesheet"));
                str.append(" WHERE ");
                str.append(getIdentifier(getSqlName(Stylesheet.class), getSqlName("state")));
                str.append(" = 'ACTIVE' AND " );
                str.append(getIdentifier(getSqlName(Stylesheet.class), getSqlName("contentId")));
                str.append(" = ");
                str.append(getIdentifier("layout_stylesheet", getSqlName("contentId")));
                str.append(" AND ");
                str.append(getIdentifier("layout_stylesheet", getSqlName("layoutId")));
                str.append(" = ? ORDER BY ");
                str.append(getIdentifier("layout_stylesheet", "include_order"));
                sql = str.toString();
            }
            return sql;
        }

        /**
         * params must hold layoutId as a Number. It is bound as the only parameter before the base
         * loader runs the query.
         */
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException, PersistenceException {
            Number id = (Number)params.get("layoutId");
            
            statement.setLong(1, id.longValue());
            return super.run(xaction, params);
        }        
    }

    /**
     * Each matching row is replaced by its stylesheet's published version. Inactive or missing
     * results are skipped, and repeats are dropped with an equals check, so several rows of one
     * stylesheet add it once. The first occurrence sets its place in include_order.
     */
    public Collection<Stylesheet> getActiveStylesheets(Layout layout) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        ArrayList<Stylesheet> styles = new ArrayList<Stylesheet>();
        
        criteria.put("layoutId", layout.getLayoutId());
        
        for( Stylesheet style : stylesheets.find(FindActiveStylesheetsForLayout.class, criteria) ) {
            style = style.getPublishedVersion();
            if( style != null && style.isActive() && !styles.contains(style) ) {
                styles.add(style);
            }
        }
        return styles;
    }
    public String getContent(Stylesheet style) throws PersistenceException {
        // Reads the source text saved for this exact version, not for the current one.
        StylesheetContent c = content.get("versionId", style.getVersionId());
    
        return c.getContent();
    }
    public String getKeyName(String nom) {
        return nom.toLowerCase();
    }    
        
    /**
     * Example: ssid 42 gives the stylesheet directory plus "/42.css". The second overload, with
     * vnum 3, gives "/42.3.css".
     */
    public String getLocation(long ssid) {
        String dir= Simplicis.getInstance().getStylesheetDirectory();
                
        return dir + "/" + ssid + ".css"; 
    }

    public String getLocation(long ssid, int vnum) {
        String dir= Simplicis.getInstance().getStylesheetDirectory();
        
        return dir + "/" + ssid + "." + vnum + ".css";
        
    }
    /**
     * Returns null both when the stylesheet has no current pointer and when the pointed-to version
     * is not active.
     */
    public Stylesheet getPublishedVersion(Stylesheet style) throws PersistenceException {
        StylesheetVersion version = versions.get("contentId", style.getContentId());
        
        if( version == null ) {
            return null;
        }
        Stylesheet s = version.getVersion();
        
        if( s != null && s.isActive() ) {
            return s;
        }
        return null;
    }
    /**
     * Returns the current version for a contentId whatever its state, or null when no pointer
     * exists.
     */
    public Stylesheet getStylesheet(long cid) throws PersistenceException {
        StylesheetVersion current = versions.get("contentId", cid);
        
        if( current == null ) {
            return null;
        }
        return current.getVersion();
    }
    /**
     * Name matching is case-insensitive because both sides use keyName. The key name is checked
     * again on the published version, since an older version with this name may point to a current
     * version that was renamed. The first shared match, or the first owned by app, is returned.
     */
    public Stylesheet getStylesheet(Application app, String nom) throws PersistenceException {
        nom = getKeyName(nom);
        for( Stylesheet style : stylesheets.find("keyName", nom) ) {
            Stylesheet current = style.getPublishedVersion();
            // stylesheets without an active published version are skipped
            if( current == null ) {
                continue;
            }
            if( current.getKeyName().equals(nom) ) {
                if( current.isShared() || current.getApplication().equals(app) ) {
                    return current;
                }
            }
        }
        return null;
    }    
    public Stylesheet getStylesheetByVersionId(long vid) throws PersistenceException {
        return stylesheets.get("versionId", vid);
    }
    public static class FindStylesheetByVersionNumber extends Loader {
        
        public FindStylesheetByVersionNumber() {
            setTarget(Stylesheet.class);
            setCriteria(new String[] { "contentId", "versionNumber" });
            setTranslating(true);
        }        
    }
    
    /**
     * Returns the first row found for this contentId and versionNumber, taken straight from the
     * result iterator.
     */
    public Stylesheet getStylesheetByVersionNumber(long cid, int num) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("contentId", cid);
        criteria.put("versionNumber", num);
        return stylesheets.find(FindStylesheetByVersionNumber.class, criteria).iterator().next();
    }

    public int getStylesheetCount() throws PersistenceException {
        return getStylesheets().size();
    }

    public int getStylesheetCount(Application app, boolean activeOnly, boolean includeShared) throws PersistenceException {
        return getStylesheets(app, activeOnly, includeShared).size();
    }
    
    /**
     * Counted in the store through the layout join, not by loading stylesheets.
     */
    public int getStylesheetCount(Layout layout) throws PersistenceException {
        return (int)stylesheets.countJoin(Layout.class, "layoutId", layout.getLayoutId());
    }

    public int getStylesheetCount(Theme theme) throws PersistenceException {
        return getStylesheetCount(theme, false);
    }
 
    /**
     * A null theme counts stylesheets that have no theme. A non-null theme counts those whose
     * theme is equal to it. Only current versions are seen, one per pointer.
     */
    public int getStylesheetCount(Theme theme, boolean activeOnly) throws PersistenceException {
        int count = 0;
        
        for( Stylesheet style : getStylesheets() ) {
            if( activeOnly && !style.isActive() ) {
                continue;
            }
            Theme t = style.getTheme();
            
            if( t == null && theme == null ) {
                count++;
            }
            else {
                if( t != null && theme != null ) {
                    if( theme.equals(t) ) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * One entry per current-version pointer, so older versions never appear here.
     */
    public Collection<Stylesheet> getStylesheets() throws PersistenceException {
        ArrayList<Stylesheet> list = new ArrayList<Stylesheet>();
        
        for( StylesheetVersion style : versions.list() ) {
            list.add(style.getVersion());
        }
        return list;
    }
    public Collection<Stylesheet> getStylesheets(Application app, boolean activeOnly, boolean includeShared) throws PersistenceException {
        ArrayList<Stylesheet> list = new ArrayList<Stylesheet>();
        
        for( Stylesheet style : getStylesheets() ) {
            // A stylesheet is kept when it belongs to app, or when includeShared is set and it is
            // shared, and then only if it passes the active filter.
            if( style.getApplication().equals(app) || (includeShared && style.isShared()) ) {
                if( !activeOnly || style.isActive() ) {
                    list.add(style);
                }
            }
        }
        return list;
    }
    
    /**
     * Same theme rules as the count method, with no active filter.
     */
    public Collection<Stylesheet> getStylesheets(Theme theme) throws PersistenceException {
        ArrayList<Stylesheet> list = new ArrayList<Stylesheet>();
        
        for( Stylesheet style : getStylesheets() ) {
            Theme t = style.getTheme();
            
            if( theme == null && t == null ) {
                list.add(style);
            }
            else {
                if( theme != null && t != null ) {
                    if( theme.equals(t) ) {
                        list.add(style);
                    }
                }
            }
        }
        return list;
    }
    
    public Collection<Stylesheet> getStylesheets(Theme theme, boolean activeOnly) throws PersistenceException {
        ArrayList<Stylesheet> list = new ArrayList<Stylesheet>();
        
        for( Stylesheet style : getStylesheets() ) {
            if( activeOnly && !style.isActive() ) {
                continue;
            }
            Theme t = style.getTheme();
            
            if( t == null && theme == null ) {
                list.add(style);
            }
            else {
                if( t != null && theme != null ) {
                    if( theme.equals(t) ) {
                        list.add(style);
                    }
                }
            }
        }
        return list;
    }
    /**
     * Returns every version row for the contentId, including ones that are not current.
     */
    public Collection<Stylesheet> getVersions(long cid) throws PersistenceException {
        return stylesheets.find("contentId", cid);
    }

    /**
     * Fails with DataIntegrityException while the stylesheet still has references. Otherwise every
     * version is removed without hole closing, then the pointer, then the default cached file.
     */
    void remove(Transaction xaction, Principal agent, Stylesheet stylesheet, long ts) throws PersistenceException {
        StylesheetVersion current = versions.get("contentId", stylesheet.getContentId());
        
        if( !stylesheet.isRemoveable() ) {
            throw new DataIntegrityException("You cannot remove this stylesheet while references still remain.");
        }
        for( Stylesheet version : stylesheet.getVersions() ) {
            removeVersion(xaction, agent, version, ts, false);
        }
        versions.remove(xaction, current);        
        new File(stylesheet.getDefaultFileName()).delete();
    }
    
    /**
     * Deletes one version's content and row. With closeHole set and this version current, the
     * pointer moves to the highest lower-numbered version, and that version's file is cached
     * again. If there is none, the pointer is removed. Example: current is 5 with versions 2, 3
     * and 7, so the pointer moves to 3. In every other case the pointer is left alone.
     */
    void removeVersion(Transaction xaction, Principal agent, Stylesheet version, long ts, boolean closeHole) throws PersistenceException {
        StylesheetContent c = content.get("versionId", version.getVersionId());
        StylesheetVersion current = versions.get("contentId", version.getContentId());
        
        if( closeHole && current != null && current.getVersionId() == version.getVersionId() ) {
            int vnum = version.getVersionNumber();
            Stylesheet newCurrent = null;

            for( Stylesheet v : version.getVersions() ) {
                if( v.getVersionNumber() < vnum ) {
                    if( newCurrent == null || v.getVersionNumber() > newCurrent.getVersionNumber() ) {
                        newCurrent = v;
                    }
                }
            }
            if( newCurrent != null ) {
                HashMap<String,Object> state = new HashMap<String,Object>();
                        
                state.put("contentId", newCurrent.getContentId());
                state.put("versionId", newCurrent.getVersionId());
                versions.update(xaction, current, state);
                current.invalidate();
                cacheFile(newCurrent, newCurrent.getDefaultFileName(), newCurrent.getState(), newCurrent.getSource());
            }
            else {
                versions.remove(xaction, current);
            }
        }
        content.remove(xaction, c);
        stylesheets.remove(xaction, version);
    }
}
