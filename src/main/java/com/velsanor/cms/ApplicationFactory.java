package com.velsanor.cms;

import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.attributes.AttributeMap;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.Translator;

/**
 * Provides access to and management of applications used by Simplicis.
 *
 */
public class ApplicationFactory {

    /**
     * The single shared instance of this factory.
     */
    private static ApplicationFactory factory = new ApplicationFactory();

    /**
     * Gets an instance of this factory class.
     *
     * @return an instance of this factory class
     */
    public static ApplicationFactory getInstance() {
        return factory;
    }

    /**
     * The web address persistence factory
     */
    private PersistentFactory<WebAddress> addresses = new PersistentFactory<WebAddress>(WebAddress.class, new String [] { "address" });

    /**
     * The application persistence factory
     */
    private PersistentFactory<Application> applications = new PersistentFactory<Application>(Application.class, new String [] { "applicationId" });

    /**
     * The application group persistence factory
     */
    private PersistentFactory<ApplicationGroup> groups = new PersistentFactory<ApplicationGroup>(ApplicationGroup.class, new String [] { ApplicationGroup.APPLICATION_GROUP_ID });

    /**
     * Prevents instantiation of this factory class.
     */
    private ApplicationFactory() {        
    }

    /**
     * Links the group to the application with admin and notification flags off. It does nothing if
     * a link with the same group ID already exists. It runs in its own transaction, which is
     * committed here rather than by the caller.
     */
    void addGroup(Application app, Group group) throws PersistenceException {
        Collection<ApplicationGroup> list = groups.find(ApplicationGroup.APPLICATION_ID, app.getApplicationId());
        HashMap<String,Object> state = new HashMap<String,Object>();

        for( ApplicationGroup g : list ) {
            if( g.getGroupId().equals(group.getGroupId()) ) {
                return;
            }
        }
        state.put(ApplicationGroup.APPLICATION_ID, app.getApplicationId());
        state.put(ApplicationGroup.GROUP_ID, group.getGroupId());
        state.put(ApplicationGroup.ADMIN, false);
        state.put(ApplicationGroup.NOTIFICATIONS, false);
        state.put(ApplicationGroup.APPLICATION_GROUP_ID, groups.getNewKeyValue());
        Transaction xaction = Transaction.getInstance();
        try {
           groups.create(xaction, state);
           xaction.commit();
        }
        finally {
            // Runs on every exit, so the transaction is rolled back when create or commit throws.
            xaction.rollback();
        }
    }

    /**
     * Creates a new web address for an application into the persistence store.
     * @param xaction the transaction within which the address has been created
     * @param agent the security principal responsible for creating the address
     * @param state a map of values to persist to the database
     * @return the web address that has been created
     * @throws PersistenceException an error occurred interacting with the persistence layer
     */
    public WebAddress createAddress(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        // A caller-supplied addressId is kept and only a missing one is generated. The key is
        // written into the caller's map, so the caller can read the new ID afterwards.
        Number addressId = (Number)state.get("addressId");

        if( addressId == null ) {
            state.put("addressId", addresses.getNewKeyValue());
        }
        return addresses.create(xaction, state);
    }

    /**
     * Creates a new application in the persistence store.
     * @param xaction the transaction within which this operation was performed
     * @param agent the agent creating the application
     * @param state a map of values uniquely identifying the application and representing its initial state
     * @return the web application that has been created
     * @throws PersistenceException an error occurred interacting with the persistence store
     */
    public Application createApplication(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        // As with addresses, an existing applicationId wins. The map is modified in place.
        Number id = (Number)state.get("applicationId");

        if( id == null ) {
            id = applications.getNewKeyValue();
            state.put("applicationId", id);
        }
        // Checks the key rather than its value, so an explicit null lastModified is left as null.
        if(!state.containsKey("lastModified") ) {
            state.put("lastModified", System.currentTimeMillis());
        }
        // Read before create so the properties can be stored separately through AttributeDAO in
        // the same transaction. They are keyed by the ID as a string, e.g. 42 becomes "42".
        AttributeMap properties = (AttributeMap)state.get("properties");
        Application app = applications.create(xaction, state);

        if( properties != null ) {
            AttributeDAO.getInstance().saveAttributes(xaction, Application.class, String.valueOf(id), Application.class, String.valueOf(id), properties);
        }
        return app;
    }

