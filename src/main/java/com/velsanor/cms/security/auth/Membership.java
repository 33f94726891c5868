package com.velsanor.cms.security.auth;

import com.velsanor.cms.Application;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

/**
 * <p>
 * Provides information on the various groups to which a principal is affiliated.
 * </p>
 *
 *
 */
public class Membership implements Serializable {
    static private final Logger logger = Logger.getLogger(Membership.class);

    static private final long serialVersionUID = 3257571693781529138L;
    /**
     * A collection containing all groups to which this membership belongs.
     */
    private Collection<Group> groups    = null;
    /**
     * Principal associated with this membership.
     */
    private Principal         principal = null;

    /**
     * Creates a new membership of the last parameter group for the first
     * parameter principal.
     * 
     * @param who
     *            Principal of new membership
     * @param grps
     *            Collection of Groups for new membership.
     */
    public Membership(Principal who, Collection<? extends Group> grps) {
        if (grps == null) {
            groups = new ArrayList<Group>();
        } else {
            groups = new ArrayList<Group>(grps);
        }
        principal = who;
    }

    /**
     * Removes all of the groups of this membership.
     * 
     * @throws DirectoryException       Unable to update this state of membership with
     *                                     persistent storage
     */
    public void clear() throws DirectoryException {
        groups.clear();
        update();
    }

    /**
     * A collection of all of the groups affiliated with the principal. These
     * may represent groups across several applications.
     * 
     * @return A collection containing all Groups of this membership.
     */
    public Collection<? extends Group> getGroups() {
        return groups;
    }

    /**
     * The groups associated with this membership that also apply to the
     * specified application.
     * 
     * @param app
     *            application to filter groups on
     * @return All groups affiliated with this membership and also valid for
     *         this specified application
     * @throws DirectoryException
     *             An error occurred reading the expected metadata
     */
    public Collection<? extends Group> getGroups(Application app) throws DirectoryException {
        if (app == null) {
            return groups;
        }

        try {
            Collection<? extends Group> valid = app.getGroups();
            ArrayList<Group> results = new ArrayList<Group>();

            for (Group g : getGroups()) {
                if (valid.contains(g)) {
                    results.add(g);
                }
            }
            return results;
        } catch (PersistenceException e) {
            e.printStackTrace();
            throw new DirectoryException(e.getMessage());
        }
    }

    /**
     * Getter for principal associated with this object.  
     * 
     * @return principal principal object associated to this membership
     */
    public Principal getPrincipal() {
        return principal;
    }

    
    private transient HashMap<Long,Boolean> admins = null;
    /**
     * Indicates whether this principal has administrative privileges over the specified application, or
     * global administrative privileges if no application is specified. Results are cached per application.
     * 
     * @param app
     *            application to test is principal is an administrator over
     * @return True if the possessor of this membership is an application
     *         administrator
     * @throws DirectoryException
     *             Groups to which this user belongs could not be retrieved
     */
    public boolean isAdmin(Application app) throws DirectoryException {
        if( admins == null ) {
            admins = new HashMap<Long,Boolean>();
        }
        Boolean perms;
        
        if( app != null ) {
            long aid = app.getApplicationId();
            
            perms = admins.get(aid);
        }
        else {
            perms = admins.get(null);
        }
        if( perms == null ) {
            perms = false;
            try {
                if( app == null ) {
                    for( Group g : getGroups() ) {
                        if( SecurityFactory.getInstance().isAdmin(g) ) {
                            perms = true;
                            break;
                        }
                    }
                } else {
                    for( Group g : getGroups() ) {
                        if( app.isAdmin(g) ) {
                            perms = true;
                            break;
                        }
                    }
                }
            } catch( PersistenceException e ) {
                e.printStackTrace();
                throw new DirectoryException(e.getMessage());
            }
            if( app == null ) {
                admins.put(null, perms);
            }
            else {
                admins.put(app.getApplicationId(), perms);
            }
        }
        return perms;
    }           

    private transient Boolean globalAdmin = null;
    /**
     * Indicates whether this user has global admin privileges.
     * 
     * @return true if the current user has global admin privileges
     * @throws DirectoryException
     *             An error occurred checking the administrative rights of the groups
     */
    public boolean isGlobalAdmin() throws DirectoryException {
        logger.debug(globalAdmin == null);
        if (globalAdmin == null) {
            boolean ga = false;

            for( Group group : getGroups() ) {
                if( SecurityFactory.getInstance().isAdmin(group) ) {
                    ga = true;
                    break;
                }
            }
            globalAdmin = ga;
        }
        logger.debug(globalAdmin);
        return globalAdmin;
    }
    
    /**
     * Indicates whether this membership is associated with group which has an ID corresponding to the specified ID.
     * 
     * @param gid    ID of group to check membership in
     * @return true if the info associated with the membership resides in the specified group.
     */
    public boolean isMember(String gid) {
        for( Group group : groups ) {
            if( group.getGroupId().equals(gid) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates whether this membership is associated with the specified group.
     * 
     * @param g    group to check membership for
     * @return true if the info associated with the membership resides in the specified group
     */
    public boolean isMember(Group g) {
        for( Group group : groups ) {
            if( g.getGroupId().equals(group.getGroupId()) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds the specified group to this membership.
     * 
     * @param g Group to join
     * @throws DirectoryException
     *             Unable to update this state of membership with persistent storage
     */
    public void join(Group g) throws DirectoryException {
        if( !groups.contains(g) ) {
            groups.add(g);
            update();
        }
    }

    public String toString() {
        return "MEMBERSHIP:[" + principal + "/" + groups + "]";
    }

    
    public void update() throws DirectoryException {
        admins = null;
        globalAdmin = null;
        if( !getPrincipal().isRegistered() ) {
            return;
        }
        SecurityFactory.getInstance().getAuthentication().update(this);
    }
}
