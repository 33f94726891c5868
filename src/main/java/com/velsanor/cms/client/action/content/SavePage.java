/*
 * Validates and saves a CMS page together with the content items that fill its layout slots,
 * working from the data of the user's form. validateAll fills defaults and resolves the layout,
 * category and application. It then checks the parent, name, metadata and permissions, and stores
 * the prepared maps under "pageData" and "contentData" in the form data. executeWithRedirect reads
 * those maps, so validateAll must have run on the same form first; it sets approval state, creates
 * or saves each content item and the page in one Transaction, places the page in its parent's menu
 * through link, applies roles and commits. getResource and validate supply the resource being
 * authorized and per-field normalisation.
 */
package com.velsanor.cms.client.action.content;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Content;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.menu.Menu;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.access.TypeResource;
import com.velsanor.cms.security.auth.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * Instances hold no state of their own beyond the static logger. Every method works through the
 * form data map returned by cms.getUserForm().getData(), which validateAll both reads and writes.
 */
public class SavePage extends GenericAction {
    private static final Logger logger = Logger.getLogger(SavePage .class);
    
    /**
     * Passes the form key "contentId" and the Page type to GenericAction. The same key carries the
     * page id read by getPageId and getPage.
     */
    public SavePage() {
        super("contentId", Page.class);
    }

