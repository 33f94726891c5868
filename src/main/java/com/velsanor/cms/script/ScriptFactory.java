/*
 * Manages scripts as content items made of numbered versions held in three linked stores: a Script
 * row per version keyed by versionId, a ScriptContent row with that version's source under the
 * same versionId, and a ScriptVersion row per content item whose versionId marks the current
 * version. Lookups by contentId follow the ScriptVersion pointer, while version lists query Script
 * rows through the nested loaders. create fills in missing ids, names, numbers and state before
 * writing the stores; removeVersion, remove and flatten keep the pointer consistent as versions
 * go. cacheFile writes active scripts out as JSP files, and validate prepares form input for
 * create.
 */
package com.velsanor.cms.script;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.content.ManagedContent.ContentState;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.workflow.handlers.OnContentChange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dasein.attributes.AttributeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.persist.jdbc.AutomatedSql;
import org.dasein.persist.jdbc.Loader;
import org.dasein.util.Translator;

/**
 * Loads, creates, versions and removes scripts.
 */
public class ScriptFactory {
    /**
     * Base loader for Script rows, sorted by contentId then versionNumber; the subclasses below
     * inherit this order unless they set their own, as FindPriorVersions does.
     */
    static public class ScriptLoader extends Loader {
        
        public ScriptLoader() {
            setTarget(Script.class);
            setCustomTranslating();
            setOrder(false, new String[] { "contentId", "versionNumber" });
        }
    }

    /**
     * Single shared instance; the private constructor keeps callers on getInstance.
     */
    static private final ScriptFactory factory = new ScriptFactory();
    
    static public ScriptFactory getInstance() {
        return factory;
    }
    
    /**
     * Source text per version, looked up by versionId.
     */
    private transient PersistentFactory<ScriptContent> content = new PersistentFactory<ScriptContent>(ScriptContent.class, new String[] { "versionId" });;
    /**
     * One row per script version, looked up by versionId.
     */
    private transient PersistentFactory<Script> scripts = new PersistentFactory<Script>(Script.class, true, new String[] { "versionId" });
    /**
     * One row per script content item, looked up by contentId; its versionId names the current
     * version, so changing it changes what getScript(long) returns.
     */
    private transient PersistentFactory<ScriptVersion> versions = new PersistentFactory<ScriptVersion>(ScriptVersion.class, new String[] { "contentId" });

    private ScriptFactory() { }

