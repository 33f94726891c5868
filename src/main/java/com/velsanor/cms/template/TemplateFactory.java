package com.velsanor.cms.template;

import com.velsanor.cms.Application;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.security.auth.Principal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.media.MimeType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.Loader;

/**
 * Represents a collection of templates within the system. Users of this class will only be interested in the methods
 * for accessing templates and the attributes associated with them. This class handles publication as well, so things
 * like uploading and publishing new versions of the template are done through methods in this class.
 */
public class TemplateFactory {
    static private TemplateFactory factory = new TemplateFactory();

    static public TemplateFactory getInstance() {
        return factory;
    }

    // this persistent factory keeps the contents of templates separate from the meta data associated with them
    private PersistentFactory<TemplateContent> content = null;
    // this persistent factory keeps track of the details of a template
    private PersistentFactory<Template> templates = null;
    // this persistent factory keeps track of the latest versions of templates
    private PersistentFactory<TemplateVersion> versions = null;

    private TemplateFactory() {
        // Content is keyed by version id and template rows by versionId. Version pointers are
        // keyed by contentId, giving one pointer row per template.
        content = new PersistentFactory<TemplateContent>(TemplateContent.class, new String[] { TemplateContent.VERSION_ID });
        templates = new PersistentFactory<Template>(Template.class, new String[] { "versionId" });
        versions = new PersistentFactory<TemplateVersion>(TemplateVersion.class, new String[] { TemplateVersion.CONTENT_ID });
    }

    void cacheFile(Template template, String fname, ManagedContent.ContentState state, String src) throws PersistenceException {
        try {
            File f = new File(fname);

            // Only ACTIVE templates get a file. Every other state deletes any file already at
            // fname.
            if( state.equals(ManagedContent.ContentState.ACTIVE) ) {
                StringBuffer str = new StringBuffer();
                String mt = template.getMimeType().toString();

                // The generated JSP declares the template's MIME type with UTF-8, loads the tag
                // libraries, and initialises the CMS context. It then binds this template as
                // "self" and the page as "this" before the raw source.
                str.append("<%@ page contentType=\"");
                str.append(mt);
                str.append(";  charset=UTF-8\" %>");
                str.append("<%@ taglib uri=\"http://simplicis.velsanor.com/taglibs/simplicis\" prefix=\"cms\" %><%@ taglib uri=\"http://java.sun.com/jstl/core\" prefix=\"c\" %><%@ taglib uri=\"http://java.sun.com/jstl/fmt\" prefix=\"fmt\" %>");
                str.append("<cms:init/><cms:template var=\"self\" templateId=\"" + template.getContentId() + "\"");
                // The version attribute is added only for non-current versions. The current one is
                // resolved through the template id alone.
                if (!template.isCurrent()) {
                    str.append(" version=\"" + template.getVersionNumber() +"\""); 
                }
                str.append("/><c:set var=\"this\" value=\"${cms.page}\"/>");
                str.append(src);
                // The bytes are encoded as UTF-8 to match the charset declared in the header.
                ByteArrayInputStream in = new ByteArrayInputStream(str.toString().getBytes(StandardCharsets.UTF_8));
                
                templates.write(f, in);
            }
            else {
                if( f.exists() ) {
                    f.delete();
                }
            }
        }
        catch( IOException e ) {
            // I/O failures are printed and rethrown, so callers see the failure.
            e.printStackTrace();
            throw new PersistenceException(e);
        }
    }

