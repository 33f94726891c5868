/*
 * Copies one application's own objects into a new application with a caller-chosen id, address,
 * name, title and description, all within one caller-supplied transaction. duplicate drives the
 * run: it creates the web address and the application record, then copies themes with their
 * stylesheets, templates, layouts, categories, media groups with their assets, and pages with
 * their menus. Each cross-reference goes through a get*Id method, which keeps a shared object's id
 * but maps each unshared source id to a newly generated one and remembers it in a per-kind map, so
 * a reference can be written before its target is copied. Each copy method snapshots the source
 * with a Memento, overwrites the identity, ownership and audit fields, and hands the map to a
 * factory.
 */
package com.velsanor.cms;

import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.menu.ExternalLink;
import com.velsanor.cms.menu.FolderLink;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.menu.Menu;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;
import com.velsanor.cms.types.LinkAttributeFactory;
import com.velsanor.cms.types.MediaAttributeFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeMap;
import org.dasein.media.MediaType;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.Translator;

/**
 * Holds the id maps for one run against one target id, so each instance serves a single
 * duplication; a second duplicate call on it would reuse the ids mapped during the first.
 */
public class ApplicationDuplicator {
    static private final Logger logger = Logger.getLogger(ApplicationDuplicator.class);

    /**
     * Main web address of the new application, written both to the WebAddress record and as
     * mainAddress in the application state.
     */
    private String                                  address         = null;
    /**
     * Id of the new application, supplied by the caller rather than generated, and written as the
     * application of every copied object.
     */
    private long                                    newApplicationId;
    /**
     * Each map from here on goes from a source object's id to the id reserved for its copy, and is
     * filled lazily by the matching get*Id method; shared objects never enter them because they
     * keep their own ids. This one holds media assets keyed by content id.
     */
    private Map<Long,Long>                          assets          = new HashMap<Long,Long>();
    private Map<Long,Long>                          categories      = new HashMap<Long,Long>();
    private Map<Long,Long>                          contentItems    = new HashMap<Long,Long>();
    /**
     * Title and description replace the template's own values in copyApplication.
     */
    private Translator<String>                      description     = null;
    private Map<Long,Long>                          layouts         = new HashMap<Long,Long>();
    private Map<Long,Long>                          mediaGroups     = new HashMap<Long,Long>();
    private String                                  name            = null;
    private Map<Long,Long>                          pages           = new HashMap<Long,Long>();
    private Map<Long,Long>                          stylesheets     = new HashMap<Long,Long>();
    /**
     * The source application; despite the name it is an Application, unrelated to the Template
     * objects that copyTemplate handles.
     */
    private Application                             template        = null;
    private Map<Long,Long>                          templates       = new HashMap<Long,Long>();
    private Map<Long,Long>                          themes          = new HashMap<Long,Long>();
    private Translator<String>                      title           = null;

    /**
     * Only stores its arguments; nothing is read or written until duplicate runs.
     */
    public ApplicationDuplicator(Application tpl, long id, String addr, String nom, Translator<String> ttl, Translator<String> desc) {
        newApplicationId = id;
        template = tpl;
        address = addr;
        name = nom;
        title = ttl;
        description = desc;
    }