    /**
     * Writes the script's page to fname when state is ACTIVE and deletes any file at fname for
     * every other state. The page starts with a JSP header that sets the script's MIME type with
     * UTF-8, declares the cms, JSTL core and fmt tag libraries and binds the script to the
     * variable self, followed by the raw source. I/O and persistence failures are printed and not
     * rethrown, so callers cannot tell whether the file was written.
     */
    public void cacheFile(Script script, String fname, ContentState state, String src) {
        try {
            if( state.equals(ContentState.ACTIVE) ) {
                String mt = script.getMimeType().toString();
                StringBuffer str = new StringBuffer();

                str.append("<%@ page contentType=\"");
                str.append(mt);
                str.append(";  charset=UTF-8\" %>");
                str.append("<%@ taglib uri=\"http://cms.example/taglibs/cms\" prefix=\"cms\" %>");
                str.append("<%@ taglib uri=\"http://java.sun.com/jstl/core\" prefix=\"c\" %>");
                str.append("<%@ taglib uri=\"http://java.sun.com/jstl/fmt\" prefix=\"fmt\" %>");
                str.append("<cms:init/><cms:script var=\"self\" scriptId=\"" + script.getContentId() + "\"");
                // Only a non-current version names its version number, so the tag loads that exact
                // version instead of whatever is current; version 3 of an item whose current
                // version is 5 adds version="3".
                if( !script.isCurrent() ) {
                    str.append(" version=\"" + script.getVersionNumber() + "\"");
                }
                str.append("/>");
                str.append(src);
                // Encoded as UTF-8 to match the charset declared in the page directive.
                ByteArrayInputStream in = new ByteArrayInputStream(str.toString().getBytes("UTF-8"));

                scripts.write(new File(fname), in);
            }
            else {
                File f = new File(fname);
                
                if( f.exists() ) {
                    f.delete();
                }
            }
        } catch( IOException e ) {
            e.printStackTrace();
        } catch ( PersistenceException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a new version of a script, or the first version of a new script when state has no
     * contentId. Missing values are written into the caller's own state map (contentId, versionId,
     * application, keyName, versionNumber, createdBy, created, state and size), so afterwards the
     * map describes the stored row. The source row and any metadata are stored under the new
     * versionId, and the ScriptVersion pointer moves to this version unless its state is PENDING.
     */
    @SuppressWarnings("unchecked")
    public Script create(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        ContentState st = (ContentState) state.get("state");
        HashMap<String,Object> vstate = new HashMap<String,Object>();
        HashMap<String,Object> cstate = new HashMap<String,Object>();
        Number id = (Number)state.get("contentId");
        boolean isNew = id == null;
        Number vnum = (Number)state.get("versionNumber");
        String src = (String)state.get("source");
        Application application = null;
        AttributeMap meta = null;
        Script current;
        
        // Without a contentId this is a new script; otherwise current is the version the source
        // may be copied from: the current version, or the one named by versionNumber.
        if( id == null ) {
            id = generateScriptId();
            state.put("contentId", id);
            current = null;
        }
        else if( vnum == null ) { 
            current = getScript(id.longValue());
        }
        else {
            current = getScriptByVersion(id.longValue(), vnum.intValue());
        }
        Number vid = (Number)state.get("versionId");
        // Version ids come from a sequencer named after Script's versionId, separate from the key
        // source generateScriptId uses for contentIds.
        if( vid == null ) {
            Sequencer seq = Sequencer.getInstance(Script.class.getName() + "." + "versionId");
            vid = seq.next();
            state.put("versionId", vid);
        }
        Number aid = (Number)state.get("application");
        if( aid == null ) {
            aid = Simplicis.getInstance().getDefaultApplication().getApplicationId();
            state.put("application", aid);
        }
        application = ApplicationFactory.getInstance().getApplication(aid.longValue());
        String str = (String)state.get("keyName");
        if( str == null ) {
            str = getKeyName((String)state.get("name"));
            state.put("keyName", str);
        }
        Script tmp = getScript(application, str);
        // A match under the same key name conflicts unless it is this very content item; the
        // lookup also returns shared scripts of other applications, so any shared script with this
        // key name counts as a conflict too.
        if( tmp != null && (isNew || tmp.getContentId() != id.longValue()) ) {
            throw new DataIntegrityException("Duplcate script names in the system.");
        }
        // Without a versionNumber the next one is one past the highest existing number, gaps
        // included: versions 1, 2 and 4 give 5, and a new script gets 1.
        if( vnum == null ) {
            int max = 0;

            if( !isNew ) {
                for( Script s : getVersions(id.longValue()) ) {
                    if( s.getVersionNumber() > max ) {
                        max = s.getVersionNumber();
                    }
                }
            }
            vnum = max + 1;
            state.put("versionNumber", vnum);
        }
        // containsKey rather than a null test, so an explicit null creator is kept as given.
        if( !state.containsKey("createdBy") ) {
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
        }
        if( state.get("created") == null ) {
            state.put("created", System.currentTimeMillis());
        }
        // A new script waits as PENDING when its application requires approvals for scripts and is
        // ACTIVE otherwise; a further version of an existing script defaults to ACTIVE.
        if( st == null ) {
            if( isNew ) {
                Number applicationId = (Number)state.get("application");
                Application app = ApplicationFactory.getInstance().getApplication(applicationId.longValue());

                boolean approvals = app.isRequiringApprovals(Script.class);
                
                if( approvals ) {
                    st = ContentState.PENDING;
                }
                else {
                    st = ContentState.ACTIVE;
                }
            }
            else {
                st = ContentState.ACTIVE;
            }
            state.put("state", st);
        }
        if( state.containsKey("metaData") ) {
            Map<String,Object> md = (Map<String,Object>)state.get("metaData");
            
            if( md != null ) {
                // An AttributeMap is used as is; any other map is wrapped in one.
                if( md instanceof AttributeMap ) {
                    meta = (AttributeMap)md;
                }
                else {
                    meta = new AttributeMap(md);
                }
            }
        }
        // A source key present with a null value means empty source; with no source key at all the
        // new version inherits the text of current, and a new script gets an empty string.
        if( src == null && state.containsKey("source") ) {
            src = "";
        }
        else if( src == null && current != null ) {
            src = current.getSource();
        }
        else if( src == null ){
            src = "";
        }
        // size counts bytes in the platform default encoding.
        state.put("size", src.getBytes().length);
        Script script = scripts.create(xaction, state);

        vstate.put("application", script.getApplication().getApplicationId());
        vstate.put("contentId", script.getContentId());
        vstate.put("keyName", script.getKeyName());
        vstate.put("shared", script.isShared());
        vstate.put("versionId", script.getVersionId());

        // A PENDING version leaves the pointer alone, so the previous current version stays live.
        // Otherwise a later version moves the item's existing ScriptVersion row to the new
        // versionId, and version 1 creates that row.
        if( (vnum.intValue() > 1) && !st.equals(ContentState.PENDING) ) {
            ScriptVersion version = versions.get("contentId", id);

            versions.update(xaction, version, vstate);
        }
        else if( !st.equals(ContentState.PENDING) ) {
            versions.create(xaction, vstate);
        }
        cstate.put("versionId", vid);
        cstate.put("content", src);
        content.create(xaction, cstate);
        if( meta != null ) {
            AttributeDAO.getInstance().saveAttributes(xaction, Script.class, "", Script.class, String.valueOf(script.getVersionId()), meta);
        }
        // onCreate handlers run only for a new content item, not for further versions.
        if( isNew ) {
            HandlerFactory.getInstance().exec(OnContentChange.class, "onCreate", agent, script);
        }
        // For an existing item the cached pointer is marked to expire shortly, so readers soon see
        // the updated row.
        if( !isNew ) {
            ScriptVersion v = versions.get("contentId", script.getContentId());
            
            if( v != null ) {
                v.invalidate();
            }
        }
        return script;
    }

    /**
     * Moves a script to EXPIRING when its application requires approvals for scripts and straight
     * to EXPIRED otherwise, recording ts as the timestamp; the change is written through the
     * script's own save together with a memento of its prior state.
     */
    @SuppressWarnings("unchecked")
    void expire(Transaction xaction, Principal agent, Script script, long ts) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Memento<Script> memento = new Memento<Script>(script);

        if( script.getApplication().isRequiringApprovals(script.getClass()) ) {
            state.put("state", ContentState.EXPIRING);
            state.put("timestamp", ts);
            script.save(xaction, agent, memento, state);
        }
        else {
            state.put("state", ContentState.EXPIRED);
            state.put("timestamp", ts);
            script.save(xaction, agent, memento, state);
        }
    }
    
