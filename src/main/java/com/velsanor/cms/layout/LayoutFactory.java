package com.velsanor.cms.layout;

import com.velsanor.cms.Application;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.template.Template;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeMap;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.persist.jdbc.AutomatedSql;

/**
 * <p>
 *   Accesses and manages {@link Layout layouts} in the page and content layout subsystem. This class follows in Dasein's
 *   factory model. There is a single instance of this class for your entire application. Everything you need to know
 *   about a layout (and related entities) is accessible from this class.
 * </p>
 * <p>
 *   This class should only be used for tasks that need full universal knowledge of the system state. This would include
 *   tasks like getting a list of all the layout instances. Any task that is entity specific should be delegated to the
 *   respective entity class.
 * </p>
 * 
 */
public class LayoutFactory {
    /**
     * Built eagerly when the class loads, so every caller shares the one PersistentFactory held
     * below.
     */
    static private final LayoutFactory factory = new LayoutFactory();
    
    /**
     * This class uses the singleton design pattern. This method returns the
     * singleton instance of this factory class to the caller.
     * 
     * @return the factory for accessing layouts
     */
    static public LayoutFactory getInstance() {
        return factory;
    }

    private PersistentFactory<Layout> layouts = null;
    
    private LayoutFactory() {
        // Layouts are keyed on "layoutId"; create, update and the join-table writes all rely on
        // this key name.
        layouts = new PersistentFactory<Layout>(Layout.class, "layoutId");
    }
    
    /**
     * Creates a brand new layout in the Cms.
     * @param xaction the transaction under which the action is performed
     * @param creator the account that is responsible for creating the layout
     * @param state the properties of the new layout
     * @return a new layout matching the specified properties
     * @throws PersistenceException an error occurred in the underlying persistence store when creating the object
     */
    @SuppressWarnings("unchecked")
    public Layout create(Transaction xaction, Principal creator, Map<String, Object> state) throws PersistenceException {
        // Here "attributes" must be a plain Map of DataType values that gets wrapped in a
        // DataTypeMap, whereas update casts the same key straight to DataTypeMap.
        Map<String,DataType<?>> metaData = (Map<String,DataType<?>>)state.get("attributes");
        Collection<Number> components = (Collection<Number>)state.get("components");
        Collection<Number> styles = (Collection<Number>)state.get("stylesheets");
        Collection<Number> scripts = (Collection<Number>)state.get("scripts");
        Number id = (Number)state.get("layoutId");
        String nom = (String)state.get("name");
        long now = System.currentTimeMillis();
        
        // The key has to exist before layouts.create, because the attribute types and the
        // component, stylesheet and script rows below are all written under this id.
        if( id == null ) {
            id = layouts.getNewKeyValue();
            state.put("layoutId", id);
        }
        // Existing timestamps are kept, so imported state can carry its own values. When both are
        // missing they share one "now", making created equal lastModified.
        if( !state.containsKey("lastModified") ) {
            state.put("lastModified", now);
        }
        if( !state.containsKey("created") ) {
            state.put("created", now);
        }
        // With a null creator, neither createdBy nor lastModifiedBy is set.
        if( creator != null ) {            
            state.put("lastModifiedBy", creator.getSystemId());
            state.put("createdBy", creator.getSystemId());
        }
        // The name is required: getKeyName lowercases it, so a null "name" throws before anything
        // is stored. For example, "Main Page" is stored with keyName "main page".
        state.put("keyName", getKeyName(nom));
        // The layout row is written under the caller's transaction, but the join rows below are
        // written by the save methods under a transaction they obtain themselves.
        Layout layout = layouts.create(xaction, state);
        
        if( metaData != null ) {
            AttributeDAO.getInstance().saveTypes(xaction, Layout.class, id.toString(), new DataTypeMap(metaData));
        }
        // A null collection leaves the join table untouched. An empty collection deletes every
        // existing row for this layout.
        if( components != null ) {
            saveComponents(id.longValue(), components);
        }
        if( styles != null ) {
            saveStylesheets(id.longValue(), styles);
        }
        if( scripts != null ) {
            saveScripts(id.longValue(), scripts);
        }
        return layout;
    }
    
    @SuppressWarnings("unchecked")
    void expire(Transaction xaction, Principal agent, Layout layout, long lastModified) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String, Object>();
        