    /**
     * Writes every record through xaction and names agent as creator; a PersistenceException from
     * any step propagates, and this method neither commits nor rolls back the transaction.
     */
    public Application duplicate(Transaction xaction, Principal agent) throws PersistenceException {
        // The address comes first and already refers to the home page and default theme by the ids
        // that getPageId and getThemeId reserve, before those objects exist in the new
        // application.
        createWebAddress(xaction, agent);
        // Returns this record at the end; the loops below only add objects tagged with
        // newApplicationId.
        Application app = copyApplication(xaction, agent, template);

        for( Theme theme : ThemeFactory.getInstance().getThemes(template) ) {
            // Shared themes are left in place along with their stylesheets, so anything pointing
            // at a shared theme keeps the original id.
            if( theme.isShared() || !theme.isActive() ) {
                continue;
            }
            Theme t = copyTheme(xaction, agent, theme);

            // Only stylesheets of a copied theme are considered, and t, the new theme, becomes
            // their owner.
            for( Stylesheet s : theme.getStylesheets() ) {
                if( s.isActive() && !s.isShared() ) {
                    copyStylesheet(xaction, agent, t, s);
                }
            }
        }
        // Templates are fetched once per TemplateType, so each type's active templates are copied.
        for( Template.TemplateType type : Template.TemplateType.values() ) {
            for( Template t : TemplateFactory.getInstance().getTemplates(type, template, false) ) {
                if( t.isActive() ) {
                    copyTemplate(xaction, agent, t);
                }
            }
        }
        for( Layout l : LayoutFactory.getInstance().getLayouts(template, false) ) {
            if( l.isActive() ) {
                copyLayout(xaction, agent, l);
            }
        }
        // No active or shared filter here; copyCategory returns the existing category when one
        // with the mapped id already exists, as one for a shared category does because its id is
        // unchanged.
        for( ContentType ct : ContentFactory.getInstance().getCategories(template, true, false) ) {
            copyCategory(xaction, agent, ct);
        }
        // Assets are also filtered by owner: a group may list assets whose application is not the
        // template, and those are skipped along with inactive and shared ones.
        for( MediaGroup mg : MediaFactory.getInstance().getMediaGroups(template) ) {
            if( mg.isShared() ) {
                continue;
            }
            // copy is the new group, passed on so that each asset's attributes are saved under its
            // id.
            MediaGroup copy = copyMediaGroup(xaction, agent, mg);

            for( Media m : mg.getMediaAssets() ) {
                if( !m.isActive() || m.isShared() || !m.getApplication().equals(template) ) {
                    continue;
                }
                copyMediaAsset(xaction, agent, copy, m);
            }
        }
        // Each page is followed at once by its links; a local link to a page not yet copied still
        // resolves, because getPageId reserves the target's new id on first use and copyPage later
        // creates the page under that same id.
        for( Page p : PageFactory.getInstance().getPages(template, true, false) ) {
            Page np = copyPage(xaction, agent, p);

            copyLinks(xaction, agent, p, np);
        }
        return app;
    }

    /**
     * The snapshot supplies every application field, and the puts below overwrite those the copy
     * must change: identity, name, title, description, vendor, main address, and version numbering
     * reset to 1.0.0 build 0.
     */
    @SuppressWarnings("unchecked")
	private Application copyApplication(Transaction xaction, Principal agent, Application app) throws PersistenceException {
        logger.debug("enter - copyApplication(Transaction,Principal,Application)");
        try {
            Memento<Application> memento = new Memento<Application>(app);
            Map<String,Object> state = new HashMap<String,Object>();

            memento.save(state);
            // state is reassigned from getState, so the puts that follow go into the memento's map
            // rather than the one passed to save; every copy method follows this same pattern.
            state = memento.getState();
            state.put("applicationId", newApplicationId);
            state.put("buildVersion", "0");
            state.put("description", description);
            state.put("lastModified", System.currentTimeMillis());
            state.put("majorVersion", "1");
            state.put("minorVersion", "0");
            state.put("name", name);
            state.put("subminorVersion", "0");
            state.put("title", title);
            state.put("vendor", 0);
            state.put("mainAddress", address);
            // Properties are read from the live application rather than taken from the snapshot.
            state.put("properties", app.getProperties());
            // Login and password pages are written as mapped page ids; when either is absent, that
            // key keeps whatever the snapshot holds.
            Page p = app.getLoginPage();
            if( p != null ) {
                state.put("loginPage", getPageId(p));
            }
            p = app.getPasswordPage();
            if( p != null ) {
                state.put("passwordPage", getPageId(p));
            }
            return ApplicationFactory.getInstance().createApplication(xaction, agent, state);
        }
        finally {
            logger.debug("exit - copyApplication(Transaction,Principal,Application)");
        }
    }
    
    /**
     * Rewrites attribute values that are domain objects into the ids of their copies, or into kept
     * ids for shared ones, through getNewValue; plain values pass through. The result is saved for
     * owner ownerClass/ownerId under type typeClass/typeId, for example a page's metadata under
     * its layout's id.
     */
    @SuppressWarnings("unchecked")
	private void copyAttributes(Transaction xaction, Class typeClass, String typeId, Class ownerClass, String ownerId, AttributeMap attributes) throws PersistenceException {
        logger.debug("enter - copyAttributes(Transaction, Class, String, Class, String, AttributeMap)");
        try {
            HashMap<String,Object> attrs = new HashMap<String,Object>();

            for( Map.Entry<String,Object> entry : attributes.entrySet() ) {
                attrs.put(entry.getKey(), getNewValue(entry.getValue()));
            }
            AttributeDAO.getInstance().saveAttributes(xaction, typeClass, typeId, ownerClass, ownerId, new AttributeMap(attrs));
        }
        finally {
            logger.debug("exit - copyAttributes(Transaction, Class, String, Class, String, AttributeMap)");
        }
    }
    