    /**
     * Builds one map per content slot of the chosen layout, numbered 1 to
     * layout.getContentCount(), from form keys suffixed with the slot number. For example, a
     * layout with 2 slots reads contentId1/category1 and contentId2/category2. The state must
     * already hold "layout" as a Number, which validateAll ensures before calling this.
     */
    private Collection<Map<String,Object>> getContent(CMS cms) throws PersistenceException {
        ArrayList<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        Map<String,Object> state = cms.getUserForm().getData();
        Number layoutId = (Number)state.get("layout");
        Locale loc = (Locale)state.get("language");
        Layout layout = LayoutFactory.getInstance().getLayout(layoutId.longValue());
        for( int i=1; i<=layout.getContentCount(); i++ ) {
            HashMap<String,Object> data = new HashMap<String,Object>();
            String id = String.valueOf(i);
            Content content = null;
            String tmp;

            // The version notes and the content timestamp ("ctimestamp") are shared by every slot,
            // and a missing note becomes an empty string.
            tmp = (String)state.get("versionNotes");
            if( tmp == null ) {
                tmp = "";
            }
            data.put("versionNotes", tmp);
            data.put("timestamp", state.get("ctimestamp"));
            // A shared "name" applies to every slot. Without one, each slot is named after its id
            // key, e.g. slot 2 gets "contentId2".
            tmp = (String)state.get("name");
            if( tmp == null ) {
                tmp = ("contentId" +id);
            }
            data.put("name", tmp);
            // A present contentIdN marks an existing content item. It is parsed as a long and
            // loaded so the branches below can build on its stored titles; if it is absent, the
            // slot will be created.
            tmp = (String)state.get("contentId" + id);
            if( tmp != null ) {
                long cid = Long.parseLong(tmp);

                data.put("contentId", cid);
                content = ContentFactory.getInstance().getContent(cid);                
            }
            // Only slot 1 receives the content metadata prepared by validateMetaData and the
            // script.
            if( i == 1 ) {
                data.put("metaData", state.get("contentMetaData"));
                data.put("script", state.get("script"));
            }
            // Every slot needs a categoryN value, because Long.parseLong throws
            // NumberFormatException for null or non-numeric text and that aborts the build.
            tmp = (String)state.get("category" + id);
            long catId = Long.parseLong(tmp);
            data.put("category", catId);
            ContentType category = ContentFactory.getInstance().getCategory(catId);
            // Dynamic categories take the layout's mime type; every other category is stored as
            // text/simplicis.
            if( category.isDynamic() ) {
                data.put("mimeType", layout.getMimeType());
            }
            else {
                data.put("mimeType", new MimeType("text/simplicis"));
            }
            // For new content, the application id is copied only when the form has one, and each
            // text field is wrapped in a fresh Translator for the form's language.
            if( content == null ) {
                if( state.containsKey("application") ) {
                    data.put("application", state.get("application"));
                }
                // Per-slot keys win over shared ones: shortTitle2 is used for slot 2 if present,
                // otherwise shortTitle. When both are null the field is left out of the map, and
                // the same lookup repeats for longTitle, description, synopsis and keywords.
                tmp = (String)state.get("shortTitle" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("shortTitle");
                }
                if( tmp != null ) {
                    data.put("shortTitle", new Translator(loc, tmp));
                }
                tmp = (String)state.get("longTitle" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("longTitle");
                }
                if( tmp != null ) {
                    data.put("longTitle", new Translator(loc, tmp));
                }
                tmp = (String)state.get("description" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("description");
                }
                if( tmp != null ) {
                    data.put("description", new Translator(loc, tmp));
                }
                tmp = (String)state.get("synopsis" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("synopsis");
                }
                if( tmp != null ) {
                    data.put("synopsis", new Translator(loc, tmp));
                }
                tmp = (String)state.get("keywords" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("keywords");
                }
                if( tmp != null ) {
                    data.put("keywords", new Translator(loc, tmp));
                }
                // source has no shared fallback; only sourceN is read.
                tmp = (String)state.get("source" + id);
                if( tmp != null ) {
                    data.put("source", new Translator(loc, tmp));
                }            
            }
            else {
                // Existing content keeps its own application id whatever the form says.
                data.put("application", content.getApplication().getApplicationId());
                tmp = (String)state.get("shortTitle" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("shortTitle");
                }
                if( tmp != null ) {
                    // When the stored item already has a translator, the value is derived from it
                    // through newTranslator(loc, text); a fresh Translator is built only when none
                    // exists. The remaining fields below follow the same pattern.
                    Translator<String> trans = content.getShortTitle();

                    if( trans == null ) {
                        data.put("shortTitle", new Translator(loc, tmp));
                    }
                    else {
                        data.put("shortTitle", trans.newTranslator(loc, tmp));
                    }
                }
                tmp = (String)state.get("longTitle" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("longTitle");
                }
                if( tmp != null ) {
                    Translator<String> trans = content.getLongTitle();

                    if( trans == null ) {
                        data.put("longTitle", new Translator(loc, tmp));
                    }
                    else {
                        data.put("longTitle", trans.newTranslator(loc, tmp));
                    }
                }
                tmp = (String)state.get("description" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("description");
                }
                if( tmp != null ) {
                    Translator<String> trans = content.getDescription();

                    if( trans == null ) {
                        data.put("description", new Translator(loc, tmp));
                    }
                    else {
                        data.put("description", trans.newTranslator(loc, tmp));
                    }
                }
                tmp = (String)state.get("synopsis" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("synopsis");
                }
                if( tmp != null ) {
                    Translator<String> trans = content.getSynopsis();

                    if( trans == null ) {
                        data.put("synopsis", new Translator(loc, tmp));
                    }
                    else {
                        data.put("synopsis", trans.newTranslator(loc, tmp));
                    }
                }
                tmp = (String)state.get("keywords" + id);
                if( tmp == null ) {
                    tmp = (String)state.get("keywords");
                }
                if( tmp != null ) {
                    Translator<String> trans = content.getKeywords();

                    if( trans == null ) {
                        data.put("keywords", new Translator(loc, tmp));
                    }
                    else {
                        data.put("keywords", trans.newTranslator(loc, tmp));
                    }
                }
                // As for new content, only the slot-specific key is consulted for source.
                tmp = (String)state.get("source" + id);
                if( tmp != null ) {
                    Translator<String> trans = content.getSource();

                    if( trans == null ) {
                        data.put("source", new Translator(loc, tmp));
                    }
                    else {
                        data.put("source", trans.newTranslator(loc, tmp));
                    }
                }
            }
            list.add(data);
        }
        return list;
    }

