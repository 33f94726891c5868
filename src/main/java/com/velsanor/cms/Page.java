/*
 * Models a managed page: it holds the page's stored attributes (titles, keywords, layout, menu,
 * parent and flags) and hands storage, versioning, menu and file-location work to PageFactory and
 * the other factories. Rendering goes through compile(). It limits checks to the Simplicis
 * cache-refresh interval, writes cached files through cacheFile() at paths built by
 * getFileName()/getLocalUrl(), and then compiles the layout and each content element. The parent
 * id links pages into a tree, which getLineage, getSection, getSubsection and getTreeDepth walk
 * upward. move() rewires the menus of the old and new parent before it stores the new parent.
 * Methods that change the menu or parent call invalidate() first, so the page and its menu are
 * invalidated before the change.
 */
package com.velsanor.cms;

import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.menu.Menu;
import com.velsanor.cms.menu.MenuFactory;
import com.velsanor.cms.reference.ReferenceFactory;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.session.SessionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * Represents a web page within the content management system.
 */
public class Page extends ManagedContent<Page> {
    static private Logger logger = Logger.getLogger(Page.class);

    static private final long serialVersionUID = -5598550411289385949L;

    /**
     * Attribute keys for page state. PAGE_TYPE and LAYOUT are the same key, and PAGE_ID maps to
     * contentId, so each pair names one stored value.
     */
    static public final String CONTENT      = "content";
    static public final String DESCRIPTION  = "description";
    static public final String FOR_CAMPAIGNS= "forCampaigns";
    static public final String INDEX_KEY    = "indexKey";
    static public final String KEYWORDS     = "keywords";
    static public final String LAYOUT       = "layout";
    static public final String LONG_TITLE   = "longTitle";
    static public final String MENU         = "menu";
    static public final String NAME         = "name";
    static public final String PAGE_ID      = "contentId";
    static public final String PAGE_TYPE    = "layout";
    static public final String PARENT       = "parent";
    static public final String SHORT_TITLE  = "shortTitle";
    static public final String SYNDICATED   = "syndicated";
    static public final String SYNOPSIS     = "synopsis";
    static public final String TRACKING     = "tracking";

    /**
     * Each field starts null until state is loaded. The is-methods read a null Boolean flag as
     * false, and getIndexKey reads a null indexKey as 0.
     */
    private Translator<String> description  = null;
    private Boolean            forCampaigns = null;
    private Number             indexKey     = null;
    private Translator<String> keywords     = null;
    private Number             layout       = null;
    private Translator<String> longTitle    = null;
    private Number             menu         = null;
    private String             name         = null;
    private Number             parent       = null;
    private Translator<String> shortTitle   = null;
    private Boolean            syndicated   = null;
    private Translator<String> synopsis     = null;
    private Boolean            tracking     = null;

    /**
     * Writes two cached files. The first is at the non-old path, versioned or not as asked. The
     * second is always at the old, unversioned path.
     */
    public void cacheFile(boolean versioned) throws PersistenceException {
        String fname = getFileName(false, versioned);

        PageFactory.getInstance().cacheFile(this, fname);
        fname = getFileName(true, false);
        PageFactory.getInstance().cacheFile(this, fname);
    }

