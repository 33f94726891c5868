package com.velsanor.cms.security.auth.simplicis;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.security.auth.simplicis.dao.FindPrincipals;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.identity.Identity;
import org.dasein.util.CachedItem;

/**
 * A user of the CMS stored in registered_principal. Instances are built and kept up to date by
 * {@link SimplicisAuthentication}; every change goes through that factory.
 */
public class RegisteredPrincipal implements Principal, CachedItem {
    static private final Logger logger = Logger.getLogger(RegisteredPrincipal.class);

    static private final long serialVersionUID = -2906381164532216310L;

    private boolean active                 = false;
    private String  company                = null;
    private long    created                = 0L;
    private String  createdBy              = null;
    private String  email                  = null;
    private String  firstName              = null;
    private long    lastModified           = 0L;
    private String  lastModifiedBy         = null;
    private String  lastName               = null;
    private Locale  locale                 = null;
    private String  middleName             = null;
    private boolean passwordChangeRequired = false;
    private String  position               = null;
    private String  suffix                 = null;
    private String  systemId               = null;
    private String  title                  = null;
    private String  userId                 = null;
    private String  webSite                = null;

    /**
     * Loaded on first use; transient so a deserialized copy reads its groups again.
     */
    private transient Membership              membership = null;
    private transient SimplicisAuthentication factory    = null;