    /**
     * Creates a new application using the specified known application as a template.
     * @param xaction the transaction within which the operation is being performed
     * @param agent the agent creating the newly duplicated application
     * @param template the template application to base the new application on
     * @param addr the primary address for the new application
     * @param name the name of the new application
     * @param title the translatable title of the application
     * @param desc the translatable description of the application
     * @return a copy of the template application
     * @throws PersistenceException an error occurred interacting with the persistence store
     */
    public Application createApplication(Transaction xaction, Principal agent, Application template, String addr, String name, Translator<String> title, Translator<String> desc) throws PersistenceException {
        // The copy always gets a fresh application ID; the template keeps its own.
        ApplicationDuplicator duplicator = new ApplicationDuplicator(template, applications.getNewKeyValue(), addr, name, title, desc);

        return duplicator.duplicate(xaction, agent);
    }
    
    /**
     * Obtains the address given its address ID.
     * @param addressId the ID of the address to be retrieved
     * @return the address matching the specified address ID
     * @throws PersistenceException an error occurred interacting with the persistence store
     */
    public WebAddress getAddress(Number addressId) throws PersistenceException {
    	// Returns the first match, or null when no address has this ID.
    	Collection<WebAddress> addys = addresses.find("addressId", addressId);
    	if(addys.iterator().hasNext()){
    		return addys.iterator().next();
    	}
    	return null;
    }

    /**
     * Obtains the address that matches the specified DNS name.
     * @param dnsName the DNS name to be checked for a address
     * @return the address corresponding to the specified DNS name
     * @throws PersistenceException an error occurred interacting with the persistence layer
     */
    public WebAddress getAddress(String dnsName) throws PersistenceException {
        // Matches the DNS name exactly as given; no case folding is done here.
        return addresses.get("address", dnsName);
    }

    /**
     * Obtains the address that matches the specified URI. This method will parse the URI and attempt to lookup the
     * address using the hostname provided in the URI.
     * @param uri the URI to be checked for an address
     * @return the address corresponding to the specified URI
     * @throws PersistenceException an error occurred interacting with the persistence layer
     */
    public WebAddress getAddress(URI uri) throws PersistenceException{
        // A null URI gives null. A URI without a host passes a null name to the lookup.
        if( uri != null ) {
            return getAddress(uri.getHost());
        }
        return null;
    }

    /**
     * Provides the list of addresses associated with this application.
     * @param app the application whose addresses are to be retrieved
     * @return the list of addresses for this application
     * @throws PersistenceException an error occurred interacting with the persistence store
     */
    public Collection<WebAddress> getAddresses(Application app) throws PersistenceException {
        return addresses.find("application", app.getApplicationId());
    }

    /**
     * Obtains the administrative groups for the current application.
     * @param app the application whose administrative groups are to be retrieved
     * @return a collection of all administrative groups for the current application
     * @throws PersistenceException an error occurred interacting with the persistence store
     */
    public Collection<? extends Group> getAdminGroups(Application app) throws PersistenceException {
        // Application-specific admin groups come first. System-wide admin groups are appended only
        // if not already present, which avoids duplicates. Group IDs that no longer resolve are
        // skipped.
        ArrayList<Group> list = new ArrayList<Group>();

        for( ApplicationGroup group : groups.find(ApplicationGroup.APPLICATION_ID, app.getApplicationId()) ) {
            if( group.isAdmin() ) {
                Group g = group.getGroup();
                
                if( g != null ) {
                    list.add(g);
                }
            }
        }
        for( Group group : SecurityFactory.getInstance().getAdminGroups() ) {
            if( group != null && !list.contains(group) ) {
                list.add(group);
            }
        }
        return list;
    }

