package com.velsanor.cms;

import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.content.ManagedContent.ContentState;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.replication.XMLExporter;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.workflow.handlers.OnContentChange;
import com.velsanor.markup.MarkupCompiler;
import com.velsanor.markup.MarkupFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

/**
 * <p>
 *   Factory for content elements ({@link Content}, versioned like pages and templates) and for their
 *   categories ({@link ContentType}, not versioned). Each content version is one <code>content</code> row
 *   keyed by its version id. The <code>content_version</code> row of a content id points at the version in
 *   force. Categories are <code>content_type</code> rows. Translated fields of both are kept in
 *   <code>content_translation</code> and <code>content_type_translation</code>.
 * </p>
 * <p>
 *   Content versions and category templates are cached as JSP files under the document root: content under
 *   the content directory, category templates under the content type directory.
 * </p>
 */
public class ContentFactory {
    static private final Logger logger = Logger.getLogger(ContentFactory.class);

    /**
     * Created eagerly when the class loads. All callers share this one instance and its three
     * persistence factories.
     */
    static private final ContentFactory factory = new ContentFactory();

    /**
     * Gets the ContentFactory instance.
     * @return the ContentFactory instance
     */
    static public ContentFactory getInstance() {
        return factory;
    }

    /**
     * The MIME type of Simplicis markup, the only source that is compiled before it is cached.
     */
    static private final String MARKUP = "text/simplicis";

    /**
     * Tag libraries declared at the top of every cached JSP, as in the template files.
     */
    static private final String TAGLIBS = "<%@ taglib uri=\"http://simplicis.velsanor.com/taglibs/simplicis\" prefix=\"cms\" %><%@ taglib uri=\"http://java.sun.com/jstl/core\" prefix=\"c\" %><%@ taglib uri=\"http://java.sun.com/jstl/fmt\" prefix=\"fmt\" %>";

    private PersistentFactory<ContentType>    categories;
    private PersistentFactory<Content>        contents;
    private PersistentFactory<ContentVersion> versions;

    private ContentFactory() {
        // Categories are keyed by categoryId, content rows by versionId (one row per version) and
        // ContentVersion rows by contentId (one pointer per content item). The first two keep their
        // translations in their own <table>_translation tables, keyed by the same id.
        categories = new PersistentFactory<ContentType>(ContentType.class, true, new String[] { "categoryId" });
        contents = new PersistentFactory<Content>(Content.class, true, new String[] { "versionId" });
        versions = new PersistentFactory<ContentVersion>(ContentVersion.class, new String[] { "contentId" });
    }

    /**
     * Writes the template of the specified category to the specified file as a JSP.
     * @param ct the category whose template is cached
     * @param fname the absolute path of the file to write
     * @throws PersistenceException an error occurred reading the template or writing the file
     */
    public void cacheFile(ContentType ct, String fname) throws PersistenceException {
        try {
            StringBuffer str = new StringBuffer();
            String src = ct.getTemplate();

            // The same header as a template file: UTF-8 output, the tag libraries and the CMS
            // context, followed by the category source.
            str.append("<%@ page contentType=\"text/html;  charset=UTF-8\" %>");
            str.append(TAGLIBS);
            str.append("<cms:init/>");
            if( src != null ) {
                str.append(src);
            }
            categories.write(new File(fname), new ByteArrayInputStream(str.toString().getBytes(StandardCharsets.UTF_8)));
        }
        catch( IOException e ) {
            e.printStackTrace();
            throw new PersistenceException(e.getMessage());
        }
    }