    /**
     * The main creation method for templates.
     * @param xaction the transaction under which this transaction should occur
     * @param agent the agent responsible for the creation
     * @param state the state of the creation attributes
     * @return a template object reflecting the created state.
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Template create(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        HashMap<String,Object> version = new HashMap<String,Object>();
        Number id = (Number)state.get("contentId");
        Number vnum = (Number)state.get("versionNumber");
        TemplateVersion current;
        Number vid;

        // Without a contentId this is a new template with a fresh id. Otherwise the existing
        // pointer row is looked up.
        if( id == null ) {
            id = versions.getNewKeyValue();
            state.put("contentId", id);
            current = null;
        }
        else {
            current = versions.get(TemplateVersion.CONTENT_ID, id);
        }
        version.put(TemplateVersion.CONTENT_ID, id);
        vid = (Number)state.get("versionId");
        if( vid == null ) {
            vid = templates.getNewKeyValue();
            state.put("versionId", vid);
        }
        version.put(TemplateVersion.VERSION_ID, vid);

        String cnt = (String)state.get(Template.SOURCE);
        // Missing source is taken from the version currently pointed to, or is "" for a new
        // template.
        if( cnt == null ) {
            if( current != null ) {
                cnt = current.getVersion().getSource();
            }
            else {
                cnt = "";
            }
        }
        // The size is a character count: for example, "abc" gives 3.
        state.put(Template.SIZE, cnt.length());

        // Every create repoints the template to the new version, whatever its state. invalidate()
        // shortens the pointer's cache life to 3 seconds.
        if( current != null ) {
            versions.update(xaction, current, version);
            current.invalidate();
        }
        else {
            current = versions.create(xaction, version);
        }

        String str = (String)state.get("versionNotes");
        if( str == null ) {
            state.put("versionNotes", "");
        }

        str = (String)state.get(Template.NAME);
        // The key name is always recomputed from NAME, overriding any supplied value. NAME must be
        // non-null.
        str = getKeyName(str);
        state.put(Template.KEY_NAME, str);
        // A missing version number defaults to 1.
        if( vnum == null ) {
            vnum = 1;
            state.put("versionNumber", vnum);
        }
        if( agent != null ) {
            state.put("createdBy", agent.getSystemId());
        }
        // A supplied creation time is kept. Only a missing one is stamped with the current time.
        if( !state.containsKey("created") ) {
            state.put("created", System.currentTimeMillis());
        }
        ManagedContent.ContentState cstate = (ManagedContent.ContentState)state.get("state");
        if( cstate == null ) {
            cstate = ManagedContent.ContentState.ACTIVE;
            state.put("state", cstate);
        }
        if( !state.containsKey("application") ) {
            state.put("application", Simplicis.getInstance().getDefaultApplication().getApplicationId());
        }
        Template template = templates.create(xaction, state);

        if( cnt != null ) {
            HashMap<String,Object> c = new HashMap<String,Object>();

            c.put(TemplateContent.VERSION_ID, vid);
            c.put(TemplateContent.CONTENT, cnt);
            content.create(xaction, c);
            // Non-pending versions go to the default "<id>.jsp" path. For PENDING, cacheFile
            // removes any file at this version's path instead of writing one.
            if( !cstate.equals(ManagedContent.ContentState.PENDING) ) {
                cacheFile(template, template.getDefaultFileName(), (ManagedContent.ContentState)state.get("state"), cnt);
            }
            else {
                cacheFile(template, template.getFileName(), (ManagedContent.ContentState)state.get("state"), cnt);
            }
        }
        return template;
    }

    void expire(Transaction xaction, Principal agent, Template template, long ts) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Memento<Template> memento = new Memento<Template>(template);

        // Expiry is recorded as a state change through the template's normal save path.
        state.put("state", ManagedContent.ContentState.EXPIRED);
        state.put("timestamp", ts);
        template.save(xaction, agent, memento, state);
    }

    void flatten(Transaction xaction, Principal agent, Template template) throws PersistenceException {
        Template current = getTemplate(template.getContentId());

        for( Template tpl : current.getVersions() ) {
            // Versions below the current one are deleted without moving the pointer. The rest are
            // renumbered so the current one becomes 1. For example, if current is 4 and versions 4
            // and 5 exist, they become 1 and 2.
            if( tpl.getVersionNumber() < current.getVersionNumber() ) {
                removeVersion(xaction, agent, tpl, tpl.getLastModified(), false);
            }
            else {
                Map<String,Object> state = new HashMap<String,Object>();
                Memento<Template> memento = new Memento<Template>(tpl);
                int vnum = (tpl.getVersionNumber() - current.getVersionNumber()) + 1;

                state.put("versionNumber", vnum);
                memento.save(state);
                state = memento.getState();
                templates.update(xaction, tpl, state);
                // Loading the saved state refreshes tpl's fields to the new number before its
                // cache entry is shortened.
                memento.load(state);
                tpl.invalidate();
            }
        }
    }

    public long generateTemplateId() throws PersistenceException {
        return versions.getNewKeyValue();
    }

    /**
     * Loads up the active components that make up the page for the specified layout. This method assumes
     * that the storage parameters for an active component on the layout will be stored in the "layoutId" key
     * in the parameter map passed to this loader.
     */
    static public class FindActiveComponents extends Loader {
        private String sql = null;

