/*
 * Builds an export archive by walking an application's objects, or a caller's list sorted into
 * import order, and writing each object as an XML document entry into a ZipOutputStream wrapped
 * around the caller's stream. Each export runs start, which resets the per-export state (the zip,
 * the set of written entry names, the cached groups, the permissions flag and the cutoff time),
 * then the writers, then finish. The exporting methods that call start are synchronized because
 * every writer shares this state. Each per-type writer passes its object through fresh, builds the
 * document with state, open, the element helpers and close, and hands it to entry.
 */
package com.velsanor.cms.replication;

import com.velsanor.cms.Application;
import com.velsanor.cms.Content;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageContent;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.form.FormFactory;
import com.velsanor.cms.form.Label;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.menu.FolderLink;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.script.Script;
import com.velsanor.cms.script.ScriptFactory;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeMap;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

/**
 * Writes Simplicis objects as the ZIP archive that {@link XMLImporter#pull} reads back: one XML
 * document per entry, in the order the import needs (themes, templates, stylesheets, scripts,
 * layouts, categories with their content, pages each preceded by the content versions they show
 * and followed by their pageContent entries, media groups, media, actions). A media asset is the
 * entry <code>media/&lt;id&gt;[.ext]</code> holding the file, followed by <code>media/&lt;id&gt;.xml</code>.
 * Callers pass a time where the interface names an object id, so that argument selects the
 * objects modified at or after it, and the boolean asks for a <code>permissions</code> element
 * on every entity. Ads, ad groups, campaigns and campaign groups are not written: their
 * factories list nothing and their types do not expose the fields their import requires.
 */
public class XMLExporter implements Exporter {
    static private final Logger logger = Logger.getLogger(XMLExporter.class);

    /**
     * Prefixed to every document, both in zip entries and in toXml, declaring the UTF-8 encoding
     * that getBytes("UTF-8") produces.
     */
    static private final String   HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * Item classes in import order; an application item stands for all it holds.
     */
    static private final Class<?>[] ORDER = { Application.class, Theme.class, Template.class, Stylesheet.class, Script.class, Layout.class, ContentType.class, Content.class, Page.class, MediaGroup.class, Media.class, ActionController.class };
    /**
     * Optional text fields written as child elements, in this order, for content and pages; each
     * is omitted when null or an empty translator.
     */
    static private final String[] TITLES = { "description", "keywords", "longTitle", "shortTitle", "synopsis" };

    /**
     * Names of the entries written by the current export, so nothing is written twice.
     */
    private HashSet<String>            done        = null;
    /**
     * The null (guest) group followed by all groups, loaded on the first permissions element.
     */
    private ArrayList<Group>           groups      = null;
    /**
     * Whether close appends a permissions element; set per export by start and always true in
     * toXml.
     */
    private boolean                    permissions = false;
    /**
     * Cutoff in milliseconds that fresh compares against each object's last-modified time; 0 lets
     * every non-negative time through.
     */
    private long                       since       = 0L;
    /**
     * Wraps the caller's stream for one export; toXml never sets it, since content() writes no
     * entry.
     */
    private ZipOutputStream            zip         = null;

    public XMLExporter() { }

    /**
     * Writes one standalone content document, with its permissions, in the form XMLImporter reads,
     * so that ContentFactory.toXml can share this writer.
     * @param c the content version to write
     * @param out the stream to which the document is written; it is not closed
     * @throws PersistenceException an error occurred loading or writing the content
     */
    static public void toXml(Content c, OutputStream out) throws PersistenceException {
        // A new exporter keeps this call apart from any running export; content() touches neither
        // zip nor done, so start is not needed, and close loads the groups on demand.
        XMLExporter exporter = new XMLExporter();

        exporter.permissions = true;
        try {
            // The whole document is built in memory, then encoded as UTF-8 and written in one
            // call.
            out.write((HEADER + exporter.content(c)).getBytes("UTF-8"));
            out.flush();
        }
        catch( IOException e ) {
            throw new PersistenceException(e);
        }
    }

    public int export(OutputStream stream, Application app, boolean perms) throws PersistenceException {
        // A cutoff of 0 and a null type list select every listed object of every supported type.
        return export(stream, app, null, 0L, perms);
    }

    public int export(OutputStream stream, Application app, long modifiedSince, boolean perms) throws PersistenceException {
        return export(stream, app, null, modifiedSince, perms);
    }

    public int export(OutputStream stream, Application app, Collection<Type> types, boolean perms) throws PersistenceException {
        return export(stream, app, types, 0L, perms);
    }