        state.put("active", false);
        // A lastModified of zero or less skips the concurrent-edit check in update. A positive
        // value must equal the stored lastModified, or update throws.
        if( lastModified > 0L ) {
            state.put("timestamp", lastModified);
        }
        update(xaction, agent, layout, state);
    }

    /**
     * Generates a brand new layout ID.
     * @return a unique new layout key
     * @throws PersistenceException an error occurred generating the key
     */
    
    public long generateLayoutId() throws PersistenceException {
        return layouts.getNewKeyValue();
    }
    
    /**
     * Counts the number of active layouts using the specified stylesheet.
     * @param style the stylesheet in question
     * @return a count of the layouts using that stylesheet
     * @throws PersistenceException an error occurred querying the database
     */
    public int getActiveLayoutCount(Stylesheet style) throws PersistenceException {
        return getActiveLayouts(style).size();
    }

    /**
     * Counts the number of active layouts using the specified component.
     * @param component the component in question
     * @return a count of the layouts using that component
     * @throws PersistenceException an error occurred querying the database
     */
    public int getActiveLayoutCount(Template component) throws PersistenceException {
        return getActiveLayouts(component).size();
    }
    
    /**
     * Lists all active layouts referencing the specified stylesheet
     * @param style the stylesheet to be found in layouts
     * @return the list of active layouts referencing the stylesheet
     * @throws PersistenceException an error occurred querying the database
     */
    public Collection<Layout> getActiveLayouts(Stylesheet style) throws PersistenceException {
        Collection<Layout> list = new ArrayList<Layout>();
        
        // Matches layouts through the stylesheet's contentId and then keeps only the active ones.
        for( Layout layout : layouts.find(Stylesheet.class, "contentId", style.getContentId()) ) {
            if( layout.isActive() ) {
                list.add(layout);
            }
        }
        return list;
    }
    
    /**
     * Lists all active layouts referencing the specified component
     * @param component the component to be found in layouts
     * @return the list of active layouts referencing the component
     * @throws PersistenceException an error occurred querying the database
     */
    public Collection<Layout> getActiveLayouts(Template component) throws PersistenceException {
        Collection<Layout> list = new ArrayList<Layout>();
        
        for( Layout layout : layouts.find(Template.class, "contentId", component.getContentId()) ) {
            if( layout.isActive() ) {
                list.add(layout);
            }
        }
        return list;
    }

    /**
     * The key name is used for column sorts in data tables on the Web. This method
     * returns the appropriate lowercase name when searching for keys by name.
     * @param nom the name of a layout
     * @return the key for the layout
     */
    public String getKeyName(String nom) {
        // All name lookups go through here, so changing the transformation also changes how stored
        // keyName values are matched in getLayouts(String).
        return nom.toLowerCase();
    }
    
    /**
     * Loads the specified layout.
     * @param layoutId the unique layout ID for a Cms layout (and related content)
     * @return the layout matching the specified layout ID or null if there is no matching layout
     * @throws PersistenceException an error occurred loading the layout
     */
    public Layout getLayout(long layoutId) throws PersistenceException {
        return layouts.get("layoutId", layoutId);
    }

    /**
     * Counts the total number of layouts defined in the Cms.
     * @return a count of all the layouts defined in the Cms
     * @throws PersistenceException an error occurred searching for layouts in the Cms
     */
    public int getLayoutCount() throws PersistenceException {
        // The store's count is narrowed to int, so a count above Integer.MAX_VALUE would wrap.
        return (int)layouts.count();
    }

    /**
     * Counts the number of layouts defined in the Cms for the specified application.
     * @param app the application in question
     * @param includeShared include shared layouts from other applications
     * @return a count of all the layouts for the application
     * @throws PersistenceException an error occurred searching for layouts in the Cms
     */
    public int getLayoutCount(Application app, boolean includeShared) throws PersistenceException {
        // This counts the filtered list, so it loads every layout rather than running a count
        // query.
        return getLayouts(app, includeShared).size();
    }

    /**
     * Counts layouts using the specified theme.
     * @param theme the theme in question
     * @return the number of layouts using the theme
     * @throws PersistenceException an error occurred executing the query
     */
    public int getLayoutCount(Theme theme) throws PersistenceException {
        return (int)layouts.count("theme", theme.getThemeId());
    }

    /**
     * Counts the number of layouts defined in the Cms for the specified application and theme.
     * @param app the application in question
     * @param includeShared include shared layouts from other applications
     * @param theme the theme associated with the layouts
     * @return a count of all the layouts for the application
     * @throws PersistenceException an error occurred searching for layouts in the Cms
     */
    public int getLayoutCount(Application app, boolean includeShared, Theme theme) throws PersistenceException {
        return getLayouts(app, includeShared, theme).size();
    }

    /**
     * Counts the number of layouts in the Cms that use the specified template.
     * @param template the template in question
     * @param activeOnly include only active layouts in the count
     * @return a count of the layouts using the template
     * @throws PersistenceException an error occurred searching for layouts in the Cms
     */
    public int getLayoutCount(Template template, boolean activeOnly) throws PersistenceException {
        return getLayouts(template, activeOnly).size();
    }

    /**
     * Counts the number of layouts in the Cms that use the specified stylesheet.
     * @param sheet the stylesheet in question
     * @param activeOnly include only active layouts in the count
     * @return a count of the layouts using the stylesheet
     * @throws PersistenceException an error occurred searching for layouts in the Cms
     */
    public int getLayoutCount(Stylesheet sheet, boolean activeOnly) throws PersistenceException {
        return getLayouts(sheet, activeOnly).size(); 
    }

    /**
     * Lists all layouts in the Cms.
     * @return a list of all layouts in the Cms
     * @throws PersistenceException an error occurred searching for layouts in the Cms
     */
    public Collection<Layout> getLayouts() throws PersistenceException {
        return layouts.list();
    }
    
    /**
     * Because the key name may not exactly match the layout name,
     * this method is here to allow key look-ups in data tables since it handles the naming
     * transformation on the fly.
     * @param name the key to search for
     * @return a collection of layouts matching the matching name
     * @throws PersistenceException an error occurred during the query
     */
    public Collection<Layout> getLayouts(String name) throws PersistenceException {
        return layouts.find("keyName", getKeyName(name));
    }
    
    /**
     * Finds all layouts that should be accessible from the specified application. If you
     * include shared layouts, this method will include all layouts flagged as shared
     * no matter what application they belong to.
     * @param application the application whose layouts are being sought
     * @param includeShared include shared layouts from other applications
     * @return a list of the layouts accessible from the specified application
     * @throws PersistenceException an error occurred searching for layouts in the Cms
     */
    public Collection<Layout> getLayouts(Application application, boolean includeShared) throws PersistenceException {
        ArrayList<Layout> list = new ArrayList<Layout>();
        
        // Loads every layout and filters in memory. Each layout must have a non-null application,
        // or equals throws a NullPointerException.
        for( Layout layout : getLayouts() ) {
            // A shared layout from another application is included only when includeShared is
            // true. The layout's own application always qualifies.
            if( layout.getApplication().equals(application) || (includeShared && layout.isShared()) ) {
                list.add(layout);
            }
        }
        return list;
    }

    /**
     * Lists all layouts that can be accessed using the specified theme.
     * @param theme the theme to be found in the layouts
     * @return a list of layouts that use this theme
     * @throws PersistenceException an error occurred searching layouts
     */
    public Collection<Layout> getLayouts(Theme theme) throws PersistenceException {
        return layouts.find("theme", theme.getThemeId());
    }

    /**
     * Finds all layouts using the specified theme that should be accessible from the specified application. If you
     * include shared layouts, this method will include all layouts flagged as shared
     * no matter what application they belong to.
     * @param application the application whose layouts are being sought
     * @param includeShared include shared layouts from other applications
     * @param theme the theme associated with the layouts
     * @return a list of the layouts accessible from the specified application
     * @throws PersistenceException an error occurred searching for layouts in the Cms
     */
    public Collection<Layout> getLayouts(Application application, boolean includeShared, Theme theme) throws PersistenceException {
        ArrayList<Layout> list = new ArrayList<Layout>();
        
        // Narrows to the theme in the store first, then applies the same application and shared
        // filter as the overload above.
        for( Layout layout : getLayouts(theme) ) {
            if( layout.getApplication().equals(application) || (includeShared && layout.isShared()) ) {
                list.add(layout);
            }
        }
        return list;        
    }
    
    /**
     * Lists all layouts that use the specified template.
     * @param template the template being used
     * @param activeOnly only return layouts that are currently active
     * @return the list of layouts that use the template and match the criteria
     * @throws PersistenceException an error occurred querying the database
     */
    public Collection<Layout> getLayouts(Template template, boolean activeOnly) throws PersistenceException {
        // Without activeOnly, the collection from find is returned directly. With it, the caller
        // gets a new ArrayList of only the active layouts.
        // A layout names its page template in its own column, its components in layout_template.
        Collection<Layout> list = (template.isPage() ? layouts.find("template", template.getContentId()) : layouts.find(Template.class, "contentId", template.getContentId()));
                        
        if( activeOnly ) {
            ArrayList<Layout> tmp = new ArrayList<Layout>();
            
            for( Layout layout : list ) {
                if( layout.isActive() ) {
                    tmp.add(layout);
                }
            }
            list = tmp;
        }
        
        return list;
    }
    
    /**
     * Lists all layouts that use the specified stylesheet.
     * @param style the stylesheet being used
     * @param activeOnly only return layouts that are currently active
     * @return the list of layouts that use the stylesheet and match the criteria
     * @throws PersistenceException an error occurred querying the database
     */
    public Collection<Layout> getLayouts(Stylesheet style, boolean activeOnly) throws PersistenceException {
        Collection<Layout> list = new ArrayList<Layout>();
       
        list = layouts.find(Stylesheet.class, "contentId", style.getContentId());
                        
        if( activeOnly ) {
            ArrayList<Layout> tmp = new ArrayList<Layout>();
            
            for( Layout layout : list ) {
                if( layout.isActive() ) {
                    tmp.add(layout);
                }
            }
            list = tmp;
        }
        
        return list;
    }
    
    void remove(Transaction xaction, Principal agent, Layout layout, long lastModified) throws PersistenceException {
        // Removal is refused while the layout reports references to it, before any attribute types
        // are deleted.
        if( !layout.isRemoveable() ) {
            throw new DataIntegrityException("You cannot remove a layout with references to it.");
        }
        // Any value of -1 or lower skips the concurrency check. Unlike expire, a value of 0 is
        // checked here and must equal the stored lastModified.
        if( lastModified > -1L && lastModified != layout.getLastModified() ) {
            throw new DataIntegrityException("A change has occurred while you were reviewing the layout.");
        }
        // Attribute types are keyed by the layout id as a string, the same key that create and
        // update use when saving them.
        AttributeDAO.getInstance().removeTypes(xaction, Layout.class, String.valueOf(layout.getLayoutId()));
        layouts.remove(xaction, layout);
    }
    
    /**
     * Clears every layout_template row for one layout. The save method runs it before
     * re-inserting, so the component list is replaced as a whole.
     */
    static public class DeleteLayoutComponents extends AutomatedSql {
        private String sql = null;
        
        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            // The statement text is built once per instance and cached. getStatement is
            // synchronized, so concurrent callers see one finished string.
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append("DELETE FROM ");
                str.append(getIdentifier("layout_template"));
                str.append(" WHERE ");
                str.append(getIdentifier("layout_template", getSqlName("layoutId")));
                str.append(" = ?");
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            // params must hold "layoutId" as a Number, or the unboxing throws a
            // NullPointerException.
            Number id = (Number)params.get("layoutId");
            
            statement.setLong(1, id.longValue());
            statement.executeUpdate();
            return params;
        }   
    }

    /**
     * Inserts one layout_template row. The "index" parameter becomes display_order.
     */
    static public class AddComponent extends AutomatedSql {
        private String sql = null;
        
        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append("INSERT INTO ");
                str.append(getIdentifier("layout_template"));
                str.append(" ( ");
                str.append(getIdentifier(getSqlName("layoutId")));
                str.append(", ");
                str.append(getIdentifier(getSqlName("contentId")));
                str.append(", ");
                str.append(getIdentifier("display_order"));
                str.append(" ) VALUES ( ?, ?, ? )");
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number id = (Number)params.get("layoutId");
            
            statement.setLong(1, id.longValue());
            
            id = (Number)params.get("contentId");
            
            statement.setLong(2, id.longValue());
            
            // The index is bound as an int, so callers pass the 1-based position assigned by
            // saveComponents.
            id = (Number)params.get("index");
            statement.setInt(3, id.intValue());
            statement.executeUpdate();
            return params;
        }   
    }

    /**
     * Rewrites the component rows in list order. For the ids [42, 7, 19], display_order becomes 1,
     * 2 and 3.
     */
    private void saveComponents(long layoutId, Collection<Number> components) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String, Object>();
        // Obtains a transaction from Transaction.getInstance rather than using the caller's, so
        // these rows are committed on their own.
        Transaction xaction = Transaction.getInstance();
        
        criteria.put("layoutId", layoutId);
        try {
            // Positions start at 1 and follow the collection's iteration order. Duplicate ids are
            // inserted once for each occurrence.
            int i = 1;
            
            // Deleting first means the inserts never collide with the old rows for this layout.
            xaction.execute(DeleteLayoutComponents.class, criteria);
            for( Number cid : components ) {            
                // The map is rebuilt for each row so that no key from the delete or from an
                // earlier insert carries over.
                criteria.clear();
                criteria.put("layoutId", layoutId);
                criteria.put("contentId", cid);
                criteria.put("index", i++);
                xaction.execute(AddComponent.class, criteria);
            }
            xaction.commit();
        }
        finally {
            // If the delete or any insert throws before commit, this rollback discards the partial
            // rewrite.
            xaction.rollback();
        }
    }

    /**
     * Clears every layout_script row for one layout, so the script list is replaced as a whole.
     */
    static public class DeleteLayoutScripts extends AutomatedSql {
        private String sql = null;
        
        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append("DELETE FROM ");
                str.append(getIdentifier("layout_script"));
                str.append(" WHERE ");
                str.append(getIdentifier("layout_script", getSqlName("layoutId")));
                str.append(" = ?");
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number id = (Number)params.get("layoutId");
            
            statement.setLong(1, id.longValue());
            statement.executeUpdate();
            return params;
        }   
    }

    /**
     * Inserts one layout_script row. The "index" parameter becomes include_order.
     */
    static public class AddScript extends AutomatedSql {
        private String sql = null;
        
        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append("INSERT INTO ");
                str.append(getIdentifier("layout_script"));
                str.append(" ( ");
                str.append(getIdentifier(getSqlName("layoutId")));
                str.append(", ");
                str.append(getIdentifier(getSqlName("contentId")));
                str.append(", ");
                str.append(getIdentifier("include_order"));
                str.append(" ) VALUES ( ?, ?, ? )");
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number id = (Number)params.get("layoutId");
            
            statement.setLong(1, id.longValue());
            
            id = (Number)params.get("contentId");
            
            statement.setLong(2, id.longValue());
            
            id = (Number)params.get("index");
            statement.setInt(3, id.intValue());
            statement.executeUpdate();
            return params;
        }   
    }

    /**
     * Same delete-then-insert pattern as saveComponents, writing include_order from 1 upward in
     * collection order.
     */
    private void saveScripts(long layoutId, Collection<Number> scripts) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String, Object>();
        Transaction xaction = Transaction.getInstance();
        
        criteria.put("layoutId", layoutId);
        try {
            int i = 1;
            
            xaction.execute(DeleteLayoutScripts.class, criteria);
            for( Number cid : scripts ) {            
                criteria.clear();
                criteria.put("layoutId", layoutId);
                criteria.put("contentId", cid);
                criteria.put("index", i++);
                xaction.execute(AddScript.class, criteria);
            }
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Clears every layout_stylesheet row for one layout, so the stylesheet list is replaced as a
     * whole.
     */
    static public class DeleteLayoutStylesheets extends AutomatedSql {
        private String sql = null;
        
        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append("DELETE FROM ");
                str.append(getIdentifier("layout_stylesheet"));
                str.append(" WHERE ");
                str.append(getIdentifier("layout_stylesheet", getSqlName("layoutId")));
                str.append(" = ?");
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number id = (Number)params.get("layoutId");
            
            statement.setLong(1, id.longValue());
            statement.executeUpdate();
            return params;
        }   
    }

    /**
     * Inserts one layout_stylesheet row. The "index" parameter becomes include_order.
     */
    static public class AddStylesheet extends AutomatedSql {
        private String sql = null;
        
        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append("INSERT INTO ");
                str.append(getIdentifier("layout_stylesheet"));
                str.append(" ( ");
                str.append(getIdentifier(getSqlName("layoutId")));
                str.append(", ");
                str.append(getIdentifier(getSqlName("contentId")));
                str.append(", ");
                str.append(getIdentifier("include_order"));
                str.append(" ) VALUES ( ?, ?, ? )");
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number id = (Number)params.get("layoutId");
            
            statement.setLong(1, id.longValue());
            
            id = (Number)params.get("contentId");
            
            statement.setLong(2, id.longValue());
            
            id = (Number)params.get("index");
            statement.setInt(3, id.intValue());
            statement.executeUpdate();
            return params;
        }   
    }

    /**
     * Same delete-then-insert pattern as saveComponents, writing include_order from 1 upward in
     * collection order.
     */
    private void saveStylesheets(long layoutId, Collection<Number> styles) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String, Object>();
        Transaction xaction = Transaction.getInstance();
        
        criteria.put("layoutId", layoutId);
        try {
            int i = 1;
            
            xaction.execute(DeleteLayoutStylesheets.class, criteria);
            for( Number cid : styles ) {            
                criteria.clear();
                criteria.put("layoutId", layoutId);
                criteria.put("contentId", cid);
                criteria.put("index", i++);
                xaction.execute(AddStylesheet.class, criteria);
            }
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }

    public void update(Transaction xaction, Principal agent, Layout layout, Map<String, Object> state) throws PersistenceException {
        Memento<Layout> memento = new Memento<Layout>(layout);
        Number ts = (Number)state.get("timestamp");
        // In update, "attributes" must already be a DataTypeMap, unlike create, which wraps a
        // plain Map.
        DataTypeMap dtm = (DataTypeMap)state.get("attributes");

        // Optimistic check: the timestamp is compared only when the caller supplies one.
        if( ts != null && ts.longValue() != layout.getLastModified() ) {
            throw new DataIntegrityException("Someone modified the layout while you were editing it.");
        }
        
        Boolean active = (Boolean)state.get("active");
        
        // A missing "active" keeps the layout's current state for the check below, so only an
        // explicit deactivation of an active layout is refused when it is not expireable.
        if( active == null ) {
            active = layout.isActive();
        }
        if( layout.isActive() && !active && !layout.isExpireable() ) {
            throw new DataIntegrityException("A number of active pages are still using this layout.");
        }
        // The id is forced from the layout object, so a "layoutId" in the caller's map can never
        // redirect the update.
        state.put("layoutId", layout.getLayoutId());
        // An explicit "lastModifiedBy" in the map is kept. The agent only fills it in when it is
        // absent, and a null agent sets nothing.
        if( agent != null ) {
            String uid = (String)state.get("lastModifiedBy");
            
            if( uid == null ) {
                uid = agent.getSystemId();
                state.put("lastModifiedBy", uid);
            }
        }
        if( !state.containsKey("lastModified") ) {
            state.put("lastModified", System.currentTimeMillis());
        }
        @SuppressWarnings("unchecked")
        Collection<Number> components = (Collection<Number>)state.get("components");
        @SuppressWarnings("unchecked")
        Collection<Number> styles = (Collection<Number>)state.get("stylesheets");

        // The store is given the memento's state, not the caller's map, and memento.load then
        // receives that same map.
        memento.save(state);
        state = memento.getState();        
        layouts.update(xaction, layout, state);
        memento.load(state);
        if( dtm != null ) {
            AttributeDAO.getInstance().saveTypes(xaction, Layout.class, String.valueOf(layout.getLayoutId()), dtm);
        }
        // Only stylesheets and components are rewritten here, and only when their keys are
        // present. Each is committed by its own transaction, separate from xaction.
        if( styles != null ) {
            saveStylesheets(layout.getLayoutId(), styles);
        }
        if( components != null ) {
            saveComponents(layout.getLayoutId(), components);
        }
        // Invalidation runs after all the writes, including the join-table rewrites.
        layout.invalidate();
    }
}