    private ContentType copyCategory(Transaction xaction, Principal agent, ContentType ct) throws PersistenceException {
        logger.debug("enter - copyCategory(Transaction, Principal, ContentType)");
        try {
            long now = System.currentTimeMillis();
            // getCategoryId may already have reserved this id when content or a link attribute
            // referred to the category; the lookup then tells whether a category with that id
            // exists.
            long id = getCategoryId(ct);
            ContentType cat = ContentFactory.getInstance().getCategory(id);

            // Returning an existing category is what keeps shared categories, whose id is
            // unchanged, and repeat requests from being inserted twice.
            if( cat != null ) {
                return cat;
            }
            Memento<ContentType> memento = new Memento<ContentType>(ct);
            Map<String,Object> state = new HashMap<String,Object>();

            memento.save(state);
            state = memento.getState();

            state.put("categoryId", id);
            state.put("application", newApplicationId);
            state.put("created", now);
            state.put("lastModified", now);
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
            // lastModifiedBy mirrors createdBy, which is null when there is no agent.
            state.put("lastModifiedBy", state.get("createdBy"));
            // The category's template value is taken over as it is, not remapped.
            state.put("template", ct.getTemplate());
            cat = ContentFactory.getInstance().createContentType(xaction, agent, state);
            // Field type definitions are saved after creation under the new category id, with
            // media and link types inside them rebuilt by getDataType.
            copyTypes(xaction, ContentType.class, String.valueOf(cat.getCategoryId()), ct.getAttributes());
            return cat;
        }
        finally {
            logger.debug("exit - copyCategory(Transaction, Principal, ContentType)");
        }        
    }
    
    /**
     * Copies one content item as a fresh active version owned by the new application, or returns
     * the existing object when the mapped id is already taken, which is what happens for shared
     * items and for items already copied by an earlier page.
     */
    @SuppressWarnings("unchecked")
	private Content copyContent(Transaction xaction, Principal agent, Content c) throws PersistenceException {
        logger.debug("enter - copyContent(Transaction, Principal, Content)");
        logger.debug("Copying content: " + c.getContentId());
        try {
            long now = System.currentTimeMillis();
            long id = getContentId(c);
            Content content = ContentFactory.getInstance().getContent(id);

            if( content != null ) {
                return content;
            }
            Memento<Content> memento = new Memento<Content>(c);
            Map<String,Object> state = new HashMap<String,Object>();

            memento.save(state);
            state = memento.getState();
            state.put("application", newApplicationId);
            state.put("contentId", id);
            // The source version id is dropped and the version number reset to 1; the copy's own
            // version id is read back from the created object when its metadata is saved.
            state.remove("versionId");
            state.put("versionNumber", 1);
            ContentType category = c.getCategory();
            // The category is stored as a mapped id, so content in an unshared category points at
            // the copy of that category.
            state.put("category", getCategoryId(category));
            state.put("created", now);
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
            state.put("approved", now);
            state.put("approvedBy", state.get("createdBy"));
            // The copy is marked ACTIVE and approved now by the agent, whatever state the source
            // was in.
            state.put("state", ManagedContent.ContentState.ACTIVE);
            content = ContentFactory.getInstance().createContent(xaction, agent, state);
            // Metadata is keyed by the category's mapped id as its type, which is the same key
            // copyCategory uses for the category's field types.
            copyAttributes(xaction, ContentType.class, String.valueOf(getCategoryId(category)), Content.class, String.valueOf(content.getVersionId()), c.getMetaData());
            return content;
        }
        finally {
            logger.debug("exit - copyContent(Transaction, Principal, Content)");
        }
    }
    
    /**
     * Copies a layout, storing its template and theme as mapped ids; returns the existing layout
     * when one already holds the mapped id.
     */
    @SuppressWarnings("unchecked")
	private Layout copyLayout(Transaction xaction, Principal agent, Layout l) throws PersistenceException {
        logger.debug("enter - copyLayout(Transaction, Principal, Layout)");
        logger.debug("Copying layout: " + l.getLayoutId());
        try {
            long now = System.currentTimeMillis();
            long id = getLayoutId(l);
            Layout layout = LayoutFactory.getInstance().getLayout(id);

            if( layout != null ) {
                return layout;
            }
            Memento<Layout> memento = new Memento<Layout>(l);
            Map<String,Object> state = new HashMap<String,Object>();

            memento.save(state);
            state = memento.getState();
            state.put("layoutId", id);
            state.put("application", newApplicationId);
            state.put("created", now);
            state.put("lastModified", now);
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
            state.put("lastModifiedBy", state.get("createdBy"));
            // A template owned by the application gets the id that its copy is created under, even
            // if copyTemplate has not run yet.
            state.put("template", getTemplateId(l.getTemplate()));
            Theme theme = l.getTheme();
            // An explicit null overwrites any theme value the snapshot carried when the layout has
            // no theme.
            if( theme != null ) {
                state.put("theme", getThemeId(theme));
            }
            else {
                state.put("theme", null);
            }
            layout = LayoutFactory.getInstance().create(xaction, agent, state);
            // Types are keyed by the new layout id; copyPage saves page metadata under that same
            // layout id.
            copyTypes(xaction, Layout.class, String.valueOf(layout.getLayoutId()), l.getAttributes());
            return layout;
        }
        finally {
            logger.debug("exit - copyLayout(Transaction, Principal, Layout)");
        }
    }
    