    public synchronized int export(OutputStream stream, Application app, Collection<Type> types, long modifiedSince, boolean perms) throws PersistenceException {
        // start must run first: it wraps the stream and clears done and groups, so objects written
        // by an earlier export on this instance are written again here.
        start(stream, modifiedSince, perms);
        write(app, types);
        return finish();
    }

    public synchronized int export(OutputStream stream, Collection<?> items, boolean perms) throws PersistenceException {
        // Copied so that sorting leaves the caller's collection untouched.
        ArrayList<Object> list = new ArrayList<Object>(items);

        start(stream, 0L, perms);
        // Collections.sort is stable, so items of equal rank keep the caller's order; e.g. a Page,
        // a Theme and an unknown object rank 8, 1 and 12 and are written as Theme, Page, unknown.
        Collections.sort(list, new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return Integer.compare(rank(a), rank(b));
            }
        });
        for( Object item : list ) {
            // The branch order mirrors ORDER, so each item is dispatched by the same first
            // matching class that ranked it; an item matching none sorts last and is only logged.
            if( item instanceof Application ) { write((Application)item, null); }
            else if( item instanceof Theme ) { write((Theme)item); }
            else if( item instanceof Template ) { write((Template)item); }
            else if( item instanceof Stylesheet ) { write((Stylesheet)item); }
            else if( item instanceof Script ) { write((Script)item); }
            else if( item instanceof Layout ) { write((Layout)item); }
            else if( item instanceof ContentType ) { write((ContentType)item); }
            else if( item instanceof Content ) { write((Content)item); }
            else if( item instanceof Page ) { write((Page)item); }
            else if( item instanceof MediaGroup ) { write((MediaGroup)item); }
            else if( item instanceof Media ) { write((Media)item); }
            else if( item instanceof ActionController ) { write((ActionController)item); }
            else { logger.warn("Not exportable: " + item); }
        }
        return finish();
    }

    /**
     * Returns the index of the first class in ORDER the object is an instance of, or ORDER.length
     * (12) when none matches, including null, so unknown items sort after all known ones.
     */
    static private int rank(Object ob) {
        int i = 0;

        while( i < ORDER.length && !ORDER[i].isInstance(ob) ) {
            i++;
        }
        return i;
    }

    /**
     * Opens a new zip over the caller's stream without closing the previous one; every field a
     * writer reads is reset here, so a reused instance carries no state between exports.
     */
    private void start(OutputStream stream, long modifiedSince, boolean perms) {
        zip = new ZipOutputStream(stream);
        done = new HashSet<String>();
        groups = null;
        permissions = perms;
        since = modifiedSince;
    }

    /**
     * Completes the archive without closing the caller's stream.
     */
    private int finish() throws PersistenceException {
        try {
            // finish writes the archive's closing directory but, unlike close, leaves the
            // underlying stream open; flush then pushes the bytes through.
            zip.finish();
            zip.flush();
        }
        catch( IOException e ) {
            throw new PersistenceException(e);
        }
        // The result is 0 whatever was written.
        return 0;
    }

    /**
     * Writes the application's objects of the given types (all when types is null). Themes go with
     * stylesheets and layouts, content with categories, page content with pages and media groups
     * with media.
     */
    private void write(Application app, Collection<Type> types) throws PersistenceException {
        // Only an explicit type list triggers this warning; a null list means all types and skips
        // these without a message.
        if( types != null && (types.contains(Type.AD) || types.contains(Type.CAMPAIGN)) ) {
            logger.warn("Ads and campaigns cannot be listed and are not exported.");
        }
        // Themes are written when either stylesheets or layouts are wanted, and before both, so
        // the themes those documents name come first in the archive.
        if( wants(types, Type.STYLE) || wants(types, Type.LAYOUT) ) {
            for( Theme theme : ThemeFactory.getInstance().getThemes(app) ) {
                write(theme);
            }
        }
        if( wants(types, Type.TEMPLATE) ) {
            for( Template tpl : TemplateFactory.getInstance().getTemplates(null, app, false) ) {
                write(tpl);
            }
        }
        if( wants(types, Type.STYLE) ) {
            for( Stylesheet style : StylesheetFactory.getInstance().getStylesheets(app, false, false) ) {
                write(style);
            }
        }
        if( wants(types, Type.SCRIPT) ) {
            for( Script script : ScriptFactory.getInstance().getScripts(app, true, false) ) {
                write(script);
            }
        }
        if( wants(types, Type.LAYOUT) ) {
            for( Layout layout : LayoutFactory.getInstance().getLayouts(app, false) ) {
                write(layout);
            }
        }
        if( wants(types, Type.CATEGORY) ) {
            for( ContentType ct : ContentFactory.getInstance().getCategories(app, false, false) ) {
                write(ct);
                // Each category is followed directly by its content elements, so content never
                // precedes its category.
                for( Content c : ContentFactory.getInstance().getContentElements(ct, false) ) {
                    write(c);
                }
            }
        }
        if( wants(types, Type.PAGE) ) {
            // A page write also emits the content versions the page shows; fresh skips those the
            // category loop above already wrote.
            for( Page page : PageFactory.getInstance().getPages(app, false, false) ) {
                write(page);
            }
        }
        if( wants(types, Type.MEDIA) ) {
            for( MediaGroup group : MediaFactory.getInstance().getMediaGroups(app) ) {
                write(group);
            }
            // getMediaAssets is not scoped to the application, so each asset is filtered here by
            // its application; null entries are skipped.
            for( Media asset : MediaFactory.getInstance().getMediaAssets() ) {
                if( asset != null && app.equals(asset.getApplication()) ) {
                    write(asset);
                }
            }
        }
        if( wants(types, Type.ACTION) ) {
            // The action list is likewise unscoped and filtered by application.
            for( ActionController action : ActionFactory.getInstance().getActions() ) {
                if( app.equals(action.getApplication()) ) {
                    write(action);
                }
            }
        }
    }

    static private boolean wants(Collection<Type> types, Type t) {
        // A null collection means every type is wanted.
        return (types == null || types.contains(t));
    }

    /**
     * @return true when the entry is not yet written and lastModified is not before the export's time
     */
    private boolean fresh(String entry, long lastModified) {
        // The cutoff is checked first, so a stale object is never added to done; done.add is false
        // for a name already written, e.g. a content version reached both through its category and
        // through a page.
        return (lastModified >= since && done.add(entry));
    }

    private void write(Theme theme) throws PersistenceException {
        // The entry name doubles as the key fresh records, so one theme id yields at most one
        // entry per export.
        String entry = "theme-" + theme.getThemeId() + ".xml";

        if( fresh(entry, theme.getLastModified()) ) {
            Map<String,Object> s = state(theme);
            // Attributes follow the listed names in that order; attr leaves out any whose state
            // value is null.
            StringBuilder b = open("theme", s, "themeId", "lastModified", "lastModifiedBy", "application", "name", "shared");

            wrap(b, "description", s.get("description"));
            entry(entry, b.append("</theme>"));
        }
    }

    private void write(Template tpl) throws PersistenceException {
        String entry = "template-" + tpl.getContentId() + ".xml";

        if( fresh(entry, tpl.getLastModified()) ) {
            Map<String,Object> s = state(tpl);
            StringBuilder b = open("template", s, "sxv", "contentId", "versionId", "lastModified", "lastModifiedBy", "application", "name", "type", "state", "shared", "encrypted", "mimeType");

            // A null source still yields an empty source element, because text() turns null into
            // an empty string.
            source(b, null, tpl.getSource());
            wrap(b, "description", s.get("description"));
            wrap(b, "versionNotes", s.get("versionNotes"));
            entry(entry, close(b, "template", tpl));
        }
    }

    private void write(Stylesheet style) throws PersistenceException {
        String entry = "stylesheet-" + style.getContentId() + ".xml";

        if( fresh(entry, style.getLastModified()) ) {
            Map<String,Object> s = state(style);
            StringBuilder b;

            // the import requires a theme
            if( s.get("theme") == null ) {
                logger.warn("Stylesheet without a theme is not exported: " + style.getContentId());
                // The entry name is already in done, so this stylesheet is not retried later in
                // the same export.
                return;
            }
            b = open("stylesheet", s, "sxv", "contentId", "versionId", "lastModified", "lastModifiedBy", "application", "name", "theme", "state", "shared", "encrypted", "mimeType");
            source(b, null, style.getSource());
            wrap(b, "description", s.get("description"));
            wrap(b, "versionNotes", s.get("versionNotes"));
            entry(entry, close(b, "stylesheet", style));
        }
    }

    private void write(Script script) throws PersistenceException {
        String entry = "script-" + script.getContentId() + ".xml";

        if( fresh(entry, script.getLastModified()) ) {
            Map<String,Object> s = state(script);
            StringBuilder b = open("script", s, "sxv", "contentId", "versionId", "lastModified", "lastModifiedBy", "application", "name", "state", "shared", "encrypted", "mimeType");

            source(b, null, script.getSource());
            wrap(b, "description", s.get("description"));
            wrap(b, "versionNotes", s.get("versionNotes"));
            entry(entry, close(b, "script", script));
        }
    }

    private void write(Layout layout) throws PersistenceException {
        String entry = "layout-" + layout.getLayoutId() + ".xml";

        if( fresh(entry, layout.getLastModified()) ) {
            Map<String,Object> s = state(layout);
            StringBuilder b;

            // shared and cacheable come from the getters, replacing whatever the stored state
            // holds under those names.
            s.put("shared", layout.isShared());
            s.put("cacheable", layout.isCacheable());
            b = open("layout", s, "sxv", "layoutId", "lastModified", "lastModifiedBy", "created", "createdBy", "application", "name", "theme", "template", "contentCount", "shared", "cacheable");
            wrap(b, "description", s.get("description"));
            // Components, stylesheets and scripts are written as references by content id, each
            // marked sxv 2, not as full documents.
            references(b, "template", layout.getComponents());
            references(b, "stylesheet", layout.getStylesheets());
            references(b, "script", layout.getScripts());
            // These attribute types are the same map that page metadata is typed against when a
            // page using this layout is written.
            types(b, layout.getAttributes());
            entry(entry, close(b, "layout", layout));
        }
    }

    private void write(ContentType ct) throws PersistenceException {
        String entry = "category-" + ct.getCategoryId() + ".xml";

        if( fresh(entry, ct.getLastModified()) ) {
            Map<String,Object> s = state(ct);
            StringBuilder b = open("category", s, "categoryId", "lastModified", "lastModifiedBy", "created", "createdBy", "application", "name", "dynamic", "active", "shared");

            wrap(b, "description", s.get("description"));
            // The category's template text is stored as a source element without a locale.
            source(b, null, ct.getTemplate());
            types(b, ct.getAttributes());
            entry(entry, close(b, "category", ct));
        }
    }

    private void write(Content c) throws PersistenceException {
        String entry = "content-" + c.getVersionId() + ".xml";

        if( fresh(entry, c.getLastModified()) ) {
            // content() builds the document; this wrapper adds only the cutoff and duplicate check
            // and the zip entry, which toXml does without.
            entry(entry, content(c));
        }
    }

    private StringBuilder content(Content c) throws PersistenceException {
        Map<String,Object> s = state(c);
        StringBuilder b = open("content", s, "contentId", "versionId", "lastModified", "lastModifiedBy", "category", "application", "name", "script", "state", "approved", "approvedBy", "shared", "encrypted", "mimeType", "activation", "expiration");
        Translator<String> src = c.getSource();
        ContentType ct = c.getCategory();

        for( String title : TITLES ) {
            wrap(b, title, s.get(title));
        }
        if( src != null ) {
            // One source element per locale of the content's source translator; a null translator
            // writes none, whereas a template always gets one.
            for( Map.Entry<Locale,Translation<String>> e : src.entrySet() ) {
                source(b, e.getKey(), e.getValue().getData());
            }
        }
        wrap(b, "versionNotes", s.get("versionNotes"));
        // Metadata values are typed by the category's attribute types; without a category they
        // fall back to their plain string form.
        attributes(b, c.getMetaData(), (ct == null ? null : ct.getAttributes()));
        return close(b, "content", c);
    }

    /**
     * Writes the content versions the page shows (the import resolves its elements by version id),
     * the page, and then one pageContent entry per element.
     */
    private void write(Page page) throws PersistenceException {
        String entry = "page-" + page.getVersionId() + ".xml";

        if( fresh(entry, page.getLastModified()) ) {
            Collection<PageContent> contents = page.getPageContents();
            Map<String,Object> s = state(page);
            Layout layout = page.getLayout();
            StringBuilder b;

            // Content versions go out before the page, each through fresh, so a version older than
            // the cutoff or already written is not repeated here.
            for( PageContent pc : contents ) {
                Content c = pc.getContent();

                if( c != null ) {
                    write(c);
                }
            }
            // The page element names its id pageId, while the stored state holds it as contentId.
            s.put("pageId", s.get("contentId"));
            b = open("page", s, "pageId", "versionId", "lastModified", "lastModifiedBy", "parent", "layout", "application", "name", "state", "approved", "approvedBy", "shared", "encrypted", "syndicated", "forCampaigns", "tracking", "mimeType", "activation", "expiration");
            for( String title : TITLES ) {
                wrap(b, title, s.get(title));
            }
            for( PageContent pc : contents ) {
                b.append("<element");
                attr(b, "versionId", pc.getContentId());
                b.append("/>");
            }
            // Links are written only when the page has a menu; each is a local link with a page
            // id, a folder with a name and description, or otherwise an external href with its
            // titles.
            if( s.get("menu") != null ) {
                b.append("<menu");
                attr(b, "menuId", s.get("menu"));
                b.append("/>");
                for( Link link : page.getAllLinks() ) {
                    b.append("<link");
                    attr(b, "linkId", link.getLinkId());
                    attr(b, "navigable", link.isNavigable());
                    // LocalLink is tested before FolderLink, and any link that is neither falls
                    // through to the href form.
                    if( link instanceof LocalLink ) {
                        attr(b, "pageId", ((LocalLink)link).getPageId());
                        b.append('>');
                    }
                    else if( link instanceof FolderLink ) {
                        attr(b, "type", "folder");
                        attr(b, "name", ((FolderLink)link).getName());
                        b.append('>');
                        wrap(b, "description", ((FolderLink)link).getStandardDescription());
                    }
                    else {
                        attr(b, "href", link.getUrl());
                        b.append('>');
                        wrap(b, "shortTitle", link.getTitle());
                        wrap(b, "synopsis", link.getSynopsis());
                        wrap(b, "description", link.getDescription());
                    }
                    b.append("</link>");
                }
            }
            // Form labels are looked up by the page's content id, which also fills each label's
            // form attribute.
            for( Label label : FormFactory.getInstance().getLabels(page.getContentId()) ) {
                b.append("<label");
                attr(b, "form", page.getContentId());
                attr(b, "labelId", label.getLabelId());
                attr(b, "field", label.getField());
                b.append('>');
                wrap(b, "labelText", label.getLabel());
                wrap(b, "description", label.getDescription());
                wrap(b, "documentation", label.getDocumentation());
                b.append("</label>");
            }
            wrap(b, "versionNotes", s.get("versionNotes"));
            // Page metadata is typed by the layout's attribute types, or written as plain strings
            // when the page has no layout.
            attributes(b, page.getMetaData(), (layout == null ? null : layout.getAttributes()));
            entry(entry, close(b, "page", page));
            // pageContent entries follow the page document and bypass fresh; each is written once
            // because the page itself passed fresh.
            for( PageContent pc : contents ) {
                b = open("pageContent", state(pc), "pageContentId", "contentId", "versionId", "position");
                entry("pageContent-" + pc.getPageContentId() + ".xml", b.append("</pageContent>"));
            }
        }
    }

    private void write(MediaGroup group) throws PersistenceException {
        String entry = "mediaGroup-" + group.getMediaGroupId() + ".xml";

        if( fresh(entry, group.getLastModified()) ) {
            Map<String,Object> s = state(group);
            StringBuilder b;

            // The stored mediaType is written under the name type.
            s.put("type", s.get("mediaType"));
            b = open("mediaGroup", s, "mediaGroupId", "lastModified", "lastModifiedBy", "created", "createdBy", "application", "name", "type", "shared");
            wrap(b, "description", s.get("description"));
            // A group's metadata holds attribute types; they are written here and also used to
            // type its assets' metadata.
            types(b, group.getMetaData());
            entry(entry, close(b, "mediaGroup", group));
        }
    }

    /**
     * Writes the stored file first and the metadata after it, so the import saves the asset when
     * the metadata ends. The file entry gets the extension only when that cannot be mistaken for
     * a document or break the id the import reads from the name.
     */
    private void write(Media asset) throws PersistenceException {
        String entry = "media/" + asset.getContentId() + ".xml";

        if( fresh(entry, asset.getLastModified()) ) {
            Map<String,Object> s = state(asset);
            MediaGroup group = asset.getMediaGroup();
            String ext = asset.getExtension();
            StringBuilder b;
            File tmp = null;

            try {
                // The factory writes the file to a path, so it is staged in a temporary file; the
                // finally block deletes it on every exit, including the early return below.
                tmp = File.createTempFile("xmlexp", ".bin");
                try {
                    MediaFactory.getInstance().cacheFile(asset, tmp.getAbsolutePath(), 100);
                }
                catch( PersistenceException e ) {
                    // No zip entry has been opened yet, so returning here leaves the archive
                    // consistent; the name stays in done, so the asset is skipped for the rest of
                    // this export.
                    logger.warn("Media asset without a readable file is not exported: " + asset.getContentId() + " (" + e.getMessage() + ")");
                    return;
                }
                // Example: extension jpg gives media/42.jpg, while tar.gz (not all word
                // characters), no extension or xml give media/42, so the file never takes
                // media/42.xml, the metadata entry's name, which ZipOutputStream would reject as a
                // duplicate.
                if( ext == null || !ext.matches("\\w+") || ext.equalsIgnoreCase("xml") ) {
                    zip.putNextEntry(new ZipEntry("media/" + asset.getContentId()));
                }
                else {
                    zip.putNextEntry(new ZipEntry("media/" + asset.getContentId() + "." + ext));
                }
                // Files.copy leaves the zip stream open, so the entry can be closed and further
                // entries added.
                Files.copy(tmp.toPath(), zip);
                zip.closeEntry();
            }
            catch( IOException e ) {
                throw new PersistenceException(e);
            }
            finally {
                if( tmp != null ) {
                    tmp.delete();
                }
            }
            // The metadata element uses the names mediaId, group and type for the stored
            // contentId, mediaGroup and mediaType.
            s.put("mediaId", s.get("contentId"));
            s.put("group", s.get("mediaGroup"));
            s.put("type", s.get("mediaType"));
            s.put("cacheable", asset.isCacheable());
            b = open("media", s, "mediaId", "versionId", "lastModified", "lastModifiedBy", "application", "group", "type", "name", "language", "country", "extension", "size", "height", "width", "state", "shared", "encrypted", "cacheable", "mimeType", "activation", "expiration");
            wrap(b, "description", s.get("description"));
            wrap(b, "versionNotes", s.get("versionNotes"));
            // Asset metadata is typed by its group's attribute types, or written as plain strings
            // when the asset has no group.
            attributes(b, asset.getMetaData(), (group == null ? null : group.getMetaData()));
            entry(entry, close(b, "media", asset));
        }
    }

    private void write(ActionController action) throws PersistenceException {
        String entry = "action-" + action.getActionId() + ".xml";

        if( fresh(entry, action.getLastModified()) ) {
            Map<String,Object> s = state(action);
            StringBuilder b;

            // These flags come from the getters, replacing any stored values under the same names.
            s.put("post", action.isPost());
            s.put("get", action.isGet());
            s.put("encrypted", action.isEncrypted());
            b = open("action", s, "actionId", "lastModified", "application", "name", "actionClass", "active", "post", "get", "encrypted", "redirectUrl", "redirectPage", "errorRedirect");
            // Actions add documentation to their text fields and write no keywords or synopsis.
            for( String title : new String[] { "description", "documentation", "longTitle", "shortTitle" } ) {
                wrap(b, title, s.get(title));
            }
            for( ActionField field : action.getFieldMap().values() ) {
                b.append("<field");
                attr(b, "name", field.getName());
                attr(b, "type", field.getType());
                attr(b, "required", field.isRequired());
                attr(b, "list", field.isList());
                attr(b, "multiValued", field.isMultiValued());
                attr(b, "minimum", field.getMinimum());
                attr(b, "maximum", field.getMaximum());
                attr(b, "nullValue", field.getNullValue());
                b.append("/>");
            }
            for( Map.Entry<String,String> param : action.getParameterMap().entrySet() ) {
                b.append("<parameter");
                attr(b, "name", param.getKey());
                attr(b, "value", param.getValue());
                b.append("/>");
            }
            for( String field : action.getRedirectFields() ) {
                b.append("<redirectField");
                attr(b, "name", field);
                b.append("/>");
            }
            // Each error name is written with its mapped number as the pageId attribute.
            for( Map.Entry<String,Number> error : action.getErrors().entrySet() ) {
                b.append("<error");
                attr(b, "name", error.getKey());
                attr(b, "pageId", error.getValue());
                b.append("/>");
            }
            entry(entry, close(b, "action", action));
        }
    }

    /**
     * Appends the permissions element when permissions are exported, then the end tag. Every
     * entity carries its own element, as the import keeps the last one read.
     */
    private StringBuilder close(StringBuilder b, String root, Resource rsc) throws PersistenceException {
        if( permissions ) {
            AccessControlFactory acl = Simplicis.getInstance().getApplication().getAccessControl();
            Resource parent = rsc.getResourceParent();
            Application app = rsc.getResourceApplication();

            // Groups are loaded once per export on first use and reused for every later entity;
            // start clears the cache.
            if( groups == null ) {
                groups = new ArrayList<Group>();
                // The null entry stands for the guest group and is asked about first; its acl
                // element carries no groupId.
                groups.add(null);
                groups.addAll(Simplicis.getInstance().getApplication().getAuthentication().getGroups());
            }
            b.append("<permissions");
            attr(b, "resourceId", rsc.getResourceId());
            attr(b, "resourceClass", rsc.getResourceClass());
            attr(b, "resourceParent", (parent == null ? null : parent.getResourceId()));
            attr(b, "resourceApplication", (app == null ? null : app.getApplicationId()));
            b.append('>');
            for( Group group : groups ) {
                Role role = acl.getRole(group, rsc);

                // A group with no role on the resource gets no acl element, so a resource no group
                // has a role on gets an empty permissions element.
                if( role != null ) {
                    b.append("<acl");
                    attr(b, "groupId", (group == null ? null : group.getGroupId()));
                    attr(b, "roleId", role.getRoleId());
                    b.append("/>");
                }
            }
            b.append("</permissions>");
        }
        return b.append("</").append(root).append('>');
    }

    private void entry(String name, StringBuilder xml) throws PersistenceException {
        try {
            // Each document becomes one complete zip entry; putNextEntry fails on a name already
            // used in this archive, which fresh prevents for the documents it checks.
            zip.putNextEntry(new ZipEntry(name));
            zip.write((HEADER + xml).getBytes("UTF-8"));
            zip.closeEntry();
        }
        catch( IOException e ) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The persistent fields of an object by name, as the factories store them; versioned items also
     * get lastModified and lastModifiedBy (the version's creation) and everything gets the format
     * version sxv.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    static private Map<String,Object> state(Object ob) throws PersistenceException {
        // The object's persistent fields are captured through Memento and read back as a
        // name-to-value map, which the lines below amend.
        Memento memento = new Memento(ob);
        Map<String,Object> s;

        memento.save(new HashMap<String,Object>());
        s = memento.getState();
        if( ob instanceof ManagedContent ) {
            s.put("lastModified", s.get("created"));
            s.put("lastModifiedBy", s.get("createdBy"));
        }
        // Every map gets sxv 2, but it reaches the XML only where the open call lists sxv.
        s.put("sxv", 2);
        return s;
    }

    static private StringBuilder open(String root, Map<String,Object> s, String ... names) {
        // E.g. with state themeId 5 and name A&B and those two names listed, the start tag gets
        // themeId="5" and name="A&amp;B"; the tag is closed so children can be appended.
        StringBuilder b = new StringBuilder("<" + root);

        for( String n : names ) {
            attr(b, n, s.get(n));
        }
        return b.append('>');
    }

    static private void attr(StringBuilder b, String name, Object value) {
        // A null value writes no attribute at all, so absent fields vanish rather than appear
        // empty.
        if( value != null ) {
            b.append(' ').append(name).append("=\"").append(escape(text(value), true)).append('"');
        }
    }

    static private void source(StringBuilder b, Locale loc, String text) {
        b.append("<source");
        if( loc != null ) {
            attr(b, "language", loc.getLanguage());
            // The country attribute is omitted when the locale has none, e.g. Locale.ENGLISH gives
            // only language en.
            attr(b, "country", (loc.getCountry().length() > 0 ? loc.getCountry() : null));
        }
        b.append('>').append(escape(text(text), false)).append("</source>");
    }

    static private void references(StringBuilder b, String tag, Collection<? extends ManagedContent<?>> items) {
        for( ManagedContent<?> item : items ) {
            b.append('<').append(tag).append(" sxv=\"2\" contentId=\"").append(item.getContentId()).append("\"/>");
        }
    }

    static private void types(StringBuilder b, DataTypeMap types) {
        // E.g. a type whose parameters are a and b writes parameters as a:b; a null or empty list
        // writes no parameters attribute.
        if( types != null ) {
            for( Map.Entry<String,DataType<?>> e : types.entrySet() ) {
                DataType<?> t = e.getValue();
                Collection<String> params = t.getParameters();

                b.append("<attributeType");
                attr(b, "name", e.getKey());
                attr(b, "type", t.getFactory().getTypeName());
                attr(b, "parameters", (params == null || params.isEmpty() ? null : String.join(":", params)));
                attr(b, "multiLingual", t.isMultiLingual());
                attr(b, "multiValued", t.isMultiValued());
                attr(b, "required", t.isRequired());
                b.append("/>");
            }
        }
    }

    /**
     * Writes the metadata values; values of a known attribute type are written in that type's
     * string form (an object by its id).
     */
    static private void attributes(StringBuilder b, AttributeMap map, DataTypeMap types) {
        if( map != null ) {
            // Keys whose value is null or an empty translator are skipped; each value's type is
            // looked up under the same key in types.
            for( String key : map.keySet() ) {
                Object v = map.get(key);

                if( present(v) ) {
                    b.append("<attribute");
                    attr(b, "name", key);
                    b.append('>');
                    value(b, v, (types == null ? null : types.get(key)));
                    b.append("</attribute>");
                }
            }
        }
    }

    static private boolean present(Object v) {
        // An empty translator counts as absent, so no empty element is written for it.
        return (v != null && !(v instanceof Translator && ((Translator<?>)v).isEmpty()));
    }

    /**
     * Writes &lt;tag&gt;value&lt;/tag&gt; unless there is no value.
     */
    static private void wrap(StringBuilder b, String tag, Object v) {
        if( present(v) ) {
            b.append('<').append(tag).append('>');
            value(b, v, null);
            b.append("</").append(tag).append('>');
        }
    }

    /**
     * A value element: translator, boolean, date, whole number (the import reads numbers as
     * longs) or, for anything else, a string; several values are joined by commas.
     */
    @SuppressWarnings("unchecked")
    static private void value(StringBuilder b, Object v, DataType<?> type) {
        // Translations recurse with the same data type, so each localized value is written by the
        // rules below.
        if( v instanceof Translator ) {
            b.append("<translator>");
            for( Map.Entry<Locale,Translation<Object>> e : ((Translator<Object>)v).entrySet() ) {
                Locale loc = e.getKey();

                b.append("<translation");
                attr(b, "language", loc.getLanguage());
                attr(b, "country", (loc.getCountry().length() > 0 ? loc.getCountry() : null));
                b.append('>');
                value(b, e.getValue().getData(), type);
                b.append("</translation>");
            }
            b.append("</translator>");
        }
        else if( v instanceof Boolean ) {
            b.append("<boolean");
            attr(b, "value", v);
            b.append("/>");
        }
        else if( v instanceof Date ) {
            b.append("<date");
            // Dates are written as epoch milliseconds.
            attr(b, "timestamp", ((Date)v).getTime());
            b.append("/>");
        }
        else if( v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte ) {
            b.append("<number");
            attr(b, "value", v);
            b.append("/>");
        }
        else {
            StringBuilder str = new StringBuilder();

            // A collection is flattened to an array, so e.g. the list 3, 4 with no type becomes
            // the string 3,4; a single value is treated as a one-item array.
            if( v instanceof Collection ) {
                v = ((Collection<?>)v).toArray();
            }
            for( Object item : (v instanceof Object[] ? (Object[])v : new Object[] { v }) ) {
                str.append(str.length() > 0 ? "," : "");
                // Strings and nulls never go through the type factory; null items become empty
                // text.
                str.append(item == null || item instanceof String || type == null ? text(item) : type.getFactory().getStringValue(item));
            }
            b.append("<string>").append(escape(str.toString(), false)).append("</string>");
        }
    }

    static private String text(Object v) {
        // Null becomes an empty string; classes are written by full name and enums by name(), so
        // an overridden toString() does not change their text.
        if( v == null ) {
            return "";
        }
        if( v instanceof Class ) {
            return ((Class<?>)v).getName();
        }
        if( v instanceof Enum ) {
            return ((Enum<?>)v).name();
        }
        return v.toString();
    }

    /**
     * Escapes markup; in attributes also quotes and line breaks. Characters XML 1.0 cannot carry
     * are dropped.
     */
    static private String escape(String str, boolean attribute) {
        StringBuilder b = new StringBuilder(str.length());

        for( char c : str.toCharArray() ) {
            switch( c ) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                // Quotes are escaped only in attributes, which attr delimits with double quotes.
                case '"': b.append(attribute ? "&quot;" : "\""); break;
                // A carriage return is always encoded, as an XML parser would otherwise normalize
                // it to a line feed.
                case '\r': b.append("&#13;"); break;
                // Inside attributes, line feeds and tabs are encoded because attribute value
                // normalization would turn them into spaces; in text they survive as they are.
                case '\n': b.append(attribute ? "&#10;" : "\n"); break;
                case '\t': b.append(attribute ? "&#9;" : "\t"); break;
                default:
                    // Other control characters below 0x20 and the non-characters U+FFFE and U+FFFF
                    // are dropped; surrogate halves pass through, so surrogate pairs stay intact.
                    if( c >= 0x20 && c != 0xFFFE && c != 0xFFFF ) {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }
}
