package com.velsanor.cms.security.auth;

import com.velsanor.cms.security.DirectoryException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.dasein.persist.DataIntegrityException;
import org.dasein.util.Translator;

/**
 * Implementations must keep only serializable or transient state.
 */
public interface Group extends Serializable {

    /**
     * Attribute names. createGroup and update describe their propertyMap as keyed by group
     * attributes.
     */
    public static final String ACTIVE = "active";
    public static final String CREATED = "created";
    public static final String CREATED_BY = "createdBy";
    public static final String DESCRIPTION = "description";
    public static final String GROUP_ID = "groupId";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String LAST_MODIFIED_BY = "lastModifiedBy";
    public static final String NAME = "name";
    
    /**
     * The time at which this group was created
     * @return the creation time in milliseconds
     */
    public long getCreated();
    
    /**
     * The principal that created the group
     * @return the principal that created the group
     * @throws DirectoryException an error occurred loading the creator from the data store
     */
    public Principal getCreatedBy() throws DirectoryException;
    
    /**
     * The date the group was created
     * @return the date the group was created
     */
    public Date getCreatedDate();

    /**
     * @return the description of this group
     */
    public Translator<String> getDescription();

    /**
     * The system-unique identifier of the group
     * @return the system-unique identifier of the group
     */
    public String getGroupId();
    
    /**
     * The group profile contains special settings information for the group and its
     * group-controlled resources
     * @return the group profile with settings information
     * @throws DirectoryException an error occurred loading the profile
     */
    public GroupProfile getGroupProfile() throws DirectoryException;
    
    /**
     * The time at which this group was last modified
     * @return the last modification time in milliseconds
     */
    public long getLastModified();
    
    /**
     * The principal that last modified the group
     * @return the principal that last modified the group
     * @throws DirectoryException an error occurred loading the last modifier from the data store
     */
    public Principal getLastModifiedBy() throws DirectoryException;
    
    /**
     * The date the group was last modified
     * @return the date the group was last modified
     */
    public Date getLastModifiedDate();
    
    /**
     * The members of this group
     * @return a collection of the members of this group
     * @throws DirectoryException an error occurred retrieving the users from the data store
     */
    public Collection<? extends Principal> getMembers() throws DirectoryException;

    /**
     * The name of the group (system unique)
     * @return the name of the group
     */
    public String getName();

    /**
     * Indicates whether or not the group is active
     * @return <code>true</code> if the group is active
     */
    public boolean isActive();
    
    /**
     * Indicates whether or not this group is removable
     * @return <code>true</code> if this group is safe to remove
     * @throws DirectoryException an error occurred retrieving information from the data store
     */
    public boolean isRemoveable() throws DirectoryException;
    
    /**
     * Removes this group
     * @param principal the principal performing the removal
     * @throws DirectoryException an error occurred removing this group
     * @throws DataIntegrityException if this group cannot be removed
     */
    public void remove(Principal principal) throws DirectoryException, DataIntegrityException;
    
    /**
     * Updates this group
     * @param principal the principal performing the update
     * @param propertyMap map of Group.getAttributes(PROP) -> value
     * @throws DirectoryException an error occurred updating the group on the data store
     * @throws DataIntegrityException the group cannot be updated as given
     */
    public void update(Principal principal, Map<String,Object> propertyMap) throws DirectoryException, DataIntegrityException;
    
}