    /**
     * Rebuilds the source page's menu on the copied page. The menu is created only at the first
     * link, so a page without links gets no menu and null comes back. Items are numbered from 1 in
     * source order, so three links get itemNumber 1, 2 and 3.
     */
    private Menu copyLinks(Transaction xaction, Principal agent, Page old, Page newPage) throws PersistenceException {
        logger.debug("enter - copyLinks(Transaction, Principal, Page, Page)");
        try {
            Map<String,Object> linkInfo = new HashMap<String,Object>();
            int linkNumber = 0;
            Menu copiedMenu = null;

            for( Link link : old.getLinks() ) {
                if( copiedMenu == null ) {
                    copiedMenu = newPage.createMenu(xaction);
                }
                // One map is reused across links: clear drops the previous link's keys, and the
                // memento branches replace it with their snapshot map, which the next clear
                // empties.
                linkInfo.clear();
                linkNumber++;
                // A local link carries only its target page id, mapped so that it points at the
                // copied page or at a shared original.
                if( link.isLocal() ) {
                    LocalLink ll = (LocalLink)link;
                    linkInfo.put("page", getPageId(ll.getPage()));
                }
                else if( link.isFolder() ) {
                    Memento<FolderLink> memento = new Memento<FolderLink>((FolderLink)link);
                    memento.save(linkInfo);
                    linkInfo = memento.getState();
                    // Folder and external links keep every snapshot field except linkId.
                    linkInfo.remove("linkId");
                }
                else {
                    Memento<ExternalLink> memento = new Memento<ExternalLink>((ExternalLink)link);
                    memento.save(linkInfo);
                    linkInfo = memento.getState();
                    linkInfo.remove("linkId");
                }
                // navigable and itemNumber are set after the branches, so they override any
                // snapshot values for every kind of link.
                linkInfo.put("navigable", link.isNavigable());
                linkInfo.put("itemNumber", linkNumber);
                copiedMenu.setLink(xaction, linkInfo);
            }
            return copiedMenu;
        }
        finally {
            logger.debug("exit - copyLinks(Transaction, Principal, Page, Page)");
        }
    }
    
    /**
     * Copies a media asset into the new application under a name that is free for its media type,
     * attaching the cached file of the source as the content. Returns the existing asset when the
     * mapped id is already taken.
     */
    @SuppressWarnings("unchecked")
	private Media copyMediaAsset(Transaction xaction, Principal agent, MediaGroup mg, Media m) throws PersistenceException {
        logger.debug("enter - copyMediaAsset(Transaction, Principal, MediaGroup, Media)");
        try {
            long now = System.currentTimeMillis();
            long id = getMediaAssetId(m);
            Media asset = MediaFactory.getInstance().getMedia(id);

            if( asset != null ) {
                return asset;
            }
            Map<String,Object> state = new HashMap<String,Object>();
            Memento<Media> memento = new Memento<Media>(m);

            memento.save(state);
            state = memento.getState();
            state.put("contentId", id);
            // As with content, the copy starts at version 1 without the source's version id.
            state.remove("versionId");
            state.put("versionNumber", 1);
            // Names are unique per media type across applications, so the copy takes the first free
            // name as Media.copy does: "Copy of Logo", then "Copy of Logo (1)" and so on.
            String nom = m.getName();

            // The first lookup tests the unchanged name. With the source name taken and "Copy of
            // Logo" taken as well, x is 1 on the second pass, so the third lookup tests "Copy of
            // Logo (1)".
            for( int x=0; MediaFactory.getInstance().getMedia(m.getMediaType(), nom) != null; x++ ) {
                nom = "Copy of " + m.getName() + (x == 0 ? "" : " (" + x + ")");
            }
            state.put("name", nom);
            // The key name is derived from the final name, so the two stay in step.
            state.put("keyName", MediaFactory.getInstance().getKeyName(nom));
            // The group is the asset's own group, mapped.
            state.put("mediaGroup", getMediaGroupId(m.getMediaGroup()));
            state.put("application", newApplicationId);
            state.put("created", now);
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
            state.put("approved", now);
            state.put("approvedBy", state.get("createdBy"));
            state.put("state", ManagedContent.ContentState.ACTIVE);
            // The source file is cached first, and then its file name, fetched with the same three
            // arguments as the cacheFile call, is wrapped as the content of the new asset.
            m.cacheFile(true, false, 100);
            state.put("content", new File(m.getFileName(true, false, 100)));
            asset = MediaFactory.getInstance().create(xaction, agent, state);
            // mg is the new group here, so the metadata is saved under the copied group's id
            // together with the new asset's version id.
            copyAttributes(xaction, MediaGroup.class, String.valueOf(mg.getMediaGroupId()), Media.class, String.valueOf(asset.getVersionId()), m.getMetaData());
            return asset;
        }
        finally {
            logger.debug("exit - copyMediaAsset(Transaction, Principal, MediaGroup, Media)");
        }
    }
    