    /**
     * Deletes every version numbered below the item's current version and renumbers the current
     * and later ones so the current becomes 1: with versions 1 to 6 and current 4, versions 1 to 3
     * are removed and 4, 5, 6 become 1, 2, 3. The script argument only supplies the contentId.
     */
    void flatten(Transaction xaction, Principal agent, Script script) throws PersistenceException {
        Script current = getScript(script.getContentId());
        
        for( Script s : current.getVersions() ) {
            if( s.getVersionNumber() < current.getVersionNumber() ) {
                // closeHole is false because these versions are all below the current one, so the
                // pointer needs no repair.
                removeVersion(xaction, agent, s, s.getLastModified(), false);
            }
            else {
                Map<String,Object> state = new HashMap<String,Object>();
                Memento<Script> memento = new Memento<Script>(s);
                // Offset from the current version plus one: current 4 gives 1, version 6 gives 3.
                int vnum = s.getVersionNumber() - current.getVersionNumber() + 1;

                state.put("versionNumber", vnum);
                // The memento merges the new versionNumber into a full state map for
                // scripts.update, and that map is then loaded back into s before its cache entry
                // is invalidated.
                memento.save(state);
                state = memento.getState();
                scripts.update(xaction, s, state);
                memento.load(state);
                s.invalidate();
            }
        }
    }
    
