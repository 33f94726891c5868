package com.velsanor.cms.security.auth;

import com.velsanor.cms.security.DirectoryException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.DataIntegrityException;
import org.dasein.util.Translator;

/**
 * Contract for some means of authentication of the CMS users.
 */
public interface AuthenticationFactory extends Serializable {

    /**
     * Authenticate the provided principal with the provided authentication data. On successful authentication a valid
     * session should be created and managed by the authentication factory.
     * 
     * @param httpRequest the request
     * @param httpResponse the response
     * @param authentication the authentication data
     * @return a valid session principal on a successful login, null on failure
     * @throws AuthenticationMethodException thrown if there is a problem with authenticating against this factory's
     *             method
     * @throws DirectoryException an error occurred talking to the authentication data store
     */
    public Principal authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            Authentication authentication) throws AuthenticationMethodException, DirectoryException;

    /**
     * Authenticates the principal with a redirect-based method. If the principal is not yet authenticated, a url will
     * be returned that the user can be redirected to.
     * 
     * @param httpRequest the request
     * @param httpResponse the response
     * @param authentication the authentication data
     * @return the url that the user should be redirected to if authentication is required, or null if a valid session
     *         is in place
     * @throws AuthenticationMethodException thrown if there is a problem with authenticating against this factory's
     *             method
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public String authenticateWithRedirect(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            Authentication authentication) throws AuthenticationMethodException, DirectoryException;

    /**
     * Verifies the authentication for a user.
     * @param httpRequest the request
     * @param httpResponse the response
     * @param authentication the authentication data
     * @return the Principal that has been verified, or null if no user has been verified
     * @throws AuthenticationMethodException thrown if there is a problem with the authentication settings
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Principal verifyAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            Authentication authentication) throws AuthenticationMethodException, DirectoryException;

    /**
     * Changes the password for a particular user.
     * 
     * @param agent the actor performing the password change
     * @param target the principal for which to change the password
     * @param password the new password
     * @param notify whether or not to notify the user of the password change
     * @throws CredentialException the new password does not match the password policy for this authentication factory
     * @throws DirectoryException thrown if there is a problem with loading or saving information to the data store
     */
    public void changePassword(Principal agent, Principal target, char[] password, boolean notify)
            throws CredentialException, DirectoryException;

    /**
     * Changes the password for a particular user.
     * 
     * @param agent the actor performing the password change
     * @param target the principal for which to change the password
     * @param oldPassword the current password
     * @param newPassword the new password
     * @param notify whether or not to notify the user of the password change
     * @throws CredentialException the new password does not match the password policy for this authentication factory
     * @throws DirectoryException thrown if there is a problem with loading or saving information to the data store
     */
    public void changePassword(Principal agent, Principal target, char[] oldPassword, char[] newPassword,
            boolean notify) throws CredentialException, DirectoryException;

    /**
     * Checks the password for the specified principal against the currently stored password in the data store.
     * @param principal the principal to check the password for
     * @param password the password to validate against the stored password
     * @throws CredentialException the password provided does not match the stored password
     * @throws DirectoryException an error occurred loading or validating the password for that principal
     */
    public void validatePassword(Principal principal, char[] password)
            throws CredentialException, DirectoryException;

    /**
     * Validates that the old password for a principal matches.
     * @param principal the principal for which you are checking the password
     * @param oldPassword the value of the old password
     * @throws DirectoryException an error occurred retrieving the original password from the data store
     */
    public void validateOldPassword(Principal principal, char[] oldPassword)
            throws DirectoryException;

    /**
     * Create a new principal.
     * @param creator the principal in charge of creating this principal
     * @param propertyMap and map of User.getAttributes(PROP) -> value
     * @return a newly created principal
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Principal createPrincipal(Principal creator, Map<String,Object> propertyMap) throws DirectoryException;

    /**
     * Create a new group.
     * @param creator the principal in charge of creating this group
     * @param propertyMap a map of Group.getAttributes(PROP) -> value
     * @return a newly created group
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     * @throws DataIntegrityException the group cannot be created as given
     */
    public Group createGroup(Principal creator, Map<String,Object> propertyMap) throws DirectoryException, DataIntegrityException;

    /**
     * The total number of active, non-deactivated princpals in the data store.
     * @return the total number of active, non-deactivated users
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public long getActivePrincipalCount() throws DirectoryException;
    
    /**
     * The number of active, non-deactivated members in the group specified.
     * @param ginfo specification for the target group
     * @return the number of active, non-deactivated users in the group
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public long getActivePrincipalCount(Group ginfo) throws DirectoryException;

    /**
     * Retrieves all non-deactivated principals.
     * @return a collection of all active principals
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Collection<? extends Principal> getActivePrincipals() throws DirectoryException;
    
    /**
     * Retrieves all non-deactivated principals that are members of the group specified.
     * @param ginfo specification for the target group
     * @return a collection of all principals in the group
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Collection<? extends Principal> getActivePrincipals(Group ginfo) throws DirectoryException;

    /**
     * The description of this factory - meant to be seen by an end-user for information purposes.
     * @return a translated description of this factory 
     */
    public Translator<String> getDescription();

    /**
     * Gets the group by ID.
     * @param groupId the ID of the group
     * @return the group by ID or null if no ID is found or no groups are defined for this authentication factory
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Group getGroup(String groupId) throws DirectoryException;
    
    /**
     * Finds a group by the unique group name
     * @param name a unique group name to use as a search point
     * @return a group with the specified unique name, or null if no group exists with that name
     * @throws DirectoryException an error occurred querying group information from the data store
     */
    public Group getGroupByName(String name) throws DirectoryException; 
    
    /**
     * Finds a group with the specified system identifier
     * @param systemId the system identifier of the group
     * @return a group with the specified system identifier, or null if no group exists with that identifier
     * @throws DirectoryException an error occurred querying the data store
     */
    public Group getGroupBySystemId(String systemId) throws DirectoryException;

    /**
     * Retrieves all groups on the system.
     * @return all groups in the system
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Collection<? extends Group> getGroups() throws DirectoryException;

    /**
     * Retrieves all groups controlled by the authentication factory of the principal.
     * @param principal the principal for which to look for groups
     * @return all groups controlled by the authentication factory
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Collection<? extends Group> getGroups(Principal principal) throws DirectoryException;

    /**
     * The name of the method of authentication used by this authentication factory.
     * @return a translated description of the authentication method
     */
    public Translator<String> getName();

    /**
     * Looks up a principal by the registered email address.
     * @param email the email address to use as a search point
     * @return a principal with the specified email address, or null if no principal has that email address
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Principal getPrincipalByEmail(String email) throws DirectoryException;
    
    /**
     * Looks up a principal by the registered nickname.
     * @param nickname the nickname to use as a search point
     * @return a principal with the specified nickname, or null if no principal has that nickname
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Principal getPrincipalByNickname(String nickname) throws DirectoryException;    

    /**
     * Fetches a user by the unique identfier of the user.
     * @param systemId the system unique identifier for the user
     * @return a Principal object loaded from the data store with the specified system ID
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Principal getPrincipalBySystemId(String systemId) throws DirectoryException;

    /**
     * Looks up a principal by the registered username.
     * @param userid the username to use as a search point
     * @return a principal with the specified username, or null if no principal has that username
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Principal getPrincipalByUserId(String userid) throws DirectoryException;

    /**
     * Retrieves the authenticated principal or returns null if no authentication has occurred.
     * If there is a session, but the user is no longer logged in, the return value will be null.
     * @param httpRequest the HTTP request
     * @param httpResponse the HTTP response
     * @return the principal with a valid session or null if no valid session has been created
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Principal getPrincipal(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws DirectoryException;

    /**
     * The total number of principals in the data store.
     * @return the total number of users (including deactivated accounts) in the data store
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public long getPrincipalCount() throws DirectoryException;
    
    /**
     * The number of members in the group specified (including deactivated accounts).
     * @param ginfo the group for which to count members
     * @return the number of users (including deactivated accounts) in the data store
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public long getPrincipalCount(Group ginfo) throws DirectoryException;
    
    /**
     * Retrieves all principals in the data store.
     * @return a collection of all principals on the system
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Collection<? extends Principal> getPrincipals() throws DirectoryException;

    /**
     * Retrieves all principals that are members of the group specified.
     * @param ginfo specification for the target group
     * @return a collection of all principals in the group
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Collection<? extends Principal> getPrincipals(Group ginfo) throws DirectoryException;

    /**
     * Searches the system for users that match the partial search parameters provided.
     * @param groups the set of groups in which to search
     * @param userId the full or partial username to search for
     * @param firstName the full or partial first name to search for
     * @param lastName the full or partial last name to search for
     * @param email the full or partial email address to search for
     * @param activeOnly if set to true, inactive principals are left out
     * @return a collection of any principals that match the specified search criteria
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Collection<? extends Principal> searchPrincipals(Collection<Group> groups, String userId, String firstName,
            String lastName, String email, boolean activeOnly) throws DirectoryException;

    /**
     * A partial-match search for principals in this authentication factory.
     * @param userId the full or partial username to search for
     * @param firstName the full or partial first name to search for
     * @param lastName the full or partial last name to search for
     * @param email the full or partial email address to search for
     * @return a collection of any principals that match the specified search criteria
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public Collection<? extends Principal> searchPrincipals(String userId, String firstName, String lastName, String email)
            throws DirectoryException;

    /**
     * Checks to see if the current http session is for a user that is logged in and authenticated.
     * @param principal the principal for which to look for an existing session
     * @param httpRequest the HTTP request to look in for the user session
     * @return true if there is a valid session still present
     * @throws DirectoryException an error occurred talking to the authentication data store
     */
    public boolean isAuthenticated(Principal principal, HttpServletRequest httpRequest) throws DirectoryException;

    /**
     * Logs out a specific user destroying any session and authentication associated with that user.
     * 
     * @param principal the principal to log out
     * @throws DirectoryException thrown if there is a problem with the underlying data store
     */
    public void logout(Principal principal) throws DirectoryException;
    
    /**
     * Logs out the current user attached to the HTTPRequest
     * 
     * @param httpRequest the HTTP request within which the authentication is held
     * @param httpResponse the HTTP response
     * @throws DirectoryException thrown if there is a problem with the underlying data store
     */
    public void logout(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws DirectoryException;

    /**
     * Removes the specified group.
     * 
     * @param principal the user requesting the removal (assuming rights to do this)
     * @param group the group to remove
     * @throws DirectoryException thrown if there is a problem with the underlying data store
     * @throws DataIntegrityException the group cannot be removed
     */
    public void remove(Principal principal, Group group) throws DirectoryException, DataIntegrityException;
    
    /**
     * Removes a user from the system.
     * 
     * @param principal the user requesting the removal (assuming rights to do this)
     * @param deletedUser the user to be removed
     * @throws DirectoryException thrown if there is a problem with the underlying data store
     */
    public void remove(Principal principal, Principal deletedUser) throws DirectoryException;
    
    /**
     * Saves the given membership. Unlike the other update overloads, it takes no acting principal.
     */
    public void update(Membership membership) throws DirectoryException;

    /**
     * Updates a particular group.
     * @param principal the principal executing the update (assuming permissions to do this)
     * @param group the group to update
     * @param propertyMap a map of Group.getAttributes(PROP) -> value 
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     * @throws DataIntegrityException the group cannot be updated as given
     */
    public void update(Principal principal, Group group, Map<String,Object> propertyMap) throws DirectoryException, DataIntegrityException;

    /**
     * Updates a particular user.
     * @param principal the principal executing the update (assuming permissions to do this)
     * @param user the user to be updated
     * @param propertyMap a map of User.getAttributes(PROP) -> value 
     * @throws DirectoryException thrown if there is a problem with communicating with the data store
     */
    public void update(Principal principal, Principal user, Map<String,Object> propertyMap) throws DirectoryException;

}