    /**
     * Returns the existing menu if one is already linked. Otherwise it runs
     * createMenu(Transaction) in its own transaction and commits before returning.
     */
    public Menu createMenu() throws PersistenceException {
        if( menu != null ){
            return getMenu();
        }
        Transaction xaction = Transaction.getInstance();

        try {
            Menu m = createMenu(xaction);

            xaction.commit();
            return m;
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Variant that joins the caller's transaction, so the caller commits. The new menu id is kept
     * in the field only after PageFactory returns the created menu.
     */
    public Menu createMenu(Transaction xaction) throws PersistenceException {
        if( menu != null ){
            return getMenu();
        }
        invalidate();
        Menu m = PageFactory.getInstance().createMenu(xaction, this);

        menu = m.getMenuId();
        return m;
    }
     
    /**
     * Invalidates the page and its menu before PageFactory records the new menu id for this page.
     */
    public void updateMenu(Transaction xaction,
                           long menuId)  throws PersistenceException  {
       invalidate();
        PageFactory.getInstance().updateMenu(xaction, this, menuId);
    }

    /**
     * Orders pages by application, then name, then version number, and a null argument sorts
     * before this page. Example: two pages in one application both named "about", at versions 2
     * and 5, compare as negative from the version-2 side.
     */
    @Override
    public int compareTo(Page p) {
        if( p == null ) {
            return 1;
        }
        if( !getApplication().equals(p.getApplication()) ) {
            return getApplication().compareTo(p.getApplication());
        }
        int x = name.compareTo(p.name);

        if( x == 0 ) {
            x = new Integer(getVersionNumber()).compareTo(p.getVersionNumber());
        }
        return x;
    }

    /**
     * Time in milliseconds of the last compile check. The value -1 means no check yet, so the
     * first compile() finds the next-check time already past.
     */
    private transient long lastCheck = -1L;

    /**
     * Returns true only when at least one cached file was written during this call. Whatever the
     * result, it then compiles the layout and every content element.
     */
    public boolean compile() throws PersistenceException {
        logger.debug("enter - compile()");
        try {
            Simplicis simplicis = Simplicis.getInstance();
            long nc = lastCheck + simplicis.getCacheRefresh();

            // Throttle. Example: with lastCheck 1000 and a refresh of 60000, checks are skipped
            // until the clock passes 61000.
            if( nc > System.currentTimeMillis() ) {
                logger.debug("Not time to perform a check.");
                return false;
            }
            logger.debug("Checking if compile is necessary...");
            // The timestamp is set before the checks run, so even a check that later throws waits
            // a full interval before the next one.
            lastCheck = System.currentTimeMillis();

            boolean current = isCurrent();
            File f = new File(getFileName(false, false));
            boolean c = false;
            Layout l = getLayout();

            logger.debug("Checking if the file is in place...");
            // If the unversioned current-location file is missing, it is written first, whatever
            // the version state.
            if( !f.exists() ) {
                logger.debug("No file in place, caching...");
                cacheFile(false);
                c = true;
                logger.debug("Cache complete.");
            }
            // Only the current version keeps a versioned file here. That file is rewritten when it
            // is missing or older than the layout's last change.
            if( current ) {
                logger.debug("Checking file status for current version...");
                f = new File(getFileName(false, true));
                if( !f.exists() || f.lastModified() < l.getLastModified() ) {
                    cacheFile(true);
                    c = true;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Caching: " + c);
                }
            }
            logger.debug("Checking file status for versioned URI...");
            l.getLastModified();

            // Current pages check the old unversioned path. Other pages check the versioned path,
            // because getLocalUrl ignores the old flag when versioned is true.
            f = new File(getFileName(true, (current ? false : true)));
            if( !f.exists() || f.lastModified() < l.getLastModified() ) {
                cacheFile(current ? false : true);
                c = true;
            }
            logger.debug("Caching: " + c);
            l.compile();
            logger.debug("Layout compiled, compiling content...");
            for( Content content : getContentElements() ) {
                content.compile();
            }
            logger.debug("Done.");
            return c;
        }
        finally {
            logger.debug("exit - compile()");
        }
    }

    /**
     * Versions of one page share a content id (getVersions looks them up by it). So equals treats
     * them as equal, while compareTo orders them by version number.
     */
    @Override
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        if( !getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        Page other = (Page)ob;

        return (getContentId() == other.getContentId());
    }

    public void expire(Transaction xaction, Principal agent, long ts) throws PersistenceException {
        PageFactory.getInstance().expire(xaction, agent, this, ts);
    }

    public void flatten(Transaction xaction, Principal agent) throws PersistenceException {
        PageFactory.getInstance().flatten(xaction, agent, this);
    }

    /**
     * Counts only active references (flag true). getReferenceCount counts with the flag false, and
     * isExpireable and isRemoveable rest on these two counts respectively.
     */
    public int getActiveReferenceCount() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferenceCount(this, true);
    }

    public Collection<Object> getActiveReferences() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferences(this, true);
    }

    /**
     * With no menu, returns a new empty list. Otherwise it asks the menu with the flag false,
     * where getLinks passes true.
     */
    public Collection<Link> getAllLinks() throws PersistenceException {
        Menu m = getMenu();

        if( m == null ) {
            return new ArrayList<Link>();
        }
        return m.getLinks(false);
    }