    /**
     * New content ids are keys drawn from the ScriptVersion store, which holds one row per content
     * item.
     */
    public long generateScriptId() throws PersistenceException {
        return versions.getNewKeyValue();
    }
    
    /**
     * Returns the source stored for this exact version, or else the source of the first usable
     * prior version in FindPriorVersions order, or an empty string when none has any.
     */
    public String getContent(Script script) throws PersistenceException {
        ScriptContent c = content.get("versionId", script.getVersionId());
        
        if( c == null ) {
            // no content stored for this version: fall back to the nearest usable prior version
            ContentState state = script.getState();
            
            for( Script s : getPriorVersions(script) ) {
                ContentState tmp = s.getState();
                
                // ACTIVE prior versions always qualify; PENDING ones qualify only when this script
                // is itself PENDING, so a version in any other state falls back only to ACTIVE
                // text.
                if( tmp.equals(ContentState.ACTIVE) || (state.equals(ContentState.PENDING) && tmp.equals(ContentState.PENDING)) ) {
                    c = content.get("versionId", s.getVersionId());
                    if( c != null ) {
                        return c.getContent();
                    }
                }
            }
            return "";
        }
        return c.getContent();
    }
    
    /**
     * Key names are the name lowercased in the default locale, so names that differ only in case
     * map to the same key and count as duplicates in create and validate.
     */
    public String getKeyName(String original) {
        return original.toLowerCase();
    }
    
    /**
     * Path of the current version's page: content 42 gives <script dir>/42.jsp.
     */
    public String getLocation(long contentId) {
        String dir = Simplicis.getInstance().getScriptDirectory();
        
        return dir + "/" + contentId + ".jsp";
    }

    /**
     * Path of one specific version's page: content 42, version 3 gives <script dir>/42.3.jsp.
     */
    public String getLocation(long contentId, long versionNumber) {
        String dir = Simplicis.getInstance().getScriptDirectory();
        
        return dir + "/" + contentId + "." + versionNumber + ".jsp";
    }

    /**
     * Versions of one content item numbered below a given number, ordered by versionNumber; for
     * version 5 it yields whichever of versions 1 to 4 still exist.
     */
    static public class FindPriorVersions extends ScriptLoader {
        public FindPriorVersions() {
            setOrder(true, new String[] { "versionNumber" });
            setCriteria(new AutomatedSql.Criterion[] { new AutomatedSql.Criterion("contentId", AutomatedSql.Operator.EQUALS), new AutomatedSql.Criterion("versionNumber", AutomatedSql.Operator.LESS_THAN) });
        }
    }
    