    /**
     * Builds the page's save map from a copy of the whole form state, then overrides the keys
     * whose form names differ from the page's. For example, "ptimestamp" becomes "timestamp" and
     * "pageMetaData" becomes "metaData". "layout" must be in the state, and "contentId", when
     * present, selects an existing page.
     */
    private Map<String,Object> getPage(CMS cms) throws PersistenceException {
        HashMap<String,Object> data = new HashMap<String,Object>();
        Map<String,Object> state = cms.getUserForm().getData();
        Number layoutId = (Number)state.get("layout");
        Number pageId = (Number)state.get("contentId");
        Locale loc = (Locale)state.get("language");
        Page page = null;

        // For an existing page, the title translators are taken from its pending version. That is
        // the version executeWithRedirect also saves when no matching version number is given.
        if( pageId != null ) {
            page = PageFactory.getInstance().getPage(pageId.longValue());
            if( page != null ) {
                page = (Page)page.getPendingVersion();
            }
        }
        // The copy forwards every other form field unchanged, including the "application" id that
        // validateAll writes back. "content" is dropped from the copy so it does not reach the
        // page save.
        data.putAll(state);
        data.remove("content");
        data.put("timestamp", state.get("ptimestamp"));
        data.put("metaData", state.get("pageMetaData"));
        data.put("versionNotes", state.get("versionNotes"));
        Layout layout = LayoutFactory.getInstance().getLayout(layoutId.longValue());
        // The page mime type comes from the layout's template. Content slots instead use the
        // layout's own mime type or text/simplicis.
        MimeType mt = layout.getTemplate().getMimeType();
        
        data.put("mimeType", mt);
        // Flags absent from the form are stored as false, so the saved page gets an explicit value
        // for each of these four.
        if( !data.containsKey("syndicated") ) {
            data.put("syndicated", false);
        }
        if( !data.containsKey("tracking") ) {
            data.put("tracking", false);
        }
        if( !data.containsKey("encrypted") ) {
            data.put("encrypted", false);
        }
        if( !data.containsKey("forCampaigns") ) {
            data.put("forCampaigns", false);
        }
        // For a new page, plain title strings become Translators in the form's language, and
        // absent fields stay absent.
        if( page == null ) {
            String str = (String)data.get("shortTitle");
            
            if( str != null ) {
                data.put("shortTitle", new Translator(loc, str));
            }
            str = (String)data.get("longTitle");
            if( str != null ) {
                data.put("longTitle", new Translator(loc, str));
            }
            str = (String)data.get("description");
            if( str != null ) {
                data.put("description", new Translator(loc, str));
            }
            str = (String)data.get("synopsis");
            if( str != null ) {
                data.put("synopsis", new Translator(loc, str));
            }
            str = (String)data.get("keywords");
            if( str != null ) {
                data.put("keywords", new Translator(loc, str));
            }
        }
        else {
            // For an existing page, as in getContent, each text value is derived from the pending
            // version's translator through newTranslator when one exists, and otherwise wrapped in
            // a fresh Translator.
            String str = (String)data.get("shortTitle");
            
            if( str != null ) {
                Translator<String> trans = page.getShortTitle();
                
                if( trans == null ) {
                    data.put("shortTitle", new Translator(loc, str));
                }
                else {
                    data.put("shortTitle", trans.newTranslator(loc, str));
                }
            }
            str = (String)data.get("longTitle");
            if( str != null ) {
                Translator<String> trans = page.getLongTitle();

                if( trans == null ) {
                    data.put("longTitle", new Translator(loc, str));
                }
                else {
                    data.put("longTitle", trans.newTranslator(loc, str));
                }
            }
            str = (String)data.get("description");
            if( str != null ) {
                Translator<String> trans = page.getDescription();

                if( trans == null ) {
                    data.put("description", new Translator(loc, str));
                }
                else {
                    data.put("description", trans.newTranslator(loc, str));
                }
            }
            str = (String)data.get("synopsis");
            if( str != null ) {
                Translator<String> trans = page.getSynopsis();

                if( trans == null ) {
                    data.put("synopsis", new Translator(loc, str));
                }
                else {
                    data.put("synopsis", trans.newTranslator(loc, str));
                }
            }
            str = (String)data.get("keywords");
            if( str != null ) {
                Translator<String> trans = page.getKeywords();

                if( trans == null ) {
                    data.put("keywords", new Translator(loc, str));
                }
                else {
                    data.put("keywords", trans.newTranslator(loc, str));
                }
            }
        }
        return data;
    }
    
    /**
     * Prefers "pageId" and falls back to "contentId", returning null for a page not yet created.
     * Both keys must hold Numbers when present, or the cast throws ClassCastException.
     */
    private Number getPageId(Map<String,Object> state) {
        Number id = (Number)state.get("pageId");
        
        if( id == null ) {
            id = (Number)state.get("contentId");
        }
        return id;
    }
    