    public AttributeMap getAttributes() throws PersistenceException {
        return getMetaData();
    }

    /**
     * First element of getContentElements(), or null when the page has no content.
     */
    public Content getContent() throws PersistenceException {
        List<Content> tmp = getContentElements();
        
        if( tmp.isEmpty() ) {
            return null;
        }
        return tmp.get(0);
    }

    /**
     * Content list built on the first getContentElements() call and kept for later calls.
     */
    private transient ArrayList<Content> elements = null;

    /**
     * For the current version, each content is loaded again by its content id through
     * ContentFactory. Other versions keep the content exactly as PageContent.getContent() returned
     * it.
     */
    public List<Content> getContentElements() throws PersistenceException {
        boolean current = isCurrent();

        if( elements == null ) {
            ArrayList<Content> tmp = new ArrayList<Content>();

            for( PageContent pc : PageFactory.getInstance().getContents(this) ) {
                Content content = pc.getContent();

                if( current ) {
                    tmp.add(ContentFactory.getInstance().getContent(content.getContentId()));
                }
                else {
                    tmp.add(content);
                }
            }
            elements = tmp;
        }
        return elements;
    }

    public Set<PageContent> getPageContents() throws PersistenceException {
        return PageFactory.getInstance().getContents(this);
    }

    public Page getCurrentVersion() throws PersistenceException {
        return PageFactory.getInstance().getPage(getContentId());
    }

    /**
     * Joins the page directory, "/", the current version's name, ".", this version's number and
     * ".jsp". Example: directory "/pages", current name "about" and version 3 give
     * "/pages/about.3.jsp".
     */
    public String getRenamedUrl() throws PersistenceException {
        Page p = getCurrentVersion();
        Application app = getApplication();
        StringBuffer tmp = new StringBuffer();

        tmp.append(app.getPageDirectory());
        tmp.append("/");
        tmp.append(p.getName());
        tmp.append(".");
        tmp.append(getVersionNumber());
        tmp.append(".jsp");
        return tmp.toString();  
    }

    public Translator<String> getDescription() throws PersistenceException {
        return description;
    }

    /**
     * Returns 1 when the page belongs to the Simplicis application and 0 otherwise, the same test
     * getVendor uses.
     */
    public int getEnvironment() {
        if( getApplication().equals(Simplicis.getInstance().getApplication()) ) {
            return 1;
        }
        return 0;
    }

    public String getFileName() {
        return getFileName(false, false);
    }

    /**
     * The document root and the local URL are joined as they are, with no separator added.
     */
    public String getFileName(boolean old, boolean versioned) {
        return Simplicis.getInstance().getDocumentRoot() + getLocalUrl(old, versioned);
    }