    /**
     * Writes one language of a content version to the specified file. Only an ACTIVE state writes the
     * file; every other state deletes any file already at that path. Simplicis markup is compiled to
     * HTML first; any other source is written as it is.
     * @param t the MIME type of the source
     * @param c the content version being cached
     * @param fname the absolute path of the file
     * @param state the state deciding between writing and deleting the file
     * @param src the source text for the file's language
     * @throws PersistenceException an error occurred compiling the source or writing the file
     */
    public void cacheFile(MimeType t, Content c, String fname, ContentState state, String src) throws PersistenceException {
        File f = new File(fname);

        if( !state.equals(ContentState.ACTIVE) ) {
            if( f.exists() ) {
                f.delete();
            }
            return;
        }
        try {
            StringBuffer str = new StringBuffer();
            boolean markup = isMarkup(t);

            // Compiled markup is HTML. Outside a request the compiler emits JSP tags for what it
            // cannot resolve yet, so every content file is a JSP with the template header.
            str.append("<%@ page contentType=\"");
            str.append((markup || t == null) ? "text/html" : t.toString());
            str.append(";  charset=UTF-8\" %>");
            str.append(TAGLIBS);
            str.append("<cms:init/>");
            if( markup ) {
                MarkupCompiler compiler = MarkupFactory.getCompiler(MARKUP, "text/html");
                StringBuffer out = new StringBuffer();

                // No page is known when a file is cached. The file is embedded in a page, and links
                // are neither opened in new windows nor tagged with their host.
                compiler.compile(c.getApplication(), src, out, null, c, true, false, false);
                str.append(out);
            }
            else if( src != null ) {
                str.append(src);
            }
            contents.write(f, new ByteArrayInputStream(str.toString().getBytes(StandardCharsets.UTF_8)));
        }
        catch( IOException e ) {
            e.printStackTrace();
            throw new PersistenceException(e.getMessage());
        }
    }

    /**
     * Creates a copy of a content element as a new content item (new content id, version 1). The copy
     * takes the state of the source, with the specified state overriding it.
     * @param xaction a live transaction to use when copying the content
     * @param agent the principal acting in this activity
     * @param src the content version to copy
     * @param state the values that differ from the source, for example the name
     * @return the new content
     * @throws PersistenceException an error occurred copying the content
     */
    public Content copy(Transaction xaction, Principal agent, Content src, Map<String,Object> state) throws PersistenceException {
        Memento<Content> memento = new Memento<Content>(src);

        // Saving an empty map into the memento yields the source's full state. The caller's map is
        // not modified.
        memento.save(new HashMap<String,Object>());
        Map<String,Object> copy = memento.getState();

        copy.remove("contentId");
        copy.remove("versionId");
        copy.put("versionNumber", 1);
        copy.put("created", System.currentTimeMillis());
        copy.put("metaData", src.getMetaData());
        copy.putAll(state);
        return createContent(xaction, agent, copy);
    }