        public FindActiveComponents() {
            setTarget(Template.class);
            setTranslating(true);
        }

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            // The statement is built once and reused. synchronized keeps two threads from building
            // it at the same time.
            if( sql == null ) {
                StringBuffer str = new StringBuffer();

                str.append(super.getStatement(conn));
                str.append(", ");
                str.append(getIdentifier(getSqlName(TemplateVersion.class)));
                str.append(", ");
                str.append(getIdentifier("layout_template"));
                str.append(" WHERE ");
                str.append(getIdentifier("layout_template", getSqlName("contentId")));
                str.append(" = ");
                str.append(getIdentifier(getSqlName(TemplateVersion.class), getSqlName("contentId")));
                str.append(" AND ");
                // This joins the template row the pointer names, so only the current version of
                // each component is returned, and only when it is ACTIVE. Rows come in layout
                // display order.
                str.append(getIdentifier(getSqlName(Template.class), getSqlName("versionId")));
                str.append(" = ");
                str.append(getIdentifier(getSqlName(TemplateVersion.class), getSqlName("versionId")));
                str.append(" AND ");
                str.append(getIdentifier(getSqlName(Template.class), getSqlName("state")));
                str.append(" = 'ACTIVE' AND ");
                str.append(getIdentifier("layout_template", getSqlName("layoutId")));
                str.append(" = ? ORDER BY ");
                str.append(getIdentifier("layout_template", "display_order"));
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            Number lid = (Number)params.get("layoutId");

            // The only parameter is the layout id, which must be present in params.
            statement.setLong(1, lid.longValue());
        }
    }