    /**
     * Returns the resource for this action. That is the page itself when an id is known, otherwise
     * the parent page for a new child, otherwise the Page type within the current application. A
     * PersistenceException is printed and null is returned.
     */
    @Override
    public Resource getResource(CMS cms) {
        Number id = getPageId(cms.getUserForm().getData());

        try {
            if( id == null ) {
                id = (Number)cms.getUserForm().getData().get("parent");
                if( id == null ) {
                    Application app = cms.getApplication();

                    return new TypeResource(app, Page.class.getName());
                }
            }
            return PageFactory.getInstance().getPage(id.longValue());
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Saves the page and its content in one transaction from the maps validateAll stored. It
     * returns the page's local URL when a preview was requested, otherwise null. "contentData" and
     * "pageData" are used without null checks, so both must be present.
     */
    @Override
    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        logger.debug("enter - execute(CMS,HttpServletRequest,HttpServletResponse)");
        try {
            @SuppressWarnings("unchecked")
            Collection<Map<String,Object>> contents = (Collection<Map<String,Object>>)cms.getUserForm().getData().get("contentData");
            @SuppressWarnings("unchecked")
            Map<String,Object> page = (Map<String,Object>)cms.getUserForm().getData().get("pageData");
            @SuppressWarnings("unchecked")
            Map<Group,Role> perms = (Map<Group,Role>)cms.getFormData().get("permissions");
            Transaction xaction = Transaction.getInstance();
            boolean preview = false;
            String str = (String)cms.getUserForm().getData().get("preview");
            
            // preview is true only for the text "true" in any letter case, e.g. "TRUE"; null or
            // any other value means no preview.
            preview = (str != null && str.equalsIgnoreCase("true"));
            try {
                Number tmpId = (Number)page.get("parent");
                Number pageId = (Number)page.get("contentId");
                ArrayList<Content> results = new ArrayList<Content>();
                Page p;
                Application application;
                
                // The application is resolved in this order: the existing page's, the parent's, an
                // explicit application id, and finally the default application. The page map
                // normally carries the id that validateAll wrote into the state.
                if( pageId != null ) {
                    p = PageFactory.getInstance().getPage(pageId.longValue());
                    application = p.getApplication();
                }
                else if( tmpId != null ) {
                    Page parent = PageFactory.getInstance().getPage(tmpId.longValue());

                    application = parent.getApplication();
                }
                else {
                    tmpId = (Number)page.get("application");
                    if( tmpId != null ) {
                        application = ApplicationFactory.getInstance().getApplication(tmpId.longValue());
                    }
                    else {
                        application = Simplicis.getInstance().getDefaultApplication();
                    }
                }
                // With approvals required, any approval is cleared and the page goes to PENDING.
                // Otherwise a missing state becomes ACTIVE, and an ACTIVE page gets the current
                // time as approval time if none is set. It gets the visitor's system id as
                // approver only when the key is absent, so an explicit null approvedBy entry is
                // kept.
                boolean approvals = application.isRequiringApprovals(Page.class);

                if( approvals ) {
                    page.put("approved", null);
                    page.put("approvedBy", null);
                    page.put("state", ManagedContent.ContentState.PENDING);
                }
                else {
                    ManagedContent.ContentState st = (ManagedContent.ContentState)page.get("state");
                    
                    if( st == null ) {
                        st = ManagedContent.ContentState.ACTIVE;
                        page.put("state", st);
                    }
                    if( st.equals(ManagedContent.ContentState.ACTIVE) ) {
                        if( page.get("approved") == null ) {
                            page.put("approved", System.currentTimeMillis());
                        }
                        if( !page.containsKey("approvedBy") ) {
                            page.put("approvedBy", cms.getVisitor().getPrincipal().getSystemId());
                        }
                    }
                }
                // Each content item inherits the page's approval time, approver and state, so the
                // page and its slots share one status. Items without contentId are created; the
                // others are loaded and saved from a Memento of their current values. results
                // keeps slot order and goes to the page as contentElements.
                for( Map<String,Object> content : contents ) {
                    Number contentId = (Number)content.get("contentId");

                    content.put("approved", page.get("approved"));
                    content.put("approvedBy", page.get("approvedBy"));
                    content.put("state", page.get("state"));
                    Content c;

                    if( contentId == null ) {
                        c = ContentFactory.getInstance().createContent(xaction,cms.getVisitor().getPrincipal(), content);
                    }
                    else {
                        c = ContentFactory.getInstance().getContent(contentId.longValue());
                        c = (Content)c.save(xaction, cms.getVisitor().getPrincipal(), new Memento(c), content);
                    }
                    results.add(c);
                }
                page.put("contentElements", results);
                // For a new page, the page is created from the map and then attached to the
                // parent's menu, with navigable defaulting to false and linkNumber to 0. Because
                // oldParent is null, link adds a menu entry only when a parent exists.
                if( pageId == null ) {
                    Number pid = (Number)page.get("parent");
                    Number link = (Number)page.get("linkNumber");
                    Boolean nav = (Boolean)page.get("navigable");
                    Page parent;

                    if( pid != null ) {
                        parent = PageFactory.getInstance().getPage(pid.longValue());
                    }
                    else {
                        parent = null;
                    }
                    p = PageFactory.getInstance().create(xaction, cms.getVisitor().getPrincipal(), page);
                    link(xaction, parent, p, (nav == null ? false : nav.booleanValue()), (link == null ? 0 : link.intValue()), null);
                    // Roles from the form are applied only when a parent exists and the visitor
                    // may GRANT on that parent, so a new top-level page receives none here.
                    if( perms != null ) {
                        if( parent != null && cms.getVisitor().authorize(Action.GRANT, parent) ) {
                            AccessControlFactory f = application.getAccessControl();
                            
                            f.setRoles(p, perms);
                        }
                    }
                }
                else {
                    Number vnum = (Number)page.get("versionNumber");
                    Number pid = (Number)page.get("parent");
                    Number link = (Number)page.get("linkNumber");
                    Boolean nav = (Boolean)page.get("navigable");

                    p = PageFactory.getInstance().getPage(pageId.longValue());
                    // The parent recorded before the save is passed to link as oldParent, so link
                    // can tell whether the page moved, stayed or was detached.
                    Page parent = p.getParent();
                    // versionNumber picks the version to save by exact match. If no version
                    // matches, or none was given, the pending version is used; e.g. versionNumber
                    // 4 with versions 1 to 3 falls back to pending.
                    if( vnum != null ) {
                        Page target = null;
                        
                        for( Page version : p.getVersions() ) {
                            if( version.getVersionNumber() == vnum.longValue() ) {
                                target = version;
                                break;
                            }
                        }
                        p = (target == null ? (Page)p.getPendingVersion() : target);
                    }
                    else {
                        p = (Page)p.getPendingVersion();
                    }
                    p.save(xaction, cms.getVisitor().getPrincipal(), new Memento(p), page);
                    // A null parent id detaches the page: link removes it from the old parent's
                    // menu, if there is one. Otherwise link compares the new parent with the old
                    // one.
                    if( pid == null ) {
                        link(xaction, null, p, (nav == null ? false : nav.booleanValue()), 0, parent);
                    }
                    else {
                        link(xaction, PageFactory.getInstance().getPage(pid.longValue()), p, (nav == null ? false : nav.booleanValue()), (link == null ? 0 : link.intValue()), parent);
                    }
                    if( perms != null ) {
                        // For existing pages, GRANT is checked on the page itself rather than on
                        // its parent.
                        if( cms.getVisitor().authorize(Action.GRANT, p) ) {
                            AccessControlFactory f = application.getAccessControl();
                            
                            f.setRoles(p, perms);
                        }
                    }
                }
                xaction.commit();
                // Pauses 3000 ms after the commit before compiling or returning. An interrupt is
                // swallowed and the method carries on.
                try { Thread.sleep(3000L); }
                catch( InterruptedException e ) { }
                // Preview compiles the pending version of p after the commit and returns its local
                // URL.
                if( preview ) {
                    p = (Page)p.getPendingVersion();
                    p.compile();
                    return p.getLocalUrl();
                }
                return null;
            }
            finally {
                // Runs on every exit from the block; when an exception escapes before the commit,
                // it rolls back what was done through xaction.
                xaction.rollback();
            }
        }
        finally {
            logger.debug("exit - execute(CMS,HttpServletRequest,HttpServletResponse");
        }
    }
    
    /**
     * Keeps parent menus in step with the page's placement by comparing the new parent with
     * oldParent, which is null for a new page. If both are set and differ, an entry is added to
     * the new parent's menu; if both are set and equal, the existing local link for p is updated.
     * If only the new one is set, an entry is added; if only the old one is set, p is removed from
     * the old menu; if both are null, nothing happens.
     */
    private void link(Transaction xaction, Page parent, Page p, boolean navigable, int linkNumber, Page oldParent) throws PersistenceException {
        if( parent != null && oldParent != null ) {
            // Parents are compared by content id, not by object identity.
            if( parent.getContentId() != oldParent.getContentId() ) {
                HashMap<String,Object> lInfo = new HashMap<String,Object>();
                Menu menu = parent.getMenu();
                
                // A parent without a menu gets one created in the same transaction before the link
                // is set.
                if( menu == null ) {
                    menu = parent.createMenu(xaction);
                }
                // No linkId is given here, unlike the same-parent update below. For example,
                // linkNumber 3 and navigable true give an entry with itemNumber 3 pointing at p's
                // content id.
                lInfo.put("itemNumber", linkNumber);
                lInfo.put("navigable", navigable);
                lInfo.put("page", p.getContentId());
                menu.setLink(xaction, lInfo);
            }
            else {
                // With the same parent, the menu is scanned for the local link that points at p.
                // Only that link is rewritten with the new item number and navigable flag,
                // identified by its linkId; if p has no link in the menu, nothing changes.
                Menu menu = parent.getMenu();
                LocalLink actual = null;
                
                if( menu != null ) {
                    int i = 0;
                    
                    for( Link l : menu.getLinks() ) {
                        i++;
                        if( l.isLocal() ) {
                            if( ((LocalLink)l).getPageId() == p.getContentId() ) {
                                actual = (LocalLink)l;
                                break;
                            }
                        }
                    }
                }
                if( actual != null ) {
                    HashMap<String,Object> lInfo = new HashMap<String,Object>();
                    
                    if( menu == null ) {
                        menu = parent.createMenu(xaction);
                    }
                    lInfo.put("itemNumber", linkNumber);
                    lInfo.put("navigable", navigable);
                    lInfo.put("page", p.getContentId());
                    lInfo.put("linkId", actual.getLinkId());
                    menu.setLink(xaction, lInfo);
                }
            }
        }
        else if( (parent == null && oldParent != null) || (parent != null && oldParent == null) ) {
            // Exactly one side is null here. A newly gained parent gets a fresh entry, while a
            // lost parent has p's link removed from its menu, if that menu exists.
            if( oldParent == null ) {
                HashMap<String,Object> lInfo = new HashMap<String,Object>();
                Menu menu = parent.getMenu();
                
                if( menu == null ) {
                    menu = parent.createMenu(xaction);
                }
                lInfo.put("itemNumber", linkNumber);
                lInfo.put("navigable", navigable);
                lInfo.put("page", p.getContentId());
                menu.setLink(xaction, lInfo);
            }
            else {
                Menu menu = oldParent.getMenu();
            
                if( menu != null ) {
                    menu.removeLink(xaction, p);
                }
            }
        }
    }
    
    /**
     * Normalises single fields. The name goes through PageFactory.getValidName, the four title and
     * text fields through replaceSpecialCharacters with false, and content is returned as a
     * String. Every other field, keywords included, passes through unchanged.
     */
    @Override
    public Object validate(CMS cms, ActionField field, Object value) throws ValidationException {
        if( field.getName().equals("name") ) {
            return PageFactory.getInstance().getValidName(value.toString());
        }
        else if( field.getName().equals("content") ) {
        	return (String)value;
        }
        else if( field.getName().equals("shortTitle") ) {
            return replaceSpecialCharacters((String)value, false);
        }
        else if( field.getName().equals("longTitle") ) {
            return replaceSpecialCharacters((String)value, false);
        }
        else if( field.getName().equals("synopsis") ) {
            return replaceSpecialCharacters((String)value, false);
        }
        else if( field.getName().equals("description") ) {
            return replaceSpecialCharacters((String)value, false);
        }
        return value;
    }
    
    /**
     * Prepares the form for executeWithRedirect by filling defaults, resolving layout, category
     * and application, running the checks, and then storing "pageData" and "contentData". Errors
     * collect in one ValidationException. A missing layout, an unparsable category1 or no
     * resolvable application throws it at once; other errors are thrown together at the end, and a
     * PersistenceException becomes a "--form--" error.
     */
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        logger.debug("enter - validateAll(CMS)");
        try {
            ValidationException exception = new ValidationException();
    
            try {
                Map<String,Object> state = cms.getUserForm().getData();
                String name = (String)state.get("name");
                String notes = (String)state.get("versionNotes");
    
                // A missing note is stored as an empty string in the state itself, so the later
                // steps see a value.
                if( notes == null ) {
                    state.put("versionNotes", "");
                }
                Number num = getPageId(state);
                Page currentPage;
                if( num != null ) {
                    currentPage = PageFactory.getInstance().getPage(num.longValue());
                }
                else {
                    currentPage = null;
                }
                // "pageType" is accepted as an alias for "layout" and copied into it. With neither
                // key present, both fields get an error and validation stops.
                num = (Number)state.get("layout");
                if (num == null) {
                    num = (Number)state.get("pageType");
                    if (num == null) {
                        exception.addFormError("layout", "You must specify a layout for the page.");
                        exception.addFormError("pageType", "You must specify a layout for the page.");
                        throw exception;
                    }
                    else {
                        state.put("layout", num);
                    }
                }
                // A missing category1 is filled from contentType, as text in category1 and as a
                // Number in category; e.g. contentType 17 yields category1 "17" and category 17. A
                // present category1 is parsed instead, so "abc" gives the error "No such category:
                // abc".
                if (!state.containsKey("category1")) {
                    num = (Number)state.get("contentType");
                    if (num != null) {
                        state.put("category1", num.toString());
                        state.put("category", num);
                    }
                }
                else {
                    try {
                        state.put("category", Long.parseLong((String)state.get("category1")));
                    }
                    catch( NumberFormatException e ) {
                        exception.addFormError("category1", "No such category: " + state.get("category1"));
                        throw exception;
                    }
                }
                // Without an explicit application id, the application comes from the page being
                // edited, otherwise from the parent. validateParent then gets null, so its
                // application check is skipped; with an explicit id, the parent must belong to
                // that application.
                num = (Number)state.get("application");
                Page parent;
                Application application;
                if (num == null) {
                    parent = validateParent(exception, state, null, currentPage);
                    if (currentPage != null) {
                        num = currentPage.getApplication().getApplicationId();
                    }
                    else if (parent == null) {
                        exception.addFormError("application", "The page must be assigned to an application.");
                        throw exception;
                    }
                    else {
                        num = parent.getApplication().getApplicationId();
                    }
                    application = ApplicationFactory.getInstance().getApplication(num.longValue());
                }
                else {
                    application = ApplicationFactory.getInstance().getApplication(num.longValue());
                    parent = validateParent(exception, state, application, currentPage);
                }
                // The resolved id is written back so getPage copies it into the page map.
                state.put("application", application.getApplicationId());
                // These checks need the resolved application and parent. getContent and getPage
                // run last because they read layout, category1 and the metadata that
                // validateMetaData stores.
                validateName(exception, state, application, currentPage, name);
                validateMetaData(exception, cms, state, currentPage);
                validatePermissions(exception, cms, state, currentPage, parent);
                Collection<Map<String,Object>> contentData = getContent(cms);
                Map<String,Object> pageData = getPage(cms);
                
                state.put("pageData", pageData);
                state.put("contentData", contentData);
            }
            catch( PersistenceException e ) {
                e.printStackTrace();
                exception.addFormError("--form--", e.getMessage());
            }
            if (exception.hasErrors()) {
                throw exception;
            }
        }
        finally {
            logger.debug("exit - validateAll(CMS)");
        }
    }

