package com.velsanor.cms.client.action;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.action.dao.CreateAction;
import com.velsanor.cms.client.action.dao.CreateError;
import com.velsanor.cms.client.action.dao.CreateField;
import com.velsanor.cms.client.action.dao.CreateParameter;
import com.velsanor.cms.client.action.dao.FindAction;
import com.velsanor.cms.client.action.dao.RemoveAction;
import com.velsanor.cms.client.action.dao.RemoveError;
import com.velsanor.cms.client.action.dao.RemoveField;
import com.velsanor.cms.client.action.dao.RemoveFieldChoices;
import com.velsanor.cms.client.action.dao.RemoveParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;

/**
 * <p><code>ActionFactory</code> is a factory providing access to all the 
 * currently existing actions defined for the site. Routines in this class
 * will load all of the actions on first use. From that point, 
 * any action modification or creation must go through the factory so that the
 * action can be cached in memory.</p>
 */
public class ActionFactory implements Serializable {
    /** The serial version ID of the factory for persistence */
    static private final long serialVersionUID = 1;
    
    /** The one and only instance of this factory */
    static private final ActionFactory factory = new ActionFactory();
    
    /**
     * Returns the one and only instance of this factory.
     * @return the factory
     */
    static public ActionFactory getInstance() { return factory; }

    /**
     * Actions hashed by name.
     */
    private Map<String, ActionController> actionsByName = null;
    /**
     * Actions hashed by ID.
     */
    private Map<Number, ActionController> actionsById = null;
    /**
     * The base URI of the directory in which web-based actions can be found.
     * @see #getDirectory()
     */
    private String directory = "/";
    /**
     * The regex pattern for identifying an action in a particular web request.
     * @see #getAction(HttpServletRequest)
     */
    private Pattern pattern = null;
    /**
     * The suffix for web-based actions.
     * @see #getSuffix()
     */
    private String suffix = ".do";
    
    /**
     * Constructs a factory and instantiates controlling regex pattern and
     * URI-based properties.
     */
    public ActionFactory() {
        // Runs while the singleton is created during class initialization, so the application
        // properties must be readable the first time this class is touched.
        directory = (String)Simplicis.getInstance().getApplication().getProperty("actionDirectory");
        if( directory == null ) {
            directory = "/";
        }
        suffix = (String)Simplicis.getInstance().getApplication().getProperty("actionSuffix");
        if( suffix == null ) {
            suffix = ".do";
        }
        // Directory and suffix are used as regex text, not literals, so the "." in ".do" matches
        // any character. With the defaults, "/app/news.do" gives group "app/news", because find()
        // starts at the first "/".
        pattern = Pattern.compile(directory + "(.*)" + suffix);
    }