    /**
     * Provides the application associated with the specified application ID.
     * @param id the ID of the application to be retrieved
     * @return the application corresponding to the provided application ID
     */
    public Application getApplication(long id) {
        // A persistence failure is printed and rethrown unchecked; only an unknown ID gives null.
        try {
            return applications.get("applicationId", id);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Provides the application associated with the specified name.
     * @param name the name of the application being requested
     * @return the application corresponding to the specified name, if found
     */
    public Application getApplication(String name) {
        // Case-insensitive linear scan over every application; the first match wins. A null name
        // throws NullPointerException.
        name = name.toLowerCase();

        for( Application app : getApplications() ) {
            if( app.getName().toLowerCase().equals(name) ) {
                return app;
            }
        }
        return null;
    }

    /**
     * Turns the checked exception into an unchecked one; only the message is kept, not the cause.
     */
    public Application getApplication(WebAddress addr) {
        try {
            return addr.getApplication();
        }
        catch( PersistenceException e ) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Provides the application associated with the specified web site.
     * @param ws the web site whose application is to be retrieved
     * @return the application associated with the specified web site
     * @throws PersistenceException an error occurred interacting with the persistence layer
     */
    public Application getApplication(WebSite ws) throws PersistenceException {
        return ws.getApplication();
    }
    
    /**
     * Lists all of the applications currently under control of Simplicis.
     * @return a list of all applications currently under control of Simplicis
     */
    public Collection<Application> getApplications() {
        // On failure throws an unchecked exception, so callers can tell an error from having no
        // applications.
        try {
            return applications.list();
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Provides access to all of the groups available to a given application.
     * @param app the application whose groups are being retrieved
     * @return a collection of the groups available to the specified application
     * @throws PersistenceException an error occurred interacting with the persistence layer
     */
    public Collection<? extends Group> getGroups(Application app) throws PersistenceException {
        // Application groups come first, then shared groups not already listed.
        ArrayList<Group> list = new ArrayList<Group>();

        for( ApplicationGroup group : groups.find(ApplicationGroup.APPLICATION_ID, app.getApplicationId()) ) {
            Group g = group.getGroup();
            
            if( g != null ) {
                list.add(g);
            }
        }
        for( Group g : SecurityFactory.getInstance().getSharedGroups() ) {
            if( !list.contains(g) ) {
                list.add(g);
            }
        }
        return list;
    }

    /**
     * Obtains the list of groups to be notified for this application, including shared groups.
     * @param app the current application
     * @return the list of notification groups for this application
     * @throws PersistenceException an error occurred interacting with the persistence layer
     */
    public Collection<? extends Group> getNotificationGroups(Application app) throws PersistenceException {
        // Only links flagged for notification count. System-wide notified groups are added without
        // duplicates.
        ArrayList<Group> list = new ArrayList<Group>();

        for( ApplicationGroup group : groups.find(ApplicationGroup.APPLICATION_ID, app.getApplicationId()) ) {
            if( group.isNotified() ) {
                Group g = group.getGroup();

                if( g != null ) {
                    list.add(g);
                }
            }
        }
        for( Group group : SecurityFactory.getInstance().getNotifiedGroups() ) {
            if( !list.contains(group) ) {
                list.add(group);
            }
        }
        return list;
    }

    /**
     * Returns false when the group has no link to the application.
     */
    public boolean isNotified(Group group, Application app) throws PersistenceException {
        for( ApplicationGroup g : groups.find(ApplicationGroup.APPLICATION_ID, app.getApplicationId()) ) {
            if( g.getGroupId().equals(group.getGroupId()) ) {
                return g.isNotified();
            }
        }
        return false;
    }

    /**
     * A null list leaves all links untouched. When list is non-null, notifications and admins must
     * be non-null too. The list is modified, so it must be mutable. The one state map is reused,
     * and every put overwrites all five keys.
     */
    private void saveGroups(Transaction xaction, Principal agent, Application app, Collection<String> list, Collection<String> notifications, Collection<String> admins) throws PersistenceException {
        Collection<ApplicationGroup> current = groups.find(ApplicationGroup.APPLICATION_ID, app.getApplicationId());
        HashMap<String,Object> state = new HashMap<String,Object>();

        if( list == null ) {
            return;
        }
        // Existing links not in the list are removed. Links whose flags differ from the requested
        // ones are updated, and the rest are left as they are.
        for( ApplicationGroup g : current ) {
            String gid = g.getGroupId();

            if( !list.contains(gid) ) {
                g.remove(xaction, agent);
            }
            else if( g.isNotified() != notifications.contains(gid) || g.isAdmin() != admins.contains(gid) ) {
                state.put(ApplicationGroup.APPLICATION_GROUP_ID, g.getApplicationGroupId());
                state.put(ApplicationGroup.NOTIFICATIONS, notifications.contains(gid));
                state.put(ApplicationGroup.GROUP_ID, gid);
                state.put(ApplicationGroup.APPLICATION_ID, app.getApplicationId());
                state.put(ApplicationGroup.ADMIN, admins.contains(gid));
                g.update(xaction, agent, state);
            }
            // After this loop the list holds only group IDs with no existing link, so the next
            // loop creates just those.
            list.remove(gid);
        }
        for( String gid : list ) {
            state.put(ApplicationGroup.APPLICATION_GROUP_ID, groups.getNewKeyValue());
            state.put(ApplicationGroup.NOTIFICATIONS, notifications.contains(gid));
            state.put(ApplicationGroup.GROUP_ID, gid);
            state.put(ApplicationGroup.APPLICATION_ID, app.getApplicationId());
            state.put(ApplicationGroup.ADMIN, admins.contains(gid));
            groups.create(xaction, state);
        }
    }

    /**
     * The main address of an application cannot be deleted.
     */
    void remove(Transaction xaction, Principal agent, WebAddress addr) throws PersistenceException {
        if( !addr.isRemoveable() ) {
            throw new DataIntegrityException("You cannot delete the main address for an application.");
        }
        addresses.remove(xaction, addr);
    }

    void remove(Transaction xaction, Principal agent, ApplicationGroup group) throws PersistenceException {
        groups.remove(xaction, group); 
    }

    /**
     * Optimistic check: an optional timestamp must equal the current lastModified, or the update
     * is refused.
     */
    void update(Transaction xaction, Principal agent, Application app, Map<String,Object> state) throws PersistenceException {
        Memento<Application> memento = new Memento<Application>(app);
        Long ts = (Long)state.get("timestamp");
        AttributeMap meta = null;

        if( ts != null ) {
            if( ts.longValue() != app.getLastModified() ) {
                throw new DataIntegrityException("Someone modified the application before you. Please reconcile the changes.");
            }
        }
        // Properties given as a plain map are wrapped in an AttributeMap for AttributeDAO. A null
        // value saves no attributes.
        if( state.containsKey("properties") ) {
            @SuppressWarnings("unchecked")
            Map<String,Object> md = (Map<String,Object>)state.get("properties");

            if( md != null ) {
                if( md instanceof AttributeMap ) {
                    meta = (AttributeMap)md;
                }
                else {
                    meta = new AttributeMap(md);
                }
            }
        }
        // The state returned by the memento, not the caller's map, is what gets persisted and what
        // the group lists are read from.
        memento.save(state);
        state = memento.getState();
        applications.update(xaction, app, state);
        if( meta != null ) {
            AttributeDAO.getInstance().saveAttributes(xaction, Application.class, String.valueOf(app.getApplicationId()), Application.class, String.valueOf(app.getApplicationId()), meta);
        }
        @SuppressWarnings("unchecked")
        Collection<String> groups = (Collection<String>)state.get("groups");
        @SuppressWarnings("unchecked")
        Collection<String> notifications = (Collection<String>)state.get("notifications");
        @SuppressWarnings("unchecked")
        Collection<String> admins = (Collection<String>)state.get("admins");

        // The group links are written in the same transaction as the application row.
        saveGroups(xaction, agent, app, groups, notifications, admins);
        memento.load(state);
        app.invalidate();
    }

    void update(Transaction xaction, Principal agent, WebAddress addr, Map<String,Object> state) throws PersistenceException {
        Memento<WebAddress> memento = new Memento<WebAddress>(addr);

        memento.save(state);
        state = memento.getState();
        addresses.update(xaction, addr, state);
        memento.load(state);
    }

    /**
     * Invalidating after the update makes any cached copy expire within 3 seconds.
     */
    void update(Transaction xaction, Principal agent, ApplicationGroup group, Map<String,Object> state) throws PersistenceException {
        Memento<ApplicationGroup> memento = new Memento<ApplicationGroup>(group);

        memento.save(state);
        state = memento.getState();
        groups.update(xaction, group, state);
        memento.load(state);
        group.invalidate();
    }
}