    /**
     * Copies a media group record and its metadata types; returns the existing group when the
     * mapped id is already taken.
     */
    @SuppressWarnings("unchecked")
	private MediaGroup copyMediaGroup(Transaction xaction, Principal agent, MediaGroup mg) throws PersistenceException {
        logger.debug("enter - copyMediaGroup(Transaction, Principal, MediaGroup)");
        try {
            long now = System.currentTimeMillis();
            long id = getMediaGroupId(mg);
            MediaGroup group = MediaFactory.getInstance().getMediaGroup(id);

            if( group != null ) {
                return group;
            }
            Memento<MediaGroup> memento = new Memento<MediaGroup>(mg);
            Map<String,Object> state = new HashMap<String,Object>();

            memento.save(state);
            state = memento.getState();
            state.put("application", newApplicationId);
            state.put("mediaGroupId", id);
            state.put("created", now);
            state.put("lastModified", now);
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
            state.put("lastModifiedBy", state.get("createdBy"));
            group = MediaFactory.getInstance().createMediaGroup(xaction, agent, state);
            // Saved under the new group id, the same key copyMediaAsset uses for asset metadata.
            copyTypes(xaction, MediaGroup.class, String.valueOf(group.getMediaGroupId()), mg.getMetaData());
            return group;
        }
        finally {
            logger.debug("exit - copyMediaGroup(Transaction, Principal, MediaGroup)");
        }
    }
    
    /**
     * Copies a page together with its content elements, remapping parent and layout; the menu is
     * left to copyLinks.
     */
    @SuppressWarnings("unchecked")
	private Page copyPage(Transaction xaction, Principal agent, Page p) throws PersistenceException {
        logger.debug("enter - copyPage(Transaction, Principal, Page)");
        logger.debug("Copying page: " + p.getContentId());
        try {
            long now = System.currentTimeMillis();
            long id = getPageId(p);
            Page page = PageFactory.getInstance().getPage(id);

            if( page != null ) {
                return page;
            }
            Memento<Page> memento = new Memento<Page>(p);
            Map<String,Object> state = new HashMap<String,Object>();

            memento.save(state);
            state = memento.getState();
            state.put("application", newApplicationId);
            state.put("contentId", id);
            state.remove("versionId");
            state.put("versionNumber", 1);
            state.put("created", now);
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
            state.put("approved", now);
            state.put("approvedBy", state.get("createdBy"));
            state.put("state", ManagedContent.ContentState.ACTIVE);
            // Elements are copied before the page itself and kept in source order; copyContent
            // returns shared or already copied elements instead of inserting them again.
            ArrayList<Content> newContents = new ArrayList<Content>();
            for( Content element : p.getContentElements() ) {
                newContents.add(copyContent(xaction, agent, element));
            }
            state.put("contentElements", newContents);
            // The snapshot's menu is dropped; duplicate rebuilds it with copyLinks once the page
            // exists.
            state.remove("menu");
            Page parent = p.getParent();
            // Parent is remapped only when the page has one.
            if( parent != null ) {
                state.put("parent", getPageId(parent));
            }
            Layout l = p.getLayout();
            // The page must have a layout, since getLayoutId dereferences it.
            state.put("layout", getLayoutId(l));
            page = PageFactory.getInstance().create(xaction, agent, state);
            // Page metadata is saved with the mapped layout id as its type and the new page
            // version as its owner.
            copyAttributes(xaction, Layout.class, String.valueOf(getLayoutId(l)), Page.class, String.valueOf(page.getVersionId()), p.getMetaData());
            return page;
        }
        finally {
            logger.debug("exit - copyPage(Transaction, Principal, Page)");
        }
    }
    
