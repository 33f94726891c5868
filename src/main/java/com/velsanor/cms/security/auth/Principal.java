/*
 * Defines what every principal offers: identity and audit timestamps, group membership, lifecycle
 * and password changes, and per-request visit handling, along with string constants that name
 * principal attributes. Because it extends Serializable, implementations and the Membership they
 * hold must serialize as well.
 */
package com.velsanor.cms.security.auth;

import com.velsanor.cms.security.DirectoryException;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.identity.Identity;

public interface Principal extends Serializable {
    public boolean equals(Object ob);
    public long getCreated();
    public Principal getCreatedBy() throws DirectoryException;
    public Date getCreatedDate();
    public Identity getIdentity();
    public long getLastLogin() throws DirectoryException;
    public Date getLastLoginDate() throws DirectoryException;
    public long getLastModified();
    public Principal getLastModifiedBy() throws DirectoryException;
    public Date getLastModifiedDate();
    public Membership getMembership();     
    public String getNickname();
    public String getSystemId();
    public String getUserId();
    public boolean isActive();
    public boolean isPasswordChangeRequired();
    /**
     * Unregistered principals, such as GuestPrincipal, are skipped by Membership.update, so their
     * group changes are never persisted.
     */
    public boolean isRegistered();
    public boolean isRemoveable() throws DirectoryException;
    /**
     * GuestPrincipal throws here instead of joining.
     */
    public void join(Group g) throws DirectoryException;
    public void modify(Map<String,Object> state) throws DirectoryException;
    public void remove(Principal agent) throws DirectoryException;
    public void resetPassword(char[] newpass, boolean pwcr) throws DirectoryException;
    /**
     * The agent is the principal making the change; GuestPrincipal.modify passes null and its
     * update always throws.
     */
    public void update(Principal agent, Map<String,Object> state) throws DirectoryException;
    /**
     * GuestPrincipal's implementation always returns true once it has ensured a session token
     * cookie.
     */
    public boolean visit(HttpServletRequest req, HttpServletResponse resp) throws DirectoryException;

    /**
     * Attribute names, matching the getter and flag names above, as plain string keys.
     */
    static public final String ACTIVE = "active";
    static public final String AUTHENTICATED = "authenticated";
    static public final String CREATED = "created";
    static public final String CREATED_BY = "createdBy";
    static public final String IDENTITY = "identity";
    static public final String LAST_MODIFIED = "lastModified";
    static public final String LAST_MODIFIED_BY = "lastModifiedBy";
    static public final String MEMBERSHIP = "membership";
    static public final String NICKNAME = "nickname";
    static public final String PASSWORD = "password";
    static public final String PASSWORD_CHANGE_REQUIRED = "passwordChangeRequired";
    static public final String REGISTERED = "registered";
    static public final String SYSTEM_ID = "systemId";
    static public final String USER_ID = "userId";
}
