package com.velsanor.cms.security.access;

import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Membership;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.dasein.util.Translator;

/**
 * Describes the contract and basic mechanics for an access control module.
 */
public abstract class AccessControlFactory implements Serializable {

    /**
     * Implementations are Serializable through this class, so any state they keep must be
     * serializable or transient.
     */
    public abstract Translator<String> getDescription();
    
    /**
     * Translated display name of this access control module, paired with getDescription().
     */
    public abstract Translator<String> getName();
    
    /**
     * Returns an mapping of actions and permissions for the given role. It defines access permissions
     * for all known actions for the given role. If no permission is defined by
     * this factory for an action, then the resulting {@link Map} will fill in
     * the action with a {@link Permission#DEFAULT} value for it.
     * @param role the role for which to load permissions
     * @return a map of actions and permissions fully defining the role access control
     * @throws DirectoryException an error occurred loading permissions from the data store
     */
    public abstract Map<Action,Permission> getPermissions(Role role) throws DirectoryException;
    
    /**
     * Returns the role with the specified role ID.
     * @param roleId a unique role identifier
     * @return the role with the specified role ID
     * @throws DirectoryException an error occurred loading roles from the data store
     */
    public abstract Role getRole(String roleId) throws DirectoryException;
    
    /**
     * Returns the role assigned to the specified group for the specified resource.
     * @param group the group for which to find the role
     * @param toResource a resource in the system
     * @return the role assigned to the group for the specified resource
     * @throws DirectoryException an error occurred loading roles from the data store
     */
    public abstract Role getRole(Group group, Resource toResource) throws DirectoryException;
    
    /**
     * Lists all roles defined for this access control area.
     * @return a collection of all roles defined for this access control area
     * @throws DirectoryException an error occurred loading roles from the data store
     */
    public abstract Collection<Role> getRoles() throws DirectoryException;
    
    /**
     * Indicates whether the specified group has administrative permissions on the
     * system.
     * @param group the group to be tested for administrative permissions
     * @return <code>true</code> if the group is global administrator
     * @throws DirectoryException an error occurred querying the data store
     */
    public abstract boolean isAdmin(Group group) throws DirectoryException; 
    
    /**
     * Indicates whether the principal is a global administrator based on his group
     * memberships.
     * @param memberships the collection of group memberships belonging to the given principal
     * @return <code>true</code> if the principal is part of a group that belongs to the admin group
     * @throws DirectoryException an error occurred querying group profiles
     */
    public abstract boolean isAdmin(Membership memberships) throws DirectoryException;

    /**
     * Describes whether particular Action should be allowed to an authorized 
     * principal for a particular Resource.
     * @param membership the security context of use
     * @param requestedPermission the Action being requested (ie. read, create ...)
     * @param requestedResource the Resource being requested
     * @return true if the principal has the requestedPermission on the requestedResource, else false
     * @throws DirectoryException an error occurred loading information from the data store
     */
    public abstract boolean isAllowed(Membership membership, Action requestedPermission, Resource requestedResource) throws DirectoryException;

    /**
     * Assigns the specified roles to the corresponding groups. Each group in
     * the map for the target resource will be assigned the corresponding role that appears
     * as a value in the map.
     * @param forResource the target resource for which the roles are being assigned
     * @param groupToRoleMap a map associating each role with a group
     * @throws DirectoryException an error occurred talking to the data store
     */
    public abstract void setRoles(Resource forResource, Map<Group,Role> groupToRoleMap) throws DirectoryException;

}