    /**
     * Copies a stylesheet under the already copied theme passed in; returns the existing
     * stylesheet when the mapped id is already taken.
     */
    @SuppressWarnings("unchecked")
	private Stylesheet copyStylesheet(Transaction xaction, Principal agent, Theme theme, Stylesheet s) throws PersistenceException {
        logger.debug("enter - copyStylesheet(Transaction,Principal,Theme,Stylesheet)");
        try {
            long now = System.currentTimeMillis();
            long id = getStylesheetId(s);
            Stylesheet stylesheet = StylesheetFactory.getInstance().getStylesheet(id);

            if( stylesheet != null ) {
                return stylesheet;
            }
            Map<String,Object> state = new HashMap<String,Object>();
            Memento<Stylesheet> memento = new Memento<Stylesheet>(s);

            memento.save(state);
            state = memento.getState();
            state.put("contentId", id);
            state.remove("versionId");
            state.put("versionNumber", 1);
            // theme is the copy's id taken straight from the new Theme, not remapped from the
            // source.
            state.put("theme", theme.getThemeId());
            state.put("created", now);
            // Both branches yield null when there is no agent.
            state.put("createdBy", (agent == null ? agent : agent.getSystemId()));
            state.put("application", newApplicationId);
            // The source text is read from the live stylesheet, and the same holds for templates.
            state.put("source", s.getSource());
            state.put("approved", now);
            state.put("approvedBy", state.get("createdBy"));
            state.put("state", ManagedContent.ContentState.ACTIVE);
            stylesheet = StylesheetFactory.getInstance().create(xaction, agent, state);
            return stylesheet;
        }
        finally {
            logger.debug("exit - copyStylesheet(Transaction,Principal,Theme,Stylesheet)");
        }
    }
    
    /**
     * Copies one template as version 1 of the new application; returns the existing template when
     * the mapped id is already taken.
     */
    @SuppressWarnings("unchecked")
	private Template copyTemplate(Transaction xaction, Principal agent, Template t) throws PersistenceException {
        logger.debug("enter - copyTemplate(Transaction,Principal,Template)");
        try {
            long now = System.currentTimeMillis();
            long id = getTemplateId(t);
            Template template = TemplateFactory.getInstance().getTemplate(id);

            if( template != null ) {
                return template;
            }
            Map<String,Object> state = new HashMap<String,Object>();
            Memento<Template> memento = new Memento<Template>(t);

            memento.save(state);
            state = memento.getState();
            state.put("contentId", id);
            state.remove("versionId");
            state.put("versionNumber", 1);
            state.put("application", newApplicationId);
            state.put("created", now);
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
            state.put("source", t.getSource());
            state.put("approved", now);
            state.put("approvedBy", state.get("createdBy"));
            state.put("state", ManagedContent.ContentState.ACTIVE);
            template = TemplateFactory.getInstance().create(xaction, agent, state);
            // Unlike layouts and categories, template types are keyed by the new template's
            // version id.
            copyTypes(xaction, Template.class, String.valueOf(template.getVersionId()), t.getAttributes());
            return template;
        }
        finally {
            logger.debug("exit - copyTemplate(Transaction,Principal,Template)");
        }
    }
    
    /**
     * Copies only the theme record, with no attribute types; duplicate copies its stylesheets
     * afterward against the returned theme.
     */
    @SuppressWarnings("unchecked")
	private Theme copyTheme(Transaction xaction, Principal agent, Theme theme) throws PersistenceException {
        logger.debug("enter - copyTheme(Transaction,Principal,Theme)");
        try {
            long now = System.currentTimeMillis();
            long id = getThemeId(theme);
            Theme stheme = ThemeFactory.getInstance().getTheme(id);

            if( stheme != null ) {
                return stheme;
            }
            Map<String,Object> state = new HashMap<String,Object>();
            Memento<Theme> memento = new Memento<Theme>(theme);

            memento.save(state);
            state = memento.getState();
            state.put("themeId", id);
            state.put("application", newApplicationId);
            state.put("created", now);
            state.put("createdBy", (agent == null ? null : agent.getSystemId()));
            state.put("lastModifiedBy", state.get("createdBy"));
            state.put("lastModified", now);
            stheme = ThemeFactory.getInstance().create(xaction, agent, state);
            return stheme;
        }
        finally {
            logger.debug("exit - copyTheme(Transaction,Principal,Theme)");
        }
    }
    
    /**
     * Saves field type definitions for one type key, rebuilding each through getDataType.
     */
    private void copyTypes(Transaction xaction, Class typeClass, String typeId, DataTypeMap types) throws PersistenceException {
        HashMap<String,DataType<? extends Object>> map = new HashMap<String,DataType<? extends Object>>();

        // When types is null, an empty map is still saved for the key.
        if( types != null ) {
            for( Map.Entry<String,DataType<? extends Object>> entry : types.entrySet() ) {
                map.put(entry.getKey(), getDataType(entry.getValue()));
            }
        }
        AttributeDAO.getInstance().saveTypes(xaction, typeClass, typeId, new DataTypeMap(map));
    }
    
