package com.velsanor.cms.security.auth.simplicis;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Authentication;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.security.auth.AuthenticationMethodException;
import com.velsanor.cms.security.auth.CredentialException;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.GroupProfile;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.PasswordEncryptor;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.security.auth.Token;
import com.velsanor.cms.security.auth.simplicis.dao.AddMembership;
import com.velsanor.cms.security.auth.simplicis.dao.CreateAuthentication;
import com.velsanor.cms.security.auth.simplicis.dao.CreateCredential;
import com.velsanor.cms.security.auth.simplicis.dao.CreateGroup;
import com.velsanor.cms.security.auth.simplicis.dao.CreatePrincipal;
import com.velsanor.cms.security.auth.simplicis.dao.EndAuthentication;
import com.velsanor.cms.security.auth.simplicis.dao.FindAuthentication;
import com.velsanor.cms.security.auth.simplicis.dao.FindCredential;
import com.velsanor.cms.security.auth.simplicis.dao.FindGroups;
import com.velsanor.cms.security.auth.simplicis.dao.FindLastLogin;
import com.velsanor.cms.security.auth.simplicis.dao.FindPrincipals;
import com.velsanor.cms.security.auth.simplicis.dao.RemoveCredentials;
import com.velsanor.cms.security.auth.simplicis.dao.RemoveGroup;
import com.velsanor.cms.security.auth.simplicis.dao.RemoveGroupProfile;
import com.velsanor.cms.security.auth.simplicis.dao.RemoveMemberships;
import com.velsanor.cms.security.auth.simplicis.dao.RemovePrincipal;
import com.velsanor.cms.security.auth.simplicis.dao.UpdateGroup;
import com.velsanor.cms.security.auth.simplicis.dao.UpdatePrincipal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dasein.identity.Identity;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Execution;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.util.Cache;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

/**
 * The built-in directory. Principals, groups and memberships live in registered_principal,
 * user_group and registered_principal_user_group, passwords (encrypted with
 * {@link PasswordEncryptor}) in credentials, and sign-ins in authentication.
 * <p>
 * Sign-in is by user ID, or by e-mail address when that matches exactly one principal, and
 * password. A sign-in is tied to the visitor's VLTSID token, so it outlives the HTTP session
 * until one of the logout methods ends it. Sign-in through an outside service (OpenID, Twitter,
 * redirects) is not offered and is refused with {@link AuthenticationMethodException}.
 * </p>
 * <p>
 * Loaded principals and groups are shared by all instances through static caches that follow
 * the database refresh interval.
 * </p>
 */
public class SimplicisAuthentication implements AuthenticationFactory {
    static private final Logger logger = Logger.getLogger(SimplicisAuthentication.class);

    static private final long serialVersionUID = -6203528739571862544L;

    /**
     * Request and session attribute holding a token handed out by this factory until the VLTSID
     * cookie comes back with the next request.
     */
    static private final String TOKEN = SimplicisAuthentication.class.getName() + ".token";

    static private final String AUTHENTICATION_SEQUENCE = SimplicisAuthentication.class.getName() + ".authenticationId";
    static private final String GROUP_SEQUENCE          = UserGroup.class.getName() + ".groupId";
    static private final String PRINCIPAL_SEQUENCE      = RegisteredPrincipal.class.getName() + ".systemId";

    static private final Cache<UserGroup>           groups     = new Cache<UserGroup>();
    static private final Cache<RegisteredPrincipal> principals = new Cache<RegisteredPrincipal>();

    public SimplicisAuthentication() { }

