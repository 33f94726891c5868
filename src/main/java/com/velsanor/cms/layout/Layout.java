package com.velsanor.cms.layout;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebSite;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.script.Script;
import com.velsanor.cms.script.ScriptFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.attributes.DataTypeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

/**
 * Layouts specify where content should be rendered according to content components and a template
 * that controls the display of those components within the page.
 */
public class Layout implements Comparable<Layout>, Resource, CachedItem {
    static private final Logger logger = Logger.getLogger(Layout.class);

    /**
     * Property name constants. Several match the field names below.
     */
    static public final String ACTIVE = "active";
    static public final String APPLICATION = "application";
    static public final String ATTRIBUTES = "attributes";
    static public final String CACHEABLE = "cacheable";
    static public final String COMPONENTS = "components";
    static public final String CONTENT_COUNT = "contentCount";
    static public final String CREATED = "created";
    static public final String CREATED_BY = "createdBy";
    static public final String MIME_TYPE = "mimeType";
    static public final String DEFAULT_THEME = "defaultTheme";
    static public final String DESCRIPTION = "description";
    static public final String FOR_DEVELOPERS = "forDevelopers";
    static public final String KEY_NAME = "keyName";
    static public final String LAST_MODIFIED = "lastModified";
    static public final String LAST_MODIFIED_BY = "lastModifiedBy";
    static public final String LAYOUT_ID = "layoutId";
    static public final String NAME = "name";
    static public final String SCRIPTS = "scripts";
    static public final String SHARED = "shared";
    static public final String STYLESHEETS = "stylesheets";
    static public final String TEMPLATE = "template";
    static public final String THEME = "theme";
    static public final String TIMESTAMP = "timestamp";

    /**
     * All state is boxed and starts null. The is* accessors read null as false, while the numeric
     * getters unbox and throw NullPointerException if the value was never set.
     */
    private Boolean active = null;
    private Number application = null;
    private Boolean cacheable = null;
    private Number contentCount = null;
    private Number created = null;
    private String createdBy = null;
    private Translator<String> description = null;
    private Boolean forDevelopers = null;
    private String keyName = null;
    private Number lastModified = null;
    private String lastModifiedBy = null;
    private Number layoutId = null;
    private String name = null;
    private Boolean shared = null;
    private Number template = null;
    private Number theme = null;

    @Override
    public int compareTo(Layout o) {
        // Orders by layout id ascending. This agrees with equals, which also compares only the id.
        return ( new Long(getLayoutId()).compareTo(new Long(o.getLayoutId())) );
    }