    @SuppressWarnings("unchecked")
	private WebAddress createWebAddress(Transaction xaction, Principal agent) throws PersistenceException {
        logger.debug("enter - createWebAddress(Transaction, Principal)");
        try {
            Map<String, Object> state = new HashMap<String, Object>();
            // The template must have a default locale, a main address and a home page, since each
            // is dereferenced here; its default theme is copied when it has one. The copy starts with no cookie domain and
            // without SSL, and it takes the translation tier of the template's main address.
            Locale loc = template.getDefaultLocale();

            state.put("address", address);
            state.put("application", newApplicationId);
            state.put("cookieDomain", null);
            // The home page id reserved here is the one copyPage later creates the page under,
            // because getPageId returns the stored mapping.
            state.put("homePage", getPageId(this.template.getHomePage()));
            state.put("language", loc.getLanguage());
            state.put("country", loc.getCountry());
            state.put("theme", (this.template.getDefaultTheme() == null ? null : getThemeId(this.template.getDefaultTheme())));
            state.put("usingSsl", false);
            state.put("translationTier", this.template.getMainAddress().getTranslationTier());
            return ApplicationFactory.getInstance().createAddress(xaction, agent, state);
        } finally {
            logger.debug("exit - createWebAddress(Transaction, Principal)");
        }
    }
    
    /**
     * Shared categories keep their id and never enter the map. Otherwise the first call generates
     * an id and later calls return it: if source 42 is first mapped to 97, every later call
     * returns 97, whether it comes from content, link attributes or copyCategory.
     */
    private long getCategoryId(ContentType ct) throws PersistenceException {
        if( ct.isShared() ) {
            return ct.getCategoryId();
        }
        long id = ct.getCategoryId();

        if( categories.containsKey(id) ) {
            return categories.get(id).longValue();
        }
        long newId = ContentFactory.getInstance().generateCategoryId();

        categories.put(id, newId);
        return newId;
    }
    
    /**
     * Content ids follow the same keep-if-shared, generate-once scheme as categories.
     */
    private long getContentId(Content c) throws PersistenceException {
        if( c.isShared() ) {
            return c.getContentId();
        }
        long id = c.getContentId();

        if( contentItems.containsKey(id) ) {
            return contentItems.get(id);
        }
        long newId = ContentFactory.getInstance().generateContentId();

        contentItems.put(id, newId);
        return newId;
    }
    
    /**
     * Rebuilds the two attribute types that embed references: a media type is recreated with the
     * mapped group id, and a local link type that names a category is recreated with the mapped
     * category id, carrying over the multilingual, multivalued and required flags. Any other type
     * is returned as the same object.
     */
    private DataType<? extends Object> getDataType(DataType type) throws PersistenceException {
        if( type == null ) {
            return null;
        }
        if( type instanceof MediaAttributeFactory.MediaAttribute ) {
            MediaAttributeFactory.MediaAttribute ma = (MediaAttributeFactory.MediaAttribute)type;
            MediaGroup group = ma.getMediaGroup();
            MediaType mtt = ma.getMediaType();
            MediaAttributeFactory factory = new MediaAttributeFactory();

            if( group == null ) {
                // Without a group, the second parameter is null; a missing media type likewise
                // becomes null in the first.
                return factory.getType(ma.isMultiLingual(), ma.isMultiValued(), ma.isRequired(), new String[] { (mtt == null ? null : mtt.name()), null });
            }
            return factory.getType(ma.isMultiLingual(), ma.isMultiValued(), ma.isRequired(), new String[] { (mtt == null ? null : mtt.name()), String.valueOf(getMediaGroupId(group)) });
        }
        else if( type instanceof LinkAttributeFactory.LinkAttribute ) {
            LinkAttributeFactory.LinkAttribute la = (LinkAttributeFactory.LinkAttribute)type;
            // Link types that are not local, or that name no category, are returned unchanged.
            if( la.isLocal() ) {
                ContentType ct = la.getCategory();
                LinkAttributeFactory factory;
                
                if( ct == null ) {
                    return la;
                }
                factory = new LinkAttributeFactory();
                return factory.getType(la.isMultiLingual(), la.isMultiValued(), la.isRequired(), new String[] { "true", String.valueOf(getCategoryId(ct)) });
            }
            return la;
        }
        return type;
    }
    