    /**
     * Signs in with a user ID (or e-mail address) and password. When the authentication is not
     * to convert the user ID, the credential is taken as the system ID. The sign-in is recorded
     * against the visitor's token, which is handed out here if the visitor has none yet.
     * @return the principal, or null if the credentials are wrong or the principal is inactive
     * @throws AuthenticationMethodException when no credentials are given (sign-in from the
     * request alone is not offered) or for any type but PASSWORD
     */
    public Principal authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Authentication authentication) throws AuthenticationMethodException, DirectoryException {
        logger.debug("enter - authenticate(HttpServletRequest,HttpServletResponse,Authentication)");
        try {
            if( authentication == null ) {
                throw new AuthenticationMethodException("Simplicis authentication needs a user ID and password.");
            }
            if( authentication.getType() != null && !authentication.getType().equals(Authentication.Type.PASSWORD) ) {
                throw new AuthenticationMethodException("Simplicis authentication does not support " + authentication.getType() + " sign-in.");
            }
            String uid = authentication.getCredential();
            char[] pw = authentication.getPassword();
            RegisteredPrincipal p;

            if( uid == null || uid.trim().length() < 1 || pw == null ) {
                return null;
            }
            uid = uid.trim();
            if( authentication.isConvertUid() ) {
                p = findForSignIn(uid);
            }
            else {
                p = (RegisteredPrincipal)getPrincipalBySystemId(uid);
            }
            if( p == null || !isPassword(p, pw) ) {
                if( logger.isInfoEnabled() ) {
                    logger.info("Failed sign-in for " + uid + ".");
                }
                return null;
            }
            if( !p.isActive() ) {
                logger.info("Refused sign-in of the inactive principal " + p.getSystemId() + ".");
                return null;
            }
            startAuthentication(httpRequest, httpResponse, p);
            return p;
        }
        finally {
            logger.debug("exit - authenticate(HttpServletRequest,HttpServletResponse,Authentication)");
        }
    }

    /**
     * Not offered: there is no outside service to redirect to.
     */
    public String authenticateWithRedirect(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Authentication authentication) throws AuthenticationMethodException, DirectoryException {
        throw new AuthenticationMethodException("Simplicis authentication does not support redirect-based sign-in.");
    }

    /**
     * Sets a new password after checking the old one.
     * @param agent the principal making the change
     * @param target the principal whose password changes
     * @param oldPassword the current password of the target
     * @param newPassword the new password
     * @param change whether the target must change the password at the next sign-in
     * @throws CredentialException the old password is wrong, or the new one breaks the policy of
     * {@link #validatePassword(Principal, char[])}
     */
    public void changePassword(Principal agent, Principal target, char[] oldPassword, char[] newPassword, boolean change) throws CredentialException, DirectoryException {
        RegisteredPrincipal p = toRegistered(target);

        if( !isPassword(p, oldPassword) ) {
            throw new CredentialException("The old password is not correct.");
        }
        changePassword(agent, p, newPassword, change);
    }

    /**
     * Sets a new password.
     * @param agent the principal making the change
     * @param target the principal whose password changes
     * @param password the new password
     * @param change whether the target must change the password at the next sign-in
     * @throws CredentialException the password breaks the policy of
     * {@link #validatePassword(Principal, char[])}
     */
    public void changePassword(Principal agent, Principal target, char[] password, boolean change) throws CredentialException, DirectoryException {
        RegisteredPrincipal p = toRegistered(target);

        validatePassword(p, password);
        setPassword(agent, p, password, change);
    }

    /**
     * Creates a group from "name" (required, unique), "description" (a Translator or String) and
     * "active" (default true). Any group ID in the map is ignored; a new one is generated.
     */
    public Group createGroup(Principal creator, Map<String,Object> propertyMap) throws DirectoryException, DataIntegrityException {
        String name = toText(propertyMap.get(Group.NAME));
        Boolean active = (Boolean)propertyMap.get(Group.ACTIVE);
        HashMap<String,Object> state = new HashMap<String,Object>();
        long now = System.currentTimeMillis();
        String by = getRegisteredId(creator);

        if( name == null ) {
            throw new DataIntegrityException("A group needs a name.");
        }
        if( getGroupByName(name) != null ) {
            throw new DirectoryException("A group named " + name + " already exists.");
        }
        Transaction xaction = Transaction.getInstance();

        try {
            state.put(FindGroups.GROUP_ID, String.valueOf(Sequencer.getInstance(GROUP_SEQUENCE).next()));
            state.put(FindGroups.NAME, name);
            state.put(FindGroups.ACTIVE, active == null || active.booleanValue());
            state.put(FindGroups.CREATED, now);
            state.put(FindGroups.CREATED_BY, by);
            state.put(FindGroups.LAST_MODIFIED, now);
            state.put(FindGroups.LAST_MODIFIED_BY, by);
            state.put(FindGroups.DESCRIPTION, toTranslator(propertyMap.get(Group.DESCRIPTION)));
            xaction.execute(CreateGroup.class, state);
            xaction.commit();
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
        }
        UserGroup group = new UserGroup(this, state);

        synchronized( groups ) {
            groups.cache(group.getGroupId(), group);
        }
        return group;
    }

    /**
     * Creates a principal. Keys read: "userId" or else "nickname" (required, unique), "password"
     * (char[] or String; no credentials are stored without one), "active" (default true),
     * "passwordChangeRequired" (default true), "identity" and the personal fields "firstName",
     * "middleName", "lastName", "title", "suffix", "position", "company", "email", "webSite" and
     * "locale". A field given directly wins over the same field of the identity. Groups are not
     * joined here.
     */
    public Principal createPrincipal(Principal creator, Map<String,Object> propertyMap) throws DirectoryException {
        String uid = toText(propertyMap.get(Principal.USER_ID));
        HashMap<String,Object> state = new HashMap<String,Object>();
        long now = System.currentTimeMillis();
        String by = getRegisteredId(creator);
        Boolean b;

        if( uid == null ) {
            uid = toText(propertyMap.get(Principal.NICKNAME));
        }
        if( uid == null ) {
            throw new DirectoryException("A principal needs a user ID.");
        }
        if( getPrincipalByUserId(uid) != null ) {
            throw new DirectoryException("The user ID " + uid + " is already taken.");
        }
        char[] pw = toPassword(propertyMap.get(Principal.PASSWORD));
        Transaction xaction = Transaction.getInstance();

        try {
            String sid = String.valueOf(Sequencer.getInstance(PRINCIPAL_SEQUENCE).next());

            state.put(FindPrincipals.SYSTEM_ID, sid);
            state.put(FindPrincipals.USER_ID, uid);
            b = (Boolean)propertyMap.get(Principal.ACTIVE);
            state.put(FindPrincipals.ACTIVE, b == null || b.booleanValue());
            state.put(FindPrincipals.CREATED, now);
            state.put(FindPrincipals.CREATED_BY, by);
            state.put(FindPrincipals.LAST_MODIFIED, now);
            state.put(FindPrincipals.LAST_MODIFIED_BY, by);
            b = (Boolean)propertyMap.get(Principal.PASSWORD_CHANGE_REQUIRED);
            state.put(FindPrincipals.PASSWORD_CHANGE_REQUIRED, b == null || b.booleanValue());
            for( String key : new String[] { FindPrincipals.FIRST_NAME, FindPrincipals.MIDDLE_NAME, FindPrincipals.LAST_NAME, FindPrincipals.TITLE, FindPrincipals.SUFFIX, FindPrincipals.POSITION, FindPrincipals.COMPANY, FindPrincipals.EMAIL, FindPrincipals.WEB_SITE, FindPrincipals.LOCALE } ) {
                state.put(key, null);
            }
            applyPersonalData(state, propertyMap);
            xaction.execute(CreatePrincipal.class, state);
            if( pw != null && pw.length > 0 ) {
                storePassword(xaction, sid, (by == null ? sid : by), pw);
            }
            xaction.commit();
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
            if( pw != null && pw != propertyMap.get(Principal.PASSWORD) ) {
                Arrays.fill(pw, (char)0);
            }
        }
        RegisteredPrincipal p = new RegisteredPrincipal(this, state);

        synchronized( principals ) {
            principals.cache(p.getSystemId(), p);
        }
        return p;
    }

    public long getActivePrincipalCount() throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put(FindPrincipals.ACTIVE_ONLY, true);
        return countPrincipals(criteria);
    }

    public long getActivePrincipalCount(Group ginfo) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put(FindPrincipals.ACTIVE_ONLY, true);
        criteria.put(FindPrincipals.GROUP_ID, ginfo.getGroupId());
        return countPrincipals(criteria);
    }

    public Collection<? extends Principal> getActivePrincipals() throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put(FindPrincipals.ACTIVE_ONLY, true);
        return findPrincipals(criteria);
    }

    public Collection<? extends Principal> getActivePrincipals(Group ginfo) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put(FindPrincipals.ACTIVE_ONLY, true);
        criteria.put(FindPrincipals.GROUP_ID, ginfo.getGroupId());
        return findPrincipals(criteria);
    }

    /**
     * The cookie domain of the address the visitor landed on, or null when it is not known.
     */
    private String getCookieDomain(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        CMS cms = (session == null ? null : (CMS)session.getAttribute("com.velsanor.cms.cms"));
        WebAddress address = (cms == null ? null : cms.getAddress());

        return (address == null ? null : address.getCookieDomain());
    }

    /**
     * @return the stored (encrypted) password, or null if the principal has none
     */
    private String getCredential(String systemId) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put("principal", systemId);
        return (String)read(FindCredential.class, criteria).get("password");
    }

    public Translator<String> getDescription() {
        return new Translator<String>(Locale.US, "User IDs, passwords and groups kept in the Simplicis database.");
    }

    public Group getGroup(String groupId) throws DirectoryException {
        return getGroupBySystemId(groupId);
    }

    public Group getGroupByName(String name) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( name == null ) {
            return null;
        }
        criteria.put(FindGroups.NAME, name);
        Collection<UserGroup> list = findGroups(criteria);

        return (list.isEmpty() ? null : list.iterator().next());
    }

    public Group getGroupBySystemId(String systemId) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( systemId == null ) {
            return null;
        }
        synchronized( groups ) {
            UserGroup g = groups.get(systemId);

            if( g != null ) {
                return g;
            }
        }
        criteria.put(FindGroups.GROUP_ID, systemId);
        Collection<UserGroup> list = findGroups(criteria);

        return (list.isEmpty() ? null : list.iterator().next());
    }

    public Collection<? extends Group> getGroups() throws DirectoryException {
        return findGroups(new HashMap<String,Object>());
    }

    /**
     * @return the groups the principal belongs to; none for a principal not registered here
     */
    public Collection<? extends Group> getGroups(Principal principal) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( !(principal instanceof RegisteredPrincipal) ) {
            return new ArrayList<UserGroup>();
        }
        criteria.put(FindGroups.SYSTEM_ID, principal.getSystemId());
        return findGroups(criteria);
    }

    long getLastLogin(RegisteredPrincipal p) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put("principal", p.getSystemId());
        return ((Number)read(FindLastLogin.class, criteria).get("loggedIn")).longValue();
    }

    public Translator<String> getName() {
        return new Translator<String>(Locale.US, "Simplicis");
    }

    /**
     * @return the principal signed in with the visitor's token, or null when there is no open
     * sign-in for it
     */
    public Principal getPrincipal(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws DirectoryException {
        String token = getToken(httpRequest);
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( token == null ) {
            return null;
        }
        criteria.put("token", token);
        return getPrincipalBySystemId((String)read(FindAuthentication.class, criteria).get("principal"));
    }

    /**
     * E-mail addresses need not be unique; when several principals share one, an active one is
     * preferred.
     */
    public Principal getPrincipalByEmail(String email) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        RegisteredPrincipal match = null;

        if( email == null ) {
            return null;
        }
        criteria.put(FindPrincipals.EMAIL, email.trim());
        for( RegisteredPrincipal p : findPrincipals(criteria) ) {
            if( p.isActive() ) {
                return p;
            }
            if( match == null ) {
                match = p;
            }
        }
        return match;
    }

    /**
     * Nicknames are user IDs in this directory.
     */
    public Principal getPrincipalByNickname(String nickname) throws DirectoryException {
        return getPrincipalByUserId(nickname);
    }

    public Principal getPrincipalBySystemId(String systemId) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( systemId == null ) {
            return null;
        }
        synchronized( principals ) {
            RegisteredPrincipal p = principals.get(systemId);

            if( p != null ) {
                return p;
            }
        }
        criteria.put(FindPrincipals.SYSTEM_ID, systemId);
        Collection<RegisteredPrincipal> list = findPrincipals(criteria);

        return (list.isEmpty() ? null : list.iterator().next());
    }

    public Principal getPrincipalByUserId(String userid) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( userid == null ) {
            return null;
        }
        criteria.put(FindPrincipals.USER_ID, userid.trim());
        Collection<RegisteredPrincipal> list = findPrincipals(criteria);

        return (list.isEmpty() ? null : list.iterator().next());
    }

    public long getPrincipalCount() throws DirectoryException {
        return countPrincipals(new HashMap<String,Object>());
    }

    public long getPrincipalCount(Group ginfo) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put(FindPrincipals.GROUP_ID, ginfo.getGroupId());
        return countPrincipals(criteria);
    }

    public Collection<? extends Principal> getPrincipals() throws DirectoryException {
        return findPrincipals(new HashMap<String,Object>());
    }

    public Collection<? extends Principal> getPrincipals(Group ginfo) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put(FindPrincipals.GROUP_ID, ginfo.getGroupId());
        return findPrincipals(criteria);
    }

    /**
     * @return the system ID of a registered principal, or null for none or a guest
     */
    private String getRegisteredId(Principal p) {
        if( p == null || !p.isRegistered() ) {
            return null;
        }
        return p.getSystemId();
    }

    /**
     * The visitor's token: the VLTSID cookie, or else one handed out earlier in this request or
     * session.
     */
    private String getToken(HttpServletRequest req) {
        if( req == null ) {
            return null;
        }
        Token token = Token.getToken(req, null);

        if( token != null ) {
            return token.toString();
        }
        Object ob = req.getAttribute(TOKEN);

        if( ob == null ) {
            HttpSession session = req.getSession(false);

            if( session != null ) {
                ob = session.getAttribute(TOKEN);
            }
        }
        return (ob == null ? null : ob.toString());
    }

    /**
     * @return true if the visitor's token has an open sign-in of this principal
     */
    public boolean isAuthenticated(Principal principal, HttpServletRequest httpRequest) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        String token;

        if( !(principal instanceof RegisteredPrincipal) ) {
            return false;
        }
        token = getToken(httpRequest);
        if( token == null ) {
            return false;
        }
        criteria.put("token", token);
        criteria.put("principal", principal.getSystemId());
        return (read(FindAuthentication.class, criteria).get("principal") != null);
    }

    /**
     * Ends every open sign-in of the principal, whatever visitor made it.
     */
    public void logout(Principal principal) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( !(principal instanceof RegisteredPrincipal) ) {
            return;
        }
        criteria.put("principal", principal.getSystemId());
        criteria.put("loggedOut", System.currentTimeMillis());
        write(EndAuthentication.class, criteria);
    }

    /**
     * Ends the open sign-in made with the visitor's token.
     */
    public void logout(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        String token = getToken(httpRequest);

        if( token == null ) {
            return;
        }
        criteria.put("token", token);
        criteria.put("loggedOut", System.currentTimeMillis());
        write(EndAuthentication.class, criteria);
    }

    /**
     * Removes the group with its memberships and group profile.
     * @throws DataIntegrityException the group is not removable (see {@link UserGroup#isRemoveable()})
     */
    public void remove(Principal principal, Group group) throws DirectoryException, DataIntegrityException {
        UserGroup g = toGroup(group);
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( !g.isRemoveable() ) {
            throw new DataIntegrityException("The group " + g.getName() + " is an administrative group; clear its admin flag before removing it.");
        }
        criteria.put("groupId", g.getGroupId());
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(RemoveMemberships.class, criteria);
            xaction.execute(RemoveGroupProfile.class, criteria);
            xaction.execute(RemoveGroup.class, criteria);
            xaction.commit();
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
        }
        synchronized( groups ) {
            groups.release(g.getGroupId());
        }
        // Loaded memberships may still list the group.
        synchronized( principals ) {
            principals.clear();
        }
    }

    /**
     * Removes the principal with its memberships and credentials, and ends its sign-ins.
     */
    public void remove(Principal principal, Principal deletedUser) throws DirectoryException {
        RegisteredPrincipal p = toRegistered(deletedUser);
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put("systemId", p.getSystemId());
        criteria.put("principal", p.getSystemId());
        criteria.put("loggedOut", System.currentTimeMillis());
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(RemoveMemberships.class, criteria);
            xaction.execute(RemoveCredentials.class, criteria);
            xaction.execute(EndAuthentication.class, criteria);
            xaction.execute(RemovePrincipal.class, criteria);
            xaction.commit();
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
        }
        synchronized( principals ) {
            principals.release(p.getSystemId());
        }
    }

    void resetPassword(RegisteredPrincipal p, char[] password, boolean change) throws DirectoryException {
        if( password == null || password.length < 1 ) {
            throw new DirectoryException("A password cannot be empty.");
        }
        setPassword(null, p, password, change);
    }

    /**
     * Searches all principals. See {@link #searchPrincipals(Collection, String, String, String, String, boolean)}.
     */
    public Collection<? extends Principal> searchPrincipals(String userId, String firstName, String lastName, String email) throws DirectoryException {
        return searchPrincipals(null, userId, firstName, lastName, email, false);
    }

    /**
     * Finds the principals whose user ID, first name, last name and e-mail address contain the
     * given texts, ignoring case. A null or blank text does not restrict the search. The
     * parameters are used in the order {@link SecurityFactory} passes them.
     * @param groups limits the search to members of these groups; null or empty does not restrict
     * @param userId part of the user ID
     * @param firstName part of the first name
     * @param lastName part of the last name
     * @param email part of the e-mail address
     * @param activeOnly whether to leave out inactive principals
     */
    public Collection<? extends Principal> searchPrincipals(Collection<Group> groups, String userId, String firstName, String lastName, String email, boolean activeOnly) throws DirectoryException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        if( groups != null && !groups.isEmpty() ) {
            LinkedHashSet<String> ids = new LinkedHashSet<String>();

            for( Group g : groups ) {
                if( g != null ) {
                    ids.add(g.getGroupId());
                }
            }
            criteria.put(FindPrincipals.GROUP_IDS, ids);
        }
        criteria.put(FindPrincipals.USER_ID_LIKE, toText(userId));
        criteria.put(FindPrincipals.FIRST_NAME_LIKE, toText(firstName));
        criteria.put(FindPrincipals.LAST_NAME_LIKE, toText(lastName));
        criteria.put(FindPrincipals.EMAIL_LIKE, toText(email));
        criteria.put(FindPrincipals.ACTIVE_ONLY, activeOnly);
        return findPrincipals(criteria);
    }

    /**
     * Updates a group from "name" (unique), "description" (a Translator or String) and "active";
     * keys that are absent leave the value as it is. When "admin", "notifications" or "shared" is
     * given, the group profile is saved with those flags, the absent ones keeping their values.
     */
    public void update(Principal principal, Group group, Map<String,Object> propertyMap) throws DirectoryException, DataIntegrityException {
        UserGroup g = toGroup(group);
        Map<String,Object> state = g.getState();

        if( propertyMap.containsKey(Group.NAME) ) {
            String name = toText(propertyMap.get(Group.NAME));

            if( name == null ) {
                throw new DataIntegrityException("A group needs a name.");
            }
            Group other = getGroupByName(name);

            if( other != null && !other.getGroupId().equals(g.getGroupId()) ) {
                throw new DirectoryException("A group named " + name + " already exists.");
            }
            state.put(FindGroups.NAME, name);
        }
        if( propertyMap.containsKey(Group.DESCRIPTION) ) {
            state.put(FindGroups.DESCRIPTION, toTranslator(propertyMap.get(Group.DESCRIPTION)));
        }
        if( propertyMap.containsKey(Group.ACTIVE) ) {
            Boolean b = (Boolean)propertyMap.get(Group.ACTIVE);

            state.put(FindGroups.ACTIVE, b != null && b.booleanValue());
        }
        state.put(FindGroups.LAST_MODIFIED, System.currentTimeMillis());
        state.put(FindGroups.LAST_MODIFIED_BY, getRegisteredId(principal));
        write(UpdateGroup.class, state);
        g.load(state);
        synchronized( groups ) {
            groups.cache(g.getGroupId(), g);
        }
        if( propertyMap.containsKey(GroupProfile.ADMIN) || propertyMap.containsKey(GroupProfile.NOTIFICATIONS) || propertyMap.containsKey(GroupProfile.SHARED) ) {
            GroupProfile prof = SecurityFactory.getInstance().getGroupProfile(g);
            boolean admin = toFlag(propertyMap, GroupProfile.ADMIN, prof.isGlobalAdmin());
            boolean notifications = toFlag(propertyMap, GroupProfile.NOTIFICATIONS, prof.isGlobalNotification());
            boolean shared = toFlag(propertyMap, GroupProfile.SHARED, prof.isShared());

            HashMap<String,Object> flags = new HashMap<String,Object>();

            SecurityFactory.getInstance().update(principal, prof, admin, notifications, shared);
            // The stored profile is updated but a loaded copy is not, so it is brought in line and
            // made to reload, as SecurityFactory.saveProfile does for user profiles.
            flags.put(GroupProfile.ADMIN, admin);
            flags.put(GroupProfile.NOTIFICATIONS, notifications);
            flags.put(GroupProfile.SHARED, shared);
            try {
                new Memento<GroupProfile>(prof).load(flags);
            }
            catch( PersistenceException e ) {
                throw toDirectoryException(e);
            }
            prof.invalidate();
        }
    }

    /**
     * Updates a principal from the keys described at {@link #createPrincipal(Principal, Map)},
     * except that absent keys leave the value as it is and "password" is ignored (passwords
     * change through changePassword). A null or blank user ID keeps the current one; a new one
     * must be unique.
     */
    public void update(Principal principal, Principal user, Map<String,Object> propertyMap) throws DirectoryException {
        RegisteredPrincipal p = toRegistered(user);
        Map<String,Object> state = p.getState();
        String uid = toText(propertyMap.get(Principal.USER_ID));

        if( uid == null ) {
            uid = toText(propertyMap.get(Principal.NICKNAME));
        }
        if( uid != null && !uid.equals(p.getUserId()) ) {
            Principal other = getPrincipalByUserId(uid);

            if( other != null && !other.getSystemId().equals(p.getSystemId()) ) {
                throw new DirectoryException("The user ID " + uid + " is already taken.");
            }
            state.put(FindPrincipals.USER_ID, uid);
        }
        if( propertyMap.containsKey(Principal.ACTIVE) ) {
            Boolean b = (Boolean)propertyMap.get(Principal.ACTIVE);

            state.put(FindPrincipals.ACTIVE, b != null && b.booleanValue());
        }
        if( propertyMap.containsKey(Principal.PASSWORD_CHANGE_REQUIRED) ) {
            Boolean b = (Boolean)propertyMap.get(Principal.PASSWORD_CHANGE_REQUIRED);

            state.put(FindPrincipals.PASSWORD_CHANGE_REQUIRED, b != null && b.booleanValue());
        }
        applyPersonalData(state, propertyMap);
        state.put(FindPrincipals.LAST_MODIFIED, System.currentTimeMillis());
        state.put(FindPrincipals.LAST_MODIFIED_BY, getRegisteredId(principal));
        write(UpdatePrincipal.class, state);
        p.load(state);
        synchronized( principals ) {
            principals.cache(p.getSystemId(), p);
        }
    }

    /**
     * Saves the groups of the membership as the principal's memberships, replacing the stored
     * ones.
     */
    public void update(Membership membership) throws DirectoryException {
        RegisteredPrincipal p = toRegistered(membership.getPrincipal());
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        LinkedHashSet<String> ids = new LinkedHashSet<String>();

        for( Group g : membership.getGroups() ) {
            if( g != null ) {
                ids.add(g.getGroupId());
            }
        }
        criteria.put("systemId", p.getSystemId());
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(RemoveMemberships.class, criteria);
            for( String gid : ids ) {
                HashMap<String,Object> state = new HashMap<String,Object>();

                state.put("systemId", p.getSystemId());
                state.put("groupId", gid);
                xaction.execute(AddMembership.class, state);
            }
            xaction.commit();
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
        }
        // Another loaded copy of the principal may hold the old groups.
        synchronized( principals ) {
            principals.release(p.getSystemId());
        }
    }

    /**
     * The password policy: a password may not be empty or blank
     * (CredentialException.Type.PASSWORD_STRENGTH), and a principal registered here may not keep
     * the password currently stored (CredentialException.Type.PASSWORD_HISTORY).
     * @param principal the principal whose password is to change; may be null or a guest for a
     * principal yet to be created
     * @param password the proposed new password
     */
    public void validatePassword(Principal principal, char[] password) throws CredentialException, DirectoryException {
        boolean blank = true;

        if( password != null ) {
            for( char c : password ) {
                if( !Character.isWhitespace(c) ) {
                    blank = false;
                    break;
                }
            }
        }
        if( blank ) {
            throw new CredentialException(CredentialException.Type.PASSWORD_STRENGTH);
        }
        if( principal instanceof RegisteredPrincipal && isPassword((RegisteredPrincipal)principal, password) ) {
            throw new CredentialException(CredentialException.Type.PASSWORD_HISTORY);
        }
    }

    /**
     * @throws DirectoryException the old password does not match the stored one, or the principal
     * is not registered here
     */
    public void validateOldPassword(Principal principal, char[] oldPassword) throws DirectoryException {
        if( !(principal instanceof RegisteredPrincipal) || !isPassword((RegisteredPrincipal)principal, oldPassword) ) {
            throw new DirectoryException("The old password is not correct.");
        }
    }

    /**
     * Not offered: verification belongs to redirect-based sign-in.
     */
    public Principal verifyAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Authentication authentication) throws AuthenticationMethodException, DirectoryException {
        throw new AuthenticationMethodException("Simplicis authentication does not support redirect-based sign-in.");
    }

    /**
     * Hands the visitor a token if it has none.
     */
    void visit(RegisteredPrincipal p, HttpServletRequest req, HttpServletResponse resp) {
        if( req != null ) {
            ensureToken(req, resp);
        }
    }

    /**
     * Copies the personal fields given in the map into the state. A key given directly wins;
     * otherwise a non-null value of the "identity" wins for the fields an identity exposes.
     */
    private void applyPersonalData(Map<String,Object> state, Map<String,Object> propertyMap) {
        Object ob = propertyMap.get(Principal.IDENTITY);
        Identity identity = (ob instanceof Identity ? (Identity)ob : null);

        for( String key : new String[] { FindPrincipals.MIDDLE_NAME, FindPrincipals.TITLE, FindPrincipals.SUFFIX, FindPrincipals.POSITION } ) {
            if( propertyMap.containsKey(key) ) {
                state.put(key, toText(propertyMap.get(key)));
            }
        }
        if( propertyMap.containsKey(FindPrincipals.LOCALE) ) {
            state.put(FindPrincipals.LOCALE, toText(propertyMap.get(FindPrincipals.LOCALE)));
        }
        applyPersonalValue(state, propertyMap, FindPrincipals.FIRST_NAME, identity == null ? null : identity.getFirstName());
        applyPersonalValue(state, propertyMap, FindPrincipals.LAST_NAME, identity == null ? null : identity.getLastName());
        applyPersonalValue(state, propertyMap, FindPrincipals.COMPANY, identity == null ? null : identity.getCompany());
        applyPersonalValue(state, propertyMap, FindPrincipals.EMAIL, identity == null ? null : identity.getEmail());
        applyPersonalValue(state, propertyMap, FindPrincipals.WEB_SITE, identity == null ? null : identity.getWebSite());
    }

    private void applyPersonalValue(Map<String,Object> state, Map<String,Object> propertyMap, String key, String fromIdentity) {
        if( propertyMap.containsKey(key) ) {
            state.put(key, toText(propertyMap.get(key)));
        }
        else if( fromIdentity != null ) {
            state.put(key, toText(fromIdentity));
        }
    }

    private long countPrincipals(Map<String,Object> criteria) throws DirectoryException {
        criteria.put(FindPrincipals.COUNT, true);
        return ((Number)read(FindPrincipals.class, criteria).get(FindPrincipals.COUNT)).longValue();
    }

    /**
     * @return the visitor's token, handing out a new one (cookie, request and session) if it has
     * none
     */
    private String ensureToken(HttpServletRequest req, HttpServletResponse resp) {
        String token = getToken(req);

        if( token == null ) {
            token = Token.getInstance().toString();
            req.setAttribute(TOKEN, token);
            req.getSession().setAttribute(TOKEN, token);
            if( resp != null ) {
                Cookie cookie = new Cookie(Token.COOKIE, token);
                String domain = getCookieDomain(req);

                cookie.setMaxAge(Simplicis.getInstance().getCookieAge());
                if( domain != null ) {
                    cookie.setDomain(domain);
                }
                cookie.setPath("/");
                resp.addCookie(cookie);
            }
        }
        return token;
    }

    /**
     * The principal a user-facing sign-in name stands for: the one with that user ID, or else
     * the only one with that e-mail address.
     */
    private RegisteredPrincipal findForSignIn(String uid) throws DirectoryException {
        RegisteredPrincipal p = (RegisteredPrincipal)getPrincipalByUserId(uid);

        if( p == null && uid.indexOf('@') > 0 ) {
            HashMap<String,Object> criteria = new HashMap<String,Object>();
            Collection<RegisteredPrincipal> list;

            criteria.put(FindPrincipals.EMAIL, uid);
            list = findPrincipals(criteria);
            if( list.size() == 1 ) {
                p = list.iterator().next();
            }
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private Collection<UserGroup> findGroups(Map<String,Object> criteria) throws DirectoryException {
        Collection<Map<String,Object>> rows = (Collection<Map<String,Object>>)read(FindGroups.class, criteria).get(FindGroups.LISTING);
        ArrayList<UserGroup> list = new ArrayList<UserGroup>();

        for( Map<String,Object> row : rows ) {
            String gid = (String)row.get(FindGroups.GROUP_ID);

            synchronized( groups ) {
                UserGroup g = groups.get(gid);

                if( g == null ) {
                    g = new UserGroup(this, row);
                    groups.cache(gid, g);
                }
                list.add(g);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private Collection<RegisteredPrincipal> findPrincipals(Map<String,Object> criteria) throws DirectoryException {
        Collection<Map<String,Object>> rows = (Collection<Map<String,Object>>)read(FindPrincipals.class, criteria).get(FindPrincipals.LISTING);
        ArrayList<RegisteredPrincipal> list = new ArrayList<RegisteredPrincipal>();

        for( Map<String,Object> row : rows ) {
            String sid = (String)row.get(FindPrincipals.SYSTEM_ID);

            synchronized( principals ) {
                RegisteredPrincipal p = principals.get(sid);

                if( p == null ) {
                    p = new RegisteredPrincipal(this, row);
                    principals.cache(sid, p);
                }
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Compares the password with the stored one.
     */
    private boolean isPassword(RegisteredPrincipal p, char[] password) throws DirectoryException {
        String stored;
        char[] encrypted;

        if( password == null ) {
            return false;
        }
        stored = getCredential(p.getSystemId());
        if( stored == null ) {
            return false;
        }
        encrypted = PasswordEncryptor.encrypt(password);
        try {
            return MessageDigest.isEqual(new String(encrypted).getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
        }
        finally {
            Arrays.fill(encrypted, (char)0);
        }
    }

    /**
     * Runs one execution in its own transaction.
     */
    private Map<String,Object> read(Class<? extends Execution> cls, Map<String,Object> params) throws DirectoryException {
        Transaction xaction = Transaction.getInstance();

        try {
            Map<String,Object> res = xaction.execute(cls, params);

            xaction.commit();
            return res;
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Stores the password and the password-change flag.
     */
    private void setPassword(Principal agent, RegisteredPrincipal p, char[] password, boolean change) throws DirectoryException {
        Map<String,Object> state = p.getState();
        String by = getRegisteredId(agent);
        Transaction xaction = Transaction.getInstance();

        state.put(FindPrincipals.PASSWORD_CHANGE_REQUIRED, change);
        try {
            storePassword(xaction, p.getSystemId(), (by == null ? p.getSystemId() : by), password);
            xaction.execute(UpdatePrincipal.class, state);
            xaction.commit();
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
        }
        p.load(state);
        synchronized( principals ) {
            principals.cache(p.getSystemId(), p);
        }
    }

    /**
     * Records a sign-in of the principal with the visitor's token, ending any other sign-in made
     * with that token.
     */
    private void startAuthentication(HttpServletRequest req, HttpServletResponse resp, RegisteredPrincipal p) throws DirectoryException {
        String token = ensureToken(req, resp);
        HttpSession session = req.getSession(false);
        Number sid = (session == null ? null : (Number)session.getAttribute("sessionId"));
        HashMap<String,Object> state = new HashMap<String,Object>();
        long now = System.currentTimeMillis();
        Transaction xaction = Transaction.getInstance();

        state.put("token", token);
        state.put("loggedOut", now);
        state.put("loggedIn", now);
        state.put("principal", p.getSystemId());
        state.put("session", sid == null ? 0L : sid.longValue());
        try {
            state.put("authenticationId", Sequencer.getInstance(AUTHENTICATION_SEQUENCE).next());
            xaction.execute(EndAuthentication.class, state);
            xaction.execute(CreateAuthentication.class, state);
            xaction.commit();
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Replaces the stored password of the principal with the encrypted form of the given one.
     */
    private void storePassword(Transaction xaction, String systemId, String by, char[] password) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        char[] encrypted = PasswordEncryptor.encrypt(password);

        try {
            state.put("principal", systemId);
            state.put("changedBy", by);
            state.put("changedDate", System.currentTimeMillis());
            state.put("password", new String(encrypted));
            xaction.execute(RemoveCredentials.class, state);
            xaction.execute(CreateCredential.class, state);
        }
        finally {
            Arrays.fill(encrypted, (char)0);
        }
    }

    private DirectoryException toDirectoryException(PersistenceException e) {
        if( e instanceof DirectoryException ) {
            return (DirectoryException)e;
        }
        logger.error(e.getMessage(), e);
        return new DirectoryException(e);
    }

    private boolean toFlag(Map<String,Object> propertyMap, String key, boolean current) {
        if( !propertyMap.containsKey(key) ) {
            return current;
        }
        Boolean b = (Boolean)propertyMap.get(key);

        return (b != null && b.booleanValue());
    }

    private UserGroup toGroup(Group group) throws DirectoryException {
        if( !(group instanceof UserGroup) ) {
            throw new DirectoryException("The group " + group + " does not belong to Simplicis authentication.");
        }
        return (UserGroup)group;
    }

    /**
     * @return the password given as char[] (the same array) or String (a new array), or null
     */
    private char[] toPassword(Object ob) {
        if( ob instanceof char[] ) {
            return (char[])ob;
        }
        if( ob != null ) {
            return ob.toString().toCharArray();
        }
        return null;
    }

    private RegisteredPrincipal toRegistered(Principal principal) throws DirectoryException {
        if( !(principal instanceof RegisteredPrincipal) ) {
            throw new DirectoryException("The principal " + principal + " is not registered with Simplicis authentication.");
        }
        return (RegisteredPrincipal)principal;
    }

    /**
     * @return the trimmed text of the value, or null for null or blank values
     */
    private String toText(Object ob) {
        if( ob == null ) {
            return null;
        }
        String str = ob.toString().trim();

        return (str.length() < 1 ? null : str);
    }

    @SuppressWarnings("unchecked")
    private Translator<String> toTranslator(Object ob) {
        if( ob instanceof Translator ) {
            Translation<String> t = ((Translator<String>)ob).getAnyTranslation();

            // a form left empty still sends a translator, one without text
            return (t == null || t.getData() == null ? null : (Translator<String>)ob);
        }
        String str = toText(ob);

        return (str == null ? null : new Translator<String>(Locale.getDefault(), str));
    }

    private void write(Class<? extends Execution> cls, Map<String,Object> params) throws DirectoryException {
        read(cls, params);
    }
}