    /**
     * Linear scan for the lowest version number. Returns null when there are no versions, and on a
     * tie keeps the first one seen.
     */
    @Override
    public ManagedContent<Page> getFirstVersion() throws PersistenceException {
        Page first = null;

        for( Page v : getVersions() ) {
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
    public ManagedContent<Page> getLastVersion() throws PersistenceException {
        Page last = null;

        for( Page v : getVersions() ) {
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
     * A missing index key reads as 0, which isIndexable treats as not indexable.
     */
    public int getIndexKey() {
        if( indexKey == null ) {
            return 0;
        }
        return indexKey.intValue();
    }

    public Translator<String> getKeywords() throws PersistenceException {
        return keywords;
    }

    /**
     * Always 0, so getLastCompileDate gives the epoch.
     */
    public long getLastCompile() {
        return 0L;
    }

    public Date getLastCompileDate() {
        return new Date(getLastCompile());
    }

    /**
     * Needs the layout id to be set, since unboxing a null id throws NullPointerException.
     */
    public Layout getLayout() throws PersistenceException {
        return LayoutFactory.getInstance().getLayout(layout.longValue());
    }

    /**
     * Ancestors from the root down to the immediate parent, without this page, because each one is
     * inserted at index 0. Example: for home → products → widgets, widgets gives [home, products].
     */
    public Collection<Page> getLineage() throws PersistenceException {
        ArrayList<Page> lineage = new ArrayList<Page>();

        for( Page p = getParent(); p != null; p = p.getParent() ) {
            lineage.add(0, p);
        }
        return lineage;
    }

    public Collection<Link> getLinks() throws PersistenceException {
        Menu m = getMenu();

        if( m == null ) {
            return new ArrayList<Link>();
        }
        return m.getLinks(true);
    }

    /**
     * Current pages use the unversioned location and others the versioned one. If the
     * current-state lookup fails, it falls back to the unversioned location.
     */
    public String getLocalUrl() {
        try {
            return getLocalUrl(false, !isCurrent());
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return getLocalUrl(false, false);
        }
    }

    /**
     * When versioned is true, the location comes from the content id and version number, and old
     * is forced to false. Otherwise it comes from the old flag and the content id.
     */
    public String getLocalUrl(boolean old, boolean versioned) {
        logger.debug("enter - getLocalUrl(boolean, boolean)");
        String location = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("boolean=" + old + ",boolean=" + versioned);
            }

            try {
                PageFactory factory = PageFactory.getInstance();

                if( versioned ) {
                    old = false;
                    location = factory.getLocation(getContentId(), getVersionNumber());
                } else {
                    location = factory.getLocation(old, getContentId());
                }
                return location;
            }
            catch( PersistenceException e ) {
                e.printStackTrace();
                // A failed old-location lookup retries once with the current location. Any other
                // failure becomes a RuntimeException that carries only the message.
                if( old ) {
                    location = getLocalUrl(false, versioned);
                    return location;
                }
                throw new RuntimeException(e.getMessage());
            }
        }
        finally {
            logger.debug("exit - getLocalUrl(boolean, boolean) - location = " + location);
        }
    }

    public Translator<String> getLongTitle() throws PersistenceException {
        return longTitle;
    }

    /**
     * Returns null when no menu id is set. Otherwise the menu is loaded from MenuFactory on each
     * call.
     */
    public Menu getMenu() throws PersistenceException {
        if( menu == null ) {
            return null;
        }
        return MenuFactory.getInstance().getMenu(menu.longValue());
    }

    public String getName() {
        return name;
    }

    public long getPageId() {
        return getContentId();
    }

    /**
     * Same as getLayout, matching the PAGE_TYPE key being equal to LAYOUT.
     */
    public Layout getPageType() throws PersistenceException {
        return getLayout();
    }

    /**
     * Returns null for a page with no parent id. Otherwise it loads the parent again on each call,
     * so tree walks reach PageFactory once per level.
     */
    public Page getParent() throws PersistenceException {
        if( parent == null ) {
            return null;
        }
        return PageFactory.getInstance().getPage(parent.longValue());
    }

    @Override
    public Page getPublishedVersion() throws PersistenceException {
        return PageFactory.getInstance().getPublishedVersion(this);
    }

    public int getReferenceCount() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferenceCount(this, false);
    }

    public Collection<Object> getReferences() throws PersistenceException {
        return ReferenceFactory.getInstance().getReferences(this, false);
    }

    /**
     * The base URL is chosen by isEncrypted() and then followed by getLocalUrl().
     */
    public String getRemoteUrl() throws PersistenceException {
        Application ws = getApplication();
        StringBuffer tmp = new StringBuffer();

        tmp.append(ws.getBaseUrl(isEncrypted()));
        tmp.append(getLocalUrl());
        return tmp.toString();
    }

    @Override
    public Application getResourceApplication() {
        return getApplication();
    }

    @Override
    public String getResourceId() {
        return String.valueOf(getContentId());
    }

    /**
     * A persistence failure is printed and returned as null, so the page then looks like a root to
     * callers of this resource interface.
     */
    @Override
    public Resource getResourceParent() {
        try {
            return getParent();
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return null;
        }
    }

    public Page getSection() throws PersistenceException {
        return getSection(getApplication().getHomePage());
    }

    /**
     * Returns this page or the ancestor that sits directly under root. With a null root, it
     * returns the child of a top-level page. Example: for home H → products P → widgets W, both
     * W.getSection(H) and W.getSection(null) return P. The root itself, and pages outside root
     * that have no parent, give null.
     */
    public Page getSection(Page root) throws PersistenceException {
        if( root != null && equals(root) ) {
            return null;
        }
        if( parent == null ) {
            if( root == null ) {
                return this;
            }
            else {
                return null;
            }
        }
        if( root != null && getParent().equals(root) ) {
            return this;
        }
        else {
            Page prnt = getParent();

            if( prnt.getParent() == null ) {
                return this;
            }
            return prnt.getSection(root);
        }
    }

    public Translator<String> getShortTitle() throws PersistenceException {
        return shortTitle;
    }

    public Page getSubsection() throws PersistenceException {
        return getSubsection(getApplication().getHomePage());
    }

    /**
     * Returns this page or the ancestor two levels below root. Example: for H → P → W → X,
     * X.getSubsection(H) returns W. It gives null for the root, the root's children, pages with no
     * parent, and walks that reach a parentless page first.
     */
    public Page getSubsection(Page root) throws PersistenceException {
        if( equals(root) ) {
            return null;
        }
        if( parent == null ) {
            return null;
        }
        if( getParent().equals(root) ) {
            return null;
        }
        Page p = getParent();

        if( p.parent == null ) {
            return null;
        }
        if( p.getParent().equals(root) ) {
            return this;
        }
        else {
            return p.getSubsection(root);
        }
    }

    public Translator<String> getSynopsis() throws PersistenceException {
        return synopsis;
    }

    /**
     * Counts this page plus every ancestor, so a top-level page is 1. Example: for H → P → W, W
     * gives 3.
     */
    public int getTreeDepth() throws PersistenceException {
        Page p = getParent();
        int i = 1;
        
        if( p != null ) {
            do {
                i++;
            } while( (p = p.getParent()) != null );
        }
        return i;
    }

    /**
     * A page's type is its layout, so the type id is the layout id as a string.
     */
    @Override
    public Class<?> getTypeClass() {
        return Layout.class;
    }

    @Override
    public String getTypeId() {
        return String.valueOf(layout.longValue());
    }

    public int getVendor() {
        if( getApplication().equals(Simplicis.getInstance().getApplication()) ) {
            return 1;
        }
        return 0;
    }

    @Override
    public Collection<Page> getVersions() throws PersistenceException {
        return PageFactory.getInstance().getVersions(getContentId());
    }

    public long getViews() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewCount(this);
    }