    /**
     * @param factory the factory that loaded the principal
     * @param state a row as read by {@link FindPrincipals}
     */
    RegisteredPrincipal(SimplicisAuthentication factory, Map<String,Object> state) {
        this.factory = factory;
        load(state);
    }

    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        if( !ob.getClass().getName().equals(getClass().getName()) ) {
            return false;
        }
        return systemId.equals(((RegisteredPrincipal)ob).systemId);
    }

    public long getCreated() {
        return created;
    }

    /**
     * @return the registered principal who created this one, or null when it was created by a
     * guest (self-registration), by the installer, or by a principal since removed
     */
    public Principal getCreatedBy() throws DirectoryException {
        if( createdBy == null ) {
            return null;
        }
        return getFactory().getPrincipalBySystemId(createdBy);
    }

    public Date getCreatedDate() {
        return new Date(getCreated());
    }

    private SimplicisAuthentication getFactory() {
        if( factory == null ) {
            factory = new SimplicisAuthentication();
        }
        return factory;
    }

    /**
     * Builds a new identity each call, so changing it changes nothing stored. Use
     * {@link #update(Principal, Map)} for that.
     */
    public synchronized Identity getIdentity() {
        Identity identity = new Identity();

        identity.setFirstName(firstName);
        identity.setMiddleName(middleName);
        identity.setLastName(lastName);
        identity.setTitle(title);
        identity.setSuffix(suffix);
        identity.setPosition(position);
        identity.setCompany(company);
        identity.setEmail(email);
        identity.setWebSite(webSite);
        identity.setLocale(locale);
        return identity;
    }

    /**
     * @return the time of the latest sign-in, or 0 if the principal never signed in
     */
    public long getLastLogin() throws DirectoryException {
        return getFactory().getLastLogin(this);
    }

    public Date getLastLoginDate() throws DirectoryException {
        long when = getLastLogin();

        if( when < 1L ) {
            return null;
        }
        return new Date(when);
    }

    public long getLastModified() {
        return lastModified;
    }

    public Principal getLastModifiedBy() throws DirectoryException {
        if( lastModifiedBy == null ) {
            return null;
        }
        return getFactory().getPrincipalBySystemId(lastModifiedBy);
    }

    public Date getLastModifiedDate() {
        return new Date(getLastModified());
    }

    /**
     * The groups are read once and then kept. If they cannot be read, an empty membership is
     * returned and the next call tries again.
     */
    public synchronized Membership getMembership() {
        if( membership == null ) {
            try {
                membership = new Membership(this, getFactory().getGroups(this));
            }
            catch( DirectoryException e ) {
                logger.error("Unable to load the groups of " + systemId + ": " + e.getMessage(), e);
                return new Membership(this, null);
            }
        }
        return membership;
    }

    /**
     * The nickname is the user ID; the directory keeps no separate one.
     */
    public String getNickname() {
        return userId;
    }

    /**
     * @return the stored state, keyed as in {@link FindPrincipals}
     */
    synchronized Map<String,Object> getState() {
        HashMap<String,Object> state = new HashMap<String,Object>();

        state.put(FindPrincipals.SYSTEM_ID, systemId);
        state.put(FindPrincipals.USER_ID, userId);
        state.put(FindPrincipals.ACTIVE, active);
        state.put(FindPrincipals.CREATED, created);
        state.put(FindPrincipals.CREATED_BY, createdBy);
        state.put(FindPrincipals.LAST_MODIFIED, lastModified);
        state.put(FindPrincipals.LAST_MODIFIED_BY, lastModifiedBy);
        state.put(FindPrincipals.LOCALE, locale == null ? null : locale.toString());
        state.put(FindPrincipals.FIRST_NAME, firstName);
        state.put(FindPrincipals.MIDDLE_NAME, middleName);
        state.put(FindPrincipals.TITLE, title);
        state.put(FindPrincipals.SUFFIX, suffix);
        state.put(FindPrincipals.POSITION, position);
        state.put(FindPrincipals.LAST_NAME, lastName);
        state.put(FindPrincipals.EMAIL, email);
        state.put(FindPrincipals.WEB_SITE, webSite);
        state.put(FindPrincipals.PASSWORD_CHANGE_REQUIRED, passwordChangeRequired);
        state.put(FindPrincipals.COMPANY, company);
        return state;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getUserId() {
        return userId;
    }

    public int hashCode() {
        return systemId.hashCode();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public boolean isRegistered() {
        return true;
    }

    /**
     * Every registered principal may be removed; the caller decides who may do it.
     */
    public boolean isRemoveable() throws DirectoryException {
        return true;
    }

    private transient long nextSync = -1L;

    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (nextSync > System.currentTimeMillis());
    }

    /**
     * Joining a group the principal already belongs to changes nothing. Otherwise the membership
     * is saved through the configured authentication factory.
     */
    public void join(Group g) throws DirectoryException {
        getMembership().join(g);
    }

    /**
     * Takes the values of a row as read by {@link FindPrincipals}; every key must be present.
     */
    synchronized void load(Map<String,Object> state) {
        Boolean b;

        systemId = (String)state.get(FindPrincipals.SYSTEM_ID);
        userId = (String)state.get(FindPrincipals.USER_ID);
        b = (Boolean)state.get(FindPrincipals.ACTIVE);
        active = (b != null && b.booleanValue());
        created = ((Number)state.get(FindPrincipals.CREATED)).longValue();
        createdBy = (String)state.get(FindPrincipals.CREATED_BY);
        lastModified = ((Number)state.get(FindPrincipals.LAST_MODIFIED)).longValue();
        lastModifiedBy = (String)state.get(FindPrincipals.LAST_MODIFIED_BY);
        locale = toLocale((String)state.get(FindPrincipals.LOCALE));
        firstName = (String)state.get(FindPrincipals.FIRST_NAME);
        middleName = (String)state.get(FindPrincipals.MIDDLE_NAME);
        title = (String)state.get(FindPrincipals.TITLE);
        suffix = (String)state.get(FindPrincipals.SUFFIX);
        position = (String)state.get(FindPrincipals.POSITION);
        lastName = (String)state.get(FindPrincipals.LAST_NAME);
        email = (String)state.get(FindPrincipals.EMAIL);
        webSite = (String)state.get(FindPrincipals.WEB_SITE);
        b = (Boolean)state.get(FindPrincipals.PASSWORD_CHANGE_REQUIRED);
        passwordChangeRequired = (b != null && b.booleanValue());
        company = (String)state.get(FindPrincipals.COMPANY);
    }

    public void modify(Map<String,Object> state) throws DirectoryException {
        update(null, state);
    }

    public void remove(Principal agent) throws DirectoryException {
        getFactory().remove(agent, this);
    }

    /**
     * Sets a new password without checking it against the password policy or the old password.
     * @param newpass the new password
     * @param pwcr whether the principal must change the password at the next sign-in
     */
    public void resetPassword(char[] newpass, boolean pwcr) throws DirectoryException {
        getFactory().resetPassword(this, newpass, pwcr);
    }

    public String toString() {
        return getSystemId();
    }

    /**
     * Reads a locale stored by {@link Locale#toString()}, such as "en_US".
     */
    private Locale toLocale(String str) {
        if( str == null || str.trim().length() < 1 ) {
            return null;
        }
        String[] parts = str.trim().split("[_-]");

        if( parts.length == 1 ) {
            return new Locale(parts[0]);
        }
        else if( parts.length == 2 ) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    public void update(Principal agent, Map<String,Object> state) throws DirectoryException {
        getFactory().update(agent, this, state);
    }

    /**
     * Makes sure the visitor carries the VLTSID token that sign-ins are tied to.
     */
    public boolean visit(HttpServletRequest req, HttpServletResponse resp) throws DirectoryException {
        getFactory().visit(this, req, resp);
        return true;
    }
}