    /**
     * Creates a content version. Without a contentId this is a new content item. Otherwise it is a new
     * version of the specified item, which {@link Content#save} uses for every edit.
     * @param xaction a live transaction to use when creating the content
     * @param agent the principal creating the content, or <code>null</code>
     * @param state the state of the new version
     * @return the new content version
     * @throws PersistenceException an error occurred creating the content
     */
    @SuppressWarnings("unchecked")
    public Content createContent(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        logger.debug("enter - createContent(Transaction, Principal, Map)");
        try {
            ContentState st = (ContentState)state.get("state");
            Number id = (Number)state.get("contentId");
            Number vid = (Number)state.get("versionId");
            Number vnum = (Number)state.get("versionNumber");
            // A caller-supplied contentId means a new version of an existing item, so onCreate does
            // not fire.
            boolean isNew = (id == null);
            AttributeMap meta = null;

            if( id == null ) {
                id = generateContentId();
                state.put("contentId", id);
            }
            if( vid == null ) {
                vid = contents.getNewKeyValue();
                state.put("versionId", vid);
            }
            // Versions are numbered from 1. A missing versionNumber makes this the first version.
            if( vnum == null ) {
                vnum = 1;
                state.put("versionNumber", vnum);
            }
            if( st == null ) {
                st = ContentState.ACTIVE;
                state.put("state", st);
            }
            if( agent != null ) {
                state.put("createdBy", agent.getSystemId());
            }
            // A supplied creation time (imports, duplication) is kept.
            if( state.get("created") == null ) {
                state.put("created", System.currentTimeMillis());
            }
            if( state.get("application") == null ) {
                state.put("application", Simplicis.getInstance().getDefaultApplication().getApplicationId());
            }
            if( state.get("versionNotes") == null ) {
                state.put("versionNotes", "");
            }
            if( state.get("shared") == null ) {
                state.put("shared", false);
            }
            if( state.get("encrypted") == null ) {
                state.put("encrypted", false);
            }
            Number cat = (Number)state.get("category");

            // Content of a dynamic category is written as it is; everything else is Simplicis
            // markup.
            if( state.get("mimeType") == null ) {
                ContentType category = (cat == null ? null : getCategory(cat.longValue()));

                if( category != null && category.isDynamic() ) {
                    state.put("mimeType", new MimeType("text/html"));
                }
                else {
                    state.put("mimeType", new MimeType(MARKUP));
                }
            }
            Object md = state.get("metaData");

            // An AttributeMap is used as given; any other map is wrapped.
            if( md instanceof AttributeMap ) {
                meta = (AttributeMap)md;
            }
            else if( md != null ) {
                meta = new AttributeMap((Map<String,Object>)md);
            }
            Content content = contents.create(xaction, state);
            boolean current = false;

            // ContentVersion holds one row per contentId and points at the version in force. A
            // version that is not pending moves the pointer, creating the row if none exists. A
            // pending first version creates the row, so that the new item can be found at all.
            if( !st.isPending() || vnum.intValue() == 1 ) {
                ContentVersion version = versions.get("contentId", id);
                HashMap<String,Object> cvInfo = new HashMap<String,Object>();

                cvInfo.put("contentId", id);
                cvInfo.put("versionId", vid);
                if( version == null ) {
                    versions.create(xaction, cvInfo);
                    current = true;
                }
                else if( !st.isPending() ) {
                    versions.update(xaction, version, cvInfo);
                    version.invalidate();
                    current = true;
                }
            }
            if( meta != null && cat != null ) {
                // Metadata is stored under the category's id and this version's id, so each version
                // carries its own attributes.
                AttributeDAO.getInstance().saveAttributes(xaction, ContentType.class, String.valueOf(cat.longValue()), Content.class, String.valueOf(vid.longValue()), meta);
            }
            cacheFiles(content, current);
            // The onCreate handlers run only for a brand-new item, not for each new version of one.
            if( isNew ) {
                HandlerFactory.getInstance().exec(OnContentChange.class, "onCreate", agent, content);
            }
            return content;
        }
        finally {
            logger.debug("exit - createContent(Transaction, Principal, Map)");
        }
    }

    /**
     * Creates a content category.
     * @param xaction a live transaction to use when creating the category
     * @param agent the principal creating the category, or <code>null</code>
     * @param state the state of the new category
     * @return the new category
     * @throws PersistenceException an error occurred creating the category
     */
    public ContentType createContentType(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        Number id = (Number)state.get("categoryId");
        long now = System.currentTimeMillis();

        // The key has to exist before the row is written, because the attribute types are stored
        // under it.
        if( id == null ) {
            id = generateCategoryId();
            state.put("categoryId", id);
        }
        // Supplied times and authors (imports, duplication) are kept.
        if( state.get("created") == null ) {
            state.put("created", now);
        }
        if( state.get("lastModified") == null ) {
            state.put("lastModified", now);
        }
        if( agent != null ) {
            if( state.get("createdBy") == null ) {
                state.put("createdBy", agent.getSystemId());
            }
            if( state.get("lastModifiedBy") == null ) {
                state.put("lastModifiedBy", agent.getSystemId());
            }
        }
        if( state.get("application") == null ) {
            state.put("application", Simplicis.getInstance().getDefaultApplication().getApplicationId());
        }
        if( state.get("template") == null ) {
            state.put("template", "");
        }
        if( state.get("active") == null ) {
            state.put("active", true);
        }
        if( state.get("dynamic") == null ) {
            state.put("dynamic", false);
        }
        if( state.get("shared") == null ) {
            state.put("shared", false);
        }
        DataTypeMap types = getTypes(state);
        ContentType ct = categories.create(xaction, state);

        if( types != null ) {
            AttributeDAO.getInstance().saveTypes(xaction, ContentType.class, String.valueOf(id.longValue()), types);
        }
        cacheFile(ct, ct.getFileName());
        return ct;
    }