    /**
     * Runs the inherited invalidation first and then invalidates the menu. A failure while loading
     * the menu is printed and ignored, so the page's own invalidation still takes effect.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        try {
            Menu m = getMenu();
            if( m != null ) {
                m.invalidate();
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Not cacheable when the page is encrypted, when its layout is not cacheable, when any
     * content's category is dynamic, or when a persistence error occurs.
     */
    @Override
    public boolean isCacheable() {
        if( isEncrypted() ) {
            return false;
        }
        try {
            if( !getLayout().isCacheable() ) {
                return false;
            }
            for( Content content : getContentElements() ) {
                if( content.getCategory().isDynamic() ) {
                    return false;
                }
            }
            return true;
        }
        catch( PersistenceException e ) {
            return false;
        }        
    }

    @Override
    public boolean isExpireable() throws PersistenceException {
        return (getActiveReferenceCount() < 1);
    }

    public boolean isExportable() {
        return true;
    }

    public boolean isForCampaigns() {
        return (forCampaigns != null && forCampaigns);
    }

    /**
     * Cached result of the guest read check, where null means not yet computed.
     */
    private transient Boolean guest = null;

    /**
     * Computed once while holding the page's lock. A missing application or access-control factory
     * counts as not readable, and the check passes a null principal for the guest. A
     * DirectoryException returns false without caching, so the next call tries again.
     */
    @Override
    public boolean isGuestReadable() {
        synchronized(this) {
            if (guest == null) {
                try {
                    Application app = getResourceApplication();

                    if (app == null) {
                        guest = Boolean.FALSE;
                    } else {
                        AccessControlFactory factory = app.getAccessControl();

                        if (factory == null) {
                            guest = Boolean.FALSE;
                        } else {
                            guest = new Boolean(factory.isAllowed(null, Action.READ, this));
                        }
                    }
                }
                catch( DirectoryException e ) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return guest;
    }    

    public boolean isIndexable() {
        return (getIndexKey() != 0);
    }    

    @Override
    public boolean isRemoveable() throws PersistenceException {
        return (getReferenceCount() < 1);
    }

    public boolean isSyndicated() {
        return (syndicated != null && syndicated);
    }

    public boolean isTracking() {
        return (tracking != null && tracking);
    }

    /**
     * If the memento carries a "timestamp", it must equal getLastModified() unless the page is
     * PENDING or EXPIRING. Example: a timestamp of 1000 against a last-modified of 1200 on a page
     * in another state throws DataIntegrityException. The saved state then becomes a new Page
     * through PageFactory.create.
     */
    @Override
    protected Page modify(Transaction xaction, Principal agent, Memento<Page> memento) throws PersistenceException {
        Map<String,Object> state = memento.getState();
        Number ts = (Number)state.get("timestamp");
        
        if( ts != null ) {
            ContentState cs = getState();

            if( ts.longValue() != getLastModified() && (!cs.equals(ContentState.PENDING) && !cs.equals(ContentState.EXPIRING)) ) {
                throw new DataIntegrityException("You attempted to modify a page that was already modified by another user.");
            }
        }
        return PageFactory.getInstance().create(xaction, agent, state);
    }

    /**
     * Saves through the memento path with a null agent.
     */
    public void modify(Transaction xaction, Map<String,Object> state) throws PersistenceException {
        save(xaction, null, new Memento<Page>(this), state);
    }

    /**
     * Reparents this page under target, or makes it a root page when target is null. The new
     * link's itemNumber is the size of target.getLinks(), and its navigable flag is copied from
     * the old parent's local link to this page. That flag is false when there is no old parent or
     * no such link; if several links match, the last one wins.
     */
    public void move(Transaction xaction, Principal agent, long ts, Page target) throws PersistenceException {
        Page oldParent = getParent();

        invalidate();
        
        int linkNumber = (target == null ? 0 : target.getLinks().size());
        boolean navigable;

        if( oldParent == null ) {
            navigable = false;
        }
        else {
            navigable = false;
            for( Link link : oldParent.getLinks() ) {
                if( link.isLocal() ) {
                    LocalLink ll = (LocalLink)link;

                    if( ll.getPageId() == getContentId() ) {
                        navigable = ll.isNavigable();
                    }
                }
            }
        }
        
        // With both parents set, moving to the same parent returns early; by then only
        // invalidate() has run. Otherwise the link is added to the target's menu, which is created
        // in the same transaction if it is missing, and then removed from the old parent's menu.
        if (target != null && oldParent != null) {
            if (target.getContentId() == oldParent.getContentId()) {
                return;
            }

            HashMap<String,Object> lInfo = new HashMap<String,Object>();
            Menu menu = target.getMenu();

            if( menu == null ) {
                menu = target.createMenu(xaction);
            }
            lInfo.put("itemNumber", linkNumber);
            lInfo.put("navigable", navigable);
            lInfo.put("page", getContentId());
            menu.setLink(xaction, lInfo);
            menu = oldParent.getMenu();
            if( menu != null ) {
                menu.removeLink(xaction, this);
            }
        }
        else if (target == null && oldParent != null || target != null && oldParent == null) {
            if( oldParent == null ) {
                HashMap<String,Object> lInfo = new HashMap<String,Object>();
                Menu menu = target.getMenu();

                if( menu == null ) {
                    menu = target.createMenu(xaction);
                }
                lInfo.put("itemNumber", linkNumber);
                lInfo.put("navigable", navigable);
                lInfo.put("page", getContentId());
                menu.setLink(xaction, lInfo);
            }
            else {
                Menu menu = oldParent.getMenu();

                if( menu != null ) {
                    menu.removeLink(xaction, this);
                }
            }
        }
        // The field is updated in memory and then stored through setParent. This also happens when
        // both parents are null, in which case no menu changes are made.
        if( target == null ) {
            parent = null;
        }
        else {
            parent = target.getContentId();
        }
        PageFactory.getInstance().setParent(xaction, this, target);
    }

    public void remove(Transaction xaction, Principal agent, long ts) throws PersistenceException {
        PageFactory.getInstance().remove(xaction, agent, this, ts);
    }

    @Override
    public String toString() {
        return ("Page \"" + name + "\" (" + getContentId() + ")");
    }
}