    /**
     * Computes metadata for the page from the layout's attributes and for its content from the
     * category's attributes via getMetaData, passing the current page's metadata (null for a new
     * page). Missing ids fall back to the current page's layout and its content's category, and a
     * failed lookup records a "--form--" error and returns. The results are read later by getPage
     * and by slot 1 in getContent.
     */
    private void validateMetaData(ValidationException exception, CMS cms, Map<String,Object> state, Page currentPage) {
        Number layoutId = (Number)state.get("layout");
        Number categoryId = (Number)state.get("category");
        AttributeMap currentMeta = null;
        
        try {
            if (currentPage != null) {
                currentMeta = currentPage.getMetaData();
                if (layoutId == null) {
                    try {
                        layoutId = currentPage.getLayout().getLayoutId();
                    }
                    catch (PersistenceException e) {
                        exception.addFormError("--form--", e.getMessage());
                        return;
                    }
                }
                if (categoryId == null) {
                    try {
                        categoryId = currentPage.getContent().getCategory().getCategoryId();
                    }
                    catch (PersistenceException e) {
                        exception.addFormError("--form--", e.getMessage());
                        return;                        
                    }
                }
            }
            Layout layout = LayoutFactory.getInstance().getLayout(layoutId.longValue());
            ContentType category = ContentFactory.getInstance().getCategory(categoryId.longValue());
            AttributeMap layoutMeta = getMetaData(cms, "layout", String.valueOf(layoutId.longValue()), currentMeta, layout.getAttributes());
            AttributeMap categoryMeta = getMetaData(cms, "category", String.valueOf(categoryId.longValue()), currentMeta, category.getAttributes());

            // Only non-null results are stored, so an earlier value under the same key stays in
            // the state.
            if (layoutMeta != null) {
                state.put("pageMetaData",layoutMeta);
            }
            if (categoryMeta != null) {
                state.put("contentMetaData", categoryMeta);                
            }
        }
        catch (PersistenceException e) {
            // Failures from the layout, category or metadata lookups are reported against the
            // "contentId" field.
            exception.addFormError("contentId", e.getMessage());
        }
    }
       