    /**
     * Loads all templates that are currently active in a specified layout. As with all layout methods, you need to
     * keep in mind that you engage a read against the database each time you call this method.
     * @param layout the layout for which all active components will be located
     * @return a list of all active components on the specified layout
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Collection<Template> getActiveComponents(Layout layout) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put("layoutId", layout.getLayoutId());
        return templates.find(FindActiveComponents.class, criteria);
    }

   public String getContent(Template version) throws PersistenceException {
        TemplateContent c = content.get(TemplateContent.VERSION_ID, version.getVersionId());

        if( c == null ) {
            return null;
        }
        return c.getContent();
    }

    public String getKeyName(String nom) {
        // toLowerCase() uses the default locale. A null name throws NullPointerException.
        return nom.toLowerCase();
    }

    public String getLocation(long id) {
        String dir = Simplicis.getInstance().getTemplateDirectory();

        // For example, directory "t" and id 42 give "t/42.jsp".
        return (dir + "/" + id + ".jsp");
    }

    public String getLocation(long id, int vnum) {
        String dir = Simplicis.getInstance().getTemplateDirectory();

        // For example, directory "t", id 42 and version 3 give "t/42.3.jsp".
        return (dir + "/" + id + "." + vnum + ".jsp");
    }

    public Template getPublishedVersion(Template template) throws PersistenceException {
        TemplateVersion version = versions.get(TemplateVersion.CONTENT_ID, template.getContentId());

        if( version == null ) {
            return null;
        }
        Template tpl = version.getVersion();

        if( tpl == null ) {
            return null;
        }
        // Only an ACTIVE current version counts as published.
        if( tpl.isActive() ) {
            return tpl;
        }
        return null;
    }

    public Template getTemplate(long tid) throws PersistenceException {
        TemplateVersion version = versions.get(TemplateVersion.CONTENT_ID, tid);

        if( version != null ) {
            return version.getVersion();
        }
        return null;
    }

    /**
     * Loads up the template based on its name and location. This type of search is needed so that
     * a search can be performed based on the name of the template as found on the file system.
     * @param app the application into which this template is loaded
     * @param nom the name of the template to find
     * @return <code>null</code> if none is found or the identified template otherwise
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Template getTemplate(Application app, String nom) throws PersistenceException {
        nom = getKeyName(nom);
        // The find can match any version carrying this key name, so the published version's key
        // name is checked again. Non-shared templates of other applications are skipped, and the
        // first match wins.
        for( Template t : templates.find(Template.KEY_NAME, nom) ) {
            Template current = t.getPublishedVersion();

            // templates without an active published version are skipped
            if( current == null ) {
                continue;
            }
            if( current.getKeyName().equals(nom) ) {
                if( !current.isShared() && !current.getApplication().equals(app) ) {
                    continue;
                }
                return current;
            }
        }
        return null;
    }

    /**
     * Loads a template based on a version ID. This method provides a way to connect back to some base
     * template based on its version ID.
     * @param vid the version ID for which to locate a template
     * @return the matching template or <code>null</code> if none is found
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Template getTemplateByVersionId(long vid) throws PersistenceException {
        return templates.get("versionId", vid);
    }

    /**
     * Retrieves all templates in the system.
     * @return a list of all templates
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Collection<Template> getTemplates() throws PersistenceException {
        ArrayList<Template> list = new ArrayList<Template>();

        // There is one entry per pointer row, that is, the current version of each template.
        for( TemplateVersion version : versions.list() ) {
            list.add(version.getVersion());
        }
        return list;
    }

    /**
     * Loads all templates of a specified type.
     * @param t the type of template to load, or null for all types
     * @return all templates of a specified type
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Collection<Template> getTemplates(Template.TemplateType t) throws PersistenceException {
        ArrayList<Template> list = new ArrayList<Template>();

        for( TemplateVersion version : versions.list() ) {
            Template template = version.getVersion();

            // A null type matches every type.
            if( t == null || template.getType().equals(t) ) {
                list.add(version.getVersion());
            }
        }
        return list;
    }

    /**
     * Loads all templates of a specific type and MIME type.
     * @param t the type of template to load
     * @param mt the MIME type for the templates
     * @return all templates of the specified type
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Collection<Template> getTemplates(Template.TemplateType t, MimeType mt) throws PersistenceException {
        ArrayList<Template> list = new ArrayList<Template>();

        for( TemplateVersion version : versions.list() ) {
            Template template = version.getVersion();

            if( template.getType().equals(t) && template.getMimeType().equals(mt) ) {
                list.add(template);
            }
        }
        return list;
    }

    /**
     * Fetches all templates of a specified type within a certain application and potentially shared across all
     * site applications.
     * @param t the type of template to load
     * @param app the application from which to load templates
     * @param shared whether or not to load all shared templates
     * @return all templates of the specified type
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Collection<Template> getTemplates(Template.TemplateType t, Application app, boolean shared) throws PersistenceException {
        ArrayList<Template> list = new ArrayList<Template>();

        for( TemplateVersion version : versions.list() ) {
            Template template = version.getVersion();

            // A null type matches every type.
            if( (t != null) && !template.getType().equals(t) ) {
                continue;
            }
            if( template.getApplication().equals(app) || (shared && template.isShared()) ) {
                list.add(template);
            }
        }
        return list;
    }

    public Collection<Template> getTemplates(Template.TemplateType t, Application app, boolean shared, MimeType mt) throws PersistenceException {
        ArrayList<Template> list = new ArrayList<Template>();

        for( TemplateVersion version : versions.list() ) {
            Template template = version.getVersion();

            if( !template.getType().equals(t) || !template.getMimeType().equals(mt) ) {
                continue;
            }
            if( template.getApplication().equals(app) || (shared && template.isShared()) ) {
                list.add(template);
            }
        }
        return list;
    }

    public Collection<Template> getVersions(long id) throws PersistenceException {
        return templates.find("contentId", Long.valueOf(id));
    }

    void remove(Transaction xaction, Principal agent, Template template, long ts) throws PersistenceException {
        // A template still referenced by layouts is refused. Otherwise every version is deleted
        // without repointing, and then the pointer row is removed.
        if( !template.isRemoveable() ) {
            throw new DataIntegrityException("References still exist in the system to this template.");
        }
        TemplateVersion current = versions.get(TemplateVersion.CONTENT_ID, template.getContentId());

        for( Template version : template.getVersions() ) {
            removeVersion(xaction, agent, version, ts, false);
        }
        versions.remove(xaction, current);
        new File(template.getDefaultFileName()).delete();
    }

    void removeVersion(Transaction xaction, Principal agent, Template version, long ts, boolean closeHole) throws PersistenceException {
        TemplateContent c = content.get(TemplateContent.VERSION_ID, version.getVersionId());
        TemplateVersion current = versions.get(TemplateVersion.CONTENT_ID, version.getContentId());

        // When the current version is deleted with closeHole set, the pointer moves to the highest
        // lower version number. For example, with versions 1, 2 and 5 and current 5, it moves to
        // 2. When no lower version exists, the pointer row is removed.
        if( closeHole && current != null && current.getVersionId() == version.getVersionId() ) {
            int vnum = version.getVersionNumber();
            Template newCurrent = null;

            for( Template v : version.getVersions() ) {
                if( v.getVersionNumber() < vnum ) {
                    // if newCurrent is null then we haven't found any version that will work
                    if( newCurrent == null ) {
                        newCurrent = v;
                        continue;
                    }
                    // keep the latest version less than the existing number
                    if( v.getVersionNumber() > newCurrent.getVersionNumber() ) {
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
        // The content record fetched before repointing is deleted together with the version row.
        content.remove(xaction, c);
        templates.remove(xaction, version);
    }
}