    /**
     * Calls {@link Template#compile()} for the template of this layout and for each of its components.
     *
     * @throws PersistenceException an error occurred trying to load a page template or one of its associated
     * component templates
     */
    public void compile() throws PersistenceException {
        // Compiles the layout's own template first, then each active component. An exception stops
        // the remaining compiles, but the exit is still logged.
        logger.debug("enter - compile()");
        try {
            getTemplate().compile();
            for( Template tpl : getComponents() ) {
                tpl.compile();
            }
        }
        finally {
            logger.debug("exit - compile()");
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if( obj == null ) {
            return false;
        }
        if( obj == this ) {
            return true;
        }
        // Compares class names, not Class objects, so a Layout never equals an instance of a
        // subclass.
        if( !getClass().getName().equals(obj.getClass().getName()) ) {
            return false;
        }
        Layout other = (Layout)obj;

        // Equality rests only on layoutId, which must be set on both sides.
        return(layoutId.longValue() == other.layoutId.longValue());
    }

    /**
     * Expires this layout.
     *
     * @param transaction the active transaction demarcating the change
     * @param principal the context under which the change is made
     * @param timestamp of the system making the change
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public void expire(Transaction transaction, Principal principal, long timestamp) throws PersistenceException {
        LayoutFactory.getInstance().expire(transaction, principal, this, timestamp);
    }


    public Application getApplication() {
        // Looked up through the factory on every call rather than held.
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }

    private transient DataTypeMap attributes = null;

    /**
     * Provides the custom attributes assigned to this layout, loading them on first access.
     *
     * @return all custom attributes assigned to this layout
     * @throws PersistenceException an error occurred trying to load the map of custom attributes
     */
    public DataTypeMap getAttributes() throws PersistenceException {
        // Loaded on first access and kept until invalidate() clears it. The result is assigned
        // only after loadTypes returns, so a failed load leaves the field null and the next call
        // retries.
        if( attributes == null ) {
            DataTypeMap tmp = AttributeDAO.getInstance().loadTypes(Layout.class, layoutId.toString());

            attributes = tmp;
        }
        return attributes;
    }

    /**
     * Provides the active components of this layout.
     *
     * @return all the components supported by this layout
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Collection<Template> getComponents() throws PersistenceException {
        return TemplateFactory.getInstance().getActiveComponents(this);
    }

    /**
     * Provides a (potentially stale) count of the number of content items currently
     * associated with this page type.
     *
     * @return the count of content items associated with this page type. This may be a
     * stale count.
     */
    public int getContentCount() {
        // Returns the count stored with this instance. It is not recounted here, so it may lag
        // behind the actual pages.
        return contentCount.intValue();
    }

    /**
     * Provided a system level timestamp providing when this page type was created.
     *
     * @return the timestamp indicating when this page type was created
     */
    public long getCreated() {
        return created.longValue();
    }

    /**
     * Provides the principal who created this layout, looked up by its system level identifier.
     *
     * @return the principal who created this layout, or null if none is recorded
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Principal getCreatedBy() throws PersistenceException {
        if( createdBy == null ) {
            return null;
        }
        return Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(createdBy);
    }

    /**
     * Identical to {@link #getCreated()}, but provides a Date object instead.
     *
     * @return the date this layout was created
     */
    public Date getCreatedDate() {
        return new Date(getCreated());
    }

    /**
     * Provides the default theme for this layout.
     *
     * @return the default theme for this layout
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Theme getDefaultTheme() throws PersistenceException {
        // The default theme is always the same theme getTheme() returns.
        return getTheme();
    }

    /**
     * Provides the documentation for this page type for both developers and content writers.
     *
     * @return the documentation for this page type for both developers and content writers.
     */
    public Translator<String> getDescription() {
        return description;
    }

    /**
     * Provides a means of looking up all the content elements supported by this layout.
     *
     * @return all the content elements supported by this layout.
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Collection<Template> getElements() throws PersistenceException {
        return getComponents();    
    }

    /**
     * Returns the prefix of the current runtime environment.
     *
     * @return the environment in which this instance is currently running
     */
    public int getEnvironment() {
        return Simplicis.getInstance().getEnvironment().getPrefix();
    }

    /**
     * Provides the key name of this layout.
     *
     * @return the key name of this layout
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * Provides a timestamp for when the last change to this layout was carried out.
     *
     * @return the timestamp this layout was last changed
     */
    public long getLastModified() {
        return lastModified.longValue();
    }

    /**
     * Provides the principal who last modified this layout, looked up by its system level identifier.
     *
     * @return the principal who last modified this layout, or null if none is recorded
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Principal getLastModifiedBy() throws PersistenceException {
        if( lastModifiedBy == null ) {
            return null;
        }
        return Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(lastModifiedBy);
    }

    /**
     * Identical to {@link #getLastModified()}, but provides a Date object instead.
     *
     * @return the date this layout was last modified
     */
    public Date getLastModifiedDate() {
        return new Date(getLastModified());
    }

    /**
     * The layout identifier for this instance.
     *
     * @return the layout identifier for this instance
     */
    public long getLayoutId() {
        return layoutId.longValue();
    }

    /**
     * Gets the mime type of this layout, which is the mime type of the underlying template.
     *
     * @return the mime type of this layout according to its underlying template
     * @throws PersistenceException an error occurred either loading the underlying template or the mime type from it
     */
    public MimeType getMimeType() throws PersistenceException {
        return getTemplate().getMimeType();
    }

    /**
     * Provides the name of this layout.
     *
     * @return the name of this layout
     */
    public String getName() {
        return name;
    }

    /**
     * Same as {@link #getLayoutId()}.
     *
     * @return the layout ID as a long value
     */
    public long getPageTypeId() {
        return getLayoutId();
    }

    /**
     * Provides the number of pages associated with this layout.
     *
     * @return the number of pages associated with this layout
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public int getReferenceCount() throws PersistenceException {
        return PageFactory.getInstance().getPageCount(this);
    }

    public Application getResourceApplication() {
        return getApplication();
    }

    @Override
    public String getResourceClass() {
        return getClass().getName();
    }

    @Override
    public String getResourceId() {
        return layoutId.toString();
    }

    @Override
    public Resource getResourceParent() {
        // Layouts have no parent resource.
        return null;
    }

    /**
     * Provides the scripts assigned to this layout.
     *
     * @return all the scripts required to support this layout
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Collection<Script> getScripts() throws PersistenceException {
        return ScriptFactory.getInstance().getScripts(this);
    }

    /**
     * Provides the first active stylesheet for this layout.
     *
     * @return the first stylesheet for this layout, or null if it has none
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Stylesheet getStylesheet() throws PersistenceException {
        Collection<Stylesheet> list = getStylesheets();

        // With no active stylesheets this returns null. Otherwise it returns the first in the
        // factory's iteration order.
        if( list.size() < 1 ) {
            return null;
        }
        return list.iterator().next();
    }

    /**
     * This overload and the ones below ignore their arguments and return the same result as
     * getStylesheet().
     */
    public Stylesheet getStylesheet(CMS cms) throws PersistenceException {
        return getStylesheet();
    }

    public Stylesheet getStylesheet(WebSite site) throws PersistenceException {
        return getStylesheet();
    }

    public Stylesheet getStylesheet(Theme theme) throws PersistenceException {
        return getStylesheet();
    }

    public Stylesheet getStylesheet(Theme primary, Theme secondary) throws PersistenceException {
        return getStylesheet();
    }

    public Stylesheet getStylesheet(Theme primary, Theme secondary, Theme tertiary) throws PersistenceException {
        return getStylesheet();
    }

    public int getStylesheetCount() throws PersistenceException {
        return getStylesheets().size();
    }

    /**
     * Provides the active stylesheets associated with this layout.
     *
     * @return the stylesheets that can be used for this layout
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Collection<Stylesheet> getStylesheets() throws PersistenceException {
        return StylesheetFactory.getInstance().getActiveStylesheets(this);
    }

    /**
     * Provides the core template of this layout.
     * 
     * @see #getComponents()
     * @return the template of this layout
     * @throws PersistenceException unexpected error loading the template
     */
    public Template getTemplate() throws PersistenceException {
        return TemplateFactory.getInstance().getTemplate(template.longValue());
    }

    /**
     * Provides the theme applied to this layout and its components.
     *
     * @return the primary theme applied to this layout and its components
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public Theme getTheme() throws PersistenceException {
        return ThemeFactory.getInstance().getTheme(theme.longValue());
    }

    public int getVendor() {
        return getApplication().getVendor();
    }
    
    private transient int hashCode = -1;

    @Override
    public int hashCode() {
        if( hashCode == -1 ) {
            // The hash is the layout id truncated to its low 32 bits. For example, id 4294967297
            // hashes to 1. The id must not change once hashed, or the cached value goes stale.
            hashCode = (new Long(getLayoutId())).intValue();
        }
        return hashCode;
    }

    public void invalidate() {
        // Keeps this instance valid for caching for three more seconds, after which
        // isValidForCache reports false. Attributes are dropped so the next getAttributes()
        // reloads them.
        nextSync = System.currentTimeMillis() + 3000L;
        attributes = null;
    }

    /**
     * Indicates whether this layout is active.
     *
     * @return true if this layout is active
     */
    public boolean isActive() {
        return (active != null && active);
    }

    public boolean isCacheable() {
        return (cacheable != null && cacheable);
    }

    /**
     * Indicates whether this layout can be expired, based on the count of pages using it.
     *
     * @return true if this layout can be expired
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public boolean isExpireable() throws PersistenceException {
        // Differs from isRemoveable only in the flag passed to getPageCount. Zero counted pages
        // means true.
        return (PageFactory.getInstance().getPageCount(this, true) < 1);
    }

    public boolean isForDevelopers() {
        return (forDevelopers != null && forDevelopers);
    }

    public boolean isShared() {
        return (shared != null && shared);
    }

    /**
     * Identifies whether the current layout can be removed, based on the count of pages using it.
     *
     * @return true if no counted pages use this layout
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public boolean isRemoveable() throws PersistenceException {
        return (PageFactory.getInstance().getPageCount(this, false) < 1);
    }

    /**
     * -1 marks not yet set. The first cache check fills it from the next database refresh time.
     */
    private transient long nextSync = -1L;

    @Override
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        // The instance stays valid until the current time passes nextSync.
        return (nextSync >= System.currentTimeMillis());
    }

    /**
     * Removes this instance from the back-end data store of layouts.
     *
     * @param transaction the active transaction demarcating the change
     * @param principal the context under which the change is made
     * @param timestamp the time of the change
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public void remove(Transaction transaction, Principal principal, long timestamp) throws PersistenceException {
        LayoutFactory.getInstance().remove(transaction, principal, this, timestamp);
    }

    /**
     * Applies any layout change to this instance and the back-end data store.
     *
     * @param transaction the demarcation of the updates
     * @param principal the context under which the updates should be made
     * @param state the state to be changed
     * @throws PersistenceException error condition trying to get or maintain system state
     */
    public void update(Transaction transaction, Principal principal, Map<String, Object> state) throws PersistenceException {
        LayoutFactory.getInstance().update(transaction, principal, this, state);
    }
}