    /**
     * Saves a new version of the content with an expired state: EXPIRING when the application requires
     * approvals for content, EXPIRED otherwise.
     * @param xaction a live transaction to use when expiring the content
     * @param agent the principal acting in this activity
     * @param c the content to expire
     * @param ts the last modification time the caller saw
     * @param pageContext the page for which the content is expired, or <code>null</code>
     * @return the new, expired version
     * @throws PersistenceException an error occurred saving the version
     */
    public Content expire(Transaction xaction, Principal agent, Content c, long ts, Page pageContext) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Memento<Content> memento = new Memento<Content>(c);

        if( c.getApplication().isRequiringApprovals(Content.class) ) {
            state.put("state", ContentState.EXPIRING);
        }
        else {
            state.put("state", ContentState.EXPIRED);
        }
        state.put("timestamp", ts);
        // The metadata is passed explicitly so that the new version keeps it.
        state.put("metaData", c.getMetaData());
        if( pageContext != null ) {
            state.put("pageContext", pageContext.getContentId());
        }
        return (Content)c.save(xaction, agent, memento, state);
    }

    /**
     * Removes the versions older than the current one and renumbers the rest so that the current one
     * becomes 1.
     * @param xaction a live transaction to use when flattening the content
     * @param agent the principal acting in this activity
     * @param c the content to flatten
     * @throws PersistenceException an error occurred flattening the content
     */
    public void flatten(Transaction xaction, Principal agent, Content c) throws PersistenceException {
        // The reference point is the version the ContentVersion pointer names.
        Content current = getContent(c.getContentId());

        if( current == null ) {
            return;
        }
        // With current = 4, version 4 becomes 1 and a pending version 6 becomes 3.
        for( Content v : getContentVersions(c.getContentId()) ) {
            if( v.getVersionNumber() < current.getVersionNumber() ) {
                removeVersion(xaction, agent, v, false);
            }
            else {
                Map<String,Object> state = new HashMap<String,Object>();
                Memento<Content> memento = new Memento<Content>(v);
                int vnum = ((v.getVersionNumber() - current.getVersionNumber()) + 1);

                state.put("versionNumber", vnum);
                memento.save(state);
                state = memento.getState();
                contents.update(xaction, v, state);
                memento.load(state);
                v.invalidate();
            }
        }
    }

    /**
     * Generates a new category identifier.
     * @return a new unique category id
     * @throws PersistenceException an error occurred generating the id
     */
    public long generateCategoryId() throws PersistenceException {
        return categories.getNewKeyValue();
    }

    /**
     * Generates a new content identifier.
     * @return a new unique content id
     * @throws PersistenceException an error occurred generating the id
     */
    public long generateContentId() throws PersistenceException {
        return Sequencer.getInstance(Content.class.getName() + "." + "contentId").next();
    }

    /**
     * Lists the categories usable in the specified application.
     * @param app the application, or <code>null</code> for all applications
     * @param activeOnly only include active categories
     * @param includeShared include the shared categories of other applications
     * @return the matching categories
     * @throws PersistenceException an error occurred loading the categories
     */
    public Collection<ContentType> getCategories(Application app, boolean activeOnly, boolean includeShared) throws PersistenceException {
        ArrayList<ContentType> list = new ArrayList<ContentType>();

        for( ContentType ct : categories.list() ) {
            if( activeOnly && !ct.isActive() ) {
                continue;
            }
            if( app == null || ct.getApplication().equals(app) || (includeShared && ct.isShared()) ) {
                list.add(ct);
            }
        }
        return list;
    }

    /**
     * Loads a category.
     * @param categoryId the id of the category
     * @return the category, or <code>null</code> if there is none with that id
     * @throws PersistenceException an error occurred loading the category
     */
    public ContentType getCategory(long categoryId) throws PersistenceException {
        return categories.get("categoryId", categoryId);
    }

    /**
     * Loads the current version of a content item, the one the ContentVersion pointer names.
     * @param contentId the content id of the item
     * @return the current version, or <code>null</code> if the item has none
     * @throws PersistenceException an error occurred loading the content
     */
    public Content getContent(long contentId) throws PersistenceException {
        ContentVersion version = versions.get("contentId", contentId);

        if( version == null ) {
            return null;
        }
        return version.getVersion();
    }

    /**
     * Loads a specific content version.
     * @param versionId the version id
     * @return the version, or <code>null</code> if there is none with that id
     * @throws PersistenceException an error occurred loading the content
     */
    public Content getContentByVersionId(long versionId) throws PersistenceException {
        return contents.get("versionId", versionId);
    }

    /**
     * Counts the content items in a category.
     * @param ct the category
     * @param activeOnly count only items whose current version is active and in this category
     * @return the number of content items
     * @throws PersistenceException an error occurred counting the content
     */
    public int getContentCount(ContentType ct, boolean activeOnly) throws PersistenceException {
        if( activeOnly ) {
            return getContentElements(ct, true).size();
        }
        // Items are counted, not versions. An item counts when any of its versions is in the
        // category.
        TreeSet<Long> ids = new TreeSet<Long>();

        for( Content c : contents.find("category", ct.getCategoryId()) ) {
            ids.add(c.getContentId());
        }
        return ids.size();
    }

    /**
     * Lists the current versions of the content items in a category.
     * @param ct the category
     * @param activeOnly only include active items
     * @return the content items of the category
     * @throws PersistenceException an error occurred loading the content
     */
    public Collection<Content> getContentElements(ContentType ct, boolean activeOnly) throws PersistenceException {
        ArrayList<Content> list = new ArrayList<Content>();

        for( Content v : contents.find("category", ct.getCategoryId()) ) {
            // Each hit is resolved to the item's current version, which must still be in this
            // category. Content equality is by content id, so each item appears once.
            Content c = getContent(v.getContentId());

            if( c == null || list.contains(c) ) {
                continue;
            }
            if( Long.parseLong(c.getTypeId()) != ct.getCategoryId() ) {
                continue;
            }
            if( activeOnly && !c.isActive() ) {
                continue;
            }
            list.add(c);
        }
        return list;
    }

    /**
     * Provides the document-root-relative location of the file of the current version of a content item.
     * @param contentId the content id
     * @param loc the language of the file
     * @param t the MIME type of the content
     * @return the location of the file, for example <code>/content/42.en_US.simplicis.jsp</code>
     */
    public String getContentLocation(long contentId, Locale loc, MimeType t) {
        String dir = Simplicis.getInstance().getContentDirectory();

        return (dir + "/" + contentId + "." + getFileSuffix(loc, t));
    }

    /**
     * Provides the document-root-relative location of the file of a specific content version.
     * @param contentId the content id
     * @param loc the language of the file
     * @param t the MIME type of the content
     * @param versionNumber the version number
     * @return the location of the file, for example <code>/content/42.3.en_US.simplicis.jsp</code>
     */
    public String getContentLocation(long contentId, Locale loc, MimeType t, int versionNumber) {
        String dir = Simplicis.getInstance().getContentDirectory();

        return (dir + "/" + contentId + "." + versionNumber + "." + getFileSuffix(loc, t));
    }

    /**
     * Lists all versions of a content item.
     * @param contentId the content id
     * @return the versions, ordered by name and version number
     * @throws PersistenceException an error occurred loading the versions
     */
    public Collection<Content> getContentVersions(long contentId) throws PersistenceException {
        TreeSet<Content> list = new TreeSet<Content>();

        list.addAll(contents.find("contentId", contentId));
        return list;
    }

    /**
     * Alias of {@link #getCategory(long)}.
     * @param id the id of the category
     * @return the category, or <code>null</code> if there is none with that id
     * @throws PersistenceException an error occurred loading the category
     */
    public ContentType getContentType(long id) throws PersistenceException {
        return getCategory(id);
    }

    /**
     * Lists all categories.
     * @return all categories
     * @throws PersistenceException an error occurred loading the categories
     */
    public Collection<ContentType> getContentTypes() throws PersistenceException {
        return categories.list();
    }

    /**
     * Finds the content whose Simplicis markup may refer to a page or media item, so that its files can
     * be cached again after the item changed. Markup names an item by its id or by its name, so every
     * current content version whose source holds either as a whole word matches.
     * @param type <code>page</code>, or the media type name of a media item
     * @param id the content id of the page or media item
     * @return the current content versions that may refer to the item
     * @throws PersistenceException an error occurred loading the item or the content
     */
    public Collection<Content> getContentUsingItem(String type, long id) throws PersistenceException {
        ArrayList<Content> matches = new ArrayList<Content>();
        ArrayList<String> keys = new ArrayList<String>();
        String nom = null;

        keys.add(String.valueOf(id));
        if( type.equals("page") ) {
            Page p = PageFactory.getInstance().getPage(id);

            if( p != null ) {
                nom = p.getName();
            }
        }
        else {
            Media m = MediaFactory.getInstance().getMedia(id);

            if( m != null ) {
                nom = m.getName();
            }
        }
        if( nom != null && nom.length() > 0 ) {
            keys.add(nom);
        }
        for( ContentVersion version : versions.list() ) {
            Content c = version.getVersion();

            // Only markup is compiled, so only markup can hold a resolved reference.
            if( c == null || !isMarkup(c.getMimeType()) || c.getSource() == null ) {
                continue;
            }
            for( Translation<String> trans : c.getSource().values() ) {
                if( isReferenced(trans.getData(), keys) ) {
                    matches.add(c);
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Provides the published version of a content item: the version the ContentVersion pointer names,
     * if it is active.
     * @param c any version of the content item
     * @return the published version, or <code>null</code> if there is none
     * @throws PersistenceException an error occurred loading the content
     */
    public Content getPublishedVersion(Content c) throws PersistenceException {
        Content current = getContent(c.getContentId());

        if( current != null && current.isActive() ) {
            return current;
        }
        return null;
    }

    /**
     * Provides the document-root-relative location of the JSP file of a category.
     * @param categoryId the id of the category
     * @return the location of the file, for example <code>/ct/42.jsp</code>
     */
    public String getTypeLocation(long categoryId) {
        String dir = Simplicis.getInstance().getContentTypeDirectory();

        return (dir + "/" + categoryId + ".jsp");
    }

    /**
     * Removes a content item: all its versions and the pointer row.
     * @param xaction a live transaction to use when removing the content
     * @param agent the principal acting in this activity
     * @param c the content to remove
     * @param pageContext the page for which the content is removed, or <code>null</code>; its references
     * to the content do not block the removal
     * @throws PersistenceException other pages still refer to the content, or an error occurred removing it
     */
    public void remove(Transaction xaction, Principal agent, Content c, Page pageContext) throws PersistenceException {
        Collection<Content> all = getContentVersions(c.getContentId());

        // Every version is removed, so a page referring to any of them blocks the removal.
        for( Content version : all ) {
            for( Page p : PageFactory.getInstance().getPages(version, false) ) {
                if( pageContext == null || p.getContentId() != pageContext.getContentId() ) {
                    throw new DataIntegrityException("Cannot remove content while pages still refer to it.");
                }
            }
        }
        // The pointer row goes with the version it names.
        for( Content version : all ) {
            removeVersion(xaction, agent, version, false);
        }
        HandlerFactory.getInstance().exec(OnContentChange.class, "onRemove", agent, c);
    }

    /**
     * Removes a category with its translations, its attribute types and its cached file.
     * @param xaction a live transaction to use when removing the category
     * @param agent the principal acting in this activity
     * @param ct the category to remove
     * @throws PersistenceException an error occurred removing the category
     */
    public void remove(Transaction xaction, Principal agent, ContentType ct) throws PersistenceException {
        File f = new File(ct.getFileName());

        AttributeDAO.getInstance().removeTypes(xaction, ContentType.class, String.valueOf(ct.getCategoryId()));
        categories.remove(xaction, ct);
        if( f.exists() ) {
            f.delete();
        }
    }

    /**
     * Removes one content version with its metadata and cached files.
     * @param xaction a live transaction to use when removing the version
     * @param agent the principal acting in this activity
     * @param version the version to remove
     * @param closeHole when the version is the one in force, point at the highest lower version instead;
     * otherwise the pointer row is removed with it
     * @throws PersistenceException an error occurred removing the version
     */
    public void removeVersion(Transaction xaction, Principal agent, Content version, boolean closeHole) throws PersistenceException {
        // Captured before the row is removed, because the attribute cleanup at the end needs it.
        String vid = String.valueOf(version.getVersionId());
        ContentVersion current = versions.get("contentId", version.getContentId());

        // The file names depend on whether this version is the published one, so they are resolved
        // while the pointer still names it.
        for( Locale loc : Simplicis.getInstance().getSupportedLanguages() ) {
            File f = new File(version.getFileName(loc));

            if( f.exists() ) {
                f.delete();
            }
        }
        // Removing the version the pointer names moves the pointer to the highest-numbered lower
        // version. Removing 5 while 2 and 3 remain makes 3 current. If no lower version exists,
        // the pointer row is deleted.
        if( closeHole && current != null && current.getVersionId() == version.getVersionId() ) {
            int vnum = version.getVersionNumber();
            Content newCurrent = null;

            for( Content v : getContentVersions(version.getContentId()) ) {
                if( v.getVersionNumber() < vnum && (newCurrent == null || v.getVersionNumber() > newCurrent.getVersionNumber()) ) {
                    newCurrent = v;
                }
            }
            if( newCurrent != null ) {
                HashMap<String,Object> state = new HashMap<String,Object>();

                state.put("contentId", newCurrent.getContentId());
                state.put("versionId", newCurrent.getVersionId());
                versions.update(xaction, current, state);
                current.invalidate();
            }
            else {
                versions.remove(xaction, current);
            }
        }
        else if( current != null && current.getVersionId() == version.getVersionId() ) {
            // Left in place, the pointer would name a missing row: removing a page removes the
            // content versions it refers to without closing the hole.
            versions.remove(xaction, current);
        }
        contents.remove(xaction, version);
        AttributeDAO.getInstance().removeAttributes(xaction, Content.class, vid);
    }

    /**
     * Updates a category. The timestamp has already been checked by {@link ContentType#save}.
     * @param xaction a live transaction to use when saving the category
     * @param agent the principal acting in this activity
     * @param ct the category to update
     * @param memento the memento holding the current state of the category
     * @param state the changed values
     * @throws PersistenceException an error occurred saving the category
     */
    public void save(Transaction xaction, Principal agent, ContentType ct, Memento<ContentType> memento, Map<String,Object> state) throws PersistenceException {
        DataTypeMap types = getTypes(state);

        // The id is forced from the category, so a "categoryId" in the caller's map can never
        // redirect the update.
        state.put("categoryId", ct.getCategoryId());
        if( state.get("lastModified") == null ) {
            state.put("lastModified", System.currentTimeMillis());
        }
        if( agent != null && state.get("lastModifiedBy") == null ) {
            state.put("lastModifiedBy", agent.getSystemId());
        }
        // The store is given the memento's state, which merges the changes over the full current
        // state because the update writes the whole row.
        memento.save(state);
        state = memento.getState();
        categories.update(xaction, ct, state);
        memento.load(state);
        if( types != null ) {
            AttributeDAO.getInstance().saveTypes(xaction, ContentType.class, String.valueOf(ct.getCategoryId()), types);
        }
        ct.invalidate();
        cacheFile(ct, ct.getFileName());
    }

    /**
     * Writes one content version as a standalone <code>&lt;content&gt;</code> XML document in the form
     * the XML importer reads. The stream is flushed, not closed.
     * @param c the content version to write
     * @param out the stream to write to
     * @throws PersistenceException an error occurred loading the data or writing the stream
     */
    public void toXml(Content c, OutputStream out) throws PersistenceException {
        XMLExporter.toXml(c, out);
    }

    /**
     * Provides the part of a content file name after the content id and version: the language, the MIME
     * subtype and the JSP extension, for example <code>en_US.simplicis.jsp</code>.
     */
    private String getFileSuffix(Locale loc, MimeType t) {
        StringBuffer str = new StringBuffer();

        if( loc != null ) {
            str.append(loc.getLanguage());
            if( loc.getCountry() != null && loc.getCountry().length() > 0 ) {
                str.append("_");
                str.append(loc.getCountry());
            }
            str.append(".");
        }
        if( t != null ) {
            str.append(t.getSubtype());
            str.append(".");
        }
        str.append("jsp");
        return str.toString();
    }

    /**
     * Reads the "attributes" entry of a category state as a DataTypeMap and puts the DataTypeMap back,
     * so that the memento can load it into the category.
     */
    @SuppressWarnings("unchecked")
    private DataTypeMap getTypes(Map<String,Object> state) {
        Object types = state.get("attributes");

        if( types == null ) {
            return null;
        }
        if( !(types instanceof DataTypeMap) ) {
            types = new DataTypeMap((Map<String,DataType<?>>)types);
            state.put("attributes", types);
        }
        return (DataTypeMap)types;
    }

    private boolean isMarkup(MimeType t) {
        if( t == null ) {
            return false;
        }
        return (t.getType().equalsIgnoreCase("text") && t.getSubtype().equalsIgnoreCase("simplicis"));
    }

    /**
     * True when any key occurs in the source as a whole word, that is, not next to a letter, digit,
     * underscore or hyphen. Id 42 matches "[link=42]" but not "420".
     */
    private boolean isReferenced(String src, Collection<String> keys) {
        if( src == null ) {
            return false;
        }
        for( String key : keys ) {
            int idx = src.indexOf(key);

            while( idx != -1 ) {
                int end = idx + key.length();

                if( (idx == 0 || !isWordChar(src.charAt(idx-1))) && (end >= src.length() || !isWordChar(src.charAt(end))) ) {
                    return true;
                }
                idx = src.indexOf(key, idx + 1);
            }
        }
        return false;
    }

    private boolean isWordChar(char c) {
        return (Character.isLetterOrDigit(c) || c == '_' || c == '-');
    }

    /**
     * Caches the files of a new version, one per language of its source. The current version gets the
     * unversioned file names, any other version the versioned ones. A version that is not active removes
     * the file instead of writing it.
     */
    private void cacheFiles(Content content, boolean current) throws PersistenceException {
        Translator<String> src = content.getSource();
        MimeType t = content.getMimeType();

        if( src == null ) {
            for( Locale loc : Simplicis.getInstance().getSupportedLanguages() ) {
                cacheFile(t, content, getFileName(content, loc, current), content.getState(), "");
            }
        }
        else {
            // A URL for any language resolves to the translation serving it, so one file per
            // translation covers every language.
            for( Translation<String> trans : src.values() ) {
                cacheFile(t, content, getFileName(content, trans.getLocale(), current), content.getState(), trans.getData());
            }
        }
    }

    private String getFileName(Content content, Locale loc, boolean current) {
        String url;

        if( current ) {
            url = getContentLocation(content.getContentId(), loc, content.getMimeType());
        }
        else {
            url = getContentLocation(content.getContentId(), loc, content.getMimeType(), content.getVersionNumber());
        }
        return Simplicis.getInstance().getDocumentRoot() + url;
    }
}