    /**
     * Layout ids are generated once per unshared source layout and then reused.
     */
    private long getLayoutId(Layout l) throws PersistenceException {
        if( l.isShared() ) {
            return l.getLayoutId();
        }
        long id = l.getLayoutId();

        if( layouts.containsKey(id) ) {
            return layouts.get(id).longValue();
        }
        long newId = LayoutFactory.getInstance().generateLayoutId();
        layouts.put(id, newId);
        return newId;
    }

    /**
     * Assets map by content id, and shared ones keep theirs.
     */
    private long getMediaAssetId(Media asset) throws PersistenceException {
        long id = asset.getContentId();
        
        if( asset.isShared() ) {
            return id;
        }
        if( assets.containsKey(id) ) {
            return assets.get(id).longValue();
        }
        long newId = MediaFactory.getInstance().generateMediaId();
        assets.put(id,newId);
        return newId;
    }
    
    /**
     * Public, unlike the other id mappers, but it uses the same map, so outside calls reserve ids
     * that later copies will use.
     */
    public long getMediaGroupId(MediaGroup mg) throws PersistenceException {
        long id = mg.getMediaGroupId();
        
        if( mg.isShared() ) {
            return id;
        }
        if( mediaGroups.containsKey(id) ) {
            return mediaGroups.get(id);
        }
        long newId = MediaFactory.getInstance().generateMediaGroupId();
        mediaGroups.put(id, newId);
        return newId;
    }
    
    /**
     * Turns a stored attribute value into what the copy should store. The tests run in order, so
     * an object that matches several listed types takes the first matching branch.
     */
    private Object getNewValue(Object ob) throws PersistenceException {
        if( ob == null ) {
            return null;
        }
        // The template application becomes newApplicationId, and any other application becomes its
        // own id, so Application values are always stored as ids.
        if( ob instanceof Application ) {
            if( ob.equals(template) ) {
                return newApplicationId;
            }
            return ((Application)ob).getApplicationId();
        }
        if( ob instanceof ContentType ) {
            return getCategoryId((ContentType)ob);
        }
        if( ob instanceof Content ) {
            return getContentId((Content)ob);
        }
        if( ob instanceof Layout ) {
            return getLayoutId((Layout)ob);
        }
        if( ob instanceof Media ) {
            return getMediaAssetId((Media)ob);
        }
        if( ob instanceof MediaGroup ) {
            return getMediaGroupId((MediaGroup)ob);
        }
        if( ob instanceof Page ) {
            return getPageId((Page)ob);
        }
        if( ob instanceof Stylesheet ) {
            return getStylesheetId((Stylesheet)ob);
        }
        if( ob instanceof Template ) {
            return getTemplateId((Template)ob);
        }
        if( ob instanceof Theme ) {
            return getThemeId((Theme)ob);
        }
        // Values of any other type, such as strings or numbers, are stored unchanged.
        return ob;
    }
    
    /**
     * Page ids are reserved on first reference, from addresses, application pages, links, parents
     * or copyPage alike.
     */
    private long getPageId(Page p) throws PersistenceException {
        if( p.isShared() ) {
            return p.getContentId();
        }
        long id = p.getContentId();

        if( pages.containsKey(id) ) {
            return pages.get(id).longValue();
        }
        long newId = PageFactory.getInstance().generatePageId();
        pages.put(id, newId);
        return newId;
    }
    
    /**
     * Stylesheet ids follow the same scheme, keyed by content id.
     */
    private long getStylesheetId(Stylesheet s) throws PersistenceException {
        long id = s.getContentId();
        
        if( s.isShared() ) {
            return id;
        }
        if( stylesheets.containsKey(id) ) {
            return stylesheets.get(id).longValue();
        }
        long newId = StylesheetFactory.getInstance().generateStylesheetId();
        stylesheets.put(id, newId);
        return newId;
    }
    
    /**
     * Template ids are keyed by content id, with shared templates keeping theirs.
     */
    private long getTemplateId(Template t) throws PersistenceException {
        long id = t.getContentId();
        
        if( t.isShared() ) {
            return id;
        }
        if( templates.containsKey(id) ) {
            return templates.get(id).longValue();
        }
        long newId = TemplateFactory.getInstance().generateTemplateId();
        templates.put(id, newId);
        return newId;
    }
    
    /**
     * Theme ids are keyed by theme id, and shared themes keep the original.
     */
    private long getThemeId(Theme t) throws PersistenceException {
        long id = t.getThemeId();
        
        if( t.isShared() ) {
            return id;
        }
        if( themes.containsKey(id) ) {
        	return themes.get(id);
        }
        long newId = ThemeFactory.getInstance().generateThemeId();
        themes.put(id, newId);
        return newId;
    }
    
}