    /**
     * Looks up a page with this name in the application, passing true as the third argument. If
     * one is found and it is not the page being edited, an error is added to "name"; editing a
     * page under its own name passes because the content ids match.
     */
    private void validateName(ValidationException exception, Map<String,Object> state, Application app, Page currentPage, String name) throws PersistenceException {
        Page withName = PageFactory.getInstance().getPage(app, name, true);
        
        if( withName == null ) {
            return;
        }
        if( currentPage == null || currentPage.getContentId() != withName.getContentId() ) {
            exception.addFormError("name", "An active page already exists within the context of " + app.getName() + ".");
        }
    }
    
    /**
     * Returns null without an error when no parent is given. A parent that is missing or not
     * active is an error, and null is returned. A parent in another application, or one whose
     * lineage contains the page being edited, records an error but is still returned, and
     * validateAll continues with it.
     */
    private Page validateParent(ValidationException exception, Map<String,Object> state, Application app, Page currentPage) throws PersistenceException {
        Number id = (Number)state.get("parent");
        
        if( id == null ) {
            return null;
        }
        Page parent = PageFactory.getInstance().getPage(id.longValue());
        if( parent == null || !parent.isActive() ) {
            exception.addFormError("parent", "Either the specified parent no longer exists, or it is no longer active.");
            return null;
        }
        else {
            if( app != null && !parent.getApplication().equals(app) ) {
                exception.addFormError("parent", "You cannot place a page under a parent with a different application.");
            }
            if( currentPage != null ) {
                // The page being edited must not appear in the parent's lineage, or it would
                // become a descendant of itself.
                for( Page p : parent.getLineage() ) {
                    if( p.equals(currentPage) ) {
                        exception.addFormError("parent", "You cannot make a page a child of a page for which it is an ancestor.");
                    }
                }
            }
        }
        return parent;
    }

    /**
     * Stores the permission map that getPermissions computes for Page under "permissions" in the
     * form state. A null result leaves the key unset.
     */
    private void validatePermissions(ValidationException exception, CMS cms, Map<String,Object> state, Page currentPage, Page parent) throws PersistenceException {
        @SuppressWarnings("unchecked")
        Map<Group, Role> permissions = getPermissions(cms, Page.class, parent, currentPage);
        if( permissions != null ) {
            state.put("permissions", permissions);
        }        
    }
}