    /**
     * The script's own versionNumber is the exclusive upper bound.
     */
    public Collection<Script> getPriorVersions(Script script) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("contentId", script.getContentId());
        criteria.put("versionNumber", script.getVersionNumber());
        return scripts.find(FindPriorVersions.class, criteria);
    }

    /**
     * Follows the ScriptVersion pointer to the current version, or returns null when the content
     * id has no pointer, as for a removed item or one whose only version is still PENDING.
     */
    public Script getScript(long contentId) throws PersistenceException {
        ScriptVersion version = versions.get("contentId", contentId);
        
        if( version == null ) {
            return null;
        }
        return version.getVersion();
    }

    /**
     * The name is first reduced to its key name. Returns the first match in find order that is
     * shared or belongs to application, so a shared script of another application can come back
     * ahead of the application's own; only current versions are considered, since the matches are
     * pointer rows.
     */
    public Script getScript(Application application, String name) throws PersistenceException {
        Collection<ScriptVersion> matches = versions.find("keyName", getKeyName(name));
        
        if( matches.isEmpty() ) {
            return null;
        }
        for( ScriptVersion v : matches ) {
            if( v.isShared() ) {
                return v.getVersion();
            }
            if( v.getApplication().equals(application) ) {
                return v.getVersion();
            }
        }
        return null;
    }

    /**
     * Returns the version with this number, or else the version at that position in getVersions
     * order; when getVersions lists versions 1, 2 and 4, asking for 3 yields version 4, the third
     * entry, and asking for 7 yields null.
     */
    public Script getScriptByVersion(long contentId, int versionNumber) throws PersistenceException {
        Script fallback = null;
        int vnum = 0;
        
        for( Script script : getVersions(contentId) ) {
            vnum++;
            if( script.getVersionNumber() == versionNumber ) {
                return script;
            }
            // with no exact match, use the version at that position in the ordered list
            if( vnum == versionNumber ) {
                fallback = script;
            }
        }
        return fallback;
    }

    public Script getScriptByVersionId(long versionId) throws PersistenceException {
        return scripts.get("versionId", versionId);
    }

    /**
     * Counts pointer rows, one per content item that has a current version, not versions.
     */
    public int getScriptCount() throws PersistenceException {
        return (int)versions.count();
    }

    /**
     * A null application with activeOnly counts every content item; otherwise the matching list
     * from getScripts is built and its size returned.
     */
    public int getScriptCount(Application application, boolean activeOnly, boolean includeShared) throws PersistenceException {
        if( application == null && activeOnly ) {
            return getScriptCount();
        }
        return getScripts(application, activeOnly, includeShared).size();
    }
    
    /**
     * Current version of every content item, in the pointer store's list order.
     */
    public Collection<Script> getScripts() throws PersistenceException {
        ArrayList<Script> matches = new ArrayList<Script>();

        for( ScriptVersion v : versions.list() ) {
            matches.add(v.getVersion());
        }
        return matches;
    }

    /**
     * Loader for the Script rows linked to a layout through the layout_script table that are in
     * state ACTIVE, ordered by the link's include_order; the layout id is bound as the only
     * parameter.
     */
    static public class FindActiveScriptsForLayout extends Loader {
        private String sql = null;
        
        public FindActiveScriptsForLayout() {
            setTarget(Script.class);
            setCustomTranslating();
        }
        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            // The statement is built once per loader instance and then reused; synchronized keeps
            // concurrent callers from building it at the same time.
            if( sql == null ) {
                StringBuffer str = new StringBuffer();

                str.append(super.getStatement(conn));
                str.append(", ");
                str.append(getIdentifier("layout_script"));
                str.append(" WHERE ");
                str.append(getIdentifier(getSqlName(Script.class), getSqlName("state")));
                str.append(" = 'ACTIVE' AND ");
                str.append(getIdentifier(getSqlName(Script.class), getSqlName("contentId")));
                str.append(" = ");
                str.append(getIdentifier("layout_script", getSqlName("contentId")));
                str.append(" AND ");
                str.append(getIdentifier("layout_script", getSqlName("layoutId")));
                str.append(" = ? ORDER BY ");
                str.append(getIdentifier("layout_script", "include_order"));
                
                sql = str.toString();
            }
            return sql;
        }
        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException, PersistenceException {
            Number id = (Number)params.get("layoutId");
            
            // layoutId must be a Number; it fills the single placeholder before the base run
            // executes the query.
            statement.setLong(1, id.longValue());
            return super.run(xaction, params);
        }
    }
    
    /**
     * Each linked row is swapped for its item's current version, which must itself be active, and
     * repeats are dropped, so each script appears at its first include_order position. An item
     * whose linked version is active but whose current version is not is left out.
     */
    public Collection<Script> getScripts(Layout layout) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        ArrayList<Script> list = new ArrayList<Script>();
        
        criteria.put("layoutId", layout.getLayoutId());
        for( Script script : scripts.find(FindActiveScriptsForLayout.class, criteria) ) {
            script = getScript(script.getContentId());
            if( script.isActive() && !list.contains(script) ) {
                list.add(script);
            }
        }
        return list;
    }
    
    /**
     * Pointer rows of other applications that are marked shared: application uses NOT_EQUAL and
     * shared uses EQUALS.
     */
    static public class FindActiveSharedScripts extends Loader {
        public FindActiveSharedScripts() {
            setTarget(ScriptVersion.class);
            setCriteria(new AutomatedSql.Criterion[] {
                    new AutomatedSql.Criterion("application", AutomatedSql.Operator.NOT_EQUAL), 
                    new AutomatedSql.Criterion("shared", AutomatedSql.Operator.EQUALS)
            });
        }
    }

    /**
     * With activeOnly, takes the current version of each of the application's items, plus shared
     * items of other applications when includeShared is set; a null application there returns
     * every current version. Without activeOnly, maps Script rows to their published versions,
     * scanning all rows and keeping shared or same-application ones when includeShared is set,
     * else only the application's rows. The contains checks drop duplicates, since several rows
     * can share one published version.
     */
    public Collection<Script> getScripts(Application application, boolean activeOnly, boolean includeShared) throws PersistenceException {
        if( application == null && activeOnly ) {
            return getScripts();
        }
        if( activeOnly ) {
            ArrayList<Script> list = new ArrayList<Script>();
            
            for( ScriptVersion version : versions.find("application", application.getApplicationId()) ) {
                Script script = version.getVersion();
                
                if( !list.contains(script) ) {
                    list.add(script);
                }
            }
            if( includeShared ) {
                HashMap<String,Object> criteria = new HashMap<String,Object>();
                
                criteria.put("application", application.getApplicationId());
                criteria.put("shared", true);
                for( ScriptVersion version : versions.find(FindActiveSharedScripts.class, criteria) ) {
                    Script script = version.getVersion();
                    
                    if( !list.contains(script) ) {
                        list.add(script);
                    }
                }
            }
            return list;
        }
        else if( includeShared ) {
            ArrayList<Script> list = new ArrayList<Script>();
            
            for( Script script : scripts.list() ) {
                // Rows whose item has no published version are skipped.
                script = (Script)script.getPublishedVersion();
                if( script != null ) {
                    if( script.isShared() || script.getApplication().equals(application) ) {
                        if( !list.contains(script) ) {
                            list.add(script);
                        }
                    }
                }
            }
            return list;
        }
        else {
            ArrayList<Script> list = new ArrayList<Script>();
            
            for( Script script : scripts.find("application", application.getApplicationId()) ) {
                script = (Script)script.getPublishedVersion();
                if( script != null && !list.contains(script) ) {
                    list.add(script);
                }
            }
            return list;
        }
    }

    /**
     * Every version of one content item, in the ScriptLoader order.
     */
    static public class FindVersions extends ScriptLoader {        
        public FindVersions() {
            setCriteria(new String[] { "contentId" });
        }
    }
    
    public Collection<Script> getVersions(long contentId) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("contentId", contentId);
        return scripts.find(FindVersions.class, criteria);
    }
    
    /**
     * Deletes a whole content item: every version with its source row, then the pointer row. Fails
     * with DataIntegrityException while isRemoveable is false, before anything is deleted.
     * closeHole is false since the pointer is deleted afterwards anyway.
     */
    void remove(Transaction xaction, Principal agent, Script script, long ts) throws PersistenceException {
        ScriptVersion current = versions.get("contentId", script.getContentId());
        
        if( !script.isRemoveable() ) {
            throw new DataIntegrityException("You cannot remove this script while references still remain.");
        }
        for( Script version : script.getVersions() ) {
            removeVersion(xaction, agent, version, ts, false);
        }
        versions.remove(xaction, current);
    }
    
    /**
     * Deletes one version's source and Script rows and runs onRemove handlers. With closeHole set
     * and the version current, the pointer first moves to the highest lower-numbered version, so
     * removing current 5 from versions 2, 3 and 5 makes 3 current; with no lower version the
     * pointer row is removed. A later-numbered version never becomes current here.
     */
    void removeVersion(Transaction xaction, Principal agent, Script version, long ts, boolean closeHole) throws PersistenceException {
        ScriptContent c = content.get("versionId", version.getVersionId());

        if( closeHole && version.isCurrent() ) {
            ScriptVersion current = versions.get("contentId", version.getContentId());
            int vnum = version.getVersionNumber();
            Script newCurrent = null;
            
            for( Script v : version.getVersions() ) {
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
            }
            else {
                versions.remove(xaction, current);
            }
        }
        content.remove(xaction, c);
        scripts.remove(xaction, version);
        HandlerFactory.getInstance().exec(OnContentChange.class, "onRemove", agent, version);
    }
    
    /**
     * Turns raw form data into the state map used by create, collecting all field errors into one
     * ValidationException thrown at the end. active true sets ACTIVE; with no active flag and no
     * state key the script defaults to EXPIRED, while a state key given without active leaves
     * state out of the result.
     */
    public Map<String,Object> validate(Locale locale, Map<String, Object> sourceData) throws ValidationException {
        HashMap<String,Object> validated = new HashMap<String,Object>();
        ValidationException exception = new ValidationException();
        Number aid = (Number)sourceData.get("application");
        Boolean act = (Boolean)sourceData.get("active");

        validated.put("application", aid);
        if( act != null && act ) {
            validated.put("state", ContentState.ACTIVE);
        }
        else if( !sourceData.containsKey("state") ) {
            validated.put("state", ContentState.EXPIRED);
        }
        try {
            Application app = ApplicationFactory.getInstance().getApplication(aid.longValue());
            Number id = (Number)sourceData.get("contentId");
            String nom = (String)sourceData.get("name");
            String desc = (String)sourceData.get("description");
            Script script = null;

            if( id != null ) {
                script = getInstance().getScript(id.longValue());
                validated.put("contentId", id);
            }
            validated.put("name", nom);
            validated.put("keyName", getInstance().getKeyName(nom));
            Script check = getInstance().getScript(app, nom);
            // A name match is an error for a new script. When editing, a match on a different item
            // is an error only when both are in the same application or either is shared.
            if( check != null ) {
                if( script == null ) {
                    exception.addFormError("name", "Another script exists with that name.");
                }
                else if( check.getContentId() != script.getContentId() ) {
                    if( check.getApplication().equals(script.getApplication()) || check.isShared() || script.isShared() ) {
                        exception.addFormError("name", "Another script exists with that name.");
                    }
                }
            }
            Translator<String> trans;
            // When editing, this locale's description is added to the existing translations rather
            // than replacing them.
            if( script != null ) {
                trans = script.getDescription();
                trans = trans.newTranslator(locale, desc);
            }
            else {
                trans = new Translator<String>(locale, desc);
            }
            validated.put("description", trans);
            String str = (String)sourceData.get("mimeType");
            // A new script defaults to text/javascript; an edit without a mimeType omits the key.
            if( str != null ) {
                validated.put("mimeType", new MimeType(str));
            }
            else if( script == null ) {
                validated.put("mimeType", new MimeType("text/javascript"));
            }
            // shared is copied only when sent, with null read as false; omitting it leaves the key
            // out.
            if( sourceData.containsKey("shared") ) {
                Boolean b = (Boolean)sourceData.get("shared");
                
                validated.put("shared", (b != null && b));
            }
            validated.put("versionNotes", sourceData.get("versionNotes"));
            validated.put("timestamp", sourceData.get("timestamp"));
        } catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
        }
        if( exception.hasErrors() ) {
            throw exception;
        }
        return validated;
    }
}