    /**
     * Creates a new action and returns an action controller representing the 
     * new action.
     * @param xaction the current transaction in which the action controller
     * information will be persisted
     * @param state incoming properties for the action controller
     * @return the newly created action controller
     * @throws PersistenceException an error occurred persisting controller
     * information
     */
    public ActionController create(Transaction xaction, Map<String, Object> state) throws PersistenceException {
        // All three entries are optional; a missing one skips its rows. The unchecked casts fail
        // only when an entry is iterated.
        Map<String, Map<String, Object>> fields = (Map)state.get("fields");
        Map<String, String> params = (Map)state.get("parameters");
        Map<String, Number> errors = (Map)state.get("errors");
        Map<String, ActionField> newfields = new HashMap<String, ActionField>();
        long id;
        
        // A caller-supplied id must be a Long. Otherwise a sequence value is drawn and written
        // back into state, so CreateAction and the loaded controller see the same id.
        if( !state.containsKey("actionId") ) {
            id = Sequencer.getInstance(ActionController.class + "." + "actionId").next();
            state.put("actionId", id);
        }
        else {
            id = ((Long)state.get("actionId")).longValue();
        }

        synchronized( this ) {
            if( actionsById == null ) {
                load();
            }
        }
        // The action row is written first, then the child rows that carry its id.
        xaction.execute(CreateAction.class, state);
        
        if( fields != null ) {
            for (Map.Entry<String, Map<String, Object>> entry : fields.entrySet()) {
                Map<String, Object> field = entry.getValue();

                // This changes the caller's field map. The same map then loads the ActionField, so
                // that object also gets the actionId.
                field.put("actionId", id);
                xaction.execute(CreateField.class, field);
                
                ActionField newfield = new ActionField();
                Memento<ActionField> memento = new Memento<ActionField>(newfield);
                
                memento.load(field);
                newfields.put(entry.getKey(), newfield);
            }
        }
        
        // Switch the fields from maps to actual objects
        state.put("fields", newfields);
        
        // Each parameter entry becomes one row of actionId, name and value.
        if( params != null ) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                Map<String, Object> data = new HashMap<String, Object>();
                
                data.put("actionId", id);
                data.put("name", entry.getKey());
                data.put("value", entry.getValue());
                xaction.execute(CreateParameter.class, data);
            }
        }
        
        // Each entry maps an exception name to a numeric target and is stored as one row.
        if( errors != null ) {
            for (Map.Entry<String, Number> entry : errors.entrySet()) {
                Map<String, Object> data = new HashMap<String, Object>();
                
                data.put("actionId", id);
                data.put("exception", entry.getKey());
                data.put("target", entry.getValue());
                xaction.execute(CreateError.class, data);
            }
            
        }
        
        ActionController action = new ActionController();
        Memento<ActionController> mem = new Memento<ActionController>(action);
        
        // At this point state holds ActionField objects under "fields", not the incoming maps.
        mem.load(state);
        // The caches are updated right away, whether or not the caller later commits xaction. An
        // existing entry with the same name or id is replaced.
        synchronized( this ) {
            actionsById.put(action.getActionId(), action);
            actionsByName.put(action.getName(), action);
        }
        return action;
    }

    /**
     * Locates the action controller corresponding to the specified unique
     * action controller identifier. If no such action controller exists, this
     * method returns <code>null</code>.
     * @param id the unique identifier for the requested action controller
     * @return the action controller with the specified identifier
     * @throws PersistenceException an error occurred while locating the
     *         requested action controller
     */
    public synchronized ActionController getAction(Number id) throws PersistenceException {
        // id must not be null. Converting to long lets an Integer or other Number argument find
        // the Long keys the maps hold.
        long aid = id.longValue();
        
        // Lazy load: the first caller runs the query under the factory lock, and later calls
        // find the maps already filled.
        if( actionsById == null ) {
            synchronized( this ) {
                if( actionsById == null ) {
                    load();
                }
            }
        }
        return actionsById.get(aid);
    }
    
    /**
     * Locates the action controller corresponding to the specified action
     * controller name. If no such action controller exists, this method
     * returns <code>null</code>.
     * @param nom the name of the action controller being requested
     * @return the action controller with the specified name
     * @throws PersistenceException an error occurred while locating the
     *         action controller
     */
    public synchronized ActionController getAction(String nom) throws PersistenceException {
        if( actionsByName == null ) {
            synchronized( this ) {
                if( actionsByName == null ) {
                    load();
                }
            }
        }
        return actionsByName.get(nom);
    }
    
    /**
     * Locates the action controller pointed to by the specified incoming HTTP
     * request. This method extracts the URI from the request and uses that
     * URI to determine the requested action controller.
     * @param req the incoming request for which we seek an action controller
     * @return the action controller associated with the incoming request
     * @throws PersistenceException an error occurred while processing the
     *         action controller request
     */
    public ActionController getAction(HttpServletRequest req) throws PersistenceException {
        // The request URI includes the context path, so the action directory must match within it.
        String uri = req.getRequestURI();
        Matcher m = pattern.matcher(uri);
        String nom;
        
        if( m.find() ) {
            nom = m.group(1);
            if( nom == null ) {
                nom = uri;
            }
        }
        else {
            // A URI outside the action directory or without the suffix is looked up by its full
            // path.
            nom = uri;
        }
        return getAction(nom);
    }
    
    /**
     * Returns all the currently defined action controllers.
     * @return all the currently defined action controllers
     * @throws PersistenceException an error occurred loading the action 
     *         controllers
     */
    public synchronized Collection<ActionController> getActions() throws PersistenceException {
        if( actionsById == null ) {
            synchronized( this ) {
                if( actionsById == null ) {
                    load();
                }
            }
        }
        // A copy of the cache's values, so callers may iterate it while actions are created or
        // removed.
        return new ArrayList<ActionController>(actionsById.values());
    }
    
    /**
     * Returns all the currently defined action controllers for a specified
     * active state. The <code>active</code> parameter must match the active
     * status of the returned action controller.
     * @param active <code>true</code> if only active action controllers are 
     *               requested
     * @return all action controllers matching the specified active status
     * @throws PersistenceException an error occurred loading the action
     *         controllers
     */
    public synchronized Collection<ActionController> getActions(boolean active) throws PersistenceException {
        // Builds a new list, so the result does not change with later cache updates.
        ArrayList<ActionController> tmp = new ArrayList<ActionController>();
        
        for( ActionController action : getActions() ) {
            if( action.isActive() == active ) {
                tmp.add(action);
            }
        }
        return tmp;
    }
    
    /**
     * The base URI of the directory in which web-based actions can be found.
     * @return the base URI of the directory in which web-based actions can
     *         be found
     */
    public String getDirectory() { return directory; }
    
    /**
     * The suffix for web-based actions.
     * @return the suffix for web-based actions
     */
    public String getSuffix() { return suffix; }
    
    /**
     * Loads all the defined action controllers into memory.
     * @throws PersistenceException there was an error loading the action
     *         controllers
     */
    private void load() throws PersistenceException {
        // commit is reached only when the query succeeds. The rollback in finally runs on every
        // path.
        Transaction xaction = Transaction.getInstance();
        
        try {
            Map<String, Object> tmp = xaction.execute(FindAction.class, new HashMap<String, Object>());
            
            xaction.commit();
            Collection<ActionController> actions = (Collection<ActionController>)tmp.get("listing");
            
            // Both maps are replaced as a whole. If two actions share a name, the later one in the
            // listing keeps the name entry.
            actionsByName = new HashMap<String, ActionController>();
            actionsById = new HashMap<Number, ActionController>();            
            for( ActionController action : actions ) {
                actionsByName.put(action.getName(), action);
                actionsById.put(action.getActionId(), action);
            }
        }
        finally {
            xaction.rollback();
        }
    }
    
    /**
     * Fixes up the factory to hash the specified action by the new name it is
     * currently using
     * @param action the action controller modified/updated (including a name
     *        change)
     * @param name the original name of the action controller prior to the
     *        update
     */
    public synchronized void rehash(ActionController action, String name) {
        // The old name is dropped only if it still maps to this action, so another action that has
        // since taken that name keeps its entry. The id map is not touched.
        ActionController tmp = actionsByName.get(name);
        
        if( tmp != null && tmp.getActionId() == action.getActionId() ) {
            actionsByName.remove(name);
        }
        actionsByName.put(action.getName(), action);
    }
    
    /**
     * Completely removes the specified action controller from persistent 
     * storage.
     * @param xaction the current transaction for which this work is being
     *        done
     * @param action the action controller to be removed
     * @throws PersistenceException an error occurred during the removal
     *         process
     */
    public synchronized void remove(Transaction xaction, ActionController action) throws PersistenceException {
        // The same criteria map serves every removal. "names" is added only after the first four
        // calls, so only RemoveFieldChoices receives the field names.
        Map<String,Object> criteria = new HashMap<String, Object>();
        Collection<String> fields = action.getFields();
        String nom = action.getName();
        long id = action.getActionId();

        criteria.put("actionId", id);        
        xaction.execute(RemoveAction.class, criteria);
        xaction.execute(RemoveError.class, criteria);
        xaction.execute(RemoveField.class, criteria);
        xaction.execute(RemoveParameter.class, criteria);
        criteria.put("names", fields);
        xaction.execute(RemoveFieldChoices.class, criteria);
        // The cache entries go immediately, before the caller commits xaction.
        actionsByName.remove(nom);
        actionsById.remove(id);
    }
}
